// Stand-in for the host app's push API, implemented by the host: keeps the registered topics and
// delivers their pushes to the listeners.
package com.ss.android.lark.meego.export.push;

import android.util.Pair;

import java.util.List;

public interface IMeegoPushPluginDependency {
    void registerPush(Topic topic, IMeegoPushFlutterListener listener);

    void batchRegisterPush(List<Pair<Topic, IMeegoPushFlutterListener>> topics);

    void unregisterPush(Topic topic);

    void unregisterAllPush();
}
