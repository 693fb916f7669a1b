/*
 * Holds the dynamic-plugin manager's process-wide state: the Application and Config from init, the
 * last installed plugin name, the pending package path, and one DownloadService. Other parts read
 * the settings through getInstance(); before init they get a default Config and a null context.
 * The HTTP service posts config queries with HttpURLConnection, sends them to Config.configServer
 * when it is set, and caps the response size. Package downloads go through Downloader into the
 * StoragePaths download directory, with listeners called on the main thread.
 */
package com.bytedance.flutter.dynamicart;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.flutter.dynamicart.http.PluginConfigManager;
import com.bytedance.flutter.dynamicart.manage.DartVersion;
import com.bytedance.flutter.dynamicart.manage.IntPair;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;
import com.bytedance.flutter.dynamicart.manage.PluginRegistry;
import com.bytedance.flutter.dynamicart.state.StateDispatcher;
import com.bytedance.flutter.dynamicart.state.StateListener;
import com.bytedance.flutter.dynamicart.util.StoragePaths;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The dynamic-plugin manager: the host sets it up once (init) with its versions and services; the
 * manager's parts reach them here.
 */
public class DynamicArt {

    /** What the host tells the manager. */
    public static class Config {
        /** The host's version (compared with a package's min/max app version) and version code. */
        public int hostVersion;
        public int hostVersionCode;
        /**
         * Read by isDebug; false by default.
         */
        public boolean debug;
        /** Where the config query goes instead of the code's server (scheme://host:port), or null. */
        public String configServer;
        /** Each plugin's allowed version range, by plugin name. */
        public Map<String, IntPair> pluginVersionRanges = new HashMap<>();
        /** The host's Dart packages and their versions, which plugin dependencies must match. */
        public Map<String, DartVersion> dartVersions = new HashMap<>();
        /**
         * By default, log messages go to the Android log at info level and reports at error level,
         * both under the tag DynamicArt.
         */
        public ILogger logger = msg -> Log.i("DynamicArt", msg);
        public IErrorReporter errorReporter = msg -> Log.e("DynamicArt", msg);
        /**
         * A cached pool creates threads on demand and reuses idle ones. getExecutor returns the
         * pool of whichever Config is current.
         */
        public Executor executor = Executors.newCachedThreadPool();
    }

    public interface ILogger {
        void log(String msg);
    }

    public interface IErrorReporter {
        void report(String msg);
    }

    /** Sends the config query. */
    public interface IHttpService {
        /** POSTs body to url; answers the response text (at most maxLength bytes). */
        String post(int maxLength, String url, byte[] body, String contentType) throws IOException;
    }

    /**
     * Created at class load with a default Config, so the getters work before init but return
     * defaults such as host version 0.
     */
    private static final DynamicArt sInstance = new DynamicArt();
    private static final DownloadService sDownloadService = new DownloadService();
    private static Application sApplication;
    /**
     * volatile, because the install side writes these fields and the host may read them on other
     * threads without locking.
     */
    private static volatile String sInstalledPluginName;
    private static volatile String sPendingPath;

    private Config mConfig = new Config();
    /**
     * Bound to this instance's post, which reads mConfig on every call, so the configServer of a
     * later init takes effect.
     */
    private final IHttpService mHttpService = this::post;

    public static DynamicArt getInstance() {
        return sInstance;
    }

    /**
     * Calling init again replaces the application and the Config, and calls init on
     * PluginConfigManager again.
     */
    public static void init(Application application, Config config) {
        sApplication = application;
        // The Config object is held, not copied, so later changes to its fields are visible to
        // every getter.
        sInstance.mConfig = config;
        PluginConfigManager.getInstance().init(application);
    }

    /**
     * Null before init.
     */
    public static Context getContext() {
        return sApplication;
    }

    public static boolean isDebug() {
        return sInstance.mConfig.debug;
    }

    public static List<PluginInfo> getAllPlugins() {
        return PluginRegistry.getInstance().getAllPlugins();
    }

    public static void addStateListener(StateListener listener) {
        StateDispatcher.getInstance().addListener(listener);
    }

    public static void removeStateListener(StateListener listener) {
        StateDispatcher.getInstance().removeListener(listener);
    }

    /** The plugin the debug screen installed last (null: none), for the host to load. */
    public static void onPluginInstalled(String pluginName) {
        sInstalledPluginName = pluginName;
    }

    public static String getInstalledPluginName() {
        return sInstalledPluginName;
    }

    /** The installed package of that plugin (null: none). */
    public static void setPendingPath(String path) {
        sPendingPath = path;
    }

    public static String getPendingPath() {
        return sPendingPath;
    }

    public static DownloadService getDownloadService() {
        return sDownloadService;
    }

    public Executor getExecutor() {
        return mConfig.executor;
    }

    public int getHostVersion() {
        return mConfig.hostVersion;
    }

    public int getHostVersionCode() {
        return mConfig.hostVersionCode;
    }

    public ILogger getLogger() {
        return mConfig.logger;
    }

    public IErrorReporter getErrorReporter() {
        return mConfig.errorReporter;
    }

    public IHttpService getHttpService() {
        return mHttpService;
    }

    public Map<String, IntPair> getPluginVersionRanges() {
        return mConfig.pluginVersionRanges;
    }

    public Map<String, DartVersion> getDartVersions() {
        return mConfig.dartVersions;
    }

    /**
     * If the url's path is /v1/config with query x=1 and configServer is set, the request goes to
     * the server's scheme, host and port with /v1/config?x=1. getFile keeps the path and query and
     * drops the original host.
     */
    private String post(int maxLength, String url, byte[] body, String contentType) throws IOException {
        URL target = new URL(url);
        if (mConfig.configServer != null) {
            target = new URL(new URL(mConfig.configServer), target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // The body is written and the stream closed before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // getInputStream throws IOException for HTTP error statuses, so only successful responses
        // return text.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                // The check runs before each write, so the result never exceeds maxLength bytes.
                // With maxLength 10000, a second 8192-byte chunk would bring the total to 16384
                // and throws.
                if (response.size() + read > maxLength) {
                    throw new IOException("response longer than " + maxLength);
                }
                response.write(buffer, 0, read);
            }
        }
        // Always decoded as UTF-8, whatever charset the server declares.
        return new String(response.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Downloads plugin packages. */
    public static class DownloadService {
        /**
         * One downloader per DownloadService, and DynamicArt keeps a single DownloadService.
         */
        private final PackageDownloader mDownloader = new PackageDownloader();

        public PackageDownloader getDownloader() {
            return mDownloader;
        }
    }

    public static class PackageDownloader {
        /** Fetches url into the download dir as the package file of that plugin version. */
        public void startDownload(String url, String pluginName, int pluginVersion, AbsDownloadListener listener) {
            // Uses the Application from init as the context. The file name and save directory come
            // from StoragePaths for that plugin and version.
            Downloader.with(getContext())
                    .url(url)
                    .name(StoragePaths.getPluginFileName(pluginName, pluginVersion))
                    .savePath(StoragePaths.getDownloadDir())
                    .mainThreadListener(listener)
                    .download();
        }
    }
}
