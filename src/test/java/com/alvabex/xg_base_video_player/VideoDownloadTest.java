/*
 * Drives the video player plugin's download channel as Dart would, under Robolectric, against a
 * local MockWebServer. A handler on the Dart side records native calls on the download channel
 * into loaded, and records every event-channel event into events. Helpers then idle the main
 * looper and search those events. The test adds three tasks and checks that they start suspended.
 * It then completes a plain URL, and after that a vid resolved through a mock play-info endpoint
 * together with a second URL. It holds a slow download open to suspend and cancel it, and checks
 * that a malformed call is rejected.
 */
package com.alvabex.xg_base_video_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.host.ExampleApplication;
import com.ss.ttvideoengine.download.DownloadTask;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.Reply;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class VideoDownloadTest {
    /**
     * Every event the native side sends on the event channel, in arrival order; awaitEvent scans
     * all of it, so an event that arrived earlier still matches.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();
    /**
     * Arguments of the calls the native side makes to Dart on the download channel.
     */
    private final List<Object> loaded = new ArrayList<>();

    /** Calls the download channel from Dart, with the JSON codec; waits for the reply. */
    private static Reply call(DartSide dart, String method, Object args) {
        Reply reply = new Reply();
        dart.invokeMethod(XgBaseVideoPlayerPlugin.DOWNLOAD_CHANNEL, JSONMethodCodec.INSTANCE, method, args, reply);
        // Idling runs the posted work, so the reply is filled in before it is returned.
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /** Lets the main looper run until an event matches (at most 10 s). */
    private Map<?, ?> awaitEvent(Predicate<Map<?, ?>> match) throws InterruptedException {
        // 500 rounds of 20 ms bound the wait at about 10 s; each round idles the looper first so
        // that posted events get delivered.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (Map<?, ?> event : events) {
                if (match.test(event)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no such event in " + events);
    }

    /** The tasks of the completion events so far, in order. */
    private List<Map<?, ?>> completed() {
        return events.stream().filter(e -> "downloaderComplete".equals(e.get("event")))
                .map(e -> (Map<?, ?>) e.get("task")).collect(Collectors.toList());
    }

    private static Predicate<Map<?, ?>> stateOf(String key, int state) {
        return e -> "downloaderStateChanged".equals(e.get("event")) && state == (Integer) e.get("state")
                && key.equals(((Map<?, ?>) e.get("task")).get("key"));
    }

    @Test
    public void dartAddsLoadsDownloadsSuspendsAndCancelsTasks() throws Exception {
        CountDownLatch slowReleased = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/slow.mp4")) {
                    // Holds the slow download's response until the latch opens or 5 s pass, so
                    // that task stays running long enough to be suspended and cancelled.
                    slowReleased.await(5, TimeUnit.SECONDS);
                } else if (request.getPath().startsWith("/play_info")
                        && "v1".equals(request.getRequestUrl().queryParameter("video_id"))) {
                    // The play-info reply for video_id v1 points main_url back at this server's
                    // v1.mp4, so the vid task downloads 24 KB.
                    return new MockResponse().setBody("{\"video_info\":{\"data\":{\"video_list\":[{\"main_url\":\""
                            + server.url("/v1.mp4") + "\"}]}}}");
                } else if (request.getPath().equals("/v1.mp4")) {
                    return new MockResponse().setBody(new Buffer().write(new byte[24 * 1024]));
                }
                // Every other path, and slow.mp4 once released, gets a 40 KB body.
                return new MockResponse().setBody(new Buffer().write(new byte[40 * 1024]));
            }
        });
        // Port 0 picks a free port, and server.url builds addresses from it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            FlutterEngine engine = Reply.engine();
            DartSide dart = engine.getDartExecutor().getDartSide();
            dart.setMethodCallHandler(XgBaseVideoPlayerPlugin.DOWNLOAD_CHANNEL, JSONMethodCodec.INSTANCE,
                    (c, r) -> loaded.add(c.arguments));
            dart.listen(XgBaseVideoPlayerPlugin.DOWNLOAD_EVENT_CHANNEL, null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    events.add((Map<?, ?>) event);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }

                @Override
                public void endOfStream() {
                }
            });
            Map<String, Object> video = Map.of("type", "url", "urls", List.of(server.url("/video.mp4").toString()));
            Map<String, Object> slow = Map.of("type", "url", "urls", List.of(server.url("/slow.mp4").toString()));
            Map<String, Object> vid = Map.of("type", "vid", "vid", "v1", "resolution", 1);

            // Drains start-up work, then clears loaded so that its first entry is the task list
            // sent for getAllTasks.
            ShadowLooper.idleMainLooper();
            loaded.clear();
            assertEquals("success", call(dart, "addTasks", List.of(video, slow, vid)).kind);
            Reply all = call(dart, "getAllTasks", null);
            // getAllTasks replies with a null value; the tasks come back as a separate
            // native-to-Dart call captured in loaded.
            assertEquals(List.of("success", "null"), List.of(all.kind, String.valueOf(all.value)));
            JSONArray tasks = (JSONArray) loaded.get(0);
            assertEquals(3, tasks.length());
            JSONObject first = tasks.getJSONObject(0);
            String key = first.getString("key");
            // Adding does not start a download: the first task is suspended with 0 bytes received.
            assertEquals(List.of("url", DownloadTask.STATE_SUSPENDED, 0), List.of(first.get("type"), first.get("state"),
                    first.get("bytesReceived")));
            assertEquals(List.of("v1", 1), List.of(tasks.getJSONObject(2).get("vid"), tasks.getJSONObject(2).get("resolution")));

            call(dart, "resumeTasks", List.of(video));
            Map<?, ?> done = awaitEvent(e -> "downloaderComplete".equals(e.get("event")));
            Map<?, ?> doneTask = (Map<?, ?>) done.get("task");
            assertEquals(40 * 1024L, doneTask.get("bytesReceived"));
            // The file on disk must hold exactly the 40 KB the server sent.
            assertEquals(40 * 1024L, new File((String) doneTask.get("localFilePath")).length());
            awaitEvent(stateOf(key, DownloadTask.STATE_RUNNING));
            awaitEvent(e -> "downloaderWriteData".equals(e.get("event")));

            // Pointed at the mock before the vid task resumes, so its URL is resolved by the
            // dispatcher above.
            ExampleApplication.playInfoApi = server.url("/play_info").toString();
            Map<String, Object> second = Map.of("type", "url", "urls", List.of(server.url("/second.mp4").toString()));
            call(dart, "resumeTasks", List.of(vid, second));
            // Three completions in all: the first URL, then, in this expected order, the vid task
            // and the second URL, both reporting state 3.
            awaitEvent(e -> completed().size() == 3);
            Map<?, ?> vidDone = completed().get(1);
            Map<?, ?> secondDone = completed().get(2);
            assertEquals(List.of("v1", 24 * 1024L, 3), List.of(vidDone.get("vid"), vidDone.get("bytesReceived"),
                    vidDone.get("state")));
            assertEquals(List.of("url", 40 * 1024L, 3), List.of(secondDone.get("type"), secondDone.get("bytesReceived"),
                    secondDone.get("state")));

            String slowKey = tasks.getJSONObject(1).getString("key");
            call(dart, "resumeTasks", List.of(slow));
            // The slow request is still blocked on the latch, so the task can be seen running,
            // suspended and cancelled in turn.
            awaitEvent(stateOf(slowKey, DownloadTask.STATE_RUNNING));
            call(dart, "suspendTasks", List.of(slow));
            awaitEvent(stateOf(slowKey, DownloadTask.STATE_SUSPENDED));
            call(dart, "cancelTasks", List.of(slow));
            awaitEvent(stateOf(slowKey, DownloadTask.STATE_CANCELED));

            // A single map where a list of tasks is expected is rejected with error code 10006.
            Reply bad = call(dart, "resumeTasks", Map.of("type", "url"));
            assertEquals(List.of("error", "10006"), List.of(bad.kind, bad.code));
            // The cancelled slow task must never have reported completion.
            assertTrue(events.stream().noneMatch(e -> "downloaderComplete".equals(e.get("event"))
                    && slowKey.equals(((Map<?, ?>) e.get("task")).get("key"))));
        } finally {
            // Releases a dispatcher thread still blocked on the latch, so shutdown need not wait
            // out the 5 s.
            slowReleased.countDown();
            server.shutdown();
        }
    }
}
