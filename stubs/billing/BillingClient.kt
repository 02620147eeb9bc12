/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which needs Google Play's billing
 * service. Only what the app calls. It does the store's part plainly and never sells: product details
 * for exactly the products asked for, purchases only where a test placed them, and every launched
 * billing flow ends with USER_CANCELED and no purchase.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

/** A purchase as the store reports it: its JSON and the store's signature of that JSON. */
class Purchase(val originalJson: String, val signature: String) {
    val isAcknowledged: Boolean get() = JSONObject(originalJson).optBoolean("acknowledged")
}

class ProductDetails(val productId: String, val productType: String) {
    class SubscriptionOfferDetails(val offerToken: String)

    /**
     * Every product gets exactly one offer, whose token is "offer-" plus its id; real
     * ProductDetails carry the offers set up in Play Console.
     */
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = listOf(SubscriptionOfferDetails("offer-$productId"))
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String?, val replacementMode: Int) {
        class Builder {
            private var oldPurchaseToken: String? = null
            private var replacementMode = 0
            fun setOldPurchaseToken(token: String) = apply { oldPurchaseToken = token }
            fun setSubscriptionReplacementMode(mode: Int) = apply { replacementMode = mode }
            fun build() = SubscriptionUpdateParams(oldPurchaseToken, replacementMode)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }
        fun build() = BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val OK = 0
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        // Always OK and posted to the main looper without reaching any service; the real client
        // binds to Google Play's billing service and can fail to connect.
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.map { ProductDetails(it.productId, it.productType) }
        // Answers before returning, with details for every requested id; the real client asks
        // Google Play, answers later, and gives details only for products the store knows.
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(details))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Ignores productType and returns every stored purchase; the real client returns only the
        // user's purchases of the requested type.
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), storePurchases.toList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) {
            return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details given")
        }
        val update = params.subscriptionUpdateParams
        params.productDetailsParamsList.forEach {
            Log.i(TAG, "launchBillingFlow product=${it.productDetails?.productId} offerToken=${it.offerToken}" +
                (update?.let { u -> " oldPurchaseToken=${u.oldPurchaseToken} replacementMode=${u.replacementMode}" } ?: ""))
        }
        // Never shows a purchase screen: the listener always hears USER_CANCELED with null
        // purchases, whereas the real call opens Google Play's purchase flow.
        main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        const val TAG = "BillingClient"

        /** The purchases that queryPurchasesAsync reports: only a test places any. */
        val storePurchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder(context)
    }
}
