/*
 * Each constant carries its Dart index explicitly, so reordering the constants leaves the values
 * sent unchanged.
 */
package com.example.meego_device_real_orientation

/** The device orientations sent to Dart; index follows Dart's DeviceOrientation order. */
enum class Orientation(val index: Int) {
    Portrait(0),
    LandscapeLeft(1),
    UpsideDown(2),
    LandscapeRight(3)
}
