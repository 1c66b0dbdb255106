// Stand-in for PRDownloader's OnDownloadListener (stub).
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();
    void onError(Error error);
}
