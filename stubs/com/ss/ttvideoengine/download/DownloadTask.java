// Stand-in for the video engine SDK's download task: its state, progress and file. The Downloader
// runs it; resume, suspend and cancel go through the Downloader, which tells the listener.
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.utils.Error;

public abstract class DownloadTask {
    public static final int STATE_SUSPENDED = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELED = 5;

    final Downloader downloader;
    volatile int state = STATE_SUSPENDED;
    volatile long bytesReceived;
    volatile long bytesExpectedToReceive;
    volatile String localFilePath;
    volatile Error error;
    private String description;

    DownloadTask(Downloader downloader) {
        this.downloader = downloader;
    }

    /** The key the Downloader keeps the task under. */
    abstract String taskKey();

    /** The URL of the media to fetch, or null with the error set. */
    abstract String mediaUrl();

    public int getState() {
        return state;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesExpectedToReceive() {
        return bytesExpectedToReceive;
    }

    /** The downloaded file, once complete. */
    public String getAvailableLocalFilePath() {
        return state == STATE_COMPLETED ? localFilePath : null;
    }

    public Error getError() {
        return error;
    }

    public String getTaskDescription() {
        return description;
    }

    public void setTaskDescription(String description) {
        this.description = description;
    }

    public void resume() {
        downloader.resume(this);
    }

    public void suspend() {
        downloader.suspend(this);
    }

    public void invalidateAndCancel() {
        downloader.cancel(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + taskKey() + ", state " + state + "}";
    }
}
