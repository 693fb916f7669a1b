// Stand-in for the vendor download library's download record.
package com.ss.android.socialbase.downloader.model;

import java.io.File;

public class DownloadInfo {
    private final String url;
    private final String name;
    private final String savePath;
    volatile long curBytes;
    volatile long totalBytes;

    public DownloadInfo(String url, String name, String savePath) {
        this.url = url;
        this.name = name;
        this.savePath = savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getTargetFilePath() {
        return new File(savePath, name).getPath();
    }

    public long getCurBytes() {
        return curBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setBytes(long curBytes, long totalBytes) {
        this.curBytes = curBytes;
        this.totalBytes = totalBytes;
    }
}
