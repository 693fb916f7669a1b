/*
 * Installs plugin zip packages on a background executor. A scan task installs each zip in the
 * install directory it has not yet handled, then, only in debug builds, copies downloaded zips
 * into the pending directory, and finally runs the caller's callback. installPackage parses the
 * zip into a PluginInfo and runs the host version, plugin version and dependency checks in that
 * order. It then asks the registry whether the plugin can be installed, unpacks with up to three
 * attempts, registers the plugin and dispatches a state message for the outcome. The static
 * processedPaths set is shared by every scan task in the process.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.log.Logger;
import com.bytedance.flutter.dynamicart.monitor.EventMonitor;
import com.bytedance.flutter.dynamicart.state.StateDispatcher;
import com.bytedance.flutter.dynamicart.state.StateMessage;
import com.bytedance.flutter.dynamicart.util.PluginUnpacker;
import com.bytedance.flutter.dynamicart.util.StoragePaths;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 负责安装、更新插件包
 */

public class PackageInstaller {

    public static class PackageScanTask extends AsyncTask<Void, String, Void> {

        /**
         * A path is added after its install attempt whatever the outcome. Later scans in the same
         * process skip it, even if a new zip arrives under the same name, unless the set is
         * cleared.
         */
        public static final Set<String> processedPaths = new HashSet<>();

        private Runnable callback;

        PackageScanTask(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask calls onPostExecute on the main thread after doInBackground returns, so
            // the callback runs there. A null callback is skipped.
            runCallback(aVoid);
        }

        protected void runCallback(Void aVoid) {
            if (callback != null)
                callback.run();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return doWork(voids);
        }

        /**
         * Runs on the executor thread. Installing comes first, and the debug copy runs only after
         * every pending zip has been handled.
         */
        protected Void doWork(Void... voids) {
            installPendingZips();
            copyToBackup();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            logProgress(values);
        }

        protected void logProgress(String... values) {
            // Only the first value is logged. Every publishProgress call in copyToBackup passes
            // exactly one string.
            DynamicArt.getInstance().getLogger().log(values[0]);
        }

        private void installPendingZips() {
            File dir = new File(StoragePaths.getInstallDir());
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return;

            for (File file : files) {
                if (file != null && file.getName().endsWith(".zip")) {
                    // Entries without a .zip name are ignored. If installPackage throws, the path
                    // is not recorded, so a later scan tries it again.
                    if (!processedPaths.contains(file.getAbsolutePath())) {
                        installPackage(file);
                        processedPaths.add(file.getAbsolutePath());
                    }
                }
            }
        }

        private void copyToBackup() {
            // Copying happens only in debug builds.
            if (!DynamicArt.isDebug())
                return;

            File dir = new File(StoragePaths.getDownloadDir());
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return;

            for (File file : files) {
                if (file == null) continue;

                String name = file.getName();
                if (!name.endsWith(".zip"))
                    continue;

                String target = StoragePaths.getPendingDir() + File.separator + name;
                if (TextUtils.isEmpty(target)) {
                    publishProgress("Debug:mkdir Fail");
                    continue;
                }

                // The source is deleted only after a successful copy, so a zip whose copy failed
                // stays in the download directory for the next scan.
                if (IOUtils.copyFile(file.getAbsolutePath(), target)) {
                    IOUtils.deleteFile(file.getAbsolutePath());
                    publishProgress("Debug:Copy " + name + " Success");
                } else {
                    publishProgress("Debug:Copy " + name + " Fail");
                }
            }
        }
    }

    public static void scanAndRun(Runnable callback) {
        PackageScanTask scanTask = new PackageScanTask(callback);
        // The task runs on DynamicArt's executor rather than on AsyncTask's default serial
        // executor.
        scanTask.executeOnExecutor(DynamicArt.getInstance().getExecutor());
    }

    /**
     * Deletes every install-dir package of pluginName ("<pluginName>_<version>.zip"), then moves
     * the file in. For pluginName "a" the package "a_b_1.zip" of plugin "a_b" stays.
     */
    public static void replaceInstalled(final String pluginName, final File file) {
        // Deletion finishes before the move, so the newly moved file, whose name also matches, is
        // not removed. If listFiles returns null because the directory is missing or unreadable,
        // nothing is moved.
        DynamicArt.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(StoragePaths.getInstallDir());
                File[] files = dir.listFiles();
                if (files == null) return;
                for (File f : files) {
                    if (f == null) continue;
                    if (StoragePaths.isPluginFileName(f.getName(), pluginName)) {
                        // The result of delete is ignored, so a file that cannot be removed stays
                        // beside the new one.
                        f.delete();
                    }
                }
                moveToInstallDir(file);
            }
        });
    }

    /**
     * renameTo reports failure by returning false, not by throwing; it can fail across file
     * systems, so the file is then copied and the source deleted.
     */
    public static boolean moveToInstallDir(File pending) {
        File target = new File(StoragePaths.getInstallDir(), pending.getName());
        // The copy is tried only when renameTo fails. If the copy succeeds but deleting the source
        // fails, the method returns false even though the target exists.
        return pending.renameTo(target) || (IOUtils.copyFile(pending, target) && pending.delete());
    }

    private static void installPackage(File pending) {
        // This start time feeds the cost value in the success event.
        long monitorTime = System.currentTimeMillis();

        PluginInfo info = PluginInfo.fromFile(pending);
        // A zip that does not parse is deleted without any state message or monitor event.
        if (info == null) {
            IOUtils.deleteFile(pending.getAbsolutePath());
            return;
        }

        //发送开始安装事件
        EventMonitor.getInstance().report(20000, info.pluginName, info.pluginVersion, System.currentTimeMillis());

        // Each failed check leaves info.state at 4 through its helper. The early returns in these
        // checks do not delete the pending zip, and processedPaths stops it from being retried in
        // this process.
        if (!checkHostVersion(info)) {
            reportInvalid(info);
            RuntimeException e = new RuntimeException("宿主版本：" + DynamicArt.getInstance().getHostVersion() + "，插件信息：" + info);
            // The exception is never thrown. It carries the host version, the plugin info and the
            // current stack to the monitor report.
            e.setStackTrace(Thread.currentThread().getStackTrace());
            EventMonitor.getInstance().report(22001, info.pluginName, info.pluginVersion, e, System.currentTimeMillis());
            Logger.log("宿主版本号不满足saveu配置：" + info.toString());
            DynamicArt.getInstance().getLogger().log("宿主版本号不满足saveu配置：" + info.pluginName + "|" + info.pluginVersion);
            return;
        }

        if (!checkPluginVersion(info)) {
            reportInvalid(info);
            RuntimeException e = new RuntimeException("宿主版本：" + DynamicArt.getInstance().getHostVersion() + "，插件信息：" + info);
            e.setStackTrace(Thread.currentThread().getStackTrace());
            EventMonitor.getInstance().report(22002, info.pluginName, info.pluginVersion, e, System.currentTimeMillis());
            Logger.log("插件版本号不满足宿主配置：" + info.toString());
            DynamicArt.getInstance().getLogger().log("插件版本号不满足宿主配置：" + info.pluginName + "|" + info.pluginVersion);
            return;
        }

        // A dependency failure is logged inside dependenciesSatisfied, so this branch only
        // reports.
        if (!checkDependencies(info)) {
            reportInvalid(info);
            RuntimeException e = new RuntimeException("宿主版本：" + DynamicArt.getInstance().getHostVersion() + "，插件信息：" + info);
            e.setStackTrace(Thread.currentThread().getStackTrace());
            EventMonitor.getInstance().report(22003, info.pluginName, info.pluginVersion, e, System.currentTimeMillis());
            return;
        }

        // A refusal is handled by the value info.state has after canInstall. Any value other than
        // 0 or 4 returns silently and leaves the zip on disk.
        if (!PluginRegistry.getInstance().canInstall(info)) {
            // 0: 待下次启动安装, 4: 已废弃
            if (info.state == 0) {
                reportPending(info);
                Logger.log("下次启动时安装该包：" + info.toString());
            } else if (info.state == 4) {
                IOUtils.deleteFile(pending.getAbsolutePath());
                PluginInfo installed = PluginRegistry.getInstance().getPlugin(info.pluginName);
                // 0 is reported as the installed version when the registry has no plugin of this
                // name.
                int version = installed != null ? installed.pluginVersion : 0;
                RuntimeException e = new RuntimeException("宿主已安装版本：" + version + "，插件信息：" + info);
                e.setStackTrace(Thread.currentThread().getStackTrace());
                EventMonitor.getInstance().report(22005, info.pluginName, info.pluginVersion, e, System.currentTimeMillis());
                Logger.log("下发的包较旧：" + info.toString());
                DynamicArt.getInstance().getLogger().log("下发的包较旧：" + info.pluginName + "|" + info.pluginVersion);
            }
            return;
        }

        // The plugin is registered only after unpacking succeeded and the expected plugin file
        // exists.
        if (verifyInstalled(info, pending)) {
            PluginRegistry.getInstance().register(info);
            reportInstalled(info);
            long costTime = System.currentTimeMillis() - monitorTime;
            EventMonitor.getInstance().report(21000, info.pluginName, info.pluginVersion, costTime, System.currentTimeMillis());
        } else {
            reportFailed(info);
            info.state = 3;
            RuntimeException e = new RuntimeException("宿主版本：" + DynamicArt.getInstance().getHostVersion() + "，插件信息：" + info);
            e.setStackTrace(Thread.currentThread().getStackTrace());
            EventMonitor.getInstance().report(22004, info.pluginName, info.pluginVersion, e, System.currentTimeMillis());
            Logger.log("安装失败：" + info.toString());
            DynamicArt.getInstance().getLogger().log("安装失败：" + info.pluginName + "|" + info.pluginVersion);
        }

        // Reached after success and after unpack failure alike. A failed package is therefore
        // removed and not retried from the same file.
        IOUtils.deleteFile(pending.getAbsolutePath());
    }

    private static boolean checkHostVersion(PluginInfo info) {
        // Each check helper sets state 4 on failure, the same value that the branch below treats
        // as discarded.
        if (PluginRegistry.getInstance().getVersionChecker().isHostVersionSupported(info))
            return true;
        else {
            info.state = 4;
            return false;
        }
    }

    private static boolean checkPluginVersion(PluginInfo info) {
        if (PluginRegistry.getInstance().getVersionChecker().isPluginVersionSupported(info))
            return true;
        else {
            info.state = 4;
            return false;
        }
    }

    private static boolean checkDependencies(PluginInfo info) {
        if (PluginRegistry.getInstance().getVersionChecker().dependenciesSatisfied(info))
            return true;
        else {
            info.state = 4;
            return false;
        }
    }

    private static boolean verifyInstalled(PluginInfo info, File pending) {
        // The expected file path is computed once from info and checked again after every unpack
        // attempt.
        File installedFile = StoragePaths.getPluginFile(info);

        // Up to three attempts are made. An attempt counts only if unpack returns true and the
        // plugin file exists. Only success sets state 1, and exhausting the attempts returns
        // false.
        for (int i = 0; i < 3; i++) {
            boolean result = PluginUnpacker.unpack(info, pending);
            if (result && installedFile.exists()) {
                info.state = 1;
                return true;
            }
        }

        return false;
    }

    private static void reportInstalled(PluginInfo info) {
        // Each report helper dispatches a StateMessage for info with a fixed code: 5 after
        // install, 6 after unpack failure, 8 for failed checks and 4 for a deferred install.
        StateDispatcher.getInstance().dispatch(StateMessage.create(info, 5));
    }

    private static void reportFailed(PluginInfo info) {
        StateDispatcher.getInstance().dispatch(StateMessage.create(info, 6));
    }

    private static void reportInvalid(PluginInfo info) {
        StateDispatcher.getInstance().dispatch(StateMessage.create(info, 8));
    }

    private static void reportPending(PluginInfo info) {
        StateDispatcher.getInstance().dispatch(StateMessage.create(info, 4));
    }
}
