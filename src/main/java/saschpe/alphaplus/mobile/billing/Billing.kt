/*
 * Wraps the Play Billing client for in-app purchases. The constructor builds the client with
 * itself as the purchases listener and connects, querying owned purchases once setup succeeds.
 * Each public operation goes through runWhenConnected, which runs its work immediately or after a
 * fresh connection. Results of both the purchase query and the purchase flow end in
 * onPurchasesUpdated, which adds them to the internal list and passes them to billingListener.
 * destroy ends the connection.
 */
package saschpe.alphaplus.mobile.billing

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import saschpe.log4k.Log

class Billing(private val activity: Activity,
              private val billingListener: (purchases: List<Purchase>) -> Unit) : PurchasesUpdatedListener {
    private val billingClient: BillingClient
    private val purchases = mutableListOf<Purchase>()
    /**
     * Set true only by a setup that returned OK and false on disconnect; runWhenConnected uses it
     * to decide whether to reconnect.
     */
    private var serviceConnected = false
    /**
     * Starts as SERVICE_DISCONNECTED and afterwards holds the code of the latest setup, including
     * codes other than OK.
     */
    var billingClientResponseCode: Int = 0
        private set

    init {
        billingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED
        billingClient = BillingClient.newBuilder(activity).setListener(this).build()
        connectClient(Runnable {
            Log.debug("Setup successful. Querying inventory.")
            queryPurchases()
        })
    }

    /**
     * When disconnected, the runnable runs only if the new setup returns OK; otherwise it is
     * dropped.
     */
    private fun runWhenConnected(runnable: Runnable) {
        if(serviceConnected) {
            runnable.run()
        } else {
            connectClient(runnable)
        }
    }

    private fun addPurchase(purchase: Purchase) {
        Log.debug("Got a verified purchase=$purchase")
        purchases.add(purchase)
    }

    /**
     * On an error code the stored list is left untouched. On OK it is cleared first, so the list
     * mirrors the query result, and then filled through the same path as a live purchase.
     */
    private fun handlePurchasesResult(result: Purchase.PurchasesResult) {
        if (result.responseCode != BillingClient.BillingResponse.OK) {
            Log.warn("Billing client was null or responseCode=${result.responseCode} was bad - quitting")
            return
        }

        purchases.clear()
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.purchasesList)
    }

    /**
     * Each call starts a new connection with its own listener; a null runnable only updates the
     * state.
     */
    private fun connectClient(runnable: Runnable?) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                serviceConnected = false
            }

            override fun onBillingSetupFinished(billingResponseCode: Int) {
                Log.debug("billingResponseCode=$billingResponseCode")
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    serviceConnected = true
                    runnable?.run()
                }
                // Assigned after the runnable has run, so the runnable still sees the previous
                // code.
                billingClientResponseCode = billingResponseCode
            }
        })
    }

    fun destroy() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * The outcome arrives later through onPurchasesUpdated, not as a return value.
     */
    fun initiatePurchaseFlow(skuId: String, billingType: String = BillingClient.SkuType.INAPP) {
        runWhenConnected(Runnable {
            Log.debug("Launching in-app purchase flow")
            billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build())
        })
    }

    /**
     * With OK, the listener receives only this batch, not the accumulated list, and an OK with a
     * null list changes nothing.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        when (responseCode) {
            BillingClient.BillingResponse.OK -> {
                if (purchases != null) {
                    purchases.forEach { purchase ->
                        addPurchase(purchase)
                    }
                    billingListener(purchases)
                }
            }
            BillingClient.BillingResponse.USER_CANCELED -> Log.info("onPurchasesUpdated: User cancelled the purchase flow - skipping")
            else -> Log.warn("onPurchasesUpdated: Got unknown responseCode=$responseCode")
        }
    }

    /**
     * Queries owned in-app items only, synchronously, on the connected client.
     */
    fun queryPurchases() {
        runWhenConnected(Runnable {
            // Don't care about subscriptions, as we don't support them
            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            if(purchasesResult.responseCode == BillingClient.BillingResponse.OK) {
                Log.info("Skipped subscription purchases query since they are not supported")
            } else {
                Log.warn("Got an error responseCode=${purchasesResult.responseCode}")
            }

            handlePurchasesResult(purchasesResult)
        })
    }

    /**
     * Results go straight to the given listener and are not stored here.
     */
    fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
        // Since all flows require the service to be connected, we don't need to repeat the connection code.
        runWhenConnected(Runnable {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build(), listener)
        })
    }
}
