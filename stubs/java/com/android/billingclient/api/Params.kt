// Stand-in for the Play Billing library (1.x calls), which can't be had here: only the members
// this app calls.
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val skuType: String?) {
    class Builder internal constructor() {
        private var sku: String? = null
        private var skuType: String? = null

        fun setSku(sku: String) = apply { this.sku = sku }

        fun setType(type: String) = apply { this.skuType = type }

        fun build() = BillingFlowParams(sku, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String?) {
    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>) = apply { this.skusList = ArrayList(skusList) }

        fun setType(type: String) = apply { this.skuType = type }

        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
