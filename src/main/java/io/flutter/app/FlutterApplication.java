package io.flutter.app;

import android.app.Activity;
import android.app.Application;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

public class FlutterApplication extends Application {
  /** Override this value to modify the loading config */
  protected FlutterLoader.Settings settings = null;

  /**
   * Stays null until setCurrentActivity is called. Nothing in this class clears it.
   */
  private Activity mCurrentActivity = null;

  @Override
  public void onCreate() {
    super.onCreate();

    // If need boot work before other process boot, override
    // #needBootBeforeFlutterInitialization and do it in #startExtraBoot.
    // Or, just override #startExtraBoot and start your boot work.
    if (needBootBeforeFlutterInitialization()) {
      startExtraBoot();
    }

    // Assign settings before onCreate runs, for example in a subclass constructor. While it is
    // null, the single-argument overload is used instead.
    if (settings != null) {
      FlutterInjector.instance().flutterLoader().startInitialization(this, settings);
    } else {
      FlutterInjector.instance().flutterLoader().startInitialization(this);
    }
  }

  /** @return Current Activity */
  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  /** Set current Activity */
  public void setCurrentActivity(final Activity activity) {
    mCurrentActivity = activity;
  }

  /** @return If need to boot your works before Flutter initialization, e.g. dart vm. */
  protected boolean needBootBeforeFlutterInitialization() {
    return false;
  }

  /**
   * Boot extra works, called in
   * 'onCreate-{@link io.flutter.app.FlutterApplication#startExtraBoot}-{@link
   * FlutterLoader#startInitialization(Context)}'.
   *
   * <p>Long time work is not suggested, it will delay dart initialization.
   */
  protected void startExtraBoot() {

  }
}
