// Stand-in for the video engine SDK's resolutions, lowest first.
package com.ss.ttvideoengine;

public enum Resolution {
    Standard,
    High,
    SuperHigh,
    ExtremelyHigh,
    FourK
}
