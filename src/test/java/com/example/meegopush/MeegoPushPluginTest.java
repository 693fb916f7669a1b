/*
 * Exercises the plugin on the meego_push channel against a host push dependency that records
 * registered topics under keys of type and name, such as "1:t1". Registration calls go from Dart
 * to the host through Reply. Pushes and version changes injected on the host travel back to a
 * handler installed on the engine's Dart side, which logs each method and argument. Argument
 * checks must reject a call before anything is registered. Removing the plugin from the engine
 * must unregister every topic still held.
 */
package com.example.meegopush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.host.ExamplePushDependency;
import com.ss.android.lark.meego.export.push.IMeegoPushPluginDependency;
import com.ss.android.lark.utils.ApiUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeegoPushPluginTest {
    private static final String CHANNEL = "meego_push";

    private static Map<String, Object> topic(String name) {
        return Map.of("topic_name", name, "topic_type", 1, "topic_params", Map.of("project", "p"));
    }

    @Test
    public void registeredTopicsDeliverPushesAndVersionsToDart() {
        ExamplePushDependency host = new ExamplePushDependency();
        ApiUtils.registerApi(IMeegoPushPluginDependency.class, host);
        FlutterEngine engine = Reply.engine();
        List<Object[]> dart = new ArrayList<>();
        engine.getDartExecutor().getDartSide().setMethodCallHandler(CHANNEL,
                (call, result) -> dart.add(new Object[]{call.method, call.arguments}));

        assertEquals(true, Reply.call(engine, CHANNEL, "register_push", topic("t1")).value);
        assertEquals(Map.of("project", "p"), host.topics.get("1:t1").first.params);
        host.deliver("t1", new byte[]{1, 2});
        host.changeVersion("t1", 5L, 100L);
        // A version change for a name that was never registered does not reach Dart, so only two
        // calls are logged.
        host.changeVersion("", 6L, 101L);
        assertEquals(2, dart.size());
        assertEquals("push_callback", dart.get(0)[0]);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) dart.get(0)[1]);
        assertEquals("topic_changed_callback", dart.get(1)[0]);
        assertEquals(Map.of("topic_name", "t1", "current_version", 5L, "current_timestamp", 100L), dart.get(1)[1]);

        assertEquals(true, Reply.call(engine, CHANNEL, "register_batch_push", List.of(topic("t2"), topic("t3"))).value);
        // Topics registered in one batch share the very same second object, which is compared by
        // identity.
        assertTrue(host.topics.get("1:t2").second == host.topics.get("1:t3").second);
        assertEquals(true, Reply.call(engine, CHANNEL, "unregister_push", topic("t2")).value);
        assertEquals(List.of("1:t1", "1:t3"), new ArrayList<>(host.topics.keySet()));

        // Detaching the plugin unregisters the topics still held, t1 and t3.
        engine.getPlugins().remove(MeegoPushPlugin.class);
        assertTrue(host.topics.isEmpty());
    }

    @Test
    public void badArgumentsRegisterNothing() {
        ExamplePushDependency host = new ExamplePushDependency();
        ApiUtils.registerApi(IMeegoPushPluginDependency.class, host);
        FlutterEngine engine = Reply.engine();

        assertEquals("topic_name is null", Reply.call(engine, CHANNEL, "register_push", Map.of()).code);
        assertEquals("topic_type is null", Reply.call(engine, CHANNEL, "register_push", Map.of("topic_name", "t")).code);
        assertEquals("topic_params is null", Reply.call(engine, CHANNEL, "register_push",
                Map.of("topic_name", "t", "topic_type", 1)).code);
        // A single topic map where a list is expected fails with a cast error.
        assertEquals("call.arguments cast error, is not List<*>",
                Reply.call(engine, CHANNEL, "register_batch_push", topic("t")).code);
        assertEquals("call.arguments is empty", Reply.call(engine, CHANNEL, "register_batch_push", List.of()).code);
        // A batch with one incomplete topic fails as a whole. Even the complete first topic is not
        // registered, as the empty map checked next shows.
        assertTrue(Reply.call(engine, CHANNEL, "register_batch_push",
                List.of(topic("t"), Map.of("topic_name", "u"))).code.startsWith("There is a null in topicList"));
        assertTrue(host.topics.isEmpty());
        assertEquals("notImplemented", Reply.call(engine, CHANNEL, "other", null).kind);
    }
}
