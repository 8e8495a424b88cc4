/*
 * SKU identifiers of the in-app products and the rule that decides premium status.
 */
package saschpe.alphaplus.mobile.billing

import android.content.Context

import com.android.billingclient.api.Purchase

import saschpe.alphaplus.mobile.utils.PreferenceHelper

object BillingConstants {
    const val SKU_DONATE_COFFEE = "donate_coffee"
    const val SKU_DONATE_T_SHIRT = "donate_t_shirt"
    const val SKU_DONATE_PIZZA = "donate_pizza"
    const val SKU_PREMIUM = "premium"

    /**
     * True when the developer premium preference is on or any purchase has the premium SKU; with
     * an empty list, only the preference counts.
     */
    fun isPremium(context: Context, purchases: List<Purchase>): Boolean {
        if (PreferenceHelper.hasDeveloperPremiumEnabled(context) ||
            purchases.any { purchase -> SKU_PREMIUM == purchase.sku }
        ) {
            return true
        }

        return false
    }
}
