/*
 * Tracks installed plugins in memory and in three SharedPreferences files, and decides when a
 * package may replace the version already registered. canInstall judges a package against the
 * registered one, loadPluginInfo fills a PluginInfo from the record saveDownloadInfo stored under
 * the package md5, and register makes that PluginInfo current. Callers that run a plugin call
 * markUsedAndGetPath and later onPluginReleased. While a name is marked, tryRemove only flags the
 * old version, and a newer package waits in pendingInstall until the release starts a new scan.
 * The usedPlugins lock is shared by these paths, so a marked plugin cannot be deleted while its
 * path is being handed out.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bytedance.common.utility.io.FileUtils;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.http.PluginDownloadInfo;
import com.bytedance.flutter.dynamicart.state.StateDispatcher;
import com.bytedance.flutter.dynamicart.state.StateMessage;
import com.bytedance.flutter.dynamicart.util.StoragePaths;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件注册表
 */

public class PluginRegistry {

    private static final String TAG = "PluginRegistry";

    //插件名称与对应的插件信息
    private final Map<String, PluginInfo> plugins = new ConcurrentHashMap<>();

    //正在使用的插件名称
    private final Set<String> usedPlugins = new HashSet<>();

    //待安装的插件
    private final Set<String> pendingInstall = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final Set<String> reservedNames = new HashSet<>();

    /**
     * Created once in the constructor and handed out through getVersionChecker.
     */
    private CompatibilityChecker versionChecker;

    //数据状态持久化管理
    private SharedPreferences installedPrefs;
    private SharedPreferences configPrefs;
    /**
     * Maps a package md5 to the JSON of its offer; installedPrefs, by contrast, is keyed by plugin
     * name.
     */
    private SharedPreferences pluginInfoPrefs;

    private static volatile PluginRegistry instance;

    /**
     * Double-checked locking. volatile makes the fully built instance visible to other threads.
     */
    public static PluginRegistry getInstance() {
        if (instance == null) {
            synchronized (PluginRegistry.class) {
                if (instance == null) {
                    instance = new PluginRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Needs DynamicArt.getContext() to be ready at the first getInstance call.
     */
    private PluginRegistry() {
        installedPrefs = DynamicArt.getContext().getSharedPreferences("kernel_app_installed_config", Context.MODE_PRIVATE);
        configPrefs = DynamicArt.getContext().getSharedPreferences("kernel_app_config", Context.MODE_PRIVATE);
        pluginInfoPrefs = DynamicArt.getContext().getSharedPreferences("kernel_app_plugin_info", Context.MODE_PRIVATE);
        // Also reads DynamicArt.getInstance() for the version ranges and Dart versions, so that
        // instance must also be set up before the first getInstance call here.
        versionChecker = new CompatibilityChecker(DynamicArt.getInstance().getPluginVersionRanges(), DynamicArt.getInstance().getDartVersions());
    }

    /**
     * Keyed by plugin name, so a newer entry overwrites the older one. apply writes
     * asynchronously.
     */
    private void persistInstalled(PluginInfo info) {
        if (info == null) return;
        JSONObject json = info.toJson();
        installedPrefs.edit().putString(info.pluginName, json.toString()).apply();
    }

    /**
     * 注册指定插件
     */
    void register(PluginInfo info) {
        // Clears the pending mark, then replaces any same-name entry in memory and in prefs.
        if (info == null) return;

        pendingInstall.remove(info.pluginName);
        plugins.put(info.pluginName, info);

        persistInstalled(info); //持久化
    }

    /**
     * 保存插件下载的版本信息
     */
    public void saveDownloadInfo(String packageMd5, PluginDownloadInfo pluginDownloadInfo) {
        // loadPluginInfo reads these entries by package md5.
        if (TextUtils.isEmpty(packageMd5))
            return;


        // Non-positive version codes are not stored.
        if (pluginDownloadInfo.versionCode <= 0)
            return;

        // 0 means no upper bound. Integer.MAX_VALUE lets minAppVersion <= host <= max pass for any
        // host at or above the minimum.
        if (pluginDownloadInfo.maxAppVersion == 0)
            pluginDownloadInfo.maxAppVersion = Integer.MAX_VALUE;

        // The version is stored under "pluginVersionCode", and loadPluginInfo reads the same keys,
        // so the two methods must change together. The md5, url and uninstall fields are not kept
        // in this record.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("pluginId", pluginDownloadInfo.pluginId);
            jsonObject.put("pluginName", pluginDownloadInfo.pluginName);
            jsonObject.put("pluginVersionCode", pluginDownloadInfo.versionCode);
            jsonObject.put("minAppVersion", pluginDownloadInfo.minAppVersion);
            jsonObject.put("maxAppVersion", pluginDownloadInfo.maxAppVersion);
            jsonObject.put("priority", pluginDownloadInfo.priority);
            jsonObject.put("extra", pluginDownloadInfo.extra);
            // commit, unlike apply, writes synchronously before returning.
            pluginInfoPrefs.edit().putString(packageMd5, jsonObject.toString()).commit();
        } catch (JSONException e) {
            // A JSON failure is only printed: nothing is stored and the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * md5 is set even when no stored entry exists; the other fields then stay unchanged. Missing
     * keys become 0 or "", except maxAppVersion, which becomes Integer.MAX_VALUE.
     */
    void loadPluginInfo(String packageMd5, PluginInfo pluginInfo) {
        if (pluginInfo == null || TextUtils.isEmpty(packageMd5))
            return;

        // Set before the lookup so that deletePluginFiles can later remove the prefs entry by this
        // md5 even when no record was found.
        pluginInfo.md5 = packageMd5;
        String packageInfoJson = pluginInfoPrefs.getString(packageMd5, null);
        if (TextUtils.isEmpty(packageInfoJson)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(packageInfoJson);
            pluginInfo.pluginId = jsonObject.optInt("pluginId");
            // The stored name and version replace whatever the caller set, so once registered the
            // plugin is keyed by the name from the offer.
            pluginInfo.pluginName = jsonObject.optString("pluginName");
            pluginInfo.pluginVersion = jsonObject.optInt("pluginVersionCode");
            pluginInfo.minAppVersion = jsonObject.optInt("minAppVersion");
            pluginInfo.maxAppVersion = jsonObject.optInt("maxAppVersion", Integer.MAX_VALUE);
            pluginInfo.priority = jsonObject.optInt("priority");
            pluginInfo.extra = jsonObject.optString("extra");

        } catch (Exception e) {
            // Input that is not valid JSON fails in the constructor, which leaves every field
            // except md5 unchanged.
            e.printStackTrace();
        }


    }

    CompatibilityChecker getVersionChecker() {
        return versionChecker;
    }

    /**
     * 指定插件是否可以安装,可安装返回true;旧版本正在使用时标记为待安装,版本不高于已安装版本时标记为废弃,均返回false
     */
    boolean canInstall(PluginInfo info) {
        if (info == null) return false;

        // Only the registered entry with the same name is compared; an unregistered name may
        // always install.
        PluginInfo installed = plugins.get(info.pluginName);
        if (installed == null) return true;

        // Only a strictly newer version can replace; an equal version gets state 4. If the old one
        // is in use, tryRemove marks it 2 and the new package waits with state 0 in
        // pendingInstall.
        if (installed.pluginVersion < info.pluginVersion) {
            // The old version is gone at this point, so the caller may go on and install the new
            // one.
            if (tryRemove(installed))
                return true;

            info.state = 0;
            // onPluginReleased checks this set to decide whether to rescan once the old version is
            // let go.
            pendingInstall.add(info.pluginName);
        } else {
            info.state = 4;
        }

        return false;
    }

    /**
     * Acts only when the registered version equals the given one. The tryRemove result is dropped,
     * so an in-use plugin is only marked state 2.
     */
    public void removeIfVersionMatches(String pluginName, int version) {
        // An empty name or a version of 0 or below is ignored. For example, asking to remove "a"
        // at version 3 while version 4 is registered does nothing.
        if (TextUtils.isEmpty(pluginName) || version <= 0)
            return;

        PluginInfo pluginInfo = plugins.get(pluginName);
        if (pluginInfo == null || pluginInfo.pluginVersion != version)
            return;

        tryRemove(pluginInfo);

    }

    /**
     * 尝试删除指定插件
     *
     * @return true 删除成功
     */
    private boolean tryRemove(PluginInfo info) {
        if (info == null) return false;

        // Holding usedPlugins keeps the in-use check and the removal atomic with respect to
        // markUsedAndGetPath and onPluginReleased.
        synchronized (usedPlugins) {
            if (isInUse(info)) {
                // The installed record is rewritten with the new state so that the flag is kept in
                // prefs.
                info.state = 2;
                persistInstalled(info);

                reportInUse(info);

                return false;
            } else {
                // Removed from the map before the files go, so getPlugin stops returning it even
                // if deletion fails.
                plugins.remove(info.pluginName);
                deletePluginFiles(info);

                reportDeleted(info);

                return true;
            }
        }
    }

    /**
     * Reads a plain HashSet, so it is called only while holding the usedPlugins lock, as tryRemove
     * does.
     */
    private boolean isInUse(PluginInfo info) {
        if (info == null)
            return false;

        return usedPlugins.contains(info.pluginName);
    }

    /**
     * State 7, which StateMessage lists as in use, is delivered later on the main thread.
     */
    private void reportInUse(PluginInfo info) {
        StateDispatcher.getInstance().dispatch(StateMessage.create(info, 7));
    }

    /**
     * State 9, which StateMessage lists as deleted, is delivered later on the main thread.
     */
    private void reportDeleted(PluginInfo info) {
        StateDispatcher.getInstance().dispatch(StateMessage.create(info, 9));
    }

    private void deletePluginFiles(PluginInfo plugin) {
        if (plugin == null)
            return;

        File path;
        // Uses the single installed file when it exists, otherwise the plugin directory.
        boolean isFile = StoragePaths.getInstalledFile(plugin).exists();
        if (isFile) {
            path = StoragePaths.getInstalledFile(plugin);
        } else {
            path = StoragePaths.getPluginDir(plugin);
        }

        // Up to three attempts, stopping as soon as the path is gone. Exceptions are printed and
        // the next attempt runs.
        for (int i = 0; i < 3; i++) {
            try {
                if (isFile) {
                    // The delete result is ignored; the exists check below decides whether another
                    // attempt runs.
                    path.delete();
                } else {
                    FileUtils.removeDir(path.getAbsolutePath());
                }
                if (!path.exists()) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Prefs entries are removed even if files remain after three attempts.
        installedPrefs.edit().remove(plugin.pluginName).apply();
        pluginInfoPrefs.edit().remove(plugin.md5).apply();
    }

    /**
     * Starts a package scan with no callback; onPluginReleased uses it to pick up a waiting
     * package.
     */
    public void scanPackages() {
        PackageInstaller.scanAndRun(null);
    }

    /**
     * 获取指定插件,如果未注册,则返回null
     */
    public PluginInfo getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * 标记插件正在使用中即不可被删除,并返回插件路径
     */
    public String markUsedAndGetPath(String pluginName) {
        // Only registered names are marked; unknown names return null unmarked. Returns the
        // installed file if present, else the getPluginFile path.
        synchronized (usedPlugins) {
            if (plugins.containsKey(pluginName)) {
                usedPlugins.add(pluginName);
                PluginInfo pluginInfo = plugins.get(pluginName);
                // Same choice as deletePluginFiles: the lone .dill file if it exists, otherwise
                // app.dill inside the unpacked directory.
                return StoragePaths.getInstalledFile(pluginInfo).exists() ?
                        StoragePaths.getInstalledFile(pluginInfo).getAbsolutePath() : StoragePaths.getPluginFile(pluginInfo).getAbsolutePath();
            }
        }
        return null;
    }

    public LinkedList<PluginInfo> getAllPlugins() {
        // Returns a copy, so later registry changes don't show in it.
        return new LinkedList<>(plugins.values());
    }

    /**
     * 清除所有插件信息
     */
    public void clearAll() {
        // Prefs and memory are cleared before the directories. processedPaths is reset so every
        // zip is scanned again. Directory errors are only printed.
        pluginInfoPrefs.edit().clear().commit();
        installedPrefs.edit().clear().commit();
        configPrefs.edit().clear().commit();
        plugins.clear();
        synchronized (usedPlugins) {
            usedPlugins.clear();
        }
        pendingInstall.clear();
        reservedNames.clear();
        PackageInstaller.PackageScanTask.processedPaths.clear();
        try {
            // Each getter calls mkdirs, so every directory exists before it is emptied.
            FileUtils.clearDir(StoragePaths.getTempDir());
            FileUtils.clearDir(StoragePaths.getCacheDir());
            FileUtils.clearDir(StoragePaths.getInstallDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the in-use mark. If a newer package is waiting, one "<name>_<version>.zip" file is made
     * scannable again and a scan starts. Only the first match in listFiles order is cleared.
     */
    public void onPluginReleased(String pluginName) {
        synchronized (usedPlugins) {
            // The mark is dropped before the scan starts, so tryRemove sees the old version as
            // free and can delete it.
            usedPlugins.remove(pluginName);

            if (pendingInstall.contains(pluginName)) {
                File dir = new File(StoragePaths.getInstallDir());
                // listFiles returns null if the directory can't be read; the file search is then
                // skipped and the scan still runs.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file != null) {
                            if (StoragePaths.isPluginFileName(file.getName(), pluginName)) {
                                // For plugin "demo", the file "demo_5.zip" matches and is cleared,
                                // while "demo_x.zip" does not match.
                                PackageInstaller.PackageScanTask.processedPaths.remove(file.getAbsolutePath());
                                break;
                            }
                        }
                    }
                }

                // The scan runs asynchronously; register removes the pendingInstall entry once the
                // install succeeds.
                scanPackages();
            }
        }
    }

}
