// Stand-in for the vendor download library: Downloader.with(context).url(..).name(..).savePath(..)
// .mainThreadListener(..).download() fetches the URL over HTTP into savePath/name on a background
// thread; the listener hears on the main thread.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Downloader {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "socialbase-download");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private String name;
    private String savePath;
    private IDownloadListener listener;

    private Downloader(Context context) {
    }

    public static Downloader with(Context context) {
        return new Downloader(context);
    }

    public Downloader url(String url) {
        this.url = url;
        return this;
    }

    public Downloader name(String name) {
        this.name = name;
        return this;
    }

    public Downloader savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public Downloader mainThreadListener(IDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the download; returns its id. */
    public int download() {
        DownloadInfo info = new DownloadInfo(url, name, savePath);
        WORKERS.execute(() -> {
            tell(() -> listener.onStart(info));
            File target = new File(savePath, name);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new BaseException(code, "HTTP " + code + " for " + url);
                }
                target.getParentFile().mkdirs();
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        done += read;
                        info.setBytes(done, total);
                    }
                }
                tell(() -> listener.onProgress(info));
                tell(() -> listener.onSuccessed(info));
            } catch (BaseException e) {
                tell(() -> listener.onFailed(info, e));
            } catch (Exception e) {
                target.delete();
                tell(() -> listener.onFailed(info, new BaseException(1000, e.toString())));
            }
        });
        return IDS.incrementAndGet();
    }

    private void tell(Runnable call) {
        if (listener != null) {
            main.post(call);
        }
    }
}
