package app.billing.shop.data.local

import com.android.billingclient.api.SkuDetails

/**
 * One product of the shop as a row shows it: its title, price and description, and the
 * [SkuDetails] that the purchase flow is launched with.
 */
data class SkuDetailsItem(
    val title: String,
    val price: String,
    val description: String,
    val skuDetails: SkuDetails
) {
    /**
     * Takes the store's title, formatted price and description, and keeps the SkuDetails for
     * launching the purchase.
     */
    constructor(skuDetails: SkuDetails) : this(
        skuDetails.title,
        skuDetails.price,
        skuDetails.description,
        skuDetails
    )
}
