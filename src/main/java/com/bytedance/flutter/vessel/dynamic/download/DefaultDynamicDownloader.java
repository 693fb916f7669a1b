/*
 * Starts file downloads through the socialbase Downloader, either for a dynamic bundle described
 * by a DynamicDownloadModel or for a package fetched from a given URL. downloadBundle copies the
 * model's URL, file name, Wi-Fi flag, save directory and backup URLs into the builder. It relays
 * the sub-thread callbacks to the model's downloadNotifier, wrapping byte counts in a
 * DynamicDownloadInfo. The two downloadQRApp overloads first prepare a target directory, creating
 * it if absent or emptying it if present, then download one file there and hand the caller's
 * listener straight to the library. Every request asks for five retries and the same plugin mime
 * type.
 */
package com.bytedance.flutter.vessel.dynamic.download;

import com.bytedance.common.utility.io.FileUtils;
import com.bytedance.flutter.vessel.dynamic.VesselDynamic;
import com.bytedance.flutter.vessel.dynamic.util.PathUtils;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

/**
 * Default Implementation for Dynamic Download
 */

public class DefaultDynamicDownloader implements IDynamicDownloader {
    @Override
    public void downloadBundle(final DynamicDownloadModel downloadModel) {
        // The listener is registered as a sub-thread listener, so the notifier callbacks below run
        // off the main thread, and the chain ends with download() to submit the request.
        Downloader.with(VesselDynamic.getContext())
                .url(downloadModel.downloadUrl)
                .name(downloadModel.downloadFileName)// 输出文件名
                .onlyWifi(downloadModel.isWifiOnly)
                .savePath(downloadModel.downloadDirPath)
                .retryCount(5)
                .mimeType("mime_type_plugin")
                .backUpUrls(downloadModel.downloadBackupUrlList)
                .subThreadListener(new AbsDownloadListener() {
                    @Override
                    public void onStart(DownloadInfo downloadInfo) {
                        super.onStart(downloadInfo);
                        DynamicDownloadInfo dynamicDownloadInfo = new DynamicDownloadInfo();
                        // Byte counts are copied only when the library supplies a DownloadInfo;
                        // otherwise both fields keep their default values.
                        if (downloadInfo != null) {
                            dynamicDownloadInfo.totalBytes = downloadInfo.getTotalBytes();
                            dynamicDownloadInfo.curBytes = downloadInfo.getCurBytes();
                        }
                        downloadModel.downloadNotifier.onStart();
                    }

                    @Override
                    public void onProgress(DownloadInfo downloadInfo) {
                        super.onProgress(downloadInfo);
                        DynamicDownloadInfo dynamicDownloadInfo = new DynamicDownloadInfo();
                        if (downloadInfo != null) {
                            dynamicDownloadInfo.totalBytes = downloadInfo.getTotalBytes();
                            dynamicDownloadInfo.curBytes = downloadInfo.getCurBytes();
                        }
                        downloadModel.downloadNotifier.onProgress(dynamicDownloadInfo);
                    }

                    @Override
                    public void onSuccessed(DownloadInfo downloadInfo) {
                        super.onSuccessed(downloadInfo);
                        DynamicDownloadInfo dynamicDownloadInfo = new DynamicDownloadInfo();
                        if (downloadInfo != null) {
                            dynamicDownloadInfo.totalBytes = downloadInfo.getTotalBytes();
                            dynamicDownloadInfo.curBytes = downloadInfo.getCurBytes();
                        }
                        downloadModel.downloadNotifier.onSuccess(dynamicDownloadInfo);
                    }

                    @Override
                    public void onFailed(DownloadInfo downloadInfo, BaseException baseException) {
                        super.onFailed(downloadInfo, baseException);
                        DynamicDownloadInfo dynamicDownloadInfo = new DynamicDownloadInfo();
                        if (downloadInfo != null) {
                            dynamicDownloadInfo.totalBytes = downloadInfo.getTotalBytes();
                            dynamicDownloadInfo.curBytes = downloadInfo.getCurBytes();
                        }
                        // Both the exception and its error code are handed to onFail, so the
                        // notifier can report the code without inspecting the exception type.
                        dynamicDownloadInfo.errorException = baseException;
                        dynamicDownloadInfo.errorCode = baseException.getErrorCode();
                        downloadModel.downloadNotifier.onFail(dynamicDownloadInfo);
                    }
                })
                .download();
    }

    @Override
    public void downloadQRApp(String url, AbsDownloadListener listener) {
        // This is a fixed folder under the app's internal files directory; because it is emptied
        // before each download, only the latest qrcode_test.zip stays there.
        File file = new File(VesselDynamic.getContext().getFilesDir(), "flutter_qrcode_test");
        if (!file.exists()) {
            file.mkdirs();
        } else {
            try {
                // A failure to clear the old contents is only printed, and the download still goes
                // ahead into the possibly non-empty folder.
                FileUtils.clearDir(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Downloader.with(VesselDynamic.getContext())
                .url(url)
                .name("qrcode_test.zip")// 输出文件名
                .onlyWifi(false)
                .savePath(file.getAbsolutePath())
                .retryCount(5)
                .mimeType("mime_type_plugin")
                .subThreadListener(listener)
                .download();
    }

    @Override
    public void downloadQRApp(String url, String bundle, int version, AbsDownloadListener listener) {
        // Unlike the overload above, the target is the shared download directory from PathUtils
        // and the saved name is built from the bundle name and version, so clearing it also
        // removes any other files stored in that directory.
        File file = new File(PathUtils.getDownloadDirPath());
        if (!file.exists()) {
            file.mkdirs();
        } else {
            // 下载前先清空这个目录
            try {
                FileUtils.clearDir(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Downloader.with(VesselDynamic.getContext())
                .url(url)
                .name(PathUtils.getPackageFileName(bundle, version))// 输出文件名
                .onlyWifi(false)  // 支持wifi和移动网络
                .savePath(file.getAbsolutePath())
                .retryCount(5)
                .mimeType("mime_type_plugin")
                .subThreadListener(listener)
                .download();
    }
}
