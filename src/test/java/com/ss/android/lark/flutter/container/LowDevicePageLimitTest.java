/*
 * Checks that a host on a low device keeps fewer pages open. The flag is set before the base init,
 * four pages are then opened one after another, and only the first one ends up finishing.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;

import com.example.host.ExampleActivity;
import com.example.host.ExampleApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LowDevicePageLimitTest.LowDeviceApp.class)
public class LowDevicePageLimitTest {

    /** The host runs on a low device. */
    public static class LowDeviceApp extends ExampleApplication {
        @Override
        public void onCreate() {
            // Must come before super.onCreate, which runs the init that reads it.
            dependency.lowDevice = true;
            super.onCreate();
        }
    }

    @Test
    public void aFourthPageFinishesTheOldest() {
        List<ExampleActivity> pages = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            // Pages.open drains the main looper after each page, so any limit has been applied
            // before the next page opens.
            pages.add(Pages.open("/page" + i, false).get());
        }
        // The list is in opening order: three of four pages stay open and the oldest is finishing.
        assertEquals(List.of(true, false, false, false), pages.stream().map(ExampleActivity::isFinishing).toList());
    }
}
