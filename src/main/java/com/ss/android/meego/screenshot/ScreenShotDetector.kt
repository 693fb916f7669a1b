/*
 * Detects new screenshots and screen recordings by watching the MediaStore image and video tables
 * for changes. startListening must run before stopListening, because it creates the observers and
 * the resolver that stopListening unregisters. Each change is handled on a private HandlerThread,
 * which queries the newest row, matches its path against keywords and checks its age and spacing.
 * A match is saved in lastShotPath and lastShotType. The saved capture reaches the listener 500 ms
 * later on the main thread through notifyRunnable.
 */
package com.ss.android.meego.screenshot

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

class ScreenShotDetector(private val context: Context) {

    /**
     * Cleared by stopListening, so a notification already queued on the main thread finds it null
     * and sends nothing.
     */
    private var listener: ScreenShotListener? = null
    private var observerHandler: Handler? = null
    private var mainHandler: Handler? = null
    /**
     * Starts at 0, so the first matching capture always clears the 6 s spacing check.
     */
    private var lastShotTime: Long = 0
    private var lastShotPath: String? = null
    private var lastShotType: String? = null
    private val notifyRunnable = Runnable {
        notifyScreenShot()
    }

    private val logTag = "ScreenShotHelper"
    /**
     * Matched by isScreenShotName as substrings of the lowercased path, so "snap" or "record"
     * anywhere in a folder or file name counts.
     */
    private val keywords = arrayOf(
        "screenshot", "screen_shot", "screen-shot",
        "screen shot", "screencapture", "screen_capture", "screen-capture",
        "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap", "snap",
        "截屏", "Screenshots", "Screenshot",
        "Record", "record", "录屏", "Screenrecorder", "ScreenRecorder"
    )
    private lateinit var imagesObserver: ContentObserver
    private lateinit var videoObserver: ContentObserver
    private lateinit var resolver: ContentResolver

    /**
     * Image queries use this list, and video queries use projection below.
     */
    private val projectionWithSize = arrayOf(
        MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Images.ImageColumns.DATE_ADDED,
        MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT
    )
    private val projection = arrayOf(
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATE_ADDED
    )

    fun startListening(listener: ScreenShotListener) {
        this.listener = listener
        // A new thread is started on each call; observer callbacks and queries run on it, while
        // mainHandler delivers results on the main thread.
        val handlerThread = HandlerThread("screenshot_observer")
        handlerThread.start()
        observerHandler = Handler(handlerThread.looper)
        mainHandler = Handler(Looper.getMainLooper())
        videoObserver = object : ContentObserver(observerHandler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                handleMediaContentChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            }
        }
        imagesObserver = object : ContentObserver(observerHandler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                handleMediaContentChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false)
            }
        }
        resolver = context.contentResolver
        // From Android Q on, notifyForDescendants is true, so changes to descendant URIs also
        // trigger onChange.
        resolver.registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q,
            videoObserver
        )
        resolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q,
            imagesObserver
        )
        Log.i(logTag, "startScreenShotListen")
    }

    fun stopListening() {
        listener = null
        resolver.unregisterContentObserver(videoObserver)
        resolver.unregisterContentObserver(imagesObserver)
        // quitSafely lets observer callbacks that are already queued finish before the looper
        // ends.
        observerHandler?.looper?.quitSafely()
    }

    private fun handleMediaContentChange(contentUri: Uri, isVideo: Boolean) {
        var cursor: Cursor? = null
        Log.i(logTag, "handleMediaContentChange")
        try {
            // On O and later the rows are sorted ascending by DATE_ADDED before Q and by
            // DATE_TAKEN from Q on, so moveToLast below lands on the newest row.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val queryArgs = Bundle()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    queryArgs.putStringArray(
                        ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(MediaStore.Video.Media.DATE_ADDED),
                    )
                } else {
                    queryArgs.putStringArray(
                        ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(MediaStore.Video.Media.DATE_TAKEN),
                    )
                }
                queryArgs.putInt(
                    ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_ASCENDING
                )
                cursor = try {
                    resolver.query(
                        contentUri,
                        if (isVideo) projection else projectionWithSize,
                        queryArgs,
                        null
                    )
                } catch (e: Exception) {
                    // If the Bundle query throws, the SQL sort string returns at most one row,
                    // newest first, and moveToLast then reads that single row.
                    resolver.query(
                        contentUri, if (isVideo) projection else projectionWithSize,
                        null, null, "date_added desc limit 1"
                    )
                }
            } else {
                cursor = resolver.query(
                    contentUri, if (isVideo) projection else projectionWithSize,
                    null, null, "date_added desc limit 1"
                )
            }
            if (cursor == null) {
                return
            }
            // An empty cursor skips all checks.
            if (cursor.moveToLast()) {
                Log.i(logTag, "cursor is pass")
                val dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                val dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
                val data = cursor.getString(dataIndex)
                // DATE_TAKEN is in milliseconds since the epoch, the same unit as
                // System.currentTimeMillis below.
                val dateTaken = cursor.getLong(dateTakenIndex)
                if (data.isNotEmpty() && isScreenShotName(data)) {
                    // For example, a shot accepted at 10000 ms blocks others until after 16000 ms,
                    // and media taken at 20000 ms passes only if handled by 28000 ms.
                    val currentTimeMillis = System.currentTimeMillis()
                    // Skip repeats within 6 s of the last shot and media taken more than 8 s ago
                    if (currentTimeMillis - lastShotTime > 6000 && currentTimeMillis - dateTaken <= 1000 * 8) {
                        Log.i(logTag, "checkScreenShot pass")
                        // Removing any pending notifyRunnable before reposting leaves at most one
                        // delivery queued.
                        mainHandler?.removeCallbacks(notifyRunnable)
                        lastShotPath = data
                        lastShotType = if (isVideo) "recording" else "screenshot"
                        lastShotTime = System.currentTimeMillis()
                        // The delayed runnable reads lastShotPath and lastShotType on the main
                        // thread when it runs, not the values at posting time.
                        mainHandler?.postDelayed(notifyRunnable, 500)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the query or the cursor reads is logged and that change is
            // ignored, and the finally block still closes the cursor.
            e.printStackTrace()
            Log.e(logTag, "error: $e")

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close()
            }
        }
    }

    private fun notifyScreenShot() {
        if (listener != null) {
            // A null or empty path sends nothing.
            if (!lastShotPath.isNullOrEmpty()) {
                Log.i(logTag, "onShot")
                listener!!.onScreenShot(lastShotPath, lastShotType)
            }
        }
    }

    private fun isScreenShotName(path: String?): Boolean {
        // Null paths and paths shorter than two characters are rejected before the keyword scan.
        if (path == null || path.length < 2) {
            return false
        }
        val lowerPath = path.lowercase()
        for (keyword in keywords) {
            if (lowerPath.contains(keyword)) {
                return true
            }
        }
        return false
    }

    interface ScreenShotListener {
        fun onScreenShot(path: String?, type: String?)
    }
}
