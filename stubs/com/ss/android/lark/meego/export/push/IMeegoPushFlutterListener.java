// Stand-in for the host app's push API: receives a topic's pushes and version changes.
package com.ss.android.lark.meego.export.push;

public interface IMeegoPushFlutterListener {
    /** A push's payload (the bytes of the push). */
    void onPushData(Object flutterPushEntity);

    void onTopicVersionAtLastPush(String topicName, long currentVersion, long currentTimestamp);
}
