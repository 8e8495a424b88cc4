// Stand-in for the Play Billing library (1.x calls), which can't be had here: only the members
// this app calls.
package com.android.billingclient.api

data class Purchase(val sku: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}
