package app.news.feed;

/**
 * Started 500 ms after the activity is created: loads the banner, the interstitial and the native
 * ads, except for a premium user.
 */
public final class DelayedAdsRunnable implements Runnable {
    public final AdManager adsController;

    public DelayedAdsRunnable(AdManager adsController) {
        this.adsController = adsController;
    }

    @Override
    public void run() {
        // adRequest stays null when setupAds returned early for a premium user; premium is checked
        // again in case it changed during the delay.
        if (this.adsController.mainActivity.isPremiumUser() || this.adsController.adRequest == null) {
            return;
        }
        this.adsController.refreshBanner();
        this.adsController.loadInterstitial();
        // 5 is the maximum number of native ads this request loads.
        this.adsController.adLoader.loadAds(this.adsController.adRequest, 5);
    }
}
