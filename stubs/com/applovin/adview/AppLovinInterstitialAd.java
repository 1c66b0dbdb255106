// Stand-in for AppLovin's AppLovinInterstitialAd (stub; shows nothing, only reports adDisplayed).
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {}

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;

            @Override public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            // Nothing plays, so there is nothing to tell this listener.
            @Override public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {}

            // Shows nothing and never calls adHidden, unlike the SDK's full-screen display.
            @Override public void showAndRender(AppLovinAd ad) {
                if (displayListener != null) displayListener.adDisplayed(ad);
            }
        };
    }
}
