package app.news.feed

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import app.billing.shop.viewmodels.BillingViewModel
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.kotlin.trivialdrive.MakePurchaseFragment
import com.relax.d2021y.riversoundsforsleep.R

/**
 * The launcher: BaseMainActivity with its ads and the premium purchase screen.
 */
class MainActivity : BaseMainActivity() {

    /**
     * For a user who is not premium: the adMob banner in ad_holder with the AppLovin banner as its
     * hidden fallback, the AppLovin interstitial dialog and the native ad loader. DelayedAdsRunnable
     * loads them.
     */
    override fun setupAds() {
        // Returning here skips SDK setup and leaves adRequest null, so DelayedAdsRunnable loads
        // nothing.
        if (isPremiumUser()) return
        MobileAds.initialize(this, EmptyAdListener.INSTANCE)
        val ads = adsController
        val holder = findViewById<RelativeLayout>(R.id.ad_holder)
        ads.adContainer = holder
        ads.adRequest = AdRequest.Builder().build()
        ads.admobBanner = AdView(this).apply {
            adUnitId = getString(R.string.banner_ad_unit_id)
            adSize = ads.computeAdSize()
            adListener = BannerAdListener(ads)
        }
        // The adMob banner is added first; the AppLovin container follows it in the same holder.
        holder.addView(ads.admobBanner)
        ads.applovinAdView = AppLovinAdView(AppLovinAdSize.BANNER, this).apply {
            setAdLoadListener(ads.applovinBannerListener)
        }
        ads.bannerContainer = LinearLayout(this).apply {
            // Hidden, so the fallback banner takes no space while the adMob banner is used.
            visibility = View.GONE
            addView(ads.applovinAdView)
        }
        holder.addView(ads.bannerContainer)
        ads.interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this).apply {
            setAdDisplayListener(ads.displayListener)
            setAdVideoPlaybackListener(ads.videoListener)
        }
        ads.adLoader = AdLoader.Builder(this, getString(R.string.native_ad_unit_id))
                .forNativeAd(NativeAdLoadedListener(ads))
                .build()
    }

    /**
     * Shows the purchase screen over the activity; a purchase that the store reports there saves
     * the premium status.
     */
    override fun openPremiumPurchase() {
        val fragment = MakePurchaseFragment()
        // executePendingTransactions runs the add at once; ViewModelProvider throws for a fragment
        // that is not yet attached.
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()
        supportFragmentManager.executePendingTransactions()
        // The observer is tied to the fragment and ends when the purchase screen is closed. SKUs
        // other than the two premium ones are ignored.
        ViewModelProvider(fragment).get(BillingViewModel::class.java).purchasedSkuLiveData.observe(fragment, { sku ->
            if (sku == BillingViewModel.PREMIUM_FOREVER_SKU) {
                hasPremiumForever = true
                // Saved so the status survives a restart; the in-memory flag covers the running
                // session.
                savePremiumStatus(premiumForeverKey, true)
            } else if (sku == BillingViewModel.PREMIUM_SUBSCRIPTION_SKU) {
                hasPremiumSubscription = true
                savePremiumStatus(premiumSubscriptionKey, true)
            }
        })
    }
}
