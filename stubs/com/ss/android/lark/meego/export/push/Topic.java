// Stand-in for the host app's push API: a push topic, named and typed, with its parameters.
package com.ss.android.lark.meego.export.push;

import java.util.Map;

public class Topic {
    public String topicName;
    public int topicType;
    public Map<String, String> params;

    /** The host knows a topic by its name and type. */
    public String key() {
        return topicType + ":" + topicName;
    }
}
