// Stand-in for PRDownloader's Progress (stub).
package com.downloader;

public class Progress {
    public long currentBytes;
    public long totalBytes; // -1 when the server gives no length

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
