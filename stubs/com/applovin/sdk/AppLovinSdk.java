// Stand-in for AppLovin's AppLovinSdk (stub; one instance per application context, serves no ads).
package com.applovin.sdk;

import android.content.Context;
import java.util.Map;
import java.util.WeakHashMap;

public class AppLovinSdk {
    private static final Map<Context, AppLovinSdk> INSTANCES = new WeakHashMap<Context, AppLovinSdk>();

    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        AppLovinSdk sdk = INSTANCES.get(app);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            INSTANCES.put(app, sdk);
        }
        return sdk;
    }

    /**
     * Its loads all fail with NO_FILL, where the SDK's service fetches real ads.
     */
    public AppLovinAdService getAdService() { return adService; }
}
