/*
 * Connects the app to Google Play Billing for subscriptions and exposes that to a Capacitor web
 * layer. JS calls subscribe or changePlan, and purchases that pass verification and are not yet
 * acknowledged are pushed back as onSubscriptionPurchased events. handleOnStart builds the billing
 * client and connects. The state listener refreshes existing subscription purchases after a
 * successful setup and schedules reconnects with a doubling delay after a disconnect. Both
 * purchase paths look up the product as a subscription, build flow params around its first offer
 * token and open Play's purchase UI. Purchases made there return through purchasesUpdatedListener
 * and reach the same event path as refreshed ones.
 */
package com.welnonor.plugins.subscriptions

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min

/**
 * The annotation's name is the plugin name that Capacitor registers for the JS side.
 */
@CapacitorPlugin(name = "AppSubscriptionPlugin")
class AppSubscriptionPlugin : Plugin() {
    /**
     * Created in handleOnStart. Because it is lateinit, any plugin method that reaches it before
     * that point throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Posts delayed reconnect attempts on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delay for the next reconnect attempt. It starts at 1000 ms, doubles after each scheduled
     * retry up to 900000 ms, and returns to 1000 ms after a successful setup.
     */
    private var reconnectMilliseconds = 1000L

    private val billingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // A non-OK setup result is ignored here: this listener neither refreshes purchases nor
            // schedules a retry in that case.
            if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                reconnectMilliseconds = 1000L
                // refreshPurchases suspends and this callback does not, so a coroutine on the main
                // dispatcher is started to run it.
                CoroutineScope(Dispatchers.Main).launch {
                    refreshPurchases()
                }
            }
        }

        override fun onBillingServiceDisconnected() {
            retryBillingServiceConnectionWithExponentialBackoff()
        }
    }

    /**
     * Non-OK results, such as a cancelled purchase, are dropped without any event to JS. An OK
     * result may still carry a null list, which handlePurchasesList tolerates.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            handlePurchasesList(purchases)
        }
    }

    override fun handleOnStart() {
        super.handleOnStart()

        // One-time products are enabled for pending purchases, and the listener set here receives
        // every purchase made through launchBillingFlow.
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()
        connectToGooglePlay()
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        val productId = call.getString("productId")
        
        if (productId.isNullOrBlank()) {
            Log.d(TAG, "[subscribe]: Product must not be null or empty")
            call.reject("Product must not be null or empty");
        } else {
            // The call is resolved once the billing UI has been launched, whatever the launch
            // result was. The purchase outcome reaches JS later, as an onSubscriptionPurchased
            // event.
            CoroutineScope(Dispatchers.Main).launch {
                displaySubscriptionDialog(productId)
                call.resolve();
            }
        }
    }

    // Replacement mode: 1 when the new plan is more expensive, otherwise 3.
    private fun getProrationMode(newPlan: ChangePlan): Int {
        // The returned int is passed unchanged to setSubscriptionReplacementMode in
        // buildSubscriptionUpdateParams.
        return if (newPlan.moreExpensive) {
            1
        } else {
            3
        }
    }

    @PluginMethod
    fun changePlan(call: PluginCall) {
        val changePlanJSON = call.getObject("changePlanInfo", null)

        if (changePlanJSON == null) {
            Log.d(TAG, "[changePlan]: Subscription data must not be null")
            call.reject("Subscription data must not be null")
        } else {
            // Gson maps the JSON fields onto ChangePlan by name. Only moreExpensive,
            // oldPurchaseToken and newProductId are read afterwards.
            val changePlan = Gson().fromJson(changePlanJSON.toString(), ChangePlan::class.java)

            CoroutineScope(Dispatchers.Main).launch {
                val prorationMode = getProrationMode(changePlan);

                displayUpdateSubscriptionDialog(changePlan, prorationMode, changePlan.newProductId)
                call.resolve();
            }
        }
    }

    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        // The retry uses the current delay, and only then is the delay doubled. With the 1000 ms
        // start, successive waits are 1000, 2000, 4000 ms and so on, until the 900000 ms cap.
        handler.postDelayed(
            { connectToGooglePlay() },
            reconnectMilliseconds
        )
        reconnectMilliseconds = min(reconnectMilliseconds * 2, 900000L)
    }

    private fun shouldAcknowledgePurchase(purchase: Purchase): Boolean {
        // Already-acknowledged purchases return false, so refreshing at each connection does not
        // re-announce them.
        return !purchase.isAcknowledged
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun isValidPurchase(purchase: Purchase): Boolean {
        val originalJson = purchase.originalJson
        val signature = purchase.signature
        // Both the raw JSON and its signature go to Security.verifyPurchase. The declared checked
        // exceptions are not caught in handlePurchasesList.
        return Security.verifyPurchase(originalJson, signature)
    }

    private fun handlePurchasesList(purchases: List<Purchase>?) {
        // A null list produces no events.
        if (purchases != null) {
            for (purchase in purchases) {
                // Each purchase is wrapped with the platform string "android" in Info, then
                // serialized by Gson into the event payload.
                val info = Info(purchase, "android")
                val jsonInfo = JSObject(Gson().toJson(info))

                // Verification runs first, for every purchase. With true as the last argument,
                // Capacitor keeps the event until a JS listener consumes it.
                if (isValidPurchase(purchase) && shouldAcknowledgePurchase(purchase)) {
                    notifyListeners("onSubscriptionPurchased", jsonInfo, true);
                }
            }
        }
    }

    private fun connectToGooglePlay() {
        billingClient.startConnection(billingClientStateListener)
    }

    // Given a product identifier, returns a QueryProductDetailsParams object that
    // looks up that product as a subscription ('subs').
    private fun buildProductDetailsParams(productId: String): QueryProductDetailsParams {
        // The list holds a single product, queried only as a subscription.
        return QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        ).build()
    }

    // Builds the update parameters: the old purchase token marks the new product as an
    // upgrade/downgrade of that purchase, applied with the given replacement mode.
    private fun buildSubscriptionUpdateParams(newPlan: ChangePlan,  prorationMode: Int): BillingFlowParams.SubscriptionUpdateParams {
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(newPlan.oldPurchaseToken)
            .setSubscriptionReplacementMode(prorationMode)
            .build()
    }

    // Build offer details to launch user flow onto purchase UI.
    private fun buildBillingFlowParams(productDetails: List<ProductDetails>?): BillingFlowParams {
        // When productDetails is null, no product details params are set at all. For each product,
        // only the token of the first subscription offer is used: for offers [A, B], A's token is
        // set. With no offers, no token is set.
        return BillingFlowParams.newBuilder().apply {
            productDetails?.let { details ->
                setProductDetailsParamsList(
                    details.map {
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(it)
                            .apply {
                                it.subscriptionOfferDetails?.firstOrNull()?.offerToken?.let {
                                    setOfferToken(it)
                                }
                            }
                            .build()
                    })
            }
        }.build()
    }

    private fun buildSubscriptionUpdateFlowParams(
        subscriptionUpdateParams: BillingFlowParams.SubscriptionUpdateParams,
        productDetails: List<ProductDetails>?
    ): BillingFlowParams {
        // Builds the same product and offer-token list as buildBillingFlowParams, then adds the
        // update params so that Play treats the flow as a plan change.
        return BillingFlowParams.newBuilder().apply {
            productDetails?.let { details ->
                setProductDetailsParamsList(
                    details.map {
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(it)
                            .apply {
                                it.subscriptionOfferDetails?.firstOrNull()?.offerToken?.let {
                                    setOfferToken(it)
                                }
                            }
                            .build()
                    }
                )
            }
        }.setSubscriptionUpdateParams(subscriptionUpdateParams).build()
    }

    internal suspend fun refreshPurchases() {
        Log.d(TAG, "Refreshing purchases.")

        // Only SUBS purchases are loaded. On a non-OK result nothing reaches JS, and only the
        // debug message is logged.
        val purchasesResult = loadPurchases(BillingClient.ProductType.SUBS)
        val billingResult = purchasesResult.billingResult
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            handlePurchasesList(purchasesResult.purchasesList)
        } else {
            Log.e(TAG, "Problem getting subscriptions: ${billingResult.debugMessage}")
        }

        Log.d(TAG, "Refreshing purchases finished.")
    }

    private suspend fun loadProductDetails(params: QueryProductDetailsParams): ProductDetailsResult = withContext(Dispatchers.IO) {
        // suspendCoroutine turns the callback into a return value. Each query callback resumes
        // once, and withContext returns the caller to its own dispatcher afterwards.
        suspendCoroutine { continuation ->
            billingClient.queryProductDetailsAsync(params
            ) { billingResult, queryProductDetailsResult -> continuation.resume(ProductDetailsResult(billingResult, queryProductDetailsResult.productDetailsList)) }
        }
    }

    private suspend fun loadPurchases(productType: String): PurchasesResult = withContext(Dispatchers.IO) {
        // Follows the same callback-to-suspend pattern as loadProductDetails and returns the
        // billing result together with the purchase list.
        suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(productType)
                    .build()
            ) { billingResult, purchasesList -> continuation.resume(PurchasesResult(billingResult, purchasesList)) }
        }
    }

    /**
     * Displays the billing overlay.
     */
    private suspend fun displaySubscriptionDialog(productId: String) {
        val productDetailsParams = buildProductDetailsParams(productId)
        // Only the product list from this result is used; its billing result is not checked.
        val productDetailsResult = loadProductDetails(productDetailsParams)

        val billingFlowParams = buildBillingFlowParams(productDetailsResult.productDetailsList)
        // The result reports only whether the UI opened. A completed purchase arrives through
        // purchasesUpdatedListener.
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, billingResult.debugMessage)
        }
    }

    /**
     * Same steps as displaySubscriptionDialog, plus update params built from the old purchase
     * token. productId is the plan being switched to.
     */
    private suspend fun displayUpdateSubscriptionDialog(newPlan: ChangePlan, prorationMode: Int, productId: String) {
        val subscriptionUpdateParams = buildSubscriptionUpdateParams(newPlan, prorationMode)
        val productDetailsParams = buildProductDetailsParams(productId)
        val productDetailsResult = loadProductDetails(productDetailsParams)

        val billingFlowParams = buildSubscriptionUpdateFlowParams(subscriptionUpdateParams, productDetailsResult.productDetailsList)
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, billingResult.debugMessage)
        }
    }

    override fun handleOnDestroy() {
        // Closes the billing connection before Capacitor's own teardown runs.
        billingClient.endConnection()

        super.handleOnDestroy()
    }

    companion object {
        private const val TAG = "AppSubscriptionPlugin"
    }
}
