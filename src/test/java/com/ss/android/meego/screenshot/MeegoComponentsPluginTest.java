/*
 * Tests the meego_components_all channel: player cookie setup, login state, and screenshot or
 * screen-recording events sent to Dart. registerHost installs a fresh ExampleMeegoDependency and a
 * fake media store provider before each test. engine() builds a plugin engine and records the
 * arguments of every call it sends to Dart in the shared dart list. addMedia inserts a row into
 * the images or the video table. settle sleeps and drains the main looper so the observer, which
 * runs off the main thread, can deliver.
 */
package com.ss.android.meego.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.alvabex.xg_base_video_player.XgBaseVideoPlayerPlugin;
import com.example.host.ExampleMediaStore;
import com.example.host.ExampleMeegoDependency;
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency;
import com.ss.android.lark.meego.export.IMeegoPluginDependency;
import com.ss.android.lark.utils.ApiUtils;
import com.ss.android.meego.user.UserInfo;
import com.ss.android.meego.user.UserInfoHolder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeegoComponentsPluginTest {
    private static final String CHANNEL = "meego_components_all";
    /**
     * JUnit creates a new instance per test, so each test gets its own host; features are set on
     * it before an engine is built.
     */
    private final ExampleMeegoDependency host = new ExampleMeegoDependency();
    /**
     * Shared by every engine that engine() builds, so it must be cleared when a new engine takes
     * over.
     */
    private final List<Object> dart = new ArrayList<>();

    @Before
    public void registerHost() {
        ApiUtils.registerApi(IMeegoPluginDependency.class, host);
        ApiUtils.registerApi(IMeegoFeatureGatingDependency.class, host);
        // Registers the fake provider under the "media" authority so inserts through the content
        // resolver reach it.
        Robolectric.setupContentProvider(ExampleMediaStore.class, "media");
    }

    private FlutterEngine engine() {
        FlutterEngine engine = Reply.engine();
        // Stores the call arguments, not the method name, because the test compares the source
        // maps.
        engine.getDartExecutor().getDartSide().setMethodCallHandler(CHANNEL, (call, result) -> dart.add(call.arguments));
        return engine;
    }

    /** The device saves a picture (or a video); its media store tells the observers. */
    private static void addMedia(boolean video, String path) {
        // Only the path differs between an ordinary picture and a screenshot in these tests, so
        // the path alone decides whether Dart hears of it.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, path);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, as the MediaStore columns
        // define them.
        row.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Lets the observer thread and the main looper run for about a second, or until Dart got something. */
    private void settle(boolean untilEvent) throws InterruptedException {
        // When waiting for an event it runs up to 250 rounds of 100 ms, about 25 seconds, and
        // returns early once dart has an entry; otherwise it runs 10 rounds, about one second, to
        // show that nothing arrives.
        for (int i = 0; i < (untilEvent ? 250 : 10); i++) {
            // The real sleep gives the observer thread time to run; idling also advances fake main
            // looper time by the same 100 ms.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (untilEvent && !dart.isEmpty()) {
                return;
            }
        }
    }

    /**
     * Reads the private static currentUser by reflection; null means logged out.
     */
    private static Object currentUser() throws Exception {
        Field field = UserInfoHolder.class.getDeclaredField("currentUser");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void playerCookieAndLoginState() throws Exception {
        FlutterEngine engine = engine();
        assertEquals("success", Reply.call(engine, CHANNEL, "configXgPlayerCookie", Map.of("cookie", "sid=1", "targetUnit", "cn")).kind);
        assertEquals(new XgPlayerConfig("sid=1", "cn"), XgBaseVideoPlayerPlugin.playerConfig);
        // Without arguments the config resets to an empty cookie and a null target unit.
        Reply.call(engine, CHANNEL, "configXgPlayerCookie", Map.of());
        assertEquals(new XgPlayerConfig("", null), XgBaseVideoPlayerPlugin.playerConfig);

        Map<String, Object> user = Map.of("session", "s", "user_key", "u", "lark_user_id", "42");
        assertEquals("success", Reply.call(engine, CHANNEL, "onLogin", Map.of("user", user)).kind);
        // The stored user must equal one built from the same map by UserInfo.Companion.fromMap.
        assertEquals(UserInfo.Companion.fromMap(user), currentUser());
        assertEquals("success", Reply.call(engine, CHANNEL, "onLogout", null).kind);
        assertNull(currentUser());
        assertEquals("notImplemented", Reply.call(engine, CHANNEL, "other", null).kind);
    }

    @Test
    public void screenshotsAndRecordingsReachDartOnceWhileFeedbackIsOn() throws Exception {
        // The gate has to be on before the engine is built; the last test shows that no observer
        // is registered without it.
        host.enabledFeatures.add("lark.meego.screenshot.feedback.enable");
        FlutterEngine engine = engine();
        addMedia(false, "/sdcard/Pictures/holiday.jpg");
        settle(false);
        // A picture outside the screenshot folder sends nothing.
        assertTrue(dart.isEmpty());
        addMedia(false, "/sdcard/Pictures/Screenshots/Screenshot_1.png");
        settle(true);
        addMedia(false, "/sdcard/Pictures/Screenshots/Screenshot_2.png");
        settle(false);
        // The second screenshot, taken soon after the first, sends nothing more: dart still holds
        // a single event.
        assertEquals(List.of(Map.of("source", "screenshot")), dart);

        // The first engine is destroyed so that only the new engine's handler adds to dart; the
        // recording must then arrive exactly once.
        engine.destroy();
        dart.clear();
        engine();
        addMedia(true, "/sdcard/Movies/ScreenRecorder/record_1.mp4");
        settle(true);
        assertEquals(List.of(Map.of("source", "recording")), dart);
    }

    @Test
    public void noEventsWithTheGateOffOrFeedbackOff() throws Exception {
        engine();
        // With the gate off, nothing observes the images URI at all.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());

        host.enabledFeatures.add("lark.meego.screenshot.feedback.enable");
        // Gate on but feedback off at the host: a new screenshot must still send nothing.
        host.feedbackEnabled = false;
        engine();
        addMedia(false, "/sdcard/Pictures/Screenshots/Screenshot_3.png");
        settle(false);
        assertTrue(dart.isEmpty());
    }
}
