// Stand-in for the video engine SDK's downloader: keeps its tasks (in memory, for this process) by key,
// runs at most maxDownloadOperationCount at once and fetches a task's media over HTTP into the app's
// files (files/ttvideo_downloads). The listener hears of every change on the main thread.
package com.ss.ttvideoengine.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.utils.Error;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {
    private static final Downloader INSTANCE = new Downloader();

    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private final List<DownloadTask> waiting = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ttvideo-download");
        thread.setDaemon(true);
        return thread;
    });
    private volatile IDownloaderListener listener;
    private long maxDownloadOperationCount = 1;
    private long limitFreeDiskSize;
    private int running;
    private File directory;

    public static Downloader getInstance() {
        return INSTANCE;
    }

    public IDownloaderListener getListener() {
        return listener;
    }

    public void setListener(IDownloaderListener listener) {
        this.listener = listener;
    }

    public void setMaxDownloadOperationCount(long count) {
        maxDownloadOperationCount = Math.max(1, count);
    }

    /** Downloads stop with an error when less disk than this stays free. */
    public void setLimitFreeDiskSize(long bytes) {
        limitFreeDiskSize = bytes;
    }

    /** Reports every kept task to the listener, later. */
    public void loadAllTasks(Context context) {
        directory = new File(context.getFilesDir(), "ttvideo_downloads");
        List<DownloadTask> all;
        synchronized (this) {
            all = new ArrayList<>(tasks.values());
        }
        main.post(() -> {
            IDownloaderListener l = listener;
            if (l != null) {
                l.downloaderDidLoadAllTask(this, all, null);
            }
        });
    }

    private synchronized <T extends DownloadTask> T keep(T task) {
        @SuppressWarnings("unchecked")
        T kept = (T) tasks.get(task.taskKey());
        if (kept != null) {
            return kept;
        }
        tasks.put(task.taskKey(), task);
        return task;
    }

    public DownloadVidTask vidTask(VideoModel videoModel, Resolution resolution) {
        return keep(new DownloadVidTask(this, videoModel.getVideoId(), resolution, videoModel));
    }

    public DownloadVidTask vidTask(String vid, Resolution resolution, boolean enableBytevc1, boolean enableDash,
            boolean enableHttps) {
        return keep(new DownloadVidTask(this, vid, resolution, null));
    }

    public DownloadURLTask urlTask(String[] urls, String key, String vid) {
        return keep(new DownloadURLTask(this, urls, key, vid));
    }

    private void changeState(DownloadTask task, int state) {
        task.state = state;
        main.post(() -> {
            IDownloaderListener l = listener;
            if (l != null) {
                l.downloaderStateChanged(this, task, state);
            }
        });
    }

    synchronized void resume(DownloadTask task) {
        if (task.state == DownloadTask.STATE_RUNNING || task.state == DownloadTask.STATE_WAITING
                || task.state == DownloadTask.STATE_COMPLETED || !tasks.containsValue(task)) {
            return;
        }
        if (running >= maxDownloadOperationCount) {
            waiting.add(task);
            changeState(task, DownloadTask.STATE_WAITING);
            return;
        }
        start(task);
    }

    private void start(DownloadTask task) {
        running++;
        changeState(task, DownloadTask.STATE_RUNNING);
        workers.execute(() -> fetch(task));
    }

    synchronized void suspend(DownloadTask task) {
        waiting.remove(task);
        if (task.state == DownloadTask.STATE_RUNNING || task.state == DownloadTask.STATE_WAITING) {
            changeState(task, DownloadTask.STATE_SUSPENDED);
        }
    }

    synchronized void cancel(DownloadTask task) {
        waiting.remove(task);
        tasks.remove(task.taskKey());
        if (task.localFilePath != null) {
            new File(task.localFilePath).delete();
        }
        changeState(task, DownloadTask.STATE_CANCELED);
    }

    private synchronized void finished(DownloadTask task) {
        running--;
        if (!waiting.isEmpty()) {
            start(waiting.remove(0));
        }
    }

    /** Fetches the task's media into its file, continuing from what is there; stops when it leaves running. */
    private void fetch(DownloadTask task) {
        Error error = null;
        try {
            String url = task.mediaUrl();
            if (url == null) {
                error = task.error;
            } else {
                directory.mkdirs();
                File file = new File(directory, Integer.toHexString(task.taskKey().hashCode()) + ".mp4");
                task.localFilePath = file.getPath();
                long offset = file.length();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0;
                }
                long expected = offset + connection.getContentLengthLong();
                task.bytesExpectedToReceive = expected;
                task.bytesReceived = offset;
                long resumedAt = offset;
                main.post(() -> {
                    IDownloaderListener l = listener;
                    if (l != null) {
                        l.downloaderDidResume(this, task, resumedAt, expected);
                    }
                });
                if (connection.getResponseCode() >= 400) {
                    error = new Error(connection.getResponseCode(), "HTTP " + connection.getResponseCode());
                } else if (directory.getUsableSpace() - expected < limitFreeDiskSize) {
                    error = new Error(-1, "not enough free disk");
                } else {
                    long started = System.currentTimeMillis();
                    byte[] buffer = new byte[16 * 1024];
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(file, offset > 0)) {
                        int read;
                        while (task.state == DownloadTask.STATE_RUNNING && (read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            task.bytesReceived += read;
                            long written = read;
                            long time = System.currentTimeMillis() - started;
                            main.post(() -> {
                                IDownloaderListener l = listener;
                                if (l != null) {
                                    l.downloaderWriteData(this, task, written, time);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            error = new Error(-1, e.toString());
        }
        finished(task);
        if (task.state != DownloadTask.STATE_RUNNING) {
            return;
        }
        task.error = error;
        changeState(task, error == null ? DownloadTask.STATE_COMPLETED : DownloadTask.STATE_FAILED);
        Error result = error;
        main.post(() -> {
            IDownloaderListener l = listener;
            if (l != null) {
                l.downloaderDidComplete(this, task, result);
            }
        });
    }
}
