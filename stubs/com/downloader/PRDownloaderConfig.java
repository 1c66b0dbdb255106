// Stand-in for PRDownloader's PRDownloaderConfig (stub).
package com.downloader;

public class PRDownloaderConfig {
    static final int DEFAULT_TIMEOUT = 20000;
    static final String DEFAULT_USER_AGENT = "PRDownloader";

    final int readTimeout;
    final int connectTimeout;
    final String userAgent;

    private PRDownloaderConfig(Builder b) {
        readTimeout = b.readTimeout;
        connectTimeout = b.connectTimeout;
        userAgent = b.userAgent;
    }

    public static Builder newBuilder() { return new Builder(); }

    /**
     * Lacks the library's setDatabaseEnabled, so no download state is stored for resuming.
     */
    public static class Builder {
        int readTimeout = DEFAULT_TIMEOUT;
        int connectTimeout = DEFAULT_TIMEOUT;
        String userAgent = DEFAULT_USER_AGENT;

        Builder() {}

        public Builder setReadTimeout(int ms) { readTimeout = ms; return this; }
        public Builder setConnectTimeout(int ms) { connectTimeout = ms; return this; }
        public Builder setUserAgent(String agent) { userAgent = agent; return this; }
        public PRDownloaderConfig build() { return new PRDownloaderConfig(this); }
    }
}
