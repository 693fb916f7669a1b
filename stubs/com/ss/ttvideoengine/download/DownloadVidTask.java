// Stand-in for the video engine SDK's vid task: the video of a video id at a resolution. Its media URL
// is the main_url of its video model; without a model it asks its fetch listener for the play-info API
// and reads the model from there.
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.utils.Error;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadVidTask extends DownloadTask {
    private final String videoId;
    private final Resolution resolution;
    private VideoModel videoModel;
    private boolean boeEnable;
    private Object netClient;
    private int apiVersion;
    private IDownloadVidTaskListener fetchListener;

    DownloadVidTask(Downloader downloader, String videoId, Resolution resolution, VideoModel videoModel) {
        super(downloader);
        this.videoId = videoId;
        this.resolution = resolution;
        this.videoModel = videoModel;
    }

    public String getVideoId() {
        return videoId;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public boolean isBoeEnable() {
        return boeEnable;
    }

    public void setBoeEnable(boolean boeEnable) {
        this.boeEnable = boeEnable;
    }

    public void setNetClient(Object netClient) {
        this.netClient = netClient;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setFetchListener(IDownloadVidTaskListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    @Override
    String taskKey() {
        return "vid:" + videoId + ":" + resolution;
    }

    @Override
    String mediaUrl() {
        try {
            if (videoModel == null) {
                Map<String, String> query = new HashMap<>();
                query.put("video_id", videoId);
                query.put("api_version", String.valueOf(apiVersion));
                String api = fetchListener == null ? null : fetchListener.apiString(query, "play_info", 0);
                HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    VideoModel model = new VideoModel();
                    model.extractFields(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    videoModel = model;
                }
            }
            JSONArray list = videoModel.getJsonInfo().getJSONObject("video_info").getJSONObject("data")
                    .getJSONArray("video_list");
            JSONObject best = list.getJSONObject(Math.min(resolution.ordinal(), list.length() - 1));
            return best.getString("main_url");
        } catch (Exception e) {
            error = new Error(-9999, "no play info for " + videoId + ": " + e);
            return null;
        }
    }
}
