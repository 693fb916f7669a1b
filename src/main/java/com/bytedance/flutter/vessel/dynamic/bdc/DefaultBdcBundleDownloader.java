/*
 * Downloads, checks and deletes dynamic bundle files under the app's files directory, in the
 * layout .bundle_download/<bundle info name>/<bundle id>/<bundle name>. downloadBundle clears the
 * old files for a part, then downloadSinglePkg picks either the part URL or the full product URL.
 * It hands the job to DynamicDownloadManager with a notifier. The notifier's callbacks verify the
 * MD5 of the file and then either tell the bundle manager about the new bundle or delete the
 * files, set the failed states and report the error. isBundleDownloadAndValid checks files already
 * on disk against the same layout.
 */
package com.bytedance.flutter.vessel.dynamic.bdc;

import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.vessel.dynamic.VesselDynamic;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.Bundle;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.BundleInfo;
import com.bytedance.flutter.vessel.dynamic.download.DynamicDownloadInfo;
import com.bytedance.flutter.vessel.dynamic.download.DynamicDownloadManager;
import com.bytedance.flutter.vessel.dynamic.download.DynamicDownloadModel;
import com.bytedance.flutter.vessel.dynamic.download.IDynamicDownloadNotifier;
import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.flutter.vessel.dynamic.pkg.IBundleDownloader;
import com.bytedance.flutter.vessel.dynamic.reporter.PluginReportManager;

import java.io.File;

public class DefaultBdcBundleDownloader implements IBundleDownloader<BundleInfo> {
    private static final String TAG = "vessel-" + DefaultBdcBundleManager.class.getSimpleName();

    public static final String BUNDLE_DOWNLOAD_DIR = ".bundle_download";

    @Override
    public void downloadBundle(BundleInfo bundleInfo, int bundleId, boolean regardAsSuccessIfDownloadBundleExist) {
        if (regardAsSuccessIfDownloadBundleExist) {
            if (!VesselDynamic.getBundleManager().isBundleNeedDownload(bundleInfo, bundleId)) {
                return;
            }
        }

        // 删除原有重新给下载
        deleteBundle(bundleInfo, bundleId);

        downloadSinglePkg(bundleInfo.getBundleByPartId(bundleId));
    }

    @Override
    public boolean isBundleDownloadAndValid(BundleInfo bundleInfo, int bundleId) {
        if (!IOUtils.exists(new File(getBundleDownloadDirPath(bundleInfo, bundleId)).getAbsolutePath())) {
            return false;
        }

        Bundle bundle = bundleInfo.getBundleByPartId(bundleId);
        File file = new File(getBundleDownloadFilePath(bundleInfo, bundleId));
        if (!IOUtils.exists(file.getAbsolutePath())) {
            return false;
        }

        if (!TextUtils.isEmpty(bundle.getMd5())) {
            String md5 = DigestUtils.md5Hex(file);
            if (TextUtils.isEmpty(md5)) {
                return false;
            }
            if (!md5.equals(bundle.getMd5())) {
                return false;
            }
        }

        bundle.updateDownloadSucceedState();
        return true;
    }

    private File getDownloadDir() {
        return new File(VesselDynamic.getContext().getFilesDir(), BUNDLE_DOWNLOAD_DIR);
    }

    private File getBundleInfoDownloadDir(BundleInfo bundleInfo) {
        return new File(getDownloadDir(), bundleInfo.generateBundleInfoName());
    }

    @Override
    public String getBundleDownloadDirPath(BundleInfo bundleInfo, int bundleId) {
        File file = new File(getBundleInfoDownloadDir(bundleInfo), String.valueOf(bundleId));
        return file.getAbsolutePath();
    }

    @Override
    public String getBundleDownloadFilePath(BundleInfo bundleInfo, int bundleId) {
        Bundle bundle = bundleInfo.getBundleByPartId(bundleId);

        // The file name here must match the name given to the download model in downloadSinglePkg,
        // because onSuccess hashes the file at this path.
        return new File(getBundleDownloadDirPath(bundleInfo, bundleId),
                bundle.generateBundleName()).getAbsolutePath();
    }

    @Override
    public void deleteBundle(BundleInfo bundleInfo, int bundleId) {
        // 删除下载目录
        if (bundleId == bundleInfo.getBaseBundleId()) {
            IOUtils.deletePath(getBundleInfoDownloadDir(bundleInfo).getAbsolutePath());
        } else {
            IOUtils.deletePath(getBundleDownloadDirPath(bundleInfo, bundleId));
        }
    }

    private void reportDownloadStart(Bundle bundle) {
        PluginReportManager.getInstance().notifyPluginEvent(10000, bundle);
    }

    private void downloadSinglePkg(final Bundle bundle) {
        final BundleInfo bundleInfo = bundle.getBundleInfo();

        // A sub bundle is downloaded only when its bundle info state is 3 or 100; otherwise it is
        // dropped with a log line.
        if (!bundle.isBaseBundle() &&
                bundleInfo.getState() != 3 &&
                bundleInfo.getState() != 100) {
            DynamicLogger.e(TAG, "Sub bundle without base bundle is useless, abort:" + bundleInfo);
            return;
        }

        // 优先基础包
        final boolean baseProductExist =
                VesselDynamic.getBundleManager().checkIfBundleBaseVersionFileExist(bundleInfo, bundle.getBundleId());

        // If the base version file already exists, the part URL and its MD5 are used; otherwise
        // the full product URL and its MD5 are used. The expected MD5 always comes from the same
        // branch as the URL, so onSuccess checks against the right digest.
        String downloadUrl = baseProductExist ? bundle.getBundleUrl() : bundle.getTotalProductUrl();
        final String expectMd5 = baseProductExist ? bundle.getMd5() : bundle.getTotalProductMd5();
        DynamicLogger.d(TAG,
                String.format("downloadSinglePkg(baseProductExist:%s, url:%s, md5:%s)",
                        baseProductExist, downloadUrl, expectMd5));
        if (TextUtils.isEmpty(downloadUrl)) {
            DynamicLogger.e(TAG, "Sub bundle without url:" + bundle.generateBundleName());
            return;
        }

        IDynamicDownloadNotifier injectNotifier = new IDynamicDownloadNotifier() {
            private long startTime;

            @Override
            public void onProgress(DynamicDownloadInfo info) {
                // 进度更新
                if (info.totalBytes != 0) {
                    // The state is set only when it is not already 1, so repeated progress
                    // callbacks do not update it again; callbacks with zero total bytes are
                    // ignored.
                    if (bundle.getState() != 1) {
                        bundle.updateBundleStateDownloading();
                    }
                }
            }

            @Override
            public void onStart() {
                // Marks the start for the elapsed time that onSuccess reports in milliseconds.
                startTime = System.currentTimeMillis();
                reportDownloadStart(bundle);
            }

            @Override
            public void onSuccess(final DynamicDownloadInfo info) {
                DynamicLogger.d(TAG, "download onSuccess: " + bundle.generateBundleName());

                // MD5校验
                boolean checkMd5 = false;

                String md5 = DigestUtils.md5Hex(new File(
                        getBundleDownloadFilePath(bundleInfo, bundle.getBundleId())));

                // An empty digest, for example when the file cannot be read, counts as a mismatch.
                if (!TextUtils.isEmpty(md5)) {
                    if (md5.equals(expectMd5)) {
                        checkMd5 = true;
                    }
                }

                if (checkMd5) {
                    PluginReportManager.getInstance().notifyPluginDownloadSuccessEvent(11000, bundle, System.currentTimeMillis() - startTime);
                    bundle.updateDownloadSucceedState();
                    VesselDynamic.getBundleManager().onNewBundleDownload(bundleInfo, bundle.getBundleId());
                } else {
                    DynamicLogger.d(TAG,
                            String.format("Md5 not match(download: %s, bundle: %s), %s",
                                    md5, expectMd5, bundle));
                    // The error code -1 is passed because no download error exists here. The files
                    // are deleted, then the failed download state is set, the adapter's notifier
                    // is told, and the verify-failed state is set last.
                    PluginReportManager.getInstance().notifyPluginDownloadErrorEvent(12001, -1, bundle, null);
                    // 删除文件
                    deleteBundle(bundleInfo, bundle.getBundleId());
                    bundle.updateDownloadFailedState();
                    VesselDynamic.getAdapter().getErrorInfoNotifier()
                            .onErrorInfo("Check md5 fail：" + bundle.generateBundleName() + "|" + bundleInfo.getVersion());
                    bundle.updateVerifyFailedState();
                }
            }

            @Override
            public void onFail(DynamicDownloadInfo info) {
                DynamicLogger
                        .d(TAG, "download onFail : " + bundle.generateBundleName() + " " + info.errorCode,
                                info.errorException);

                // The downloader's error code and exception are forwarded, then the part's files
                // are removed so a later check does not find a partial file.
                PluginReportManager.getInstance().notifyPluginDownloadErrorEvent(12000, info.errorCode, bundle, info.errorException);

                // 删除文件
                deleteBundle(bundleInfo, bundle.getBundleId());

                bundle.updateDownloadFailedState();
                VesselDynamic.getAdapter().getErrorInfoNotifier()
                        .onErrorInfo("download fail：" + bundle.generateBundleName() + "|" + bundle.getBundleInfo().getVersion());
            }
        };

        // The target directory and file name match getBundleDownloadFilePath. The Wi-Fi-only flag
        // comes from the bundle info.
        DynamicDownloadModel model = new DynamicDownloadModel(downloadUrl, bundle.generateBundleName(),
                getBundleDownloadDirPath(bundleInfo, bundle.getBundleId()),
                bundle.getBundleInfo().getIsWifiOnly(), null, injectNotifier);

        DynamicDownloadManager.getInstance().download(model);
    }
}
