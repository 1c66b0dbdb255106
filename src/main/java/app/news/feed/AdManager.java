/*
 * Manages AdMob and AppLovin ads for one BaseMainActivity: a banner, interstitials and native ads,
 * all logged under one shared tag. loadInterstitial asks AdMob first and, if that fails for a
 * non-premium user, asks AppLovin, whose ad lands in lastAd through interstitialListener. After
 * play or pause, reset() refreshes the banner, pauses playback and shows whichever interstitial is
 * ready. The dismissal handlers (InterstitialAdListener and displayListener) then load the next
 * interstitial and resume playback. adRequest must be assigned before loadInterstitial is called,
 * and interstitialDialog before an AppLovin ad can be shown.
 */
package app.news.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.relax.d2021y.riversoundsforsleep.R;

import android.view.View;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.prof.rssparser.sample.kotlin.PlayerService;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class AdManager {
    public AdView admobBanner;
    /**
     * No method in this class assigns adRequest: loadInterstitial throws while it is null, and
     * refreshBanner does nothing.
     */
    public AdRequest adRequest;
    /**
     * Non-null only between AdMob's onAdLoaded and the moment the ad is shown or a load fails, so
     * reset() reads it as "an AdMob interstitial is ready".
     */
    public InterstitialAd admobInterstitial;
    public AdLoader adLoader;
    public LinearLayout bannerContainer;
    public AppLovinAdView applovinAdView;
    public AppLovinInterstitialAdDialog interstitialDialog;
    /**
     * Set by interstitialListener when AppLovin delivers an interstitial, and cleared by reset()
     * when it is rendered, so each received ad is shown at most once.
     */
    public AppLovinAd lastAd;
    public final BaseMainActivity mainActivity;
    /**
     * Read by BannerAdListener, InterstitialAdListener and NativeAdLoadedListener, so all ad logs
     * share one tag.
     */
    public final String tag;
    /**
     * NativeAdLoadedListener appends each native ad it receives; nothing in this class removes
     * entries.
     */
    public final ArrayList<NativeAd> mNativeAds;
    public AppLovinAdLoadListener applovinBannerListener;
    public AppLovinAdVideoPlaybackListener videoListener;
    public AppLovinAdDisplayListener displayListener;
    /**
     * The view that holds the banners.
     */
    public View adContainer;
    public AppLovinAdLoadListener interstitialListener;

    public AdManager(BaseMainActivity baseMainActivity) {
        Intrinsics.checkNotNullParameter(baseMainActivity, "mainActivity");
        this.mainActivity = baseMainActivity;
        this.tag = "ZDNPLX_ADS";
        this.mNativeAds = new ArrayList<>();
        // Only logs: the banner view's visibility is handled in BannerAdListener, not here.
        this.applovinBannerListener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                Intrinsics.checkNotNullParameter(appLovinAd, "ad");
                Log.d(AdManager.this.tag, "Applovin banner load");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                // The log treats code 204 as no-fill; any other code is logged with its number.
                if (errorCode == 204) {
                    Log.d(AdManager.this.tag, "Applovin banner no-fill: No ads are currently available for this device/country");
                } else {
                    Log.d(AdManager.this.tag, "Applovin banner error load code = " + errorCode);
                }
            }
        };
        this.videoListener = new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd appLovinAd) {
                Intrinsics.checkNotNullParameter(appLovinAd, "appLovinAd");
                Log.d(AdManager.this.tag, "AppLovin Interstitial video play start");
            }

            @Override
            public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
                Intrinsics.checkNotNullParameter(appLovinAd, "appLovinAd");
                Log.d(AdManager.this.tag, "AppLovin Interstitial video play end");
            }
        };
        // Its adHidden follows the same steps as
        // InterstitialAdListener.onAdDismissedFullScreenContent, so both ad networks end an
        // interstitial the same way.
        this.displayListener = new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                Intrinsics.checkNotNullParameter(appLovinAd, "ad");
                Log.d(AdManager.this.tag, "AppLovin Interstitial adDisplayed");
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                Intrinsics.checkNotNullParameter(appLovinAd, "ad");
                Log.d(AdManager.this.tag, "AppLovin Interstitial adHidden");
                // The reload goes through loadInterstitial, so the next attempt starts with AdMob
                // again even after an AppLovin ad was shown.
                if (!AdManager.this.mainActivity.isPremiumUser()) {
                    AdManager.this.loadInterstitial();
                }
                // Resumes the playback that reset() paused before showing the ad.
                AdManager.this.mainActivity.getPlayerService().resumeCommand();
            }
        };
        this.interstitialListener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                Intrinsics.checkNotNullParameter(appLovinAd, "ad");
                Log.d(AdManager.this.tag, "Applovin Interstitial adReceived");
                // Kept until reset() finds the track playing and no AdMob ad ready.
                AdManager.this.lastAd = appLovinAd;
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (errorCode == 204) {
                    Log.d(AdManager.this.tag, "Applovin Interstitial no-fill: No ads are currently available for this device/country");
                } else {
                    Log.d(AdManager.this.tag, "Applovin Interstitial error load code = " + errorCode);
                }
            }
        };
    }

    /**
     * Starts an asynchronous AdMob interstitial load and returns at once; the result arrives in
     * one of the two callbacks below, which update admobInterstitial.
     */
    public final void loadInterstitial() {
        BaseMainActivity baseMainActivity = this.mainActivity;
        String adUnitId = baseMainActivity.getString(R.string.interstitial_ad_unit_id);
        AdRequest request = this.adRequest;
        // Requires adRequest: a null value throws here, before any load starts.
        if (request == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adRequest");
            throw null;
        }
        InterstitialAd.load(baseMainActivity, adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Intrinsics.checkNotNullParameter(adError, "adError");
                Log.d(AdManager.this.tag, "admobInterstitial onAdFailedToLoad, errorCode =  " + adError.getMessage());
                // Cleared so that reset() falls back to lastAd instead of showing a stale AdMob
                // ad.
                AdManager.this.admobInterstitial = null;
                // AppLovin is asked only on AdMob failure and only for non-premium users; its
                // result goes to interstitialListener, which fills lastAd.
                if (!AdManager.this.mainActivity.isPremiumUser()) {
                    AppLovinSdk instance = AppLovinSdk.getInstance(AdManager.this.mainActivity);
                    Intrinsics.checkNotNullExpressionValue(instance, "AppLovinSdk.getInstance(mainActivity)");
                    instance.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, AdManager.this.interstitialListener);
                }
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Intrinsics.checkNotNullParameter(interstitialAd, "interstitialAd");
                Log.d(AdManager.this.tag, "admobInterstitial loaded");
                AdManager.this.admobInterstitial = interstitialAd;
                // This callback clears admobInterstitial once the ad is shown, and reloads and
                // resumes playback when the ad is dismissed.
                interstitialAd.setFullScreenContentCallback(new InterstitialAdListener(AdManager.this));
            }
        });
    }

    /**
     * Reloads the AdMob banner with the shared request for non-premium users; it does nothing when
     * the banner or the request has not been assigned.
     */
    public final void refreshBanner() {
        if (!this.mainActivity.isPremiumUser() && this.admobBanner != null && this.adRequest != null) {
            Log.d(this.tag, "adMob banner refresh");
            AdView banner = this.admobBanner;
            if (banner != null) {
                AdRequest request = this.adRequest;
                if (request != null) {
                    banner.loadAd(request);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("adRequest");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("admobBanner");
                throw null;
            }
        }
    }

    /**
     * Called after play and pause: refreshes the banner and, for a non-premium user whose track
     * plays, shows a loaded interstitial (adMob's, else AppLovin's) while playback is held. Both
     * dismissal handlers resume it.
     */
    public final void reset() {
        refreshBanner();
        // The banner refresh above runs for every caller; the interstitial path needs a
        // non-premium user and a bound player service.
        if (this.mainActivity.isPremiumUser() || !this.mainActivity.isServiceBound) {
            return;
        }
        PlayerService playerService = this.mainActivity.getPlayerService();
        // Goes on only while the track really plays and an ad is ready: either an AdMob
        // interstitial, or both an AppLovin ad and the dialog that renders it.
        if (playerService.getPaused() || !playerService.isMediaPlayerPlaying() || (this.admobInterstitial == null && (this.lastAd == null || this.interstitialDialog == null))) {
            return;
        }
        playerService.setAutoStartDisabled(true);
        if (playerService.isMediaPlayerPlaying()) {
            playerService.mediaPlayer.pause();
        }
        // AdMob wins when both networks have an ad; the AppLovin ad then stays in lastAd for a
        // later call.
        if (this.admobInterstitial != null) {
            this.admobInterstitial.show(this.mainActivity);
        } else {
            AppLovinAd ad = this.lastAd;
            // lastAd is cleared before rendering, so a second reset() cannot show the same
            // AppLovin ad again.
            this.lastAd = null;
            this.interstitialDialog.showAndRender(ad);
        }
    }

    /**
     * Builds a banner size in dp from the ad holder's width and the screen height. Example: holder
     * 1080 px at density 2.625 gives adWidth 411; screen 2220 px gives 846 dp, so maxHeight =
     * min(90, round(126.9)) = 90. Since 411 ≤ 432, the height is round(411/320×50) = 64, which
     * stays within 50..90, so the result is AdSize(411, 64).
     */
    public final AdSize computeAdSize() {
        AdSize adSize;
        WindowManager windowManager = this.mainActivity.getWindowManager();
        Intrinsics.checkNotNullExpressionValue(windowManager, "mainActivity.windowManager");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        RelativeLayout relativeLayout = this.mainActivity.findViewById(R.id.ad_holder);
        Intrinsics.checkNotNullExpressionValue(relativeLayout, "mainActivity.ad_holder");
        float width = (float) relativeLayout.getWidth();
        // A width of 0 means the holder has no measured width yet, so the full screen width in
        // pixels is used instead.
        if (width == 0.0f) {
            width = (float) displayMetrics.widthPixels;
        }
        // Converts pixels to dp, truncating: 1080 / 2.625 = 411.43 becomes 411.
        int adWidth = (int) (width / density);
        Log.d(this.tag, "adMob banner adWidth=" + adWidth + " density=" + density + " adWidthPixels=" + width);
        Context context = this.mainActivity;
        Resources resources;
        DisplayMetrics screenMetrics;
        Configuration configuration;
        int screenHeight;
        // screen height in dp, or -1 when the resources are not available
        if (context != null && (resources = (context.getApplicationContext() != null ? context.getApplicationContext() : context).getResources()) != null && (screenMetrics = resources.getDisplayMetrics()) != null && (configuration = resources.getConfiguration()) != null) {
            screenHeight = Math.round(screenMetrics.heightPixels / screenMetrics.density);
        } else {
            screenHeight = -1;
        }
        // Without screen metrics the preset AdSize.INVALID is used, and adWidth is ignored.
        if (screenHeight == -1) {
            adSize = AdSize.INVALID;
        } else {
            // The height may use at most 15% of the screen height, and never more than 90 dp; for
            // a screen of 400 dp the cap is 60.
            int maxHeight = Math.min(90, Math.round(((float) screenHeight) * 0.15f));
            // Width tiers: above 655 scale 728×90, above 632 use 81, above 526 scale 468×60, above
            // 432 use 68, otherwise scale 320×50. The cap is applied next and the 50 dp floor
            // last, so a 300 dp screen (cap 45) still gets 50.
            int height = Math.max(Math.min((adWidth > 655 ? Math.round((((float) adWidth) / 728.0f) * 90.0f) : adWidth > 632 ? 81 : adWidth > 526 ? Math.round((((float) adWidth) / 468.0f) * 60.0f) : adWidth > 432 ? 68 : Math.round((((float) adWidth) / 320.0f) * 50.0f)), maxHeight), 50);
            adSize = new AdSize(adWidth, height);
        }
        Intrinsics.checkNotNullExpressionValue(adSize, "AdSize.getCurrentOrienta…ze(mainActivity, adWidth)");
        return adSize;
    }
}
