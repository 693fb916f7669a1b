/*
 * Converts between Resolution constants and their ordinals, which are the numbers Dart uses.
 */
package com.alvabex.xg_base_video_player.util;

import com.ss.ttvideoengine.Resolution;

/**
 * Resolutions as Dart numbers them: 0 for the lowest, upwards.
 */
public class ResolutionCodec {

    /** -1 for no resolution. */
    public static int toIndex(Resolution resolution) {
        return resolution == null ? -1 : resolution.ordinal();
    }

    /** An index out of range gives the lowest resolution. */
    public static Resolution fromIndex(int index) {
        Resolution[] all = Resolution.values();
        // An index of -1 or values().length gives all[0], so toIndex(null) followed by fromIndex
        // gives the lowest resolution.
        return index >= 0 && index < all.length ? all[index] : all[0];
    }
}
