// Stand-in for PRDownloader's DownloadRequest (stub): a plain HttpURLConnection GET on a background thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike PRDownloader, nothing here pauses, resumes or cancels a running download.
 */
public class DownloadRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final PRDownloaderConfig config;
    private final Handler main = new Handler(Looper.getMainLooper());

    private OnStartOrResumeListener startListener;
    private OnPauseListener pauseListener; // kept only: nothing pauses
    private OnProgressListener progressListener;

    DownloadRequest(String url, String dirPath, String fileName, PRDownloaderConfig config) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.config = config;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener l) { startListener = l; return this; }
    public DownloadRequest setOnPauseListener(OnPauseListener l) { pauseListener = l; return this; }
    public DownloadRequest setOnProgressListener(OnProgressListener l) { progressListener = l; return this; }

    public int start(final OnDownloadListener listener) {
        // Ids count up from 1 in each process, unlike PRDownloader, which derives the id from url,
        // dirPath and fileName, so starting the same download twice gives two ids here.
        final int id = NEXT_ID.getAndIncrement();
        final OnStartOrResumeListener started = startListener;
        if (started != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                started.onStartOrResume();
            } else {
                main.post(new Runnable() {
                    @Override public void run() { started.onStartOrResume(); }
                });
            }
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() { finish(listener, fetch(id)); }
        }, "PRDownloader-" + id);
        t.setDaemon(true);
        t.start();
        return id;
    }

    private void finish(final OnDownloadListener listener, final Error error) {
        if (listener == null) return;
        main.post(new Runnable() {
            @Override public void run() {
                if (error == null) listener.onDownloadComplete();
                else listener.onError(error);
            }
        });
    }

    // Returns null on success, else the error to report.
    private Error fetch(int id) {
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + "." + id + ".tmp");
        HttpURLConnection conn = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create directory " + dir);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(config.connectTimeout);
            conn.setReadTimeout(config.readTimeout);
            conn.setRequestProperty("User-Agent", config.userAgent);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code >= 400) {
                String msg = conn.getResponseMessage();
                return new Error(true, false, msg != null ? msg : "HTTP " + code);
            }
            long total = conn.getContentLengthLong();
            long done = 0;
            long lastPost = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                        lastPost = now;
                        postProgress(done, total);
                    }
                }
            } finally {
                try { out.close(); } finally { in.close(); }
            }
            postProgress(done, total);
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            return null;
        } catch (IOException e) {
            return new Error(false, true, null);
        } catch (RuntimeException e) {
            return new Error(false, false, null);
        } finally {
            if (conn != null) conn.disconnect();
            // The partial temp file is deleted after any failure, so unlike PRDownloader nothing
            // is left to resume from.
            if (temp.exists()) temp.delete();
        }
    }

    private void postProgress(long done, long total) {
        final OnProgressListener l = progressListener;
        if (l == null) return;
        final Progress p = new Progress(done, total);
        main.post(new Runnable() {
            @Override public void run() { l.onProgress(p); }
        });
    }
}
