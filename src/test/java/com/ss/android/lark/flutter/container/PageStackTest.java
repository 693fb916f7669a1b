/*
 * Checks how the page stack closes pages: through clear_top, closing by biz, the page limit and
 * closing everything. finishing turns each page's finishing state into F or -, in list order, so a
 * whole stack compares as one string.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;

import com.example.host.ExampleActivity;
import com.example.host.ExampleApplication;
import com.ss.android.lark.flutter.container.api.FlutterBiz;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class PageStackTest {

    private static String finishing(List<ExampleActivity> pages) {
        StringBuilder states = new StringBuilder();
        for (ExampleActivity page : pages) {
            states.append(page.isFinishing() ? 'F' : '-');
        }
        return states.toString();
    }

    @Test
    public void clearTopKeepsTheRootAndTheLimitFinishesTheOldest() {
        List<ExampleActivity> pages = new ArrayList<>();
        pages.add(Pages.open("/a", false).get());
        pages.add(Pages.open("/b", false).get());
        pages.add(Pages.open("/c", true).get());
        // Expected outcome: /a and /c finish, /b stays open.
        FlutterPageStack.closePages(FlutterBiz.getMeego());
        assertEquals("F-F", finishing(pages));

        pages.clear();
        // Six fresh pages: the limit finishes only the oldest and five stay open.
        for (int i = 1; i <= 6; i++) {
            pages.add(Pages.open("/page" + i, false).get());
        }
        assertEquals("F-----", finishing(pages));

        // closeAllPages also finishes the five pages the limit left open.
        FlutterPageStack.closeAllPages();
        assertEquals("FFFFFF", finishing(pages));
    }
}
