// Stand-in for the Flutter engine's FlutterLoader: loads no native library. It records how it was
// started (settings, shell arguments) so a run can see it, and reports its start to the monitor
// callback. A start without settings (FlutterApplication's) gives way to the container's start with
// settings.
package io.flutter.embedding.engine.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class FlutterLoader {
    private Settings settings;
    private boolean initialized;
    private final List<String> shellArgs = new ArrayList<>();

    private boolean defaultSettings;

    /** Starts with default settings, which a later start with settings replaces. */
    public void startInitialization(Context applicationContext) {
        if (settings == null) {
            settings = new Settings();
            defaultSettings = true;
        }
    }

    /** Only the first start with settings counts. */
    public void startInitialization(Context applicationContext, Settings settings) {
        // A start with settings here replaces an earlier default start; the engine's FlutterLoader
        // ignores every start after the first, with or without settings, and throws when it is
        // called off the main thread.
        if (this.settings != null && !defaultSettings) {
            return;
        }
        this.settings = settings;
        defaultSettings = false;
        if (settings.monitorCallback != null) {
            settings.monitorCallback.onMonitor("flutter_loader_start", System.currentTimeMillis());
        }
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (settings == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        if (!initialized && args != null) {
            shellArgs.addAll(Arrays.asList(args));
        }
        initialized = true;
    }

    public boolean initialized() {
        return initialized;
    }

    public String findAppBundlePath() {
        // Always the fixed name; the engine's loader returns the assets directory from the app's
        // metadata, which only defaults to this name.
        return "flutter_assets";
    }

    /** The settings of the first start, or null before it. */
    public Settings getSettings() {
        return settings;
    }

    /** The shell arguments handed to ensureInitializationComplete. */
    public List<String> getShellArgs() {
        return shellArgs;
    }

    public interface MonitorCallback {
        void onMonitor(String key, long value);
    }

    public interface SoLoader {
        void loadLibrary(String libraryName);
    }

    public static class Settings {
        private String logTag = "flutter";
        private boolean enableDebugMode;
        private MonitorCallback monitorCallback;
        private String nativeLibraryDir;
        private SoLoader soLoader;
        private Executor executor;

        public String getLogTag() {
            return logTag;
        }

        public void setLogTag(String logTag) {
            this.logTag = logTag;
        }

        public boolean isEnableDebugMode() {
            return enableDebugMode;
        }

        public void setEnableDebugMode(boolean enableDebugMode) {
            this.enableDebugMode = enableDebugMode;
        }

        public MonitorCallback getMonitorCallback() {
            return monitorCallback;
        }

        public void setMonitorCallback(MonitorCallback monitorCallback) {
            this.monitorCallback = monitorCallback;
        }

        public void setNativeLibraryDir(String nativeLibraryDir) {
            this.nativeLibraryDir = nativeLibraryDir;
        }

        public void setSoLoader(SoLoader soLoader) {
            this.soLoader = soLoader;
        }

        public Executor getExecutor() {
            return executor;
        }

        public void setExecutor(Executor executor) {
            this.executor = executor;
        }
    }
}
