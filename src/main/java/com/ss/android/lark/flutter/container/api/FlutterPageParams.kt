package com.ss.android.lark.flutter.container.api

/**
 * What the host asks to open: the [route] of [flutterBiz] with its [params]. [clearTop] drops the
 * biz's pages above its root; [startTime] (ms, 0: unknown) is when the host began opening the page,
 * from [routeFrom].
 */
class FlutterPageParams @JvmOverloads constructor(
    val flutterBiz: FlutterBiz,
    val route: String?,
    val params: HashMap<String, String> = HashMap(),
    val clearTop: Boolean = false,
    val startTime: Long = 0L,
    val routeFrom: String? = null
)
