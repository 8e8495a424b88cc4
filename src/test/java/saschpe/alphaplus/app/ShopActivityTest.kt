/*
 * Checks ShopActivity under Robolectric, where BillingClient.purchasesForTesting is the only
 * purchase source. With no purchases, the buy-premium block is visible, and each of the four
 * buttons logs the launch of a purchase flow followed by an unknown-response update under the
 * Billing tag. With a premium purchase, a freshly started activity hides the block.
 */
package saschpe.alphaplus.app

import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.ShopActivity

@RunWith(RobolectricTestRunner::class)
class ShopActivityTest {
    @After
    fun reset() {
        BillingClient.purchasesForTesting = emptyList()
    }

    private fun start() = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    @Test
    fun unpaidShowsBuyPremiumAndEachButtonStartsItsPurchaseFlow() {
        val shop = start()
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.layout_buy_premium).visibility)
        listOf(R.id.buy_premium, R.id.donate_coffee, R.id.donate_pizza, R.id.donate_t_shirt).forEach { id ->
            ShadowLog.clear()
            shop.findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
            // The flow is launched and the stand-in answers that nothing can be bought.
            assertEquals(
                listOf("Launching in-app purchase flow", "onPurchasesUpdated: Got unknown responseCode=3"),
                ShadowLog.getLogsForTag("Billing").map { it.msg }
            )
        }

        BillingClient.purchasesForTesting = listOf(Purchase("premium"))
        assertEquals(View.GONE, start().findViewById<View>(R.id.layout_buy_premium).visibility)
    }
}
