/*
 * Keeps two maps keyed by unique page name, both guarded by the class lock. recordTimestamp fills
 * one with per-stage timestamps, and notifyOnCreate sets the other with an event category.
 * recordFirstFrame removes the page's timestamps and sends them to VesselMonitor as offsets from
 * the container start; notifyOnDestroy clears whatever is left. Times come from uptimeMillis, so
 * time the device spends in deep sleep is not counted.
 */
package com.bytedance.flutter.vessel.monitor.detail;

import android.os.SystemClock;

import com.bytedance.flutter.vessel.monitor.IPageInfo;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times each page's launch, from the container's creation to its first frame, and reports it as
 * vessel_page_launch.
 */
public class PageLaunchMonitor {
    /** The page created last; crash reports name it when they have no page. */
    public static String currentTopUniquePageName;

    /**
     * Maps stage name to the uptimeMillis of that stage; recording the same stage again overwrites
     * the earlier time.
     */
    private static final Map<String, JSONObject> sTimestamps = new HashMap<>();
    /**
     * Holds the category sent with the page's launch event. It outlives the report and is removed
     * only on destroy.
     */
    private static final Map<String, JSONObject> sCategories = new HashMap<>();

    public static synchronized void recordTimestamp(String uniquePageName, String key) {
        if (uniquePageName == null) {
            return;
        }
        JSONObject timestamps = sTimestamps.get(uniquePageName);
        if (timestamps == null) {
            timestamps = new JSONObject();
            sTimestamps.put(uniquePageName, timestamps);
        }
        try {
            timestamps.put(key, SystemClock.uptimeMillis());
        } catch (JSONException ignored) {
        }
    }

    public static synchronized void notifyOnCreate(Map params, String uniquePageName, IPageInfo pageInfo) {
        if (uniquePageName == null) {
            return;
        }
        currentTopUniquePageName = uniquePageName;
        JSONObject category = new JSONObject();
        try {
            category.put("page_id", pageInfo.getPageId());
            // Only the number of params is recorded, or 0 when params is null, never their values.
            category.put("page_params", params == null ? 0 : params.size());
        } catch (JSONException ignored) {
        }
        sCategories.put(uniquePageName, category);
    }

    /** The first frame ends the launch: it is reported once, with each stage's time since creation. */
    public static synchronized void recordFirstFrame(String uniquePageName) {
        // Removing the timestamps makes a second first frame for the same page a no-op.
        JSONObject timestamps = sTimestamps.remove(uniquePageName);
        if (timestamps == null) {
            return;
        }
        // Without a start_create_container stamp the start is taken as now, so earlier stamps give
        // negative offsets. Example: the stamps start_create_container=1000 and load=1300, with
        // the first frame at 1800, give start_create_container 0, load 300 and first_frame 800.
        long start = timestamps.optLong("start_create_container", SystemClock.uptimeMillis());
        JSONObject metric = new JSONObject();
        try {
            java.util.Iterator<String> keys = timestamps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                metric.put(key, timestamps.optLong(key) - start);
            }
            metric.put("first_frame", SystemClock.uptimeMillis() - start);
        } catch (JSONException ignored) {
        }
        // The category is null when notifyOnCreate never ran for this page.
        VesselMonitor.getInstance().monitorEvent("vessel_page_launch", getCategory(uniquePageName), metric, null);
    }

    public static synchronized void notifyOnDestroy(String uniquePageName, boolean routePushed) {
        sTimestamps.remove(uniquePageName);
        sCategories.remove(uniquePageName);
        if (uniquePageName != null && uniquePageName.equals(currentTopUniquePageName)) {
            currentTopUniquePageName = null;
        }
    }

    /** The category of the page's events (its page id), or null for an unknown page. */
    public static synchronized JSONObject getCategory(String uniquePageName) {
        return uniquePageName == null ? null : sCategories.get(uniquePageName);
    }
}
