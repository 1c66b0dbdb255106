// Stand-in for Google Mobile Ads' AdRequest (stub; no ad is ever served).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {}

    public static class Builder {
        public Builder() {}
        public AdRequest build() { return new AdRequest(); }
    }
}
