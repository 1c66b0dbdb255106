// Stand-in for PRDownloader's OnPauseListener (stub; nothing pauses, so it is never called).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
