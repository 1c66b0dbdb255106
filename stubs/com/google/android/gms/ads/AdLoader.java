// Stand-in for Google Mobile Ads' AdLoader (stub; every load ends in no fill, no ad is ever served).
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final AdListener adListener;
    private boolean loading;

    AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() { return loading; }

    /**
     * Always fails with no fill on the main thread; the real loader can deliver ads.
     */
    public void loadAds(AdRequest request, int count) {
        loading = true;
        NoFill.post(new Runnable() {
            @Override public void run() {
                loading = false;
                if (adListener != null) adListener.onAdFailedToLoad(NoFill.error());
            }
        });
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {}

        // Kept for its shape only: no native ad is ever delivered.
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) { return this; }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() { return new AdLoader(adListener); }
    }
}
