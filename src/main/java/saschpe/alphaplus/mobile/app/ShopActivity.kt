/*
 * Shows the shop screen and wires four buttons to Billing purchase flows, each with a fixed
 * product string. The Billing callback shows the buy-premium section only when the purchases do
 * not count as premium. Billing is created in onCreate, re-queried in onResume while its response
 * code is OK, and destroyed in onDestroy.
 */
package saschpe.alphaplus.mobile.app

import android.os.Bundle
import android.view.View
import com.android.billingclient.api.BillingClient
import kotlinx.android.synthetic.main.activity_shop.*
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.base.ActionBarCastActivity
import saschpe.alphaplus.mobile.billing.Billing
import saschpe.alphaplus.mobile.billing.BillingConstants
import saschpe.log4k.Log

class ShopActivity : ActionBarCastActivity() {
    /**
     * Assigned in onCreate, which runs before onResume and onDestroy read it.
     */
    private lateinit var billing: Billing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        initializeToolbar()

        billing = Billing(this) { purchases ->
            Log.debug("purchases=$purchases")
            // The callback can only show the buy-premium section; nothing here hides it again.
            if (!BillingConstants.isPremium(this, purchases)) {
                layout_buy_premium.visibility = View.VISIBLE
            }
        }

        // Each button passes its own product string: premium or one of three donations.
        buy_premium.setOnClickListener {
            billing.initiatePurchaseFlow("premium")
        }
        donate_coffee.setOnClickListener {
            billing.initiatePurchaseFlow("donate_coffee")
        }
        donate_pizza.setOnClickListener {
            billing.initiatePurchaseFlow("donate_pizza")
        }
        donate_t_shirt.setOnClickListener {
            billing.initiatePurchaseFlow("donate_t_shirt")
        }
    }

    override fun onDestroy() {
        billing.destroy()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (billing.billingClientResponseCode == BillingClient.BillingResponse.OK) {
            billing.queryPurchases()
        }
    }
}
