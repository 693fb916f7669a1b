/*
 * Turns raw angles from OrientationEventListener into one of four Orientation states and streams
 * each change to Dart as orientation.index. onListen creates and enables the listener, and
 * onCancel disables it. The current state is a field, so it starts as Portrait and carries over
 * between listen sessions.
 */
package com.example.meego_device_real_orientation

import android.content.Context
import android.view.OrientationEventListener
import io.flutter.plugin.common.EventChannel

class OrientationStreamHandler(private val context: Context): EventChannel.StreamHandler {

    private lateinit var orientationListener: OrientationEventListener
    private var orientation = Orientation.Portrait

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        orientationListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientationInDegrees: Int) {
                // Reported when the device lies flat.
                if (orientationInDegrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }

                // Which angles switch state depends on the current state, leaving dead zones that
                // keep it; from Portrait, readings 0..69 and 291..360 change nothing. Ranges share
                // endpoints and the first matching branch wins, so from Portrait a reading of 160
                // gives LandscapeRight and 200 gives UpsideDown.
                when(orientation) {
                    Orientation.Portrait -> when(orientationInDegrees) {
                        in 70..160 -> orientation = Orientation.LandscapeRight
                        in 160..200 -> orientation = Orientation.UpsideDown
                        in 200..290 -> orientation = Orientation.LandscapeLeft
                        else -> return
                    }
                    Orientation.LandscapeRight -> when(orientationInDegrees) {
                        in 0..20 -> orientation = Orientation.Portrait
                        in 290..360 -> orientation = Orientation.Portrait
                        in 160..250 -> orientation = Orientation.UpsideDown
                        in 250..290 -> orientation = Orientation.LandscapeLeft
                        else -> return
                    }
                    Orientation.LandscapeLeft -> when(orientationInDegrees) {
                        in 340..360 -> orientation = Orientation.Portrait
                        in 0..70 -> orientation = Orientation.Portrait
                        in 70..110 -> orientation = Orientation.LandscapeRight
                        in 110..200 -> orientation = Orientation.UpsideDown
                        else -> return
                    }
                    Orientation.UpsideDown -> when(orientationInDegrees) {
                        in 340..360 -> orientation = Orientation.Portrait
                        in 0..20 -> orientation = Orientation.Portrait
                        in 20..110 -> orientation = Orientation.LandscapeRight
                        in 250..340 -> orientation = Orientation.LandscapeLeft
                        else -> return
                    }

                }
                // This line is reached only when a branch above matched, and every branch moves to
                // a different state, so each event reports a change. Readings that match no branch
                // return early and send nothing.
                events?.success(orientation.index)
            }
        }
        orientationListener.enable()
    }

    override fun onCancel(arguments: Any?) {
        // orientationListener is assigned only in onListen, so this call expects onListen to have
        // run first.
        orientationListener.disable()
    }
}
