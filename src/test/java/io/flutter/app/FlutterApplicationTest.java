/*
 * Checks the start order of FlutterApplication when a subclass asks to boot first. BootingApp
 * hands in its settings object through the inherited settings field in its constructor.
 * startExtraBoot records in the shared order list whether the Flutter loader already had settings.
 * The test expects the extra boot to have run before the loader started, and the loader to hold
 * that very settings instance afterwards.
 */
package io.flutter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FlutterApplicationTest.BootingApp.class)
public class FlutterApplicationTest {
    /**
     * Static because the app is created before the test method runs, and the test reads what
     * onCreate wrote.
     */
    static final List<String> order = new ArrayList<>();
    static final FlutterLoader.Settings appSettings = new FlutterLoader.Settings();

    /** Sets its loader settings and does its own boot before Flutter's. */
    public static class BootingApp extends FlutterApplication {
        public BootingApp() {
            // Assigned in the constructor so it is in place before onCreate starts the loader.
            settings = appSettings;
        }

        @Override
        protected boolean needBootBeforeFlutterInitialization() {
            // Returning true makes startExtraBoot run before the loader starts, as the recorded
            // order shows.
            return true;
        }

        @Override
        protected void startExtraBoot() {
            // A null result from getSettings is read as the loader not having started yet.
            order.add("extra boot, loader started: " + (FlutterInjector.instance().flutterLoader().getSettings() != null));
        }
    }

    @Test
    public void onCreateBootsFirstThenStartsTheLoaderWithTheSettings() {
        assertEquals(List.of("extra boot, loader started: false"), order);
        // assertSame requires the very instance the app supplied.
        assertSame(appSettings, FlutterInjector.instance().flutterLoader().getSettings());
    }
}
