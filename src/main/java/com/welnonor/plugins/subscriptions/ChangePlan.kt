/*
 * Immutable value holding a new product id, a moreExpensive flag and an old purchase token.
 */
package com.welnonor.plugins.subscriptions

data class ChangePlan(
    val newProductId: String,
    val moreExpensive: Boolean,
    val oldPurchaseToken: String
)
