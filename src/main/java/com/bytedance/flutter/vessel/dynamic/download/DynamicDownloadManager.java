/*
 * Lazily created, process-wide singleton that hands each bundle download request to the downloader
 * supplied by the VesselDynamic adapter.
 */
package com.bytedance.flutter.vessel.dynamic.download;

import com.bytedance.flutter.vessel.dynamic.VesselDynamic;

/**
 * Dynamic Download Manager
 */

public class DynamicDownloadManager {
    private static final String TAG = "vessel-" + DynamicDownloadManager.class.getSimpleName();

    private static volatile DynamicDownloadManager INSTANCE;

    public static DynamicDownloadManager getInstance() {
        // This is double-checked locking: the volatile field lets later callers skip the lock, and
        // the second null check inside it stops two racing threads from each creating an instance.
        if (INSTANCE == null) {
            synchronized (DynamicDownloadManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DynamicDownloadManager();
                }
            }
        }
        return INSTANCE;
    }

    private DynamicDownloadManager() {
    }

    public void download(DynamicDownloadModel dynamicDownloadModel) {
        VesselDynamic.getAdapter().getDynamicDownloader().downloadBundle(dynamicDownloadModel);
    }

}
