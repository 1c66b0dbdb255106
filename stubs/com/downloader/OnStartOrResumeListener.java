// Stand-in for PRDownloader's OnStartOrResumeListener (stub).
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
