// Stand-in for AppLovin's AppLovinAdView (stub; every load ends in NO_FILL, no ad is ever served).
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinErrorCodes;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdLoadListener loadListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Always fails with NO_FILL, unlike the SDK's view, which loads banners.
     */
    public void loadNextAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AppLovinAdLoadListener l = loadListener;
                if (l != null) l.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
            }
        });
    }
}
