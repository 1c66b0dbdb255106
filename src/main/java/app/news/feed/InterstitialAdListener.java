/*
 * Full-screen callback attached to each AdMob interstitial by AdManager.loadInterstitial. Showing
 * the ad clears AdManager.admobInterstitial; dismissing it loads the next interstitial for
 * non-premium users and resumes the playback that AdManager.reset() paused. A failure to show is
 * only logged.
 */
package app.news.feed;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAdListener extends FullScreenContentCallback {
    public final AdManager adManager;

    public InterstitialAdListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d(this.adManager.tag, "AdMob interstitial was dismissed.");
        if (!this.adManager.mainActivity.isPremiumUser()) {
            // The next ad is requested right after dismissal, so one may be ready for the next
            // reset().
            this.adManager.loadInterstitial();
        }
        this.adManager.mainActivity.getPlayerService().resumeCommand();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d(this.adManager.tag, "AdMob interstitial failed to show.");
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d(this.adManager.tag, "AdMob interstitial was shown.");
        // Cleared as soon as the ad is on screen, so reset() never shows this instance twice.
        this.adManager.admobInterstitial = null;
    }
}
