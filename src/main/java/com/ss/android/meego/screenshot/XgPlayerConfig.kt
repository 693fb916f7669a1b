package com.ss.android.meego.screenshot

/**
 * The cookie the video player sends, and the target unit it is for.
 */
data class XgPlayerConfig(val cookie: String, val targetUnit: String?)
