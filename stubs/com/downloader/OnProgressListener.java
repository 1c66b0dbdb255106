// Stand-in for PRDownloader's OnProgressListener (stub).
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
