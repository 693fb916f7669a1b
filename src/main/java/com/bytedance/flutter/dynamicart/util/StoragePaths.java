/*
 * Derives every storage location from DynamicArt's context: dir builds files/dynamicart/NAME and
 * creates it on each call, so callers never need to create it themselves. Package files are named
 * NAME_VERSION.zip. An installed plugin is either the lone NAME_VERSION.dill file under plugins or
 * app.dill inside plugins/NAME/VERSION, and PluginRegistry picks between the two by checking which
 * one exists.
 */
package com.bytedance.flutter.dynamicart.util;

import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Where plugin packages live, under the app's files/dynamicart: download (fetched packages), install
 * (packages to install), pending (debug copies), local, temp, cache, and plugins/NAME/VERSION (unpacked).
 */
public class StoragePaths {

    private static String dir(String name) {
        File dir = new File(new File(DynamicArt.getContext().getFilesDir(), "dynamicart"), name);
        // The mkdirs result is ignored; the path is returned whether the directory was created,
        // already existed or could not be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getDownloadDir() {
        return dir("download");
    }

    public static String getInstallDir() {
        return dir("install");
    }

    public static String getPendingDir() {
        return dir("pending");
    }

    public static String getLocalDir() {
        return dir("local");
    }

    public static String getTempDir() {
        return dir("temp");
    }

    public static String getCacheDir() {
        return dir("cache");
    }

    /** The package file of a plugin version: NAME_VERSION.zip. */
    public static String getPluginFileName(String pluginName, int pluginVersion) {
        // For example, ("demo", 3) gives "demo_3.zip".
        return pluginName + "_" + pluginVersion + ".zip";
    }

    /** Whether fileName is a package file of pluginName, of any version. */
    public static boolean isPluginFileName(String fileName, String pluginName) {
        // The name is quoted, so regex characters in it match literally, and the version must be
        // all digits. For example, "demo_3.zip" matches "demo", but "demo_beta_3.zip" and
        // "demo_3.zip.tmp" do not.
        return fileName.matches(Pattern.quote(pluginName) + "_\\d+\\.zip");
    }

    /** The directory a plugin version is unpacked into. */
    public static File getPluginDir(PluginInfo info) {
        // For example, plugin demo at version 3 gives .../dynamicart/plugins/demo/3.
        return new File(new File(dir("plugins"), info.getPluginName()), String.valueOf(info.getPluginVersion()));
    }

    /** The plugin's kernel, unpacked from its package. */
    public static File getPluginFile(PluginInfo info) {
        return new File(getPluginDir(info), "app.dill");
    }

    /** A plugin installed as its kernel alone (no unpacked directory). */
    public static File getInstalledFile(PluginInfo info) {
        return new File(dir("plugins"), info.getPluginName() + "_" + info.getPluginVersion() + ".dill");
    }
}
