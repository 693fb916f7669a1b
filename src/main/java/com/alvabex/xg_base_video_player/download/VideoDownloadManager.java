/*
 * Bridges the engine's Downloader to Flutter. Method calls arrive as JSON arrays of task
 * descriptions, which are turned into Downloader tasks and then resumed, suspended or cancelled.
 * Downloader callbacks are converted back into maps and pushed to Dart over the event sink. The
 * full task list is the exception: it goes through the method channel as allTasksLoaded. The
 * constructor installs this object as the Downloader's listener, keeping whichever listener was
 * there before. Every callback is forwarded to that earlier listener after the Dart side has been
 * notified.
 */
package com.alvabex.xg_base_video_player.download;

import android.content.Context;
import android.util.Log;

import com.alvabex.xg_base_video_player.UrlHashUtil;
import com.alvabex.xg_base_video_player.XgBaseVideoPlayerPlugin;
import com.alvabex.xg_base_video_player.util.ResolutionCodec;
import com.alvabex.xg_base_video_player.util.UrlArrayParser;
import com.alvabex.xg_base_video_player.util.VideoModelParser;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.download.DownloadTask;
import com.ss.ttvideoengine.download.DownloadURLTask;
import com.ss.ttvideoengine.download.DownloadVidTask;
import com.ss.ttvideoengine.download.Downloader;
import com.ss.ttvideoengine.download.IDownloadVidTaskListener;
import com.ss.ttvideoengine.download.IDownloaderListener;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.utils.Error;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDownloadManager
        implements IDownloaderListener, MethodChannel.MethodCallHandler {
    private static final String TAG = "VideoDownloadManager";

    private final EventChannel eventChannel;
    private final MethodChannel methodChannel;
    private final Context context;

    private final IDownloaderListener delegateListener;

    /**
     * Set when Dart starts listening and cleared on cancel; while it is null, progress and state
     * events are dropped.
     */
    private EventChannel.EventSink eventSink;

    public VideoDownloadManager(Context context,
                                EventChannel eventChannel,
                                MethodChannel methodChannel) {

        this.context = context;
        this.methodChannel = methodChannel;
        methodChannel.setMethodCallHandler(this);

        assert eventChannel != null;
        this.eventChannel = eventChannel;
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {

            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                VideoDownloadManager.this.eventSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                VideoDownloadManager.this.eventSink = null;
            }
        });

        // Keep the previously registered listener so that events are forwarded to it
        delegateListener = Downloader.getInstance().getListener();
        // Limits the Downloader to one active download at a time.
        Downloader.getInstance().setMaxDownloadOperationCount(1L);
        // 1073741824 bytes is 1 GiB of free disk space handed to the Downloader as its limit.
        Downloader.getInstance().setLimitFreeDiskSize(1073741824L);

        // The listener is set before loadAllTasks so that the resulting downloaderDidLoadAllTask
        // callback reaches this class and is forwarded to Dart.
        Downloader.getInstance().setListener(this);
        Downloader.getInstance().loadAllTasks(context);
    }

    /**
     * Builds one task per array element and skips any element whose conversion throws, logging the
     * stack trace. A non-object element gives a null JSONObject, which throws inside jsonToTask
     * and is skipped. An unknown "type" returns null without throwing, so null is added to the
     * list.
     */
    private List<DownloadTask> parseTasks(JSONArray tasksArray) {
        List<DownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < tasksArray.length(); i++) {
            JSONObject taskDict= tasksArray.optJSONObject(i);
            try {
                tasks.add(jsonToTask(taskDict));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return tasks;
    }

    /**
     * A null task list becomes an empty list, so Dart always receives a list.
     */
    private List<Map<String, Object>> toMapList(List<DownloadTask> tasks) {
        List<Map<String, Object>> tasksList = new ArrayList<>();
        if (tasks == null) return tasksList;
        for (DownloadTask task : tasks) {
            Map<String, Object> taskMap = taskToMap(task);
            tasksList.add(taskMap);
        }
        return tasksList;
    }

    /**
     * Vid tasks produce type, vid, boe and resolution, plus videoModel when the model's JSON has a
     * "video_info" object. In that case the nested "data" object is taken, for example
     * {"video_info":{"data":{...}}} gives the inner data object. URL tasks produce type, urls and
     * key; any other task type yields an empty map.
     */
    private Map<String, Object> taskToBaseMap(DownloadTask task) {
        Map<String, Object> info = new HashMap<>();
        if (task instanceof DownloadVidTask) {
            DownloadVidTask vidTask = ((DownloadVidTask) task);
            VideoModel videoModel = vidTask.getVideoModel();
            Resolution resolution = vidTask.getResolution();
            String vid = vidTask.getVideoId();
            info.put("type", "vid");
            info.put("vid", vid);
            info.put("boe", vidTask.isBoeEnable());
            JSONObject videoInfo = null;
            if (videoModel != null && (videoInfo = videoModel.getJsonInfo()) != null) {
                videoInfo = videoInfo.optJSONObject("video_info");
                if (videoInfo != null) {
                    videoInfo = videoInfo.optJSONObject("data");
                    info.put("videoModel", videoInfo);
                }
            }
            // The Resolution is sent as an integer index, the same form jsonToTask reads back
            // through ResolutionCodec.fromIndex.
            info.put("resolution", ResolutionCodec.toIndex(resolution));
        } else if (task instanceof DownloadURLTask) {
            DownloadURLTask urlTask = (DownloadURLTask) task;
            info.put("type", "url");
            info.put("urls", urlTask.getUrls());
            info.put("key", urlTask.getKey());
        }
        return info;
    }

    /**
     * Extends the base map with the local file path, description and error, each only when
     * non-null. Byte counts and state are always added.
     */
    private Map<String, Object> taskToMap(DownloadTask task) {
        Map<String, Object> info = new HashMap<>(taskToBaseMap(task));
        // Add File Path
        if (task.getAvailableLocalFilePath() != null) {
            info.put("localFilePath", task.getAvailableLocalFilePath());
        }
        if (task.getTaskDescription() != null) {
            info.put("desc", task.getTaskDescription());
        }
        if (task.getError() != null) {
            info.put("error", task.getError().toMap());
        }

        // Add ExpectedToReceive
        info.put("bytesExpectedToReceive", task.getBytesExpectedToReceive());
        info.put("bytesReceived", task.getBytesReceived());
        // Add State
        info.put("state", task.getState());
        return info;
    }

    /**
     * "type" is required and getString throws when it is missing; parseTasks catches that and
     * skips the element.
     */
    private DownloadTask jsonToTask(JSONObject info) throws Throwable {
        final DownloadTask task;
        String type = info.getString("type");
        String desc = info.optString("desc", "");
        switch (type) {
            case "vid": {
                // "vid" and "resolution" are read before checking for a videoModel, so both are
                // required even when a model is supplied.
                String vid = info.getString("vid");
                Resolution resolution = ResolutionCodec.fromIndex(info.getInt("resolution"));
                boolean enableBytevc1 = info.optBoolean("enableBytevc1", false);
                boolean enableDash = info.optBoolean("enableDash", false);
                boolean enableHttps = info.optBoolean("enableHttps", false);
                boolean boe = info.optBoolean("enableBoe", false);
                JSONObject videoModel = info.optJSONObject("videoModel");
                DownloadVidTask vidTask;
                // With a model supplied, the task is built from the parsed VideoModel, and the
                // bytevc1, dash and https flags read above are not passed to the Downloader.
                if (videoModel != null) {
                    VideoModel actualVideoModel = VideoModelParser.parse(videoModel);
                    vidTask = Downloader.getInstance().vidTask(actualVideoModel, resolution);
                }
                else {
                    vidTask = Downloader.getInstance().vidTask(vid, resolution, enableBytevc1, enableDash, enableHttps);
                }
                vidTask.setBoeEnable(boe);
                vidTask.setNetClient(null);
                vidTask.setApiVersion(1);
                // The API URL for each fetch comes from the plugin-wide fetcherRegistry entry
                // looked up by itag; authString always returns null.
                vidTask.setFetchListener(new IDownloadVidTaskListener() {
                    public String apiString(Map<String, String> queryParams, String itag, int subDivision) {
                        return XgBaseVideoPlayerPlugin.fetcherRegistry.lookup(itag)
                                .apiForFetcher(queryParams, subDivision);
                    }

                    public String authString(String hostname, int subDivision) {
                        return null;
                    }
                });
                vidTask.setTaskDescription(desc);
                task = vidTask;
                break;
            }
            case "url": {
                // "urls" is required, while a missing "vid" becomes an empty string through
                // optString.
                JSONArray urlsArr = info.getJSONArray("urls");
                String vid = info.optString("vid");
                String[] urls = UrlArrayParser.parse(urlsArr);
                // The download key is the hash of the first URL, so task descriptions with the
                // same first URL give the same key.
                String key = UrlHashUtil.hashFirstUrl(urls);
                DownloadURLTask urlTask = Downloader.getInstance().urlTask(urls, key, vid);
                task = urlTask;
                urlTask.setTaskDescription(desc);
                break;
            }
            default: {
                // Unknown types return null rather than throwing.
                task = null;
            }
        }
        return task;
    }

    /**
     * Each of these helpers applies one Downloader action to every task in order; a null element
     * in the list throws and ends the loop.
     */
    public void cancelTasks(List<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            task.invalidateAndCancel();
        }
    }

    public void resumeTasks(List<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            task.resume();
        }
    }

    public void suspendTasks(List<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            task.suspend();
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "flutter -> native, onMethodCall: " + call.method + " arguments: " + call.arguments);
        switch (call.method) {
            case "getAllTasks": {
                // Succeeds immediately with null; the task list arrives later through
                // downloaderDidLoadAllTask and the allTasksLoaded method call.
                Downloader.getInstance().loadAllTasks(context);
                result.success(null);
                break;
            }
            case "addTasks": {
                try {
                    // Only parses, building each task through the Downloader's vidTask or urlTask
                    // factories; no resume, suspend or cancel is applied.
                    List<DownloadTask> tasks = parseTasks((JSONArray) call.arguments);
                    result.success(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error("10006",
                            "tasks MUST be List<Map<String, Object>>",
                            null);
                }
                break;
            }
            case "resumeTasks": {
                try {
                    List<DownloadTask> tasks = parseTasks((JSONArray) call.arguments);
                    resumeTasks(tasks);
                    result.success(null);
                } catch (Exception e) {
                    result.error("10006",
                            "tasks MUST be List<Map<String, Object>>",
                            null);
                }
                break;
            }
            case "suspendTasks": {
                try {
                    List<DownloadTask> tasks = parseTasks((JSONArray) call.arguments);
                    suspendTasks(tasks);
                    result.success(null);
                } catch (Exception e) {
                    result.error("10006",
                            "tasks MUST be List<Map<String, Object>>",
                            null);
                }
                break;
            }
            case "cancelTasks": {
                try {
                    List<DownloadTask> tasks = parseTasks((JSONArray) call.arguments);
                    cancelTasks(tasks);
                    result.success(null);
                } catch (Exception e) {
                    result.error("10006",
                            "tasks MUST be List<Map<String, Object>>",
                            null);
                }
                break;
            }
        }
    }

    /**
     * Uses the method channel rather than the event sink, so the list is delivered even when no
     * Dart listener is attached.
     */
    private void sendAllTasksLoaded(List<DownloadTask> tasks) {
        List<Map<String, Object>> arguments = toMapList(tasks);
        methodChannel.invokeMethod("allTasksLoaded", arguments);
    }

    private void sendEvent(final Object event) {
        // Reads the field once so the null check and the success call use the same sink, even if
        // onCancel clears the field in between.
        EventChannel.EventSink sink = eventSink;
        if (sink == null) return;
        sink.success(event);
    }

    @Override
    public void downloaderDidComplete(Downloader downloader, DownloadTask task, Error error) {
        Log.d(TAG, "downloaderDidComplete " + task.toString() + " error: " + error);
        Map<String, Object> args = new HashMap<>();
        args.put("task", taskToMap(task));
        args.put("event", "downloaderComplete");
        // The error key is added only on failure, so a map without it means the download
        // succeeded.
        if (error != null) {
            args.put("error", error.toMap());
        }
        sendEvent(args);
        if (delegateListener != null) {
            delegateListener.downloaderDidComplete(downloader, task, error);
        }
    }

    @Override
    public void downloaderWriteData(Downloader downloader, DownloadTask task, long bytesWritten, long timeMS) {
        Log.d(TAG, "downloaderWriteData " + task.toString() + " bytesWritten: " + bytesWritten + " timeMS: " + timeMS);
        Map<String, Object> args = new HashMap<>();
        args.put("task", taskToMap(task));
        args.put("event", "downloaderWriteData");
        args.put("bytesWritten", bytesWritten);
        args.put("timeMS", timeMS);
        sendEvent(args);
        if (delegateListener != null) {
            delegateListener.downloaderWriteData(downloader, task, bytesWritten, timeMS);
        }
    }

    @Override
    public void downloaderDidResume(Downloader downloader, DownloadTask task, long fileOffset, long expectedTotalBytes) {
        Log.d(TAG, "downloaderDidResume " + task.toString() + " fileOffset: " + fileOffset + " expectedTotalBytes: " + expectedTotalBytes);
        Map<String, Object> args = new HashMap<>();
        args.put("task", taskToMap(task));
        args.put("event", "downloaderResume");
        args.put("fileOffset", fileOffset);
        args.put("expectedTotalBytes", expectedTotalBytes);
        sendEvent(args);
        if (delegateListener != null) {
            delegateListener.downloaderDidResume(downloader, task, fileOffset, expectedTotalBytes);
        }
    }

    @Override
    public void downloaderDidLoadAllTask(Downloader downloader, List<DownloadTask> allTask, Error error) {
        if (allTask != null)
            Log.d(TAG, "load all task end,  size = " + allTask.size());
        else
            Log.d(TAG, "load all task end,  `allTasks` object is null");
        // A null allTask still produces an empty list for Dart, because toMapList handles null.
        sendAllTasksLoaded(allTask);
        if (delegateListener != null) {
            delegateListener.downloaderDidLoadAllTask(downloader, allTask, error);
        }
    }

    @Override
    public void downloaderStateChanged(Downloader downloader, DownloadTask task, int state) {
        Log.d(TAG, "downloaderStateChanged " + task.toString() + " state: " + state);
        Map<String, Object> args = new HashMap<>();
        args.put("task", taskToMap(task));
        args.put("event", "downloaderStateChanged");
        // The state appears twice: once as the callback's argument and once inside the task map
        // read from task.getState().
        args.put("state", state);
        sendEvent(args);
        if (delegateListener != null) {
            delegateListener.downloaderStateChanged(downloader, task, state);
        }
    }
}
