/*
 * Bundles a BillingResult with its list of Purchase objects in one immutable value.
 */
package com.welnonor.plugins.subscriptions

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchasesResult(
    val billingResult: BillingResult,
    val purchasesList: List<Purchase>
)
