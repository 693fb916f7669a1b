/*
 * Wraps the play-info data in {"video_info":{"data":...}} and lets VideoModel.extractFields read
 * the model from it.
 */
package com.alvabex.xg_base_video_player.util;

import com.ss.ttvideoengine.model.VideoModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dart's video model: the "data" of the play info, which the model holds as video_info.data.
 */
public class VideoModelParser {

    public static VideoModel parse(JSONObject data) throws JSONException {
        VideoModel model = new VideoModel();
        // The wrapper is new on each call, so {"duration":10} is read as
        // {"video_info":{"data":{"duration":10}}}.
        model.extractFields(new JSONObject().put("video_info", new JSONObject().put("data", data)));
        return model;
    }
}
