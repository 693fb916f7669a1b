/*
 * Robolectric tests of the plugins' platform channels: each test takes an engine from
 * Reply.engine, drives method calls or events through its getDartSide(), and asserts what comes
 * back. The base-core test also answers the plugin's own call to Dart and checks the value the
 * plugin then keeps. The channel test checks that six service channels share one reply rule. The
 * orientation test feeds accelerometer readings through the shadow SensorManager and checks which
 * orientation events reach an EventChannel sink.
 */
package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;

import com.example.basecore.BaseCorePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SimplePluginsTest {

    @Test
    public void baseCoreAnswersAndAsksDartForPackageType() {
        FlutterEngine engine = Reply.engine();
        // Answers on Dart's behalf: getPackageTypeName gets "lite", and every other method gets a
        // null success.
        engine.getDartExecutor().getDartSide().setMethodCallHandler("meego_base_core", (call, result) ->
                result.success("getPackageTypeName".equals(call.method) ? "lite" : null));

        Reply version = Reply.call(engine, "meego_base_core", "getPlatformVersion", null);
        assertEquals("Android " + Build.VERSION.RELEASE, version.value);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                Reply.call(engine, "meego_base_core", "getAndroidDownloadPath", null).value);
        assertEquals("notImplemented", Reply.call(engine, "meego_base_core", "other", null).kind);

        // Runs main-looper tasks due in the next 20 ms, so the reply from the handler above to the
        // plugin's getPackageTypeName call is handled before the kept value is read.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("lite", BaseCorePlugin.Companion.getPackageTypeName());
    }

    @Test
    public void serviceChannelsAnswerPlatformVersionOnly() {
        FlutterEngine engine = Reply.engine();
        for (String channel : new String[]{"meego_tracker", "meego_project_service", "meego_permission_service",
                "meego_permission_service_interface", "meego_work_item_service_interface",
                "meego_project_service_interface"}) {
            Reply reply = Reply.call(engine, channel, "getPlatformVersion", null);
            // The channel name is the assertion message, so a failure names the channel that broke
            // the rule.
            assertEquals(channel, "Android " + Build.VERSION.RELEASE, reply.value);
            assertEquals(channel, "notImplemented", Reply.call(engine, channel, "other", null).kind);
        }
    }

    @Test
    public void orientationEventsFollowTheHysteresis() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        // The accelerometer is added to the shadow manager before the engine is built, so it is
        // already present when the orientation listener looks for one.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        FlutterEngine engine = Reply.engine();
        List<Object> events = new ArrayList<>();
        // The sink keeps every success value in arrival order; errors and end of stream are
        // ignored, so only orientation changes end up in events.
        engine.getDartExecutor().getDartSide().listen("device_orientation_plugin/device_orientations", null,
                new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        events.add(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void endOfStream() {
                    }
                });

        // 65 degrees keeps portrait; 90 turns right; 65 is still right (hysteresis); 0 is portrait again;
        // 270 turns left; 180 is upside down.
        for (int degrees : new int[]{65, 90, 65, 0, 270, 180}) {
            sensors.sendSensorEventToListeners(tilt(accelerometer, degrees));
        }
        // Only changes are emitted: 90 gives 3 (right), 0 gives 0 (portrait), 270 gives 1 (left)
        // and 180 gives 2 (upside down); both 65 readings send nothing.
        assertEquals(List.of(3, 0, 1, 2), events);
    }

    /** An accelerometer reading that OrientationEventListener turns into the given angle. */
    private static SensorEvent tilt(Sensor accelerometer, int degrees) {
        // OrientationEventListener takes X = -values[0] and Y = -values[1] and reports 90 minus
        // atan2(-Y, X) in degrees; with x = -9.8 sin θ and y = 9.8 cos θ that is 90 - (90 - θ) =
        // θ, e.g. 90 degrees gives (-9.8, 0, 0) and atan2(0, 9.8) = 0, so 90.
        double radians = Math.toRadians(degrees);
        // Z is 0 so X and Y carry all 9.8 of gravity; a large Z would make the listener treat the
        // device as lying flat and report no angle.
        return SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1).setValues(new float[]{
                (float) (-9.8 * Math.sin(radians)), (float) (9.8 * Math.cos(radians)), 0f}).build();
    }
}
