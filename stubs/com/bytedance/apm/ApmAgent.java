// Stand-in for the vendor APM SDK: sends nothing anywhere. It logs each event and keeps it, so a run
// can print what was reported.
package com.bytedance.apm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ApmAgent {
    private static final List<Event> events = new ArrayList<>();

    private ApmAgent() {
    }

    /** One reported event: its kind (e.g. "event"), name and JSON parts. */
    public static final class Event {
        public final String kind;
        public final String name;
        public final JSONObject[] parts;

        Event(String kind, String name, JSONObject... parts) {
            this.kind = kind;
            this.name = name;
            this.parts = parts;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(kind).append(' ').append(name);
            for (JSONObject part : parts) {
                text.append(' ').append(part);
            }
            return text.toString();
        }
    }

    private static synchronized void record(Event event) {
        events.add(event);
        Log.i("ApmAgent", event.toString());
    }

    /** What was reported so far, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** The events named name, oldest first. */
    public static synchronized List<Event> getEvents(String name) {
        List<Event> named = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) {
                named.add(event);
            }
        }
        return named;
    }

    public static synchronized void clearEvents() {
        events.clear();
    }

    public static void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra) {
        record(new Event("event", serviceName, category, metric, extra));
    }

    public static void monitorStatusRate(String serviceName, int status, JSONObject extra) {
        record(new Event("status_rate:" + status, serviceName, extra));
    }

    public static void monitorCommonLog(String logType, JSONObject log) {
        record(new Event("common_log", logType, log));
    }

    public static void monitorPerformance(String metricType, String metricName, JSONObject sla, JSONObject duration,
            JSONObject extra) {
        record(new Event("performance:" + metricType, metricName, sla, duration, extra));
    }

    public static void monitorDuration(String serviceName, JSONObject duration, JSONObject extra) {
        record(new Event("duration", serviceName, duration, extra));
    }

    public static void monitorStatusAndDuration(String serviceName, int status, JSONObject duration, JSONObject extra) {
        record(new Event("status_duration:" + status, serviceName, duration, extra));
    }
}
