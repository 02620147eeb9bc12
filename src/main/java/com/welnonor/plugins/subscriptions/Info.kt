/*
 * Pairs a Play Billing Purchase with a platform string as one immutable value.
 */
package com.welnonor.plugins.subscriptions

import com.android.billingclient.api.Purchase

data class Info(
    val purchase: Purchase,
    val platform: String
)
