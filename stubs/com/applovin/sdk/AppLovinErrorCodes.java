// Stand-in for AppLovin's AppLovinErrorCodes (stub; no ad is ever served).
package com.applovin.sdk;

public final class AppLovinErrorCodes {
    public static final int NO_FILL = 204;

    private AppLovinErrorCodes() {}
}
