package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostAlogService;
import com.bytedance.flutter.vessel.route.v2.DynamicFlutterActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sync state of activity stack from Android to Flutter, so that Flutter can
 * mimic how activities work inside main stack as best as it could.
 */
public class ActivityStackSyncer {

  /**
   * Equality and hash use only the id, so a new entry built for an already tracked activity
   * instance counts as a duplicate in list lookups.
   */
  public static class Entry {

    // Unique ID of this entry.
    public final String id;

    // True if current activity is a DynamicFlutterActivity.
    public final boolean isFlutter;

    // Current route name.
    public String routeName;

    // Current route arguments, can be omitted or changed while parsing.
    public Map<String, Object> routeArguments;

    // If set to true, this activity will not be tracked.
    public boolean ignore;

    // Android activity instance, should be a WeakReference and can only be
    // accessed from the main thread. Note that this value may be null if you
    // received this entry when the activity is no longer alive.
    WeakReference<Activity> activity;

    Entry(String id, boolean isFlutter) {
      this.id = id;
      this.isFlutter = isFlutter;
    }

    /**
     * Serialize this entry to a map.
     */
    Map<String, Object> toMap() {
      Map<String, Object> map = new HashMap<>();
      map.put("id", id);
      map.put("isFlutter", isFlutter);
      map.put("routeName", routeName);
      map.put("routeArguments", routeArguments);
      return map;
    }

    /**
     * Return the native activity of this entry, must be called from the main
     * thread.
     */
    public Activity getActivity() {
      return activity != null ? activity.get() : null;
    }

    @Override
    public String toString() {
      return "ActivityEntry: " + (isFlutter ? "flutter" : "native") + ", " + id
          + ", " + routeName + ", " + routeArguments;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Entry entry = (Entry) o;
      return id.equals(entry.id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }
  }

  public static class TaskStack {
    final String id;
    public final List<Entry> activityStack = new LinkedList<>();

    TaskStack(String id) {
      this.id = id;
    }
  }

  /**
   * Construct an {@link Entry} from the given activity, used to generate the
   * initial entry from the given activity.
   */
  private static Entry createEntryFromActivity(Activity activity) {
    String routeName = activity.getLocalClassName();
    // The id is the local class name plus the instance hash, e.g. "MainActivity_1234". A recreated
    // instance gets a new hash, so after recreation the entry is found through the id saved in the
    // instance state.
    String entryId = routeName + "_" + activity.hashCode();
    Entry entry = new Entry(entryId, activity instanceof DynamicFlutterActivity);

    // The activity class name is used as the default route name.
    entry.routeName = routeName;
    entry.activity = new WeakReference<>(activity);
    return entry;
  }

  /**
   * Interface used to parse initial routes from current activity.
   */
  public interface EntryParser {
    /**
     * Parse route from given activity. Modify the entry to change its value.
     *
     * Without a parser, the activity's name is used as the route name.
     */
    void parseEntryFromActivity(Activity activity, Entry entry);
  }

  static boolean isMultiStackEnabled = false;
  /**
   * Until enableMultiStack() runs, this stays 0, so an activity maps to "_main" only if its task
   * id is 0.
   */
  private static int mainStackTaskId = 0;

  /**
   * Enable multi stack, using the task of the given activity as the main stack.
   * @param activity The activity that represents the main Flutter element.
   */
  public static void enableMultiStack(Activity activity) {
    mainStackTaskId = activity.getTaskId();
    isMultiStackEnabled = true;
  }

  /**
   * Find stack ID of the given activity: "_main" for the main stack task,
   * otherwise its task id.
   */
  public static String getStackIdFromActivity(Activity activity) {
    int taskId = activity.getTaskId();
    if (taskId == mainStackTaskId) {
      return "_main";
    } else {
      return Integer.toString(taskId);
    }
  }

  /**
   * The holder class is loaded on the first getInstance() call, so the singleton is created lazily
   * and exactly once.
   */
  private static class Singleton {
    private final static ActivityStackSyncer instance = new ActivityStackSyncer();
  }

  public static ActivityStackSyncer getInstance() {
    return Singleton.instance;
  }

  private ActivityStackSyncer() {
  }

  private boolean isEnabled;
  private boolean hasStackEverSynced;
  private RouteAppPlugin routePlugin;
  private final Map<String, TaskStack> taskStack = new HashMap<>();
  private final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
  private final List<Entry> activityStack = new LinkedList<>();
  private final Map<Activity, Entry> activityToEntry = new HashMap<>();
  private final Set<String> entriesToFinish = new HashSet<>();
  private EntryParser entryParser;

  /**
   * Set the entry parser for initial routes.
   */
  public void setEntryParser(EntryParser entryParser) {
    this.entryParser = entryParser;
  }

  /**
   * Start tracking the activities of the given application.
   */
  public void setup(Application application) {
    isEnabled = true;
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logInfo("onActivityCreated(): " + activity + ", " + savedInstanceState);
        // A null state means a fresh creation. Otherwise the activity is being recreated, so it is
        // linked back to its existing entry instead of being pushed again.
        if (savedInstanceState == null) {
          mayPushActivity(activity);
        } else {
          String activityId = savedInstanceState.getString(EXTRA_ENTRY_ID);
          Entry entry = findEntryById(activityId);
          if (entry != null) {
            activityToEntry.put(activity, entry);
            entry.activity = new WeakReference<>(activity);
            // A finish requested while no live instance existed is carried out now.
            if (entriesToFinish.contains(activityId))
              finishNativeActivity(activityId);
          }
        }
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
        // Paused, stopped and destroyed all try to remove. Only a finishing activity is removed,
        // and a later callback finds the entry already gone, so no second update is posted.
        mayRemoveActivity(activity);
      }

      @Override
      public void onActivityStopped(Activity activity) {
        mayRemoveActivity(activity);
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Stores the entry id so that onActivityCreated can find the entry again after recreation.
        Entry entry = activityToEntry.get(activity);
        if (entry != null)
          outState.putString(EXTRA_ENTRY_ID, entry.id);
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        mayRemoveActivity(activity);

        // It may not exist in stack yet so the above logic didn't hit, just remove
        // it from the map directly.
        activityToEntry.remove(activity);
      }

      private void mayPushActivity(Activity activity) {
        Entry entry = createEntryFromActivity(activity);
        // The contains check compares by id.
        if (activityStack.contains(entry)) // Already created
          return;

        // The parser may rename the route, change its arguments or set ignore. An ignored activity
        // is left out of every list and map.
        if (entryParser != null)
          entryParser.parseEntryFromActivity(activity, entry);

        if (!entry.ignore) {
          activityStack.add(entry);
          activityToEntry.put(activity, entry);

          // Push the activity to the current task stack
          String taskId = getStackIdFromActivity(activity);
          TaskStack taskStack = ActivityStackSyncer.this.taskStack.get(taskId);
          if (taskStack == null) {
            taskStack = new TaskStack(taskId);
            ActivityStackSyncer.this.taskStack.put(taskId, taskStack);
          }
          taskStack.activityStack.add(entry);

          // For a FlutterActivity, post the update to the main handler so it runs
          // after the activity's creation has completed.
          if (activity instanceof FlutterActivity) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                postUpdates(activity);
              }
            });
          } else {
            postUpdates(activity);
          }
        }
      }

      private void mayRemoveActivity(Activity activity) {
        if (activity.isFinishing()) {
          Entry entry = activityToEntry.get(activity);
          if (entry != null) {
            activityStack.remove(entry);
            List<Entry> relatedStack = getActivitiesOfStackOfActivity(activity);
            // An update is posted only if the entry was actually in its task stack.
            if (relatedStack != null && relatedStack.remove(entry)) {
              postUpdates(activity);
            }
          }
        }
      }
    });
  }

  /**
   * Attach plugin registry for list of activities, if it's the first time we got
   * a {@link RouteAppPlugin}, try to sync all activities before that to Flutter.
   */
  public void attachActivityPluginRegistry(Activity activity, PluginRegistry registry) {
    if (!isEnabled)
      return;

    logInfo("attachActivityPluginRegistry(): " + activity);
    RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(registry);
    boolean isFirstTime = false;
    // Only the first plugin is kept; plugins from later registries are ignored.
    if (routePlugin == null) {
      isFirstTime = true;
      routePlugin = plugin;
    }
    // Activities recorded before any plugin existed are synced now.
    if (isFirstTime && !activityStack.isEmpty()) {
      postUpdates(activity);
    }
  }

  /**
   * Post activity history from Android to Flutter if it has never been synced.
   */
  public void tryPostActivityHistory(Activity activity) {
    if (!isEnabled)
      return;

    // This flag is set only when an update actually reached a ready channel, so this retries the
    // sync after posts that were dropped.
    if (!hasStackEverSynced) {
      postUpdates(activity);
    }
  }

  /**
   * Find stack of the given activity.
   */
  public TaskStack findStackOfActivity(Activity activity) {
    return taskStack.get(getStackIdFromActivity(activity));
  }

  private static final String EXTRA_ENTRY_ID = "__activity_stack_entry_id";

  /**
   * Given an entry ID, finish the native activity with this ID.
   *
   * If the activity can't be finished yet, the finish is postponed until the
   * activity with this ID is created again.
   */
  void finishNativeActivity(String entryId) {
    if (entryId == null)
      return;

    // Try to find the activity immediately
    for (TaskStack stack : taskStack.values()) {
      for (Entry entry : stack.activityStack) {
        if (entryId.equals(entry.id)) {
          // Found, finish it immediately
          if (entry.activity != null && entry.activity.get() != null) {
            entry.activity.get().finish();
            // Passing 0, 0 suppresses the close animation.
            entry.activity.get().overridePendingTransition(0, 0);
            // Only the task stack is updated here; the global list is cleared later by
            // mayRemoveActivity once the finish callbacks arrive.
            stack.activityStack.remove(entry);
            entriesToFinish.remove(entryId);
            return;
          }
          break;
        }
      }
    }

    // Otherwise wait for the activity to occur
    entriesToFinish.add(entryId);
  }

  /**
   * Post the stack of the given activity to Flutter, if the route channel is ready.
   * The actual stack itself may have changed when this method is called, so the
   * latest stack is looked up in the current stack map.
   */
  private void postUpdates(Activity activity) {
    // When the channel isn't ready, the update is dropped rather than queued.
    boolean hasRoutePlugin = routePlugin != null && routePlugin.isRouteChannelReady();
    logInfo("postUpdates(): " + routePlugin + "(" + (hasRoutePlugin ? "ready" : "not ready")
            + "), " + activity);
    if (hasRoutePlugin) {
      String stackId = getStackIdFromActivity(activity);
      TaskStack stack = taskStack.get(stackId);
      // A task with no tracked stack sends an empty history.
      List<Entry> list = stack != null ? stack.activityStack : new ArrayList<Entry>();
      routePlugin.postActivityHistory(stackId, list);
      hasStackEverSynced = true;
    }
  }

  private Entry findEntryById(String entryId) {
    if (entryId == null)
      return null;

    // Only the global list is searched, not the task stacks.
    for (Entry entry : activityStack)
      if (entryId.equals(entry.id))
        return entry;
    return null;
  }

  private List<Entry> getActivitiesOfStackOfActivity(Activity activity) {
    TaskStack stack = findStackOfActivity(activity);
    return stack != null ? stack.activityStack : null;
  }

  private static void logInfo(String info) {
    IHostAlogService alogService = VesselServiceRegistry.getService(IHostAlogService.class);
    if (alogService != null)
      alogService.info("ActivityStackSyncer", info);
  }
}
