// Stand-in for AppLovin's AppLovinAdSize (stub; a label only).
package com.applovin.sdk;

/**
 * Sizes here lack the SDK's dimensions.
 */
public class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize("BANNER");
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTER");

    private final String label;

    private AppLovinAdSize(String label) {
        this.label = label;
    }

    @Override public String toString() { return label; }
}
