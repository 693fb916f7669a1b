/*
 * Fetches the plugin config from a server on a background executor and turns it into plugin
 * downloads and removals. autoDownload and downloadPlugin start a QueryServerTask, which posts the
 * ids and versions of the registered plugins and reads the "flutter" array under "data" in the
 * reply. The array goes to processPluginArray, or to installNamedPlugin for one named plugin. Both
 * paths remove uninstall entries whose version matches, and report and drop entries outside the
 * host version range. The remaining entries go to PluginDownloader unless that version is already
 * registered or its file is already downloaded. init must run first, and the static taskRunning
 * flag allows only one query at a time.
 */
package com.bytedance.flutter.dynamicart.http;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.download.PluginDownloader;
import com.bytedance.flutter.dynamicart.log.Logger;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;
import com.bytedance.flutter.dynamicart.manage.PluginRegistry;
import com.bytedance.flutter.dynamicart.util.NetworkUtils;
import com.bytedance.flutter.dynamicart.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远端插件下发配置管理器
 * 拉取配置，对比安装缓存，若有新增则开始下载
 */
public class PluginConfigManager {
  private static final String TAG = "morpheus-" + PluginConfigManager.class.getSimpleName();
  /**
   * Double-checked locking: the field is volatile so other threads never see a partly built
   * instance.
   */
  private static volatile PluginConfigManager instance = null;
  /**
   * Set while a query runs and cleared on every exit path of queryServer. A call that finds it set
   * returns without querying. Shared by every QueryServerTask, since the task class is static and
   * reads this flag directly.
   */
  private static volatile boolean taskRunning = false;

  /**
   * Set by init; while it is null, autoDownload and downloadPlugin do nothing.
   */
  private Application application;
  private PluginConfigManager() {}

  public void init(Application application) {
    this.application = application;
  }

  public static PluginConfigManager getInstance() {
    if (instance == null) {
      synchronized (PluginConfigManager.class) {
        if (instance == null) {
          instance = new PluginConfigManager();
        }
      }
    }
    return instance;
  }

  /**
   * Passes forceQuery true, so the time throttle in queryServer is skipped, and passes no name, so
   * the reply goes to processPluginArray.
   */
  public void autoDownload() {
    if (application != null) {
      new QueryServerTask(true).executeOnExecutor(DynamicArt.getInstance().getExecutor());
    }
  }

  /**
   * 处理插件配置信息
   *
   * @param plugins 插件配置信息
   */
  private void processPluginArray(JSONArray plugins) {
    if (plugins.length() <= 0) {
      return;
    }
    installPlugins(parseConfigList(plugins));
  }

  private void installPlugins(List<PluginDownloadInfo> pluginDownloadInfoList) {
    // Each entry has its own try, so one entry that throws does not stop the rest of the list.
    for (PluginDownloadInfo info : pluginDownloadInfoList) {
      try {
        if (isInstalledOrDownloaded(info)) {
          continue;
        }
        // 安装
        installPlugin(info);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private boolean isInstalledOrDownloaded(PluginDownloadInfo info) {
    boolean installed = false;
    PluginInfo pluginInfo = PluginRegistry.getInstance().getPlugin(info.pluginName);
    // Counts as installed only when the registered version equals the delivered versionCode; a
    // registered older or newer version means the delivered one is still downloaded.
    if (pluginInfo != null && pluginInfo.getPluginVersion() == info.versionCode) {
      installed = true;
      Logger.log("下发的配置已被安装过，不再下载：" + info.toString());
    }

    boolean downloaded = false;
    // 只记录日志，不影响返回结果
    File localPluginFile = new File(StoragePaths.getLocalDir(), StoragePaths.getPluginFileName(info.pluginName, info.versionCode));
    if (localPluginFile.exists() && (!TextUtils.isEmpty(info.md5))) {
      String localMd5 = DigestUtils.md5Hex(localPluginFile);
      if (info.md5.equals(localMd5)) {
        Logger.log("下发的配置已被下载，不再下载：" + info.toString());
      }
    }

    File downloadPluginFile = new File(StoragePaths.getDownloadDir(), StoragePaths.getPluginFileName(info.pluginName, info.versionCode));
    // A file in the download dir counts only when the config has a non-empty md5 that equals the
    // file's hash; with an empty md5 the file is ignored and the download goes ahead.
    if (downloadPluginFile.exists() && (!TextUtils.isEmpty(info.md5))) {
      String localMd5 = DigestUtils.md5Hex(downloadPluginFile);
      if (info.md5.equals(localMd5)) {
        downloaded = true;
        Logger.log("下发的配置已被下载，不再下载：" + info.toString());
      }
    }

    // Example: registered version 3, delivered 4, and a download-dir file for 4 with a matching
    // md5 gives false || true, so the entry is skipped.
    return installed || downloaded;
  }



  /**
   * 解析下发的插件配置列表
   *
   * @param pluginConfigList 下发的插件配置列表json
   * @return 解析过后的插件配置列表
   */
  private List<PluginDownloadInfo> parseConfigList(JSONArray pluginConfigList) {
    // Entries that throw on JSON access are skipped, and uninstall entries are handled here and
    // never reach the result.
    List<PluginDownloadInfo> result = new ArrayList<>();
    for (int i = 0; i < pluginConfigList.length(); i++) {
      try {
        JSONObject jsonObject = pluginConfigList.getJSONObject(i);
        if (jsonObject != null) {
          PluginDownloadInfo info = PluginConfigParser.parse(jsonObject);
          if (info.uninstall) {
            // 卸载处理
            PluginRegistry.getInstance().removeIfVersionMatches(info.pluginName, info.versionCode);
          } else {
            // 宿主版本检查
            int hostVersionCode = DynamicArt.getInstance().getHostVersionCode();
            // Both bounds are inclusive: with min 100 and max 120, host 120 passes, while host 121
            // is logged, reported and dropped.
            if (hostVersionCode >= info.minAppVersion && hostVersionCode <= info.maxAppVersion) {
              // 添加待下载列表
              result.add(info);
            } else {
              Logger.log("下发的配置不满足宿主版本号：" + info.toString());
              DynamicArt
                  .getInstance()
                  .getErrorReporter()
                  .report("下发的配置不满足宿主版本号：" + info.pluginName + "|" + info.versionCode);
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  private void installPlugin(PluginDownloadInfo info) {
    PluginDownloader.getInstance().download(info);
  }

  // 手动下载
  public void downloadPlugin(String pluginName) {
    // The name is passed as the task parameter, which makes queryServer route the reply to
    // installNamedPlugin instead of processPluginArray.
    if (application != null) {
      new QueryServerTask(true).executeOnExecutor(
          DynamicArt.getInstance().getExecutor(), pluginName);
    }
  }

  private void installNamedPlugin(JSONArray plugins, String name) {
    if (plugins.length() <= 0 || name == null) {
      return;
    }
    List<PluginDownloadInfo> infoList = filterByName(plugins, name);
    // Goes on only with exactly one entry. A name with no match, an uninstall entry or a host
    // version out of range leaves the list empty, so nothing is downloaded.
    if (infoList != null && infoList.size() == 1) {
      installPlugins(infoList);
    }
  }

  private List<PluginDownloadInfo> filterByName(JSONArray plugins, String name) {
    List<PluginDownloadInfo> infoList = new ArrayList<>();
    for (int i = 0; i < plugins.length(); i++) {
      try {
        JSONObject jsonObject = plugins.getJSONObject(i);
        // optString gives an empty string for a missing "name", so such entries never match a
        // non-empty name.
        if (jsonObject != null && jsonObject.optString("name").equals(name)) {
          PluginDownloadInfo info = PluginConfigParser.parse(jsonObject);
          if (info.uninstall) {
            // 卸载处理
            PluginRegistry.getInstance().removeIfVersionMatches(info.pluginName, info.versionCode);
          } else {
            // 宿主版本检查
            int hostVersionCode = DynamicArt.getInstance().getHostVersionCode();
            if (hostVersionCode >= info.minAppVersion && hostVersionCode <= info.maxAppVersion) {
              // 添加待下载列表
              infoList.add(info);
            } else {
              Logger.log("下发的配置不满足宿主版本号：" + info.toString());
              DynamicArt
                  .getInstance()
                  .getErrorReporter()
                  .report("下发的配置不满足宿主版本号：" + info.pluginName + "|" + info.versionCode);
            }
          }
          // Stops at the first entry whose name matches, whatever happened to it, so later entries
          // with the same name are never looked at.
          break;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return infoList;
  }

  private static class QueryServerTask extends AsyncTask<String, Void, Void> {
    /**
     * Static, so it is shared by all tasks; it is set only after a "success" reply, so failed
     * queries don't start the throttle window.
     */
    private static long lastQueryTime = 0;
    private boolean forceQuery = false;

    public QueryServerTask() {
    }

    public QueryServerTask(boolean forceQuery) {
      this.forceQuery = forceQuery;
    }

    /**
     * Order: claim the flag, apply the throttle, check the network, then make up to two POST
     * attempts; every return clears taskRunning.
     */
    protected Void queryServer(String... pluginName) {
      // Check and set happen under one lock so two tasks can't both claim the flag.
      synchronized (QueryServerTask.class) {
        if (taskRunning) {
          Logger.log(TAG, "isTaskInProcess");
          return null;
        }

        taskRunning = true;
      }

      // Rule out frequent requests, at speed of 2 requests / 10 mins
      if (System.currentTimeMillis() - lastQueryTime < 5 * 60 * 1000 && !forceQuery) {
        // A non-forced query within 300000 ms (5 minutes) of the last success releases the flag
        // and returns.
        taskRunning = false;
        return null;
      }

      Logger.log(TAG, "autoDownload start");

      // With no network the task returns at once, without trying any request.
      if (!NetworkUtils.isNetworkAvailable(DynamicArt.getContext())) {
        taskRunning = false;
        return null;
      }

      // Only a "success" message ends the loop early. An empty reply, another message or any
      // exception (a missing "message" or "data" key included) uses up one of the two attempts.
      for (int i = 0; i < 2; i++) {
        try {
          String response =
              DynamicArt.getInstance().getHttpService().post(
                  1024 * 1024 * 32,
                  getQueryUrl(),
                  buildRequestBody(),
                  "application/json; charset=utf-8");
          if (!TextUtils.isEmpty(response)) {
            JSONObject respJson = new JSONObject(response);

            if (respJson.getString("message").equals("success")) {
              Logger.log("SaveuResponse：" + response);
              // When "flutter" is missing this is null, so nothing is processed, yet the reply
              // still counts as a success for the throttle.
              JSONArray plugins = respJson.getJSONObject("data").optJSONArray("flutter");
              if (plugins != null) {
                // 如果传入参数，代表手动下载
                if (pluginName != null && pluginName.length != 0) {
                  PluginConfigManager.getInstance().installNamedPlugin(plugins, pluginName[0]);
                } else {
                  // 处理下发的插件配置
                  PluginConfigManager.getInstance().processPluginArray(plugins);
                }
              }
              lastQueryTime = System.currentTimeMillis();
              taskRunning = false;
              return null;
            } else {
              Logger.error("Dynamicart", "Request plugin config failed!!!");
            }
          }
        } catch (Exception e) {
          Logger.error("Dynamicart", "Request plugin config failed!!!", e);
        }
      }

      taskRunning = false;
      return null;
    }

    @Override
    protected Void doInBackground(String... params) {
      return queryServer(params);
    }

    /**
     * Builds the request body listing the ids and versions of the registered plugins.
     */
    byte[] buildRequestBody() {
      // The body has the shape
      // {"flutter":{"type":"all","package":[{"id":id,"version":[pluginVersion]}]}}.
      JSONObject reqJson = new JSONObject();
      JSONObject subJson = new JSONObject();
      try {
        subJson.put("type", "all");
        JSONArray packages = new JSONArray();
        for (PluginInfo plugin : PluginRegistry.getInstance().getAllPlugins()) {
          JSONObject pkgItem = new JSONObject();
          pkgItem.put("id", plugin.getPluginId());
          JSONArray versionArray = new JSONArray();
          versionArray.put(plugin.getPluginVersion());
          pkgItem.put("version", versionArray);
          packages.put(pkgItem);
        }
        subJson.put("package", packages);
        reqJson.put("flutter", subJson);
        // getBytes() uses the platform default charset.
        return reqJson.toString().getBytes();
      } catch (JSONException e) {
        Logger.log("QueryServerTask.generateBody()方法异常："+e.getMessage());
        e.printStackTrace();
      }
      // If building the JSON throws, an empty body is returned and the POST is still sent.
      return new byte[0];
    }
  }

  private static String getQueryUrl() {
    return "https://config.example/api/plugin/config/v4/";
  }
}
