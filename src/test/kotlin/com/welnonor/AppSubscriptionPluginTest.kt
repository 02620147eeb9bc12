/*
 * Tests the subscription plugin through the bridge against the billing stub. Launched billing
 * flows are read back from the stub's log lines, and purchases are placed in its static
 * storePurchases before the app starts. That list is shared by every test in the process, so it is
 * cleared after each one.
 */
package com.welnonor

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.welnonor.plugins.subscriptions.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppSubscriptionPluginTest {
    /**
     * The stub logs one line per product for each launchBillingFlow, so this list is every
     * launched flow in order.
     */
    private fun launched() = ShadowLog.getLogsForTag(BillingClient.TAG).map { it.msg }

    @After
    fun clearStore() = BillingClient.storePurchases.clear()

    @Test
    fun subscribeAndChangePlanLaunchTheBillingFlowForTheProductsOffer() {
        val host = AppHost()
        assertTrue(host.call("AppSubscriptionPlugin", "subscribe", """{"productId":"monthly"}""").contains(""""success":true"""))
        // Two plan changes that differ only in moreExpensive; the expected log shows true launched
        // with replacementMode 1 and false with replacementMode 3.
        host.call("AppSubscriptionPlugin", "changePlan", """{"changePlanInfo":{"newProductId":"yearly","moreExpensive":true,"oldPurchaseToken":"t1"}}""")
        host.call("AppSubscriptionPlugin", "changePlan", """{"changePlanInfo":{"newProductId":"yearly","moreExpensive":false,"oldPurchaseToken":"t1"}}""")
        assertEquals(
            listOf(
                "launchBillingFlow product=monthly offerToken=offer-monthly",
                "launchBillingFlow product=yearly offerToken=offer-yearly oldPurchaseToken=t1 replacementMode=1",
                "launchBillingFlow product=yearly offerToken=offer-yearly oldPurchaseToken=t1 replacementMode=3"
            ),
            launched()
        )
    }

    @Test
    fun callsWithoutAProductOrPlanAreRejected() {
        val host = AppHost()
        // A productId of blanks is rejected just like a missing one.
        for (options in listOf("{}", """{"productId":"  "}""")) {
            assertTrue(host.call("AppSubscriptionPlugin", "subscribe", options).contains(""""message":"Product must not be null or empty""""))
        }
        assertTrue(host.call("AppSubscriptionPlugin", "changePlan").contains(""""message":"Subscription data must not be null""""))
        assertEquals(listOf<String>(), launched())
    }

    @Test
    fun aReportedPurchaseIsCheckedAndUnderThePlaceholderKeyBringsNoEvent() {
        // Placed before AppHost is built, so the purchase refresh the app runs at start reports
        // it.
        BillingClient.storePurchases += Purchase("""{"productId":"monthly","purchaseToken":"t1","acknowledged":false}""", "c2lnbmF0dXJl")
        val host = AppHost()
        host.await("a purchase refresh") {
            ShadowLog.getLogsForTag("AppSubscriptionPlugin").firstOrNull { it.msg == "Refreshing purchases finished." }
        }
        // Security logs a warning whenever it returns false, whether for missing data or for a
        // failed decode or check, so any line under that tag shows the check ran and did not pass.
        assertTrue(ShadowLog.getLogsForTag("Security").isNotEmpty())
        val listener = host.post("AppSubscriptionPlugin", "addListener", """{"eventName":"onSubscriptionPurchased"}""")
        // Runs queued work once more, so a purchase event, had one been sent, would already be in
        // answers.
        host.runMainLooper()
        assertFalse(host.answers.any { "\"callbackId\":\"$listener\"" in it })
    }

    @Test
    fun securityRejectsEmptyDataOrSignature() {
        // Empty strings hit the early check before the key is decoded, so these hold whatever key
        // the build carries.
        assertFalse(Security.verifyPurchase("", "c2lnbmF0dXJl"))
        assertFalse(Security.verifyPurchase("""{"productId":"monthly"}""", ""))
    }
}
