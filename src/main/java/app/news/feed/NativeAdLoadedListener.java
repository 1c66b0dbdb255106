/*
 * Collects AdMob native ads into AdManager.mNativeAds as each one arrives. Once the AdLoader
 * reports that no load is still running, it asks the activity to insert the collected ads into its
 * list, so insertion happens after the last ad of a batch rather than once per ad.
 */
package app.news.feed;

import android.util.Log;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;

import kotlin.jvm.internal.Intrinsics;

public final class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    public final AdManager adManager;

    public NativeAdLoadedListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        // Every ad is stored, including those that arrive while the loader is still busy; they are
        // inserted together later.
        this.adManager.mNativeAds.add(nativeAd);
        Log.d(this.adManager.tag, "adMob native ads loaded");
        AdLoader loader = this.adManager.adLoader;
        if (loader != null) {
            // While loading continues, the method returns without inserting; only the callback
            // that sees isLoading() false triggers insertAdsInListItems.
            if (!loader.isLoading()) {
                this.adManager.mainActivity.insertAdsInListItems();
                return;
            }
            return;
        }
        // Reached when AdManager.adLoader was never assigned; the ad has already been added to the
        // list by then.
        Intrinsics.throwUninitializedPropertyAccessException("adLoader");
        throw null;
    }
}
