package app.billing.shop.viewmodels

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.billing.shop.data.local.SkuDetailsItem
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * The shop's link to Google Play Billing. On creation it connects a [BillingClient]; once the
 * setup succeeds it lists the premium products into [inAppSkuDetailsListLiveData] and
 * [subsSkuDetailsListLiveData]. A completed purchase's SKUs reach [purchasedSkuLiveData].
 * Where no store is installed the setup fails, the lists stay empty and nothing is bought.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
    PurchasesUpdatedListener {

    val inAppSkuDetailsListLiveData = MutableLiveData<List<SkuDetailsItem>>(emptyList())
    val subsSkuDetailsListLiveData = MutableLiveData<List<SkuDetailsItem>>(emptyList())
    val purchasedSkuLiveData = MutableLiveData<String>()

    /**
     * Play Billing requires enablePendingPurchases before build(); setListener sends every
     * purchase result to onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    init {
        val client = billingClient
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any setup failure, such as no store on the device, leaves both lists at their
                // empty initial value.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                // One query per SKU type, since a SkuDetailsParams carries a single type.
                val queries = listOf(
                    Triple(BillingClient.SkuType.INAPP, PREMIUM_FOREVER_SKU, inAppSkuDetailsListLiveData),
                    Triple(BillingClient.SkuType.SUBS, PREMIUM_SUBSCRIPTION_SKU, subsSkuDetailsListLiveData)
                )
                for ((skuType, sku, target) in queries) {
                    val params = SkuDetailsParams.newBuilder()
                        .setType(skuType)
                        .setSkusList(listOf(sku))
                        .build()
                    // postValue works from whichever thread the callback runs on. A failed query
                    // keeps the previous list, and a null list is posted as empty.
                    client.querySkuDetailsAsync(params) { result, skuDetailsList ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            target.postValue(skuDetailsList.orEmpty().map { SkuDetailsItem(it) })
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Nothing is listed until a new view model connects again.
            }
        })
    }

    /** Launches the store's purchase flow for [item] over [activity]. */
    fun makePurchase(activity: Activity, item: SkuDetailsItem) {
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(item.skuDetails)
            .build()
        // The returned result is not read; the outcome of the flow arrives only through
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params)
    }

    /**
     * Each purchased (not pending) purchase of a successful result hands its SKUs to
     * [purchasedSkuLiveData] and is acknowledged if it is not yet.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed purchase posts nothing.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        for (purchase in purchases) {
            // Pending purchases are neither handed on nor acknowledged.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            for (sku in purchase.skus) {
                // setValue delivers at once, so an active observer sees every SKU of a multi-SKU
                // purchase; an inactive one sees only the last.
                purchasedSkuLiveData.value = sku
            }
            // An already acknowledged purchase is skipped, so a repeated update does not
            // acknowledge it again. The acknowledge result is ignored.
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(params) { }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the store connection; the client is not used after the view model is cleared.
        billingClient.endConnection()
    }

    companion object {
        /**
         * These must match the store's product ids; MainActivity compares purchased SKUs against
         * them.
         */
        const val PREMIUM_FOREVER_SKU = "premium_forever"
        const val PREMIUM_SUBSCRIPTION_SKU = "premium_subscription"
    }
}
