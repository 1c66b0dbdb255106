/*
 * Tests the premium purchase path and the ads together: opening the purchase screen, turning store
 * reports into premium status, what premium unlocks, and how the banner, interstitial and native
 * ads load, fall back, show and are removed. With no store available, purchases are fed straight
 * into the purchase screen's view model through report, and fake ads are handed to the real
 * listeners. The ad code's log lines, read back under its tag, are the main evidence of what it
 * tried. The main looper is advanced by hand, so the 500 ms delayed ad start happens only when a
 * test lets that time pass.
 */
package app.news.feed

import android.app.Activity
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.shop.data.local.SkuDetailsItem
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.applovin.sdk.AppLovinAd
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.kotlin.trivialdrive.MakePurchaseFragment
import app.rss.model.Article
import com.relax.d2021y.riversoundsforsleep.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PremiumAdsTest {
    @Before
    fun serve() = FeedServer.start()

    /**
     * The most recently added purchase fragment, or null once back has removed it.
     */
    private fun MainActivity.shop() = supportFragmentManager.fragments.filterIsInstance<MakePurchaseFragment>().lastOrNull()
    private fun MainActivity.playing() = playerService.isMediaPlayerPlaying()
    private fun MainActivity.title() = findViewById<TextView>(R.id.track_title).text.toString()
    /**
     * Log messages under the given tag; the default is the ads controller's tag.
     */
    private fun logs(tag: String = "ZDNPLX_ADS") = ShadowLog.getLogsForTag(tag).map { it.msg }
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val refresh = "adMob banner refresh"
    private val interstitialFailed = "admobInterstitial onAdFailedToLoad, errorCode =  No fill."

    /** Opens the purchase screen and hands its view model a purchase, as the store would report it. */
    private fun MainActivity.report(sku: String, state: Int = 1, code: Int = BillingResponseCode.OK) {
        openPremiumPurchase()
        // The store's JSON form of a purchase: productId supplies its single SKU and purchaseState
        // its state. The default state of 1 is read as purchased; 4 gives a purchase that the view
        // model skips.
        val purchase = Purchase("""{"productId":"$sku","purchaseToken":"t","purchaseState":$state}""", "")
        // Delivered with the given response code, so a non-OK code is checked as well.
        shop()!!.billingViewModel.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), listOf(purchase))
        // Lets work queued on the main looper run before the caller checks the outcome.
        waitFor { true }
    }

    /**
     * A fake native ad: ad 1 has every part, while later ads have no icon and no price, so their
     * rendering with missing parts can be checked.
     */
    class Ad(private val n: Int) : NativeAd() {
        override fun getHeadline() = "Ad $n"
        override fun getBody() = "Body $n"
        override fun getCallToAction() = "Install"
        override fun getIcon() = if (n > 1) null else object : Image() {
            override fun getDrawable() = ColorDrawable()
            override fun getUri() = null
        }
        override fun getMediaContent(): MediaContent? = null
        override fun getPrice() = if (n > 1) null else "1 €"
        override fun getStore() = "Store"
        override fun getStarRating() = 4.5
        override fun getAdvertiser() = null
        override fun destroy() {}
    }

    /** The sample feed three times over (12 rows); two ads arrive, the last once loading has ended. */
    private fun launchWithAds(): MainActivity {
        val feed = String(FeedServer.sampleFeed)
        // The text from the first item up to the channel's end holds all four items; appending it
        // twice gives 12 items.
        val items = feed.substring(feed.indexOf("<item>"), feed.indexOf("</channel>"))
        FeedServer.feed = feed.replace("</channel>", "$items$items</channel>").toByteArray()
        val a = launchMain().get()
        waitFor { a.list().childCount > 0 }
        while (!a.adsController.adLoader.isLoading) shadowOf(Looper.getMainLooper()).runOneTask() // until DelayedAdsRunnable
        val listener = NativeAdLoadedListener(a.adsController)
        // The first ad arrives while loading is still under way and is not placed yet, so the list
        // still has its 12 articles.
        listener.onNativeAdLoaded(Ad(1))
        assertEquals(12, a.adapter.articles.size)
        waitFor { !a.adsController.adLoader.isLoading }
        // The second ad arrives after loading has ended; by then both ads are in the list (14
        // entries, ads at 3 and 8).
        listener.onNativeAdLoaded(Ad(2))
        return a
    }

    @Test
    fun menuAndDrawerOpenThePurchaseScreenAndAProductLaunchesTheFlow() {
        // The purchase screen opens from both the toolbar menu and the drawer, and a product in
        // its list launches the purchase flow.
        val a = launchWithFeed()
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_premium))
        val lists = listOf(R.id.inapp_inventory, R.id.subs_inventory).map { a.shop()!!.requireView().findViewById<RecyclerView>(it) }
        // With no store the billing setup fails, so both product lists stay empty.
        assertEquals(listOf(0, 0), lists.map { it.adapter!!.itemCount })
        a.onBackPressed()
        assertNull(a.shop())
        a.onNavigationItemSelected(RoboMenuItem(R.id.nav_remove_ads))
        // A product as the store would list it; with no store the flow's launch shows in the fragment's log.
        val item = SkuDetailsItem(SkuDetails("""{"productId":"premium_forever","type":"inapp","title":"Premium","price":"1 €"}"""))
        // Setting the live data as the store's answer would fills the in-app list with one row.
        a.shop()!!.billingViewModel.inAppSkuDetailsListLiveData.value = listOf(item)
        val list = a.shop()!!.requireView().findViewById<RecyclerView>(R.id.inapp_inventory)
        // Laid out by hand so that the row exists to be clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1000)
        list.getChildAt(0).performClick()
        assertEquals("starting purchase flow for SkuDetail:\n $item", logs("ZDNPLX MakePurchase").last())
        // Launching the flow alone does not make the user premium.
        assertFalse(a.isPremiumUser())
    }

    @Test
    fun aReportedPurchaseUnlocksPremiumAndRemovesTheAds() {
        val a = launchWithAds()
        a.report("premium_forever")
        // A purchase reported through the purchase screen saves the status, which shows the rating
        // dialog and hides the ad container.
        assertTrue(ShadowDialog.getLatestDialog() is RatingDialog)
        assertEquals(View.GONE, a.adsController.adContainer.visibility)
        // The two native ads are taken out, leaving the 12 articles.
        assertEquals(12, a.adapter.articles.size)
        assertEquals(View.INVISIBLE, a.row("Night Rain").findViewById<View>(R.id.image_premium).visibility)
        a.row("Calm River").performClick()
        // Night Rain, locked before, is no longer skipped by next.
        a.nextBtn(null)
        assertEquals("Night Rain", a.title())
        val refreshes = logs().count { it == refresh }
        // Once premium, a refresh adds no banner refresh line to the log; the count is checked
        // after the new launch.
        a.adsController.refreshBanner()
        val b = launchMain().get()
        // Runs the delayed ad start of the new activity; as a premium user, it loads nothing.
        later(500)
        assertTrue(b.isPremiumUser())
        assertFalse(b.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_remove_ads).isVisible)
        // setupAds returns before touching the ads for a premium user, so the container is never
        // set.
        assertNull(b.adsController.adContainer)
        assertEquals(refreshes, logs().count { it == refresh })
    }

    @Test
    fun onlyAPurchasedPremiumProductReportedAsOkMakesAUserPremium() {
        val a = launchWithFeed()
        // A pending purchase, a non-OK result and an unknown SKU each leave the user without
        // premium; only the subscription, reported as purchased and OK, changes that and is saved
        // under its key.
        a.report("premium_forever", state = 4)
        a.report("premium_forever", code = BillingResponseCode.ERROR)
        a.report("coins")
        assertFalse(a.isPremiumUser())
        a.report("premium_subscription")
        assertTrue(a.isPremiumUser())
        assertTrue(a.preferences.getBoolean(a.premiumSubscriptionKey, false))
    }

    @Test
    fun aLockedRowOffersThePurchaseInsteadOfPlaying() {
        val a = launchWithFeed()
        // Night Rain is locked for a user without premium: its premium icon shows and the other
        // two icons are hidden.
        val row = a.row("Night Rain")
        val icons = listOf(R.id.image_premium, R.id.image_download, R.id.image_favorite)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), icons.map { row.findViewById<View>(it).visibility })
        row.performClick()
        assertNotNull(a.shop())
        // The click opens the purchase screen and selects no track.
        assertEquals(-1, a.pressedItemPosition)
        assertFalse(a.playing())
    }

    @Test
    fun lockedRowsFollowThePassedOrUnparsableDeadlineAndAreSkipped() {
        val a = launchWithFeed()
        assertFalse(a.isPremiumUser())
        // Next from 0 skips locked Night Rain at 1 and lands on 2; previous from 2 skips it back
        // to 0.
        assertEquals(listOf(2, 0), listOf(a.getNextPosition(0), a.getPreviousPosition(2)))
        val r = a.resources // the activity's resources with an unparsable (far-off) deadline
        // Replaces the activity's Resources field so that getString returns the substitute
        // deadline for that id and the real value for every other id.
        ReflectionHelpers.setField(a, "mResources", object : Resources(r.assets, r.displayMetrics, r.configuration) {
            override fun getString(id: Int) = if (id == R.string.deadline) "2099/12/31" else super.getString(id)
        })
        assertEquals("2099/12/31", a.getString(R.string.deadline))
        assertFalse(a.isPremiumUser())
    }

    @Test
    fun theBannerLoadsAfterStartAndFallsBackToAppLovin() {
        val a = launchWithFeed()
        // Nothing loads before the 500 ms delay.
        assertFalse(refresh in logs())
        later(500)
        // With no fill from adMob, the AppLovin banner is tried next; its no-fill line is logged
        // too, and its container is shown.
        assertTrue(logs().containsAll(listOf(refresh, "adMob banner onAdFailedToLoad, errorCode =  No fill.",
                "Applovin banner no-fill: No ads are currently available for this device/country")))
        assertEquals(View.VISIBLE, a.adsController.bannerContainer.visibility)
        a.adsController.refreshBanner()
        // A refresh made by hand logs the same line once more.
        assertEquals(2, logs().count { it == refresh })
    }

    /**
     * A fake interstitial that counts its shows and reports each show to the callback set on it.
     */
    class Interstitial : InterstitialAd() {
        var shown = 0
        private var callback: FullScreenContentCallback? = null
        override fun setFullScreenContentCallback(c: FullScreenContentCallback?) { callback = c }
        override fun getFullScreenContentCallback() = callback
        override fun show(activity: Activity) { shown++; callback!!.onAdShowedFullScreenContent() }
    }

    @Test
    fun anInterstitialShowsWhenPlayResumesAndItsDismissalResumesPlayback() {
        val a = launchWithFeed()
        // After the delayed start, both interstitials have failed to load, so the fakes below are
        // the only ads available.
        later(500)
        assertTrue(logs().containsAll(listOf(interstitialFailed, "Applovin Interstitial no-fill: No ads are currently available for this device/country")))
        a.row("Calm River").performClick()
        waitFor { a.playing() }
        val ad = Interstitial()
        ad.fullScreenContentCallback = InterstitialAdListener(a.adsController)
        a.adsController.admobInterstitial = ad
        // The first press pauses and shows nothing; the second press resumes play, and the ad is
        // shown then, holding playback.
        a.playBtn(null)
        assertEquals(0, ad.shown)
        a.playBtn(null)
        assertEquals(1, ad.shown)
        assertFalse(a.playing())
        // A shown ad is dropped so that it cannot be shown twice.
        assertNull(a.adsController.admobInterstitial)
        // Dismissing the ad resumes playback and tries a new load, which fails again and makes two
        // such lines.
        ad.fullScreenContentCallback!!.onAdDismissedFullScreenContent()
        waitFor { true }
        assertTrue(a.playing())
        assertEquals(2, logs().count { it == interstitialFailed })
        // With an AppLovin ad in lastAd, the same pause and resume shows it through the AppLovin
        // dialog; hiding it resumes playback and starts a third load.
        a.adsController.lastAd = AppLovinAd { 1 }
        a.playBtn(null)
        a.playBtn(null)
        assertTrue("AppLovin Interstitial adDisplayed" in logs())
        assertFalse(a.playing())
        a.adsController.displayListener.adHidden(AppLovinAd { 1 })
        waitFor { true }
        assertTrue(a.playing())
        assertEquals(3, logs().count { it == interstitialFailed })
    }

    @Test
    fun aTrackStillPreparingIsNotHeldForAnInterstitial() {
        val a = launchWithFeed()
        // A 60-second track whose preparation takes 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 3_000) }
        a.row("Calm River").performClick()
        val ad = Interstitial()
        ad.fullScreenContentCallback = InterstitialAdListener(a.adsController)
        a.adsController.admobInterstitial = ad
        a.playBtn(null)
        // Four seconds later, preparation has finished and the track plays without the ad being
        // shown.
        later(4_000)
        assertEquals(0, ad.shown)
        assertTrue(a.playing())
    }

    @Test
    fun nativeAdsAreInsertedRenderedAndSkipped() {
        val a = launchWithAds()
        val items = a.adapter.articles.map { if (it is NativeAd) it.headline else (it as Article).title }
        // In the 12 articles, ads sit at positions 3 and 8, making 14 entries.
        assertEquals(listOf(3, 8), listOf(items.indexOf("Ad 1"), items.indexOf("Ad 2")))
        assertEquals(14, items.size)
        // Ad rows are told apart from track rows by their headline view.
        val rows = a.list().let { l -> (0 until l.childCount).map { l.getChildAt(it) }.filter { it.findViewById<View>(R.id.ad_headline) != null } }
        // The text of a visible view, or null for a hidden one, so a missing part compares as
        // null.
        fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        assertEquals(listOf("Ad 1", "Body 1", "Install", "1 €", "Store"), listOf(R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action, R.id.ad_price, R.id.ad_store).map { rows[0].text(it) })
        assertEquals(4.5f, rows[0].findViewById<RatingBar>(R.id.ad_stars).rating)
        // Ad 2 has no icon, so its icon view is INVISIBLE.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), rows.map { it.findViewById<View>(R.id.ad_icon).visibility })
        assertNull(rows[1].text(R.id.ad_price))
        a.row("Forest Birds").performClick()
        // Forest Birds is at 2; next skips the ad at 3 and lands on Summer Rain at 4, and previous
        // skips it again back to 2.
        a.nextBtn(null)
        assertEquals(4, a.pressedItemPosition)
        a.previousBtn(null)
        assertEquals(2, a.pressedItemPosition)
    }
}
