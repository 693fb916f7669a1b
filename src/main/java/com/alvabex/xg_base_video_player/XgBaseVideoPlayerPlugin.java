/*
 * On each attach, opens a JSON method channel and an event channel on the engine's messenger and
 * passes both, with the application context, to a new VideoDownloadManager. On detach, clears both
 * channels' handlers. The static playerConfig and fetcherRegistry are shared by every engine in
 * the process; the example host fills the registry in its Application.onCreate.
 */
package com.alvabex.xg_base_video_player;

import com.alvabex.xg_base_video_player.download.VideoDownloadManager;
import com.ss.android.meego.screenshot.XgPlayerConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;

/**
 * The video player plugin's Android half: on attach it starts the video download manager on its
 * download channels. The player's cookie config and play-info fetchers are process-wide.
 */
public class XgBaseVideoPlayerPlugin implements FlutterPlugin {
    public static final String DOWNLOAD_CHANNEL = "xg_base_video_player/download";
    public static final String DOWNLOAD_EVENT_CHANNEL = "xg_base_video_player/download_events";

    /** The cookie (and target unit) the player sends with its requests. */
    public static XgPlayerConfig playerConfig;

    public static final FetcherRegistry fetcherRegistry = new FetcherRegistry();

    private MethodChannel downloadChannel;
    private EventChannel downloadEvents;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The JSON codec means the method channel's arguments arrive as JSON values; the event
        // channel uses its default codec.
        downloadChannel = new MethodChannel(binding.getBinaryMessenger(), DOWNLOAD_CHANNEL, JSONMethodCodec.INSTANCE);
        downloadEvents = new EventChannel(binding.getBinaryMessenger(), DOWNLOAD_EVENT_CHANNEL);
        // The manager is not kept in a field; onDetachedFromEngine clears the channel handlers
        // instead.
        new VideoDownloadManager(binding.getApplicationContext(), downloadEvents, downloadChannel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Needs an earlier attach, because these fields are set only there.
        downloadChannel.setMethodCallHandler(null);
        downloadEvents.setStreamHandler(null);
    }
}
