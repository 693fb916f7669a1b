/*
 * Draws Flutter output by embedding a native GL functor, created through FlutterJNI, into this
 * view's hardware-accelerated display list. attachToRenderer or createOverlayView creates or
 * reattaches the functor, requestDrawGL posts an invalidation, and onDraw hands the functor id to
 * a canvas method found by reflection. detachFromRenderer and detached only mark the functor
 * unattached, while onDetachedFromWindow destroys it. The reflected method and function table are
 * static, so the support check runs once per process and its result is shared by every instance.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.RenderSurface;

import java.lang.reflect.Method;

public class FlutterFunctorView extends View implements RenderSurface {
  private static final String TAG = "FlutterFunctorView";

  /**
   * Passed as the function table below Q, where no table is loaded.
   */
  private static final int EMPTY_POINTER = 0;
  private static final int INVALID_FUNCTOR = -1;
  /**
   * Filled only on Q and later by checkGLFunctorSupported.
   */
  private static long sFunctionTablePointer;
  /**
   * Non-null means the support check already succeeded, so later checks return at once.
   */
  private static Method sCallDrawGLFunction;

  private FlutterJNI flutterJNI;
  private FlutterRenderer flutterRenderer;
  /**
   * Volatile so writes are seen across threads; it folds repeated requestDrawGL calls into one
   * pending invalidation until onDraw clears it.
   */
  private volatile boolean hasRequestDraw;
  private boolean destroyed;
  private long functorId = INVALID_FUNCTOR;
  private boolean attached;
  private boolean isOverlay;

  public FlutterFunctorView(@NonNull Context context) {
    this(context, null);
  }

  public FlutterFunctorView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FlutterFunctorView(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    // A plain View skips onDraw unless this flag is cleared, and onDraw is where the functor is
    // drawn.
    this.setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (functorId == INVALID_FUNCTOR || destroyed) {
      Log.i(TAG, "functorId == INVALID_FUNCTOR || destroyed");
      return;
    }
    // If drawing fails or at most one functor is queued, the flag is cleared so the next
    // requestDrawGL can invalidate again.
    boolean drawSuccess = callDrawGLFunction(canvas);
    if (drawSuccess && (flutterJNI != null && flutterJNI.getGLFunctorQueueSize() > 1)) {
      hasRequestDraw = true;
      postInvalidate();// more functors are queued, so request another draw
    } else {
      hasRequestDraw = false;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Log.i(TAG, "onDetachedFromWindow");
    // Rendering stops only for a non-overlay view whose JNI no longer holds a functor view, as
    // after detachFromRenderer, while the JNI is still attached.
    boolean needRemove = !isOverlay && flutterJNI != null && flutterJNI.getFlutterFunctorView() == null && flutterJNI.isAttached();
    if (needRemove) {
      flutterRenderer.stopRenderingToSurface();
    }
    // destroyed turns every later onDraw into a no-op until a renderer attaches a new functor.
    destroyGLFunctor();
  }

  @Nullable
  @Override
  public FlutterRenderer getAttachedRenderer() {
    return flutterRenderer;
  }

  @Override
  public void attachToRenderer(@NonNull FlutterRenderer flutterRenderer) {
    attached = true;
    this.flutterRenderer = flutterRenderer;
    this.flutterJNI = flutterRenderer.getFlutterJNI();
    // Reuses the current id if one exists, so reattaching after detached keeps the same functor.
    functorId = createGLFunctor();
    flutterJNI.setFlutterFunctorView(this);
    this.flutterRenderer.startRenderingToSurface(null, false);
    Log.e(TAG, "attachToRenderer functorId: " + functorId);
  }

  @Override
  public void detachFromRenderer() {
    flutterJNI.setFlutterFunctorView(null);
    detached();
    Log.e(TAG, "detachFromRenderer functorId: " + functorId);
  }

  /**
   * Unlike attachToRenderer, an overlay is not registered with the JNI and does not start
   * rendering; its background is made transparent.
   */
  public void createOverlayView(@NonNull FlutterRenderer flutterRenderer) {
    attached = true;
    isOverlay = true;
    this.flutterRenderer = flutterRenderer;
    flutterJNI = flutterRenderer.getFlutterJNI();
    functorId = createGLFunctor();
    setBackgroundColor(Color.TRANSPARENT);
    Log.e(TAG, "createOverlayView functorId:" + functorId);
  }

  public void detached() {
    Log.e(TAG, "detached functorId:" + functorId + " isOverlay:" + isOverlay);
    attached = false;
    // The id is kept so createGLFunctor can later reattach it with true instead of creating a new
    // one.
    flutterJNI.attachGLFunctor(functorId, false);
  }

  private long createGLFunctor() {
    destroyed = false;
    // An existing functor is reattached rather than recreated.
    if (functorId != INVALID_FUNCTOR) {
      flutterJNI.attachGLFunctor(functorId, true);
      return functorId;
    }
    checkGLFunctorSupported();
    // On Q and later, creation needs the WebView function table; any failure yields
    // INVALID_FUNCTOR, and onDraw then skips drawing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        return flutterJNI.createGLFunctor(sFunctionTablePointer, isOverlay);
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
      return INVALID_FUNCTOR;
    } else {
      return flutterJNI.createGLFunctor(EMPTY_POINTER, isOverlay);
    }
  }

  @Override
  public void pause() {
  }

  public void requestDrawGL(int frameRateTime) {
    // Skip while a draw is pending or after detaching from the renderer
    if (hasRequestDraw || !attached) {
      return;
    }
    // The flag is set before posting so concurrent calls see the pending draw.
    hasRequestDraw = true;
    postInvalidate();
  }

  private void destroyGLFunctor() {
    destroyed = true;
    if (flutterJNI != null && functorId != INVALID_FUNCTOR) {
      flutterJNI.destroyGLFunctor(functorId);
      // Resetting the id makes the next createGLFunctor build a fresh functor.
      functorId = INVALID_FUNCTOR;
    }
  }

  public long getFunctorId() {
    return functorId;
  }

  /**
   * Returns false without a hardware canvas or when the reflective call throws; onDraw then clears
   * the pending-draw flag.
   */
  public boolean callDrawGLFunction(Canvas canvas) {
    boolean ret = true;
    if (!canvas.isHardwareAccelerated()) {
      Log.e(TAG, "HardwareAccelerated not enabled");
      ret = false;
    } else {
      checkGLFunctorSupported();
      try {
        // The methods found for Q and later and for releases before LOLLIPOP take an int, the
        // others a long, so the id is cast to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          sCallDrawGLFunction.invoke(canvas, (int) functorId);
        } else {
          sCallDrawGLFunction.invoke(canvas, functorId);
        }
      } catch (Throwable e) {
        Log.e(TAG, "callDrawGLFunction error", e);
        ret = false;
      }
    }
    return ret;
  }

  public static boolean checkGLFunctorSupported() {
    if (sCallDrawGLFunction != null) {
      return true;
    }
    // The Vulkan check comes first, so no reflection is tried when the renderer will use Vulkan.
    if (willUseVulkan()) {
      Log.e(TAG, "GLfunctor not supported, because app will use vulkan.");
      return false;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // DrawFunctor lives in the WebView package, so it is loaded through WebView's class
        // loader; two method names are tried in turn.
        ClassLoader webViewEntryClassLoader = WebView.getWebViewClassLoader();
        Class<?> DrawFunctor = webViewEntryClassLoader.loadClass("com.android.webview.chromium.DrawFunctor");
        Method getDrawFnFunctionTableMethod = null;
        try {
          getDrawFnFunctionTableMethod = DrawFunctor.getDeclaredMethod("getDrawFnFunctionTable");
        } catch (Throwable ex) {
          getDrawFnFunctionTableMethod = DrawFunctor.getDeclaredMethod("nativeGetFunctionTable");
        }
        getDrawFnFunctionTableMethod.setAccessible(true);
        // A static method, so it is invoked with a null receiver; the result is the table address
        // passed to createGLFunctor.
        sFunctionTablePointer = (long) getDrawFnFunctionTableMethod.invoke(null);
        Log.d(TAG, "Load webview class succeed:" + sFunctionTablePointer);
        sCallDrawGLFunction = Class.forName("android.graphics.RecordingCanvas").getMethod("drawWebViewFunctor", int.class);
      } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        sCallDrawGLFunction = Class.forName("android.graphics.RecordingCanvas").getMethod("callDrawGLFunction2", long.class);
      } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
        sCallDrawGLFunction = Class.forName("android.view.DisplayListCanvas").getMethod("callDrawGLFunction2", long.class);
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
        sCallDrawGLFunction = Class.forName("android.view.HardwareCanvas").getMethod("callDrawGLFunction2", long.class);
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
        sCallDrawGLFunction = Class.forName("android.view.HardwareCanvas").getMethod("callDrawGLFunction", long.class);
      } else {
        sCallDrawGLFunction = Class.forName("android.view.HardwareCanvas").getMethod("callDrawGLFunction", int.class);
      }
      // Reached only when one branch found a method, after which the cached value makes later
      // checks return true at once.
      sCallDrawGLFunction.setAccessible(true);
      return true;
    } catch (Throwable e) {
      Log.e(TAG, "GLfunctor not supported", e);
    }
    return false;
  }

  /**
   * Reads the ro.hwui.use_vulkan system property through reflection with a default of false; any
   * reflection failure leaves a value unequal to true, so the result is false.
   */
  private static boolean willUseVulkan() {
    String vulkanValue = "";
    try {
      Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
      Method getMethod = SystemProperties.getMethod("get", String.class, String.class);
      vulkanValue = (String) getMethod.invoke(SystemProperties, "ro.hwui.use_vulkan", "false");
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    return "true".equals(vulkanValue);
  }

}
