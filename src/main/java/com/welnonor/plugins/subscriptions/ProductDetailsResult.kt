/*
 * Bundles a BillingResult with the ProductDetails list that came with it, so both travel as one
 * value.
 */
package com.welnonor.plugins.subscriptions

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

data class ProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>
)
