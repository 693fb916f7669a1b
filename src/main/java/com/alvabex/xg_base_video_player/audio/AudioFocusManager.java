/*
 * Shares one audio-focus request path across the app and fans focus changes out to every
 * registered listener. requestFocus asks the AudioManager for transient gain on the music stream,
 * using AudioFocusRequest on API 26 and later and the older stream-based call below that. Both
 * branches register the same focusChangeListener, which loops over the shared listeners list.
 * abandonFocus gives up focus through the matching API for the running SDK.
 */
package com.alvabex.xg_base_video_player.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioFocusManager {

    private static final String TAG = "AudioFocusCompat";

    /**
     * Created lazily by the first getInstance call and then reused, so all callers share one
     * listener list.
     */
    private static AudioFocusManager instance;

    private AudioFocusManager() {
    }

    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    /**
     * Listeners are only ever added here, never removed; adding the same listener twice makes it
     * run twice for each focus change.
     */
    private final List<AudioManager.OnAudioFocusChangeListener> listeners = new ArrayList<>();

    // Forwards focus changes to every registered listener
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            for (AudioManager.OnAudioFocusChangeListener listener : listeners) {
                listener.onAudioFocusChange(focusChange);
            }
        }
    };

    public void addListener(AudioManager.OnAudioFocusChangeListener listener) {
        listeners.add(listener);
    }

    public boolean requestFocus(Context context) {
        if (null == context) {
            Log.e(TAG, "we request audio focus with a valid context!");
            return false;
        }
        boolean success = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // AudioFocusRequest and its builder only exist from API 26 (O), so older devices take the
        // deprecated listener and stream overload instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            // Any result other than AUDIOFOCUS_REQUEST_GRANTED, such as failed or delayed, is
            // reported as false.
            success = audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            success = audioManager.requestAudioFocus(focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return success;
    }

    public void abandonFocus(Context context) {
        if (null == context) {
            Log.e(TAG, "we abandon audio focus with a valid context!");
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Mirrors requestFocus: API 26 and later abandon through a request built with the same
        // gain type and listener, older versions abandon by listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }
}
