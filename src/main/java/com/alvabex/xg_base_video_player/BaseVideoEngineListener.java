/*
 * Provides a base for video engine listeners: it implements both the engine info and engine event
 * callback interfaces with empty bodies, so a subclass overrides only the callbacks it needs. The
 * one abstract method, attachPlayer, must be supplied by every concrete subclass; it hands over
 * the PlayerHost the listener is tied to.
 */
package com.alvabex.xg_base_video_player;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.VideoEngineInfoListener;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.VideoEngineListener;
import com.ss.ttvideoengine.utils.Error;

public abstract class BaseVideoEngineListener
        implements VideoEngineInfoListener, VideoEngineListener {

    /**
     * Abstract, so each concrete subclass must implement it; no default exists, unlike every
     * callback below, which is an empty no-op unless overridden.
     */
    public abstract void attachPlayer(PlayerHost playerHost);

    @Override
    public void onVideoEngineInfos(VideoEngineInfos infos) {
    }

    @Override
    public void onBufferingUpdate(TTVideoEngine ttVideoEngine, int percent) {

    }

    @Override
    public void onCompletion(TTVideoEngine ttVideoEngine) {

    }

    @Override
    public void onError(Error error) {

    }

    @Override
    public void onPrepare(TTVideoEngine ttVideoEngine) {

    }

    @Override
    public void onPrepared(TTVideoEngine ttVideoEngine) {

    }

    @Override
    public void onVideoStatusException(int status) {
    }

    @Override
    public void onVideoSizeChanged(TTVideoEngine ttVideoEngine, int width, int height) {

    }

    @Override
    public void onRenderStart(TTVideoEngine ttVideoEngine) {

    }

    @Override
    public void onLoadStateChanged(TTVideoEngine ttVideoEngine, int loadState) {

    }

    @Override
    public void onPlaybackStateChanged(TTVideoEngine ttVideoEngine, int playbackState) {

    }

    @Override
    public void onStreamChanged(TTVideoEngine ttVideoEngine, int streamType) {
    }
}
