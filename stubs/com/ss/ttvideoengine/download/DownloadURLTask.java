// Stand-in for the video engine SDK's URL task: downloads its first URL.
package com.ss.ttvideoengine.download;

public class DownloadURLTask extends DownloadTask {
    private final String[] urls;
    private final String key;
    private final String videoId;

    DownloadURLTask(Downloader downloader, String[] urls, String key, String videoId) {
        super(downloader);
        this.urls = urls;
        this.key = key;
        this.videoId = videoId;
    }

    public String[] getUrls() {
        return urls;
    }

    public String getKey() {
        return key;
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    String taskKey() {
        return "url:" + key;
    }

    @Override
    String mediaUrl() {
        return urls.length > 0 ? urls[0] : null;
    }
}
