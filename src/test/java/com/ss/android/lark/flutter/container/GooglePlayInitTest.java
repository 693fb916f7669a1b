/*
 * Verifies that a build flagged googlePlay passes the path of the app library to the Flutter
 * shell. GooglePlayApp swaps in a PathClassLoader whose native library path is a fresh temporary
 * directory holding an empty file named as the platform names library "app". Its onCreate sets the
 * flag before the base init runs. The test expects the loader's shell arguments to hold exactly
 * one AOT library option, naming that file.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;

import com.example.host.ExampleApplication;

import dalvik.system.PathClassLoader;

import io.flutter.FlutterInjector;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GooglePlayInitTest.GooglePlayApp.class)
public class GooglePlayInitTest {
    /**
     * Static so the test method can rebuild the expected path after the app has been created; it
     * is set the first time getClassLoader runs.
     */
    static File libDir;

    /** A Google Play build whose class loader finds libapp.so in libDir. */
    public static class GooglePlayApp extends ExampleApplication {
        private ClassLoader loader;

        @Override
        public ClassLoader getClassLoader() {
            // Built once and cached, so every caller gets the same directory and loader.
            if (loader == null) {
                try {
                    // createTempFile only reserves a unique name; deleting that file and making a
                    // directory under the same name yields a new empty directory.
                    libDir = File.createTempFile("lib", "");
                    libDir.delete();
                    libDir.mkdirs();
                    // mapLibraryName turns "app" into the platform file name, for example
                    // libapp.so on Android; the file stays empty because the test only compares
                    // its path.
                    new File(libDir, System.mapLibraryName("app")).createNewFile();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                // The empty dex path adds no classes, only the library directory, and class
                // lookups go on to the normal loader.
                loader = new PathClassLoader("", libDir.getPath(), super.getClassLoader());
            }
            return loader;
        }

        @Override
        public void onCreate() {
            // Set before super.onCreate so the init that runs there sees it.
            dependency.googlePlay = true;
            super.onCreate();
        }
    }

    @Test
    public void googlePlayHandsTheAppLibraryToTheLoader() {
        List<String> args = FlutterInjector.instance().flutterLoader().getShellArgs();
        assertEquals(List.of("--aot-shared-library-name=" + new File(libDir, System.mapLibraryName("app")).getPath()), args);
    }
}
