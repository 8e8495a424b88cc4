// Stand-in for the Play Billing library (1.x calls), which can't be had here: only the members
// this app calls.
package com.android.billingclient.api

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResponseCode: Int)

    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

/**
 * A product's details; never handed out, as nothing can be bought here.
 */
class SkuDetails private constructor(val sku: String)
