// Stand-in for the Play Billing library (1.x calls), which can't be had here: only the members
// this app calls. Nothing can be bought through it: it answers unpaid, with no purchases, and a
// purchase flow ends with BILLING_UNAVAILABLE. Only a test's own call may set [purchasesForTesting].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting

/**
 * Answers on the main thread, as the library does.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(
            listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        )
    }

    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    /**
     * Reports OK at once, while the library first binds to Play's billing service.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        handler.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResponse.OK, ArrayList(purchasesForTesting))

    /**
     * Unlike the library, which opens Google Play's purchase screen, this returns
     * BILLING_UNAVAILABLE and posts it with null purchases.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        handler.post { listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null) }
        return BillingResponse.BILLING_UNAVAILABLE
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        handler.post { listener.onSkuDetailsResponse(BillingResponse.BILLING_UNAVAILABLE, null) }
    }

    companion object {
        /**
         * The in-app purchases that [queryPurchases] answers with. Empty; only tests set it.
         */
        @VisibleForTesting
        @JvmStatic
        var purchasesForTesting: List<Purchase> = emptyList()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
