// Stand-in for the video engine SDK's video model: the play info of one video, as its JSON.
package com.ss.ttvideoengine.model;

import org.json.JSONObject;

public class VideoModel {
    private JSONObject jsonInfo;

    public void extractFields(JSONObject json) {
        jsonInfo = json;
    }

    public JSONObject getJsonInfo() {
        return jsonInfo;
    }

    /** The video id of the play info's data, or null. */
    public String getVideoId() {
        JSONObject data = jsonInfo == null ? null : jsonInfo.optJSONObject("video_info");
        data = data == null ? null : data.optJSONObject("data");
        return data == null ? null : data.optString("video_id", null);
    }
}
