/*
 * Describes one plugin and builds it from JSON or from a plugin archive. fromFile hashes the
 * archive, reads manifest.json from its root, parses it with fromJson and passes the MD5 and
 * result to PluginRegistry.loadPluginInfo, then rejects plugins without an id, name or version.
 * toJson writes the same keys that fromJson reads, with dependencies as an object keyed by name
 * holding optional minVersion and maxVersion strings.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.log.Logger;
import com.bytedance.flutter.dynamicart.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are package-private, so code in the same package can read and set them directly; only
 * construction is closed off.
 */
public class PluginInfo {
    String packageName;
    String pluginName;
    int pluginId;
    /**
     * pluginVersion is the integer compared with delivered version codes; version is the
     * Dart-style version, left null when missing or unparsable.
     */
    int pluginVersion;
    DartVersion version;
    int minAppVersion;
    int maxAppVersion;
    int priority;
    String extra;
    String md5;
    boolean page;
    int state;
    /**
     * Final and filled only by fromJson, one entry per key of the "dependencies" object.
     */
    final List<PluginDependency> dependencies = new LinkedList<>();

    /**
     * Instances come only from fromJson, which fromFile also uses.
     */
    private PluginInfo() {
    }

    public String getExtra() {
        return extra;
    }

    public int getPluginId() {
        return pluginId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * A JSONException is swallowed, so the object built up to that point is still returned.
     */
    public JSONObject toJson() {
        JSONObject outputJson = new JSONObject();
        try {
            outputJson.put("pluginId", pluginId);
            outputJson.put("pluginName", pluginName);
            outputJson.put("packageName", packageName);
            // A null version is written as an empty string, which fromJson fails to parse and
            // turns back into null.
            outputJson.put("version", version != null ? version.toString() : "");
            outputJson.put("state", state);
            outputJson.put("pluginVersion", pluginVersion);
            outputJson.put("minAppVersion", minAppVersion);
            outputJson.put("maxAppVersion", maxAppVersion);
            outputJson.put("priority", priority);
            outputJson.put("extra", extra);
            outputJson.put("md5", md5);
            outputJson.put("page", page);

            // The "dependencies" key is left out when the list is empty; fromJson then finds no
            // object and keeps the list empty.
            if (!dependencies.isEmpty()) {
                JSONObject depJsonRoot = new JSONObject();
                for (PluginDependency dep : dependencies) {
                    JSONObject depJson = new JSONObject();
                    if (dep.minVersion != null) {
                        depJson.put("minVersion", dep.minVersion.toString());
                    }
                    if (dep.maxVersion != null) {
                        depJson.put("maxVersion", dep.maxVersion.toString());
                    }

                    depJsonRoot.put(dep.name, depJson);
                }
                outputJson.put("dependencies", depJsonRoot);
            }

        } catch (JSONException ignored) {
        }

        return outputJson;
    }

    /**
     * The opt getters supply defaults for missing keys: 0 for numbers, an empty string for
     * strings, false for booleans.
     */
    public static PluginInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        PluginInfo info = new PluginInfo();
        info.packageName = jsonObject.optString("packageName");
        info.pluginId = jsonObject.optInt("pluginId");
        info.pluginName = jsonObject.optString("pluginName");
        info.pluginVersion = jsonObject.optInt("pluginVersion");
        info.minAppVersion = jsonObject.optInt("minAppVersion");
        info.maxAppVersion = jsonObject.optInt("maxAppVersion");
        info.priority = jsonObject.optInt("priority");
        info.extra = jsonObject.optString("extra");
        info.md5 = jsonObject.optString("md5");
        info.page = jsonObject.optBoolean("page");
        // For example, "1.2.3" parses, while "1.2" or an empty string throws; the error is printed
        // and version stays null.
        String versionCode = jsonObject.optString("version");
        try {
            info.version = DartVersion.parse(versionCode);
        } catch (DartVersion.InvalidDartVersionException e) {
            e.printStackTrace();
        }
        info.state = jsonObject.optInt("state", 0);

        JSONObject dependencies = jsonObject.optJSONObject("dependencies");
        if (dependencies != null) {
            Iterator<String> iterator = dependencies.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                PluginDependency dep = new PluginDependency();
                dep.name = key;

                // A dependency whose value is not an object is still added, with both bounds null.
                JSONObject subObj = dependencies.optJSONObject(key);
                if (subObj != null) {
                    String minVersionString = subObj.optString("minVersion");
                    // Empty bounds are skipped so they don't raise a parse error and stay null.
                    if (!TextUtils.isEmpty(minVersionString)) {
                        try {
                            dep.minVersion = DartVersion.parse(minVersionString);
                        } catch (DartVersion.InvalidDartVersionException e) {
                            e.printStackTrace();
                        }
                    }

                    String maxVersionString = subObj.optString("maxVersion");
                    if (!TextUtils.isEmpty(maxVersionString)) {
                        try {
                            dep.maxVersion = DartVersion.parse(maxVersionString);
                        } catch (DartVersion.InvalidDartVersionException e) {
                            e.printStackTrace();
                        }
                    }
                }

                info.dependencies.add(dep);
            }
        }

        return info;
    }

    /**
     * The MD5 covers the whole archive file. The metadata comes from manifest.json at the zip
     * root. Returns null when it is missing, and on I/O or JSON errors.
     */
    public static PluginInfo fromFile(File file) {
        if (file == null) {
            return null;
        }
        ZipFile zipFile = null;
        try {
            // The hash covers the whole file and is taken before the zip is opened; a file that
            // isn't a valid zip fails at new ZipFile with an IOException and yields null.
            String md5 = DigestUtils.md5Hex(file);
            zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry("manifest.json");
            if (entry == null) {
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(entry);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            StreamUtils.copy(inputStream, byteArrayOutputStream);
            // Decodes the manifest with the platform default charset.
            String manifestString = byteArrayOutputStream.toString();
            JSONObject jsonObject = new JSONObject(manifestString);
            PluginInfo info = PluginInfo.fromJson(jsonObject);
            if (info == null) {
                return null;
            }
            // loadPluginInfo is called before the id, name and version check below runs.
            PluginRegistry.getInstance().loadPluginInfo(md5, info);
            // Missing keys parse to 0 or an empty string, so a manifest without "pluginId" or
            // "pluginVersion" is reported here and gives null.
            if (info.pluginId <= 0 || TextUtils.isEmpty(info.pluginName) || info.pluginVersion <= 0) {
                Logger.log("KernelApp的插件名或插件版本号为空：" + info.toString());
                DynamicArt
                        .getInstance()
                        .getErrorReporter()
                        .report("KernelApp的插件名或插件版本号为空：" + info.pluginName + "|" + info.pluginVersion);
                return null;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closing the zip closes its entry streams too.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after an IOException or JSONException.
        return null;
    }

    @Override
    public String toString() {
        // Prints the full JSON form, so log lines show every field.
        return this.toJson().toString();
    }
}
