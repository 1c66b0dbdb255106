package app.news.feed;

import android.os.RemoteException;
import android.util.Log;

import h.n.c.i_2;

public final class NativeAdLoadedListener implements b.f.b.a.a.b0.b_2.c {
    public final AdManager adManager;

    public NativeAdLoadedListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public final void a(b.f.b.a.a.b0.b_2 nativeAd) {
        boolean loading;
        this.adManager.nativeAds.add(nativeAd);
        Log.d(this.adManager.tag, "adMob native ads loaded");
        b.f.b.a.a.e_2 loader = this.adManager.adLoader;
        if (loader != null) {
            try {
                loading = loader.c.e();
            } catch (RemoteException e2) {
                b.f.b.a.a.w.a.F3("Failed to check if ad is loading.", e2);
                loading = false;
            }
            if (!loading) {
                this.adManager.mainActivity.insertAdsInListItems();
                return;
            }
            return;
        }
        i_2.j("adLoader");
        throw null;
    }
}
