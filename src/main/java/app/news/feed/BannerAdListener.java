/*
 * Handles AdMob banner results: a failed load asks the AppLovin banner view for its next ad and
 * shows bannerContainer, and a successful load hides bannerContainer again, so that container is
 * visible only while AdMob has no banner. Views not yet assigned in AdManager are skipped.
 */
package app.news.feed;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

public final class BannerAdListener extends AdListener {
    public final AdManager adManager;

    public BannerAdListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        Intrinsics.checkNotNullParameter(adError, "adError");
        Log.d(this.adManager.tag, "adMob banner onAdFailedToLoad, errorCode =  " + adError.getMessage());
        AppLovinAdView appLovinAdView = this.adManager.applovinAdView;
        if (appLovinAdView != null) {
            // The AppLovin view may be null if AdManager never assigned it; the container is still
            // made visible.
            appLovinAdView.loadNextAd();
        }
        LinearLayout linearLayout = this.adManager.bannerContainer;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdLoaded() {
        Log.d(this.adManager.tag, "adMob banner loaded!");
        LinearLayout linearLayout = this.adManager.bannerContainer;
        if (linearLayout != null) {
            // GONE rather than INVISIBLE, so the hidden container takes no layout space.
            linearLayout.setVisibility(View.GONE);
        }
    }
}
