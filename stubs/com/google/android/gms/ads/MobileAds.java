// Stand-in for Google Mobile Ads' MobileAds (stub; initializes with no adapters).
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private MobileAds() {}

    /**
     * Ignores the context and reports an empty adapter map, unlike the real SDK.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) return;
        NoFill.post(new Runnable() {
            @Override public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                    @Override public Map<String, Object> getAdapterStatusMap() {
                        return Collections.emptyMap();
                    }
                });
            }
        });
    }
}
