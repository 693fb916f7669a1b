/*
 * Drives the plugin on the meego_network channel against a local MockWebServer whose dispatcher
 * reflects each request back, so a reply shows what was sent. Tests build argument maps with
 * request. They pass them to call, which polls until Reply has an answer, or to send, which also
 * asserts success and unwraps the result map. Transport failures still answer success, with
 * status_code -1, while missing arguments answer error. The slowReleased latch is shared by the
 * dispatcher and the tests, so they can show that a cancelled /slow request was never served.
 */
package com.example.meego_network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;


import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeegoNetworkPluginTest {
    private static final String CHANNEL = "meego_network";
    private MockWebServer server;
    /**
     * Holds /slow requests in the dispatcher and is counted down only in stopServer, so a count
     * still at 1 shows that no /slow response was released during the test.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private String base;
    private FlutterEngine engine;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/slow")) {
                    // Parks the server thread for up to 5 s, which leaves time for a cancel to
                    // land before any response exists.
                    slowReleased.await(5, TimeUnit.SECONDS);
                }
                String type = request.getHeader("Content-Type");
                // Only /missing gets 404. Content-Type mirrors the request's, or text/plain if it
                // has none. X-Seen carries the request's X-A header, or "null" when X-A is absent,
                // so headers the plugin sent can be checked in the reply.
                MockResponse response = new MockResponse()
                        .setResponseCode(path.equals("/missing") ? 404 : 200)
                        .addHeader("Content-Type", type != null ? type : "text/plain")
                        .addHeader("X-Seen", String.valueOf(request.getHeader("X-A")));
                // /echo returns the raw request body. Other paths return the method and target
                // from the request line, for example "GET /hello?x=1", or the absolute URL when
                // the request came through a proxy.
                return path.equals("/echo") ? response.setBody(request.getBody())
                        : response.setBody(request.getRequestLine().split(" ")[0] + " " + request.getRequestLine().split(" ")[1]);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        engine = Reply.engine();
    }

    @After
    public void stopServer() throws IOException {
        // Releases any dispatcher still waiting on /slow, so that shutdown does not sit out the 5
        // s.
        slowReleased.countDown();
        server.shutdown();
    }

    private static Map<String, Object> request(String url, String method, String requestId) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("method", method);
        args.put("header", Map.of("X-A", "1", "Content-Type", "application/json"));
        args.put("needCommonParams", false);
        // The id sits under extra.api_context.request_Id, and cancelTTNetTask later names the
        // request by this same id.
        args.put("extra", Map.of("api_context", Map.of("request_Id", requestId)));
        return args;
    }

    /** Calls from Dart and waits (at most 10 s) for the reply. */
    private Reply call(String method, Object args) throws InterruptedException {
        Reply reply = Reply.call(engine, CHANNEL, method, args);
        for (int i = 0; i < 500 && reply.kind == null; i++) {
            Thread.sleep(20);
            // Idling the main looper runs work posted to it, which lets a reply posted there
            // arrive; kind stays null until it does.
            ShadowLooper.idleMainLooper();
        }
        return reply;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> send(Map<String, Object> args) throws InterruptedException {
        Reply reply = call("requestViaTTNet", args);
        assertEquals(reply.message, "success", reply.kind);
        return (Map<String, Object>) reply.value;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestsReachTheServerAndAnswerStatusHeadersAndBody() throws Exception {
        Map<String, Object> get = send(request(base + "/hello?x=1", "GET", "g1"));
        assertEquals(200, get.get("status_code"));
        assertEquals("1", ((Map<String, String>) get.get("headers")).get("X-Seen"));
        assertEquals("application/json", get.get("mime_type"));
        assertArrayEquals("GET /hello?x=1".getBytes(StandardCharsets.UTF_8), (byte[]) get.get("body"));

        Map<String, Object> post = request(base + "/echo", "POST", "p1");
        // data goes as Base64 without line breaks, and the echoed body equals the decoded JSON
        // bytes, so the plugin decodes it before sending.
        post.put("data", Base64.encodeToString("{\"a\":1}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), (byte[]) send(post).get("body"));

        assertEquals(404, send(request(base + "/missing", "GET", "")).get("status_code"));
    }

    @Test
    public void failuresAnswerStatusAndMessage() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Map<String, Object> refused = send(request("http://127.0.0.1:" + closedPort + "/x", "GET", "r1"));
        assertEquals(-1, refused.get("status_code"));
        assertTrue(String.valueOf(refused.get("error_msg")), String.valueOf(refused.get("error_msg")).startsWith("SocketException"));

        // A request with no url answers error, and a cancel with no requestId answers with the
        // method name as its code.
        assertEquals("error", call("requestViaTTNet", Map.of("method", "GET")).kind);
        Reply noId = call("cancelTTNetTask", Map.of());
        assertEquals(java.util.List.of("cancelTTNetTask", "requestId is null"), java.util.List.of(noId.code, noId.message));
    }

    @Test
    public void cancelStopsASlowRequestAndProxyCarriesLaterOnes() throws Exception {
        Reply slow = Reply.call(engine, CHANNEL, "requestViaTTNet", request(base + "/slow", "GET", "slow-1"));
        Thread.sleep(200);
        assertEquals(true, call("cancelTTNetTask", Map.of("requestId", "slow-1")).value);
        for (int i = 0; i < 100 && slow.kind == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The cancelled request still replies, with status_code -1, and the latch count of 1 shows
        // that the server never answered it.
        assertEquals(-1, ((Map<?, ?>) slow.value).get("status_code"));
        assertEquals(1, slowReleased.getCount());

        assertEquals(true, call("setProxy", Map.of("proxy", "127.0.0.1:" + server.getPort())).value);
        // The proxy now points at the mock server, so the request line it receives carries the
        // absolute URL, which the body then echoes.
        Map<String, Object> proxied = send(request("http://example.invalid/via-proxy", "GET", "x1"));
        assertEquals("GET http://example.invalid/via-proxy", new String((byte[]) proxied.get("body"), StandardCharsets.UTF_8));
        assertEquals(true, call("setProxy", Map.of("proxy", "")).value);
        // Cancelling all runs on the pool after the reply, so it comes last: it would cancel a later request.
        assertEquals(true, call("cancelAllTTNetTasks", null).value);
    }
}
