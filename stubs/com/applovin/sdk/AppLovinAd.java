// Stand-in for AppLovin's AppLovinAd (stub; no ad is ever served).
package com.applovin.sdk;

public interface AppLovinAd {
    long getAdIdNumber();
}
