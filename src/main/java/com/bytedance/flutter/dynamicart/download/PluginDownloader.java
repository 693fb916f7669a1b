/*
 * Fetches one offered plugin package through the host's download service and, on success, turns it
 * into an install. The success callback reopens the file in the download dir, checks its md5
 * against the offer, and records the offer in PluginRegistry under that md5. It then moves the
 * file to the install dir and starts a package scan. loadPluginInfo later reads the record by the
 * package md5, so the record is saved before the scan is started. A failed download is only
 * logged.
 */
package com.bytedance.flutter.dynamicart.download;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.http.PluginDownloadInfo;
import com.bytedance.flutter.dynamicart.log.Logger;
import com.bytedance.flutter.dynamicart.manage.PackageInstaller;
import com.bytedance.flutter.dynamicart.manage.PluginRegistry;
import com.bytedance.flutter.dynamicart.util.StoragePaths;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

/**
 * Fetches a package the config server offers into the download dir, checks its md5, keeps its download
 * info, moves it to the install dir and has the installer install it.
 */
public class PluginDownloader {
    /**
     * One shared instance, created when the class loads; the class keeps no state of its own.
     */
    private static final PluginDownloader sInstance = new PluginDownloader();

    public static PluginDownloader getInstance() {
        return sInstance;
    }

    public void download(final PluginDownloadInfo info) {
        // Computed before the download starts so that the callback looks for the same
        // NAME_VERSION.zip name in the download dir.
        final String fileName = StoragePaths.getPluginFileName(info.pluginName, info.versionCode);
        DynamicArt.getDownloadService().getDownloader().startDownload(info.downloadUrl, info.pluginName,
                info.versionCode, new AbsDownloadListener() {
                    @Override
                    public void onSuccessed(DownloadInfo downloadInfo) {
                        File file = new File(StoragePaths.getDownloadDir(), fileName);
                        String md5 = DigestUtils.md5Hex(file);
                        // An empty or missing expected md5 skips the check, so that package is
                        // accepted whatever its content. Case is ignored, so an upper-case hex
                        // digest still matches a lower-case one. On a mismatch the file is deleted
                        // and the method returns before anything is recorded.
                        if (info.md5 != null && !info.md5.isEmpty() && !info.md5.equalsIgnoreCase(md5)) {
                            Logger.error("PluginDownloader", "md5 mismatch: " + info);
                            IOUtils.deleteFile(file.getAbsolutePath());
                            return;
                        }
                        // Stored under the computed md5, which is the key loadPluginInfo reads.
                        PluginRegistry.getInstance().saveDownloadInfo(md5, info);
                        // The scan starts only if the move succeeded; otherwise nothing more
                        // happens for this package.
                        if (PackageInstaller.moveToInstallDir(file)) {
                            PackageInstaller.scanAndRun(null);
                        }
                    }

                    @Override
                    public void onFailed(DownloadInfo downloadInfo, BaseException e) {
                        Logger.error("PluginDownloader", "download failed: " + info, e);
                    }
                });
    }
}
