/*
 * Stores registered topics by key, in registration order, and hands deliveries to their listeners
 * by topic name. registerPush and the batch form share one map, so registering a key again
 * replaces its listener but keeps its position. deliver and changeVersion are called by the run,
 * not by the plugin. They scan every topic, so several keys that share one name all receive the
 * delivery.
 */
package com.example.host;

import android.util.Pair;

import com.ss.android.lark.meego.export.push.IMeegoPushFlutterListener;
import com.ss.android.lark.meego.export.push.IMeegoPushPluginDependency;
import com.ss.android.lark.meego.export.push.Topic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host's push service: keeps the registered topics with their listeners and delivers the
 * pushes and version changes that arrive for them.
 */
public class ExamplePushDependency implements IMeegoPushPluginDependency {
    public final Map<String, Pair<Topic, IMeegoPushFlutterListener>> topics = new LinkedHashMap<>();

    @Override
    public void registerPush(Topic topic, IMeegoPushFlutterListener listener) {
        // LinkedHashMap keeps an existing key's original position when its value is replaced.
        topics.put(topic.key(), new Pair<>(topic, listener));
    }

    @Override
    public void batchRegisterPush(List<Pair<Topic, IMeegoPushFlutterListener>> batch) {
        for (Pair<Topic, IMeegoPushFlutterListener> entry : batch) {
            // Registered one at a time in list order, so a later duplicate key wins.
            registerPush(entry.first, entry.second);
        }
    }

    @Override
    public void unregisterPush(Topic topic) {
        topics.remove(topic.key());
    }

    @Override
    public void unregisterAllPush() {
        topics.clear();
    }

    /** A push arrives for every registered topic named topicName. */
    public void deliver(String topicName, byte[] payload) {
        // The live map is iterated, so listeners must not register or unregister during delivery.
        for (Pair<Topic, IMeegoPushFlutterListener> entry : topics.values()) {
            if (entry.first.topicName.equals(topicName)) {
                entry.second.onPushData(payload);
            }
        }
    }

    /** The version of topicName changed (an empty name reaches every listener as it is). */
    public void changeVersion(String topicName, long version, long timestamp) {
        for (Pair<Topic, IMeegoPushFlutterListener> entry : topics.values()) {
            // changeVersion("", 5, t) calls every listener with ("", 5, t).
            if (topicName.isEmpty() || entry.first.topicName.equals(topicName)) {
                entry.second.onTopicVersionAtLastPush(topicName, version, timestamp);
            }
        }
    }
}
