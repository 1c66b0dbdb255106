// Stand-in for PRDownloader's PRDownloader entry point (stub; a small real HTTP downloader).
package com.downloader;

import android.content.Context;

/**
 * Has no pause, resume or cancel, which PRDownloader offers.
 */
public class PRDownloader {
    private static volatile PRDownloaderConfig config;

    private PRDownloader() {}

    public static void initialize(Context context, PRDownloaderConfig cfg) {
        config = cfg;
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    static PRDownloaderConfig config() {
        PRDownloaderConfig c = config;
        return c != null ? c : PRDownloaderConfig.newBuilder().build();
    }
}
