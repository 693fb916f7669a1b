/*
 * Checks start-up when the host asks for GL functor rendering on a device that cannot provide it.
 * GlFunctorApp writes the request into the host dependency before ExampleApplication.onCreate runs
 * its init. The single test then reads what that init left behind: the ApmAgent events it reported
 * and the mode VesselEnvironment ended up with.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;

import com.bytedance.apm.ApmAgent;
import com.bytedance.flutter.vessel.VesselEnvironment;
import com.example.host.ExampleApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlFunctorInitTest.GlFunctorApp.class)
public class GlFunctorInitTest {

    /** The host asks for GL functor rendering. */
    public static class GlFunctorApp extends ExampleApplication {
        @Override
        public void onCreate() {
            // Put before super.onCreate so the init that runs there sees the request.
            dependency.appInfo.put("gl_functor_rendering_mode", "1");
            super.onCreate();
        }
    }

    @Test
    public void functorModeFallsBackWhereUnsupported() {
        // Robolectric has no WebView draw functor, so the device does not support GL functors.
        assertEquals(1, ApmAgent.getEvents("meego_flutter_gl_functor").get(0).parts[0].optInt("render_mode"));
        // The requested mode 1 is still reported, but the check event records that the device is
        // unsupported and its mode is 0. The defaults true and -1 make a missing key fail these
        // assertions instead of passing by accident.
        JSONObject check = ApmAgent.getEvents("bd_gl_functor_event").get(0).parts[0];
        assertEquals(false, check.optBoolean("supported", true));
        assertEquals(0, check.optInt("rendering_mode", -1));
        // The fallback reaches the shared VesselEnvironment field as well as the report.
        assertEquals(0, VesselEnvironment.glFunctorRenderingMode);
    }
}
