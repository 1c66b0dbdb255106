package app.news.feed;

import android.util.Log;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;

import h.n.c.i_2;

/**
 * Switches between the adMob banner and the AppLovin fallback.
 */
public final class BannerAdListener extends b.f.b.a.a.c {
    public final AdManager adManager;

    public BannerAdListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void c(b.f.b.a.a.m errorCode) {
        i_2.e(errorCode, "errorCode");
        Log.d(this.adManager.tag, "adMob banner onAdFailedToLoad, errorCode =  " + errorCode.b_4);
        AppLovinAdView appLovinAdView = this.adManager.applovinAdView;
        if (appLovinAdView != null) {
            appLovinAdView.loadNextAd();
        }
        LinearLayout linearLayout = this.adManager.bannerContainer;
        if (linearLayout != null) {
            linearLayout.setVisibility(0);
        }
    }

    @Override
    public void e() {
        Log.d(this.adManager.tag, "adMob banner loaded!");
        LinearLayout linearLayout = this.adManager.bannerContainer;
        if (linearLayout != null) {
            linearLayout.setVisibility(8);
        }
    }
}
