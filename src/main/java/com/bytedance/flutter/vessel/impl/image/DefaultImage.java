/*
 * Serves image requests that arrive as Gson JSON parameters, using Fresco's image pipeline, and
 * answers each one through a Calls.RCallBack with a Map. Network URLs are prefetched into the disk
 * cache and answered with the cached file path. If that file can't be found yet, the callback is
 * parked in mPendingResults until the disk cache listener reports a write for the same key.
 * Drawable names resolve to resource ids, which yield raw bytes or a density scale. Decoded loads
 * return either an AnimatedImageCodec or a Bitmap; the bitmap stays pinned in loadContexts until
 * releaseNativeCache brings its count to zero.
 */
package com.bytedance.flutter.vessel.impl.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.bytedance.transbridgefluimpl.util.Calls;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.FileCache;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.PriorityThreadFactory;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ss.android.image.TTCacheEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance has its own pending results, load contexts and decode executor, while
 * requestSourceMap is static and so shared by every instance.
 */
public class DefaultImage {
    private static final String TAG = "ImagePlugin";
    private static final String SCHEMA = "://";
    private static final String FILE = "file";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final int BYTE_COUNT = 1024;
    /**
     * Used only as the fallback package when a drawable name is not found in the app's own
     * package.
     */
    public static String sPluginPackageName;
    /**
     * Maps a caller-supplied request_id to its running disk prefetch so cancelImage can close it;
     * the fetch callbacks remove the entry on success or failure. It is a concurrent map because
     * it is static and shared.
     */
    private static final Map<Number, DataSource<ImageRequest>> requestSourceMap = new ConcurrentHashMap<>();
    /**
     * Every pipeline subscription in this class delivers its callbacks through this executor, so
     * they run on the main thread.
     */
    private static final MainThreadExecutor sMainThreadExecutor = new MainThreadExecutor();
    /**
     * Created on the first getFrame call, not in the constructor.
     */
    private Executor mDecodeExecutor;
    /**
     * Disk cache events are posted here so mPendingResults is read and changed on the main thread,
     * the same thread the fetch callbacks add to it from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the key passed to loadByNative. Each entry keeps one extra bitmap reference alive
     * plus a count of the loads sharing it. Access is guarded by synchronizing on the map itself.
     */
    private final Map<String, LoadContext> loadContexts = new HashMap<>();
    private Context mContext;
    // 等待缓存结果的 CallBack
    private LinkedList<PendingResult> mPendingResults = new LinkedList<>();
    /**
     * Registered in the constructor. Both methods post to mHandler before touching
     * mPendingResults, so the list is only touched from the main thread whatever thread reports
     * the write.
     */
    private TTCacheEventListener.OnDiskCacheListener mOnDiskCacheListener = new TTCacheEventListener.OnDiskCacheListener() {
        @Override
        public void onWriteSuccess(final CacheKey cacheKey) {
            // One result map is shared by every callback answered in this round, since all
            // matching entries get the same file path.
            final Map res = new HashMap();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPendingResults.isEmpty()) {
                        return;
                    }

                    // Matches are collected first and removed after the loop, because removing
                    // from the LinkedList inside the for-each would throw
                    // ConcurrentModificationException.
                    List<PendingResult> removed = new LinkedList<>();
                    for (PendingResult r: mPendingResults) {
                        // Every parked entry with an equal key is answered by this write.
                        if (r.mCacheKey.equals(cacheKey)) {
                            // The write notice carries only the key, so the file is looked up
                            // again. If neither file cache yields a FileBinaryResource, the parked
                            // caller gets an error instead of a path.
                            File image = getCachedImageOnDisk(cacheKey);
                            if (image != null) {
                                res.put("filePath", image.getAbsolutePath());
                                r.mCallBack.onResult(res);
                            } else {
                                r.mCallBack.onError(new IllegalStateException("can not get cached image file"));
                            }
                            removed.add(r);
                        }
                    }
                    mPendingResults.removeAll(removed);
                }
            });
        }

        @Override
        public void onWriteException(final CacheKey cacheKey) {
            // A failed write fails every parked entry whose key is equal and leaves the others
            // parked.
            final Map res = new HashMap();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPendingResults.isEmpty()) {
                        return;
                    }
                    List<PendingResult> removed = new LinkedList<>();
                    for (PendingResult r: mPendingResults) {
                        if (r.mCacheKey.equals(cacheKey)) {
                            r.mCallBack.onError(new IllegalStateException("can not handle image cache"));
                            removed.add(r);
                        }
                    }

                    mPendingResults.removeAll(removed);
                }
            });
        }
    };


    /**
     * Only the application context is kept. Each instance registers its own listener.
     */
    public DefaultImage(Context context) {
        this.mContext = context.getApplicationContext();
        TTCacheEventListener.getInstance().registerOnDiskCacheListener(mOnDiskCacheListener);
    }

    /**
     * Looks the name up as a drawable in the app's own package first. A zero id falls back to
     * ImageHelper with sPluginPackageName. Null or empty names return 0, and callers treat any id
     * <= 0 as not found.
     */
    private int getIdFromDrawableName(String drawableName) {
        if (TextUtils.isEmpty(drawableName)) {
            Log.d(TAG, "drawableName: " + drawableName + " is empty!");
            return 0;
        }

        Resources resources = mContext.getResources();
        int id = resources.getIdentifier(drawableName, "drawable", mContext.getPackageName());
        if (id == 0) {
            Log.d(TAG, "Native drawableName: " + drawableName + " may confuse.");
            id = ImageHelper.getDrawableId(sPluginPackageName, drawableName);
        }
        Log.d(TAG, "drawableName: " + drawableName + "'s id: " + id);
        return id;
    }

    /**
     * Prefetches url into the disk cache at high priority instead of decoding it. The Void source
     * is wrapped so subscribers get the ImageRequest as the result and can rebuild the cache key
     * from it. Headers are attached only when the map is non-empty, and requestHeaders must not be
     * null. After subscribing, the wrapper is stored under requestId so cancelImage can close it.
     */
    private static void fetchEncodedImage(String url, final Number requestId, Map requestHeaders, DataSubscriber<ImageRequest> dataSubscriber) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        final ImageRequest imageRequest;
        if (requestHeaders.isEmpty()) {
            imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
        } else {
            imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setHttpHeader(requestHeaders).build();
        }
        DataSource<Void> cacheRequestSource = imagePipeline.prefetchToDiskCache(imageRequest, null, Priority.HIGH);
        DataSource<ImageRequest> resultSource = new CustomResultDataSource<ImageRequest, Void>(cacheRequestSource, imageRequest) {
            @Override
            public boolean hasResult() {
                // The prefetch source has no value of its own, so hasResult instead asks the
                // pipeline whether the encoded image is now in the disk cache.
                return Fresco.getImagePipeline().isInDiskCacheSync(imageRequest);
            }
        };

        resultSource.subscribe(dataSubscriber, sMainThreadExecutor);

        if (requestId != null) {
            requestSourceMap.put(requestId, resultSource);
        }
    }

    /**
     * Returns a one-element array that holds a request for url, or holds null when url is empty.
     */
    private static ImageRequest[] createImageRequests(String url) {
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        return new ImageRequest[]{
                uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri).build(),
        };
    }

    /**
     * 获取图片实例
     */
    private static File getCachedImageOnDisk(ImageRequest imageRequest) {
        // Derives the encoded cache key the pipeline uses for this request, with a null caller
        // context, and looks it up on disk. A null request gives null.
        File imageFile = null;
        if (imageRequest != null) {
            CacheKey cacheKey = Fresco.getImagePipeline().getCacheKeyFactory().getEncodedCacheKey(imageRequest, null);
            imageFile = getCachedImageOnDisk(cacheKey);
        }

        return imageFile;
    }

    /**
     * 获取图片实例
     */
    private static File getCachedImageOnDisk(CacheKey cacheKey) {
        // Checks the main file cache first, then the small-image cache. A file is returned only
        // when the cached resource is a FileBinaryResource. A missing key, null caches or any
        // other resource type all give null.
        File imageFile = null;
        if (cacheKey != null) {
            BinaryResource resource = null;
            ImagePipelineFactory instance = ImagePipelineFactory.getInstance();
            FileCache mainFileCache = instance.getMainFileCache();
            FileCache smallImageFileCache = instance.getSmallImageFileCache();

            if (mainFileCache != null && mainFileCache.hasKey(cacheKey)) {
                resource = mainFileCache.getResource(cacheKey);
            } else if (smallImageFileCache != null && smallImageFileCache.hasKey(cacheKey)) {
                resource = smallImageFileCache.getResource(cacheKey);
            }

            if (resource instanceof FileBinaryResource) {
                imageFile = ((FileBinaryResource) resource).getFile();
            }
        }
        return imageFile;
    }


    /**
     * Copies the whole stream into memory in 1024-byte chunks and then closes both streams. Any
     * read error goes to the caller.
     */
    private static byte[] readStream(InputStream is) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BYTE_COUNT];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.close();
        is.close();
        return outputStream.toByteArray();
    }

    /**
     * Builds a decoded-image request whose resize hint uses only the positive sides, passing 1 for
     * a missing side. The result is delivered on the main thread.
     */
    private static void fetchDecodeImage(String url, int width, int height, DataSubscriber<CloseableReference<CloseableImage>> dataSubscriber) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        // For example, width 200 and height 0 give ResizeOptions(200, 1), width 0 and height 300
        // give (1, 300), and both <= 0 set no resize at all.
        if (width > 0 && height <= 0){
            ResizeOptions options = new ResizeOptions(width, 1);
            builder.setResizeOptions(options);
        } else if (height > 0 && width <= 0) {
            ResizeOptions options = new ResizeOptions(1, height);
            builder.setResizeOptions(options);
        } else if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }

        ImageRequest imageRequest = builder.build();
        ImagePipelineFactory.getInstance().getImagePipeline()
                .fetchDecodedImage(imageRequest, null)
                .subscribe(dataSubscriber, sMainThreadExecutor);
    }

    /**
     * Closes and forgets the prefetch registered under request_id, if there is one. The callback
     * always gets an empty map, whether or not anything was found.
     */
    public void cancelImage(JsonObject params, Calls.RCallBack<Map> callBack) {
        JsonElement requestIdJson = params.get("request_id");
        Number requestId = requestIdJson != null ? requestIdJson.getAsNumber() : null;
        DataSource<ImageRequest> resultSource = requestId != null ? requestSourceMap.get(requestId) : null;
        if (resultSource != null) {
            resultSource.close();
            if (requestId != null) {
                requestSourceMap.remove(requestId);
            }
        }
        callBack.onResult(new HashMap());
    }

    /**
     * Reports only the main file cache's size, under extraInfo.size. A negative size is clamped to
     * 0.
     */
    public void getDiskCacheSize(JsonObject params, Calls.RCallBack<Map> callBack) {
        Map result = new HashMap();
        ImagePipelineFactory instance = ImagePipelineFactory.getInstance();
        FileCache mainFileCache = instance.getMainFileCache();
        long size = mainFileCache.getSize();
        size = size < 0 ? 0 : size;
        Map<String, Long> extraInfos = new HashMap<>();
        extraInfos.put("size", size);
        result.put("extraInfo", extraInfos);
        callBack.onResult(result);
    }

    /**
     * Clears both the memory and disk caches of the pipeline, then answers with an empty map.
     */
    public void clearDiskCache(JsonObject paramJson, Calls.RCallBack<Map> callBack) {
        Map result = new HashMap();
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
        ImagePipelineFactory.getInstance().getImagePipeline().clearDiskCaches();
        callBack.onResult(result);
    }

    public void fetchImage(JsonObject params, final Calls.RCallBack<Map> callBack) {
        // url is required. An empty url is rejected before the scheme is checked.
        String url = params.get("url").getAsString();

        if (TextUtils.isEmpty(url)) {
            callBack.onError(new IllegalArgumentException("image url is empty!"));
            return;
        }

        // Only http and https are handled. Any other scheme, or none, is answered with an error.
        String schema = url.indexOf(SCHEMA) >= 0 ? url.substring(0, url.indexOf(SCHEMA)) : "";
        switch (schema) {
            case HTTP:
            case HTTPS:
                fetchNetwork(url, params, callBack);
                break;
            default:
                callBack.onError(new IllegalArgumentException("unsupported image url: " + url));
                break;

        }
    }

    /**
     * Copies request_headers into a string map, but only when it is a JSON object, then starts a
     * disk prefetch. On success the file path is returned at once if it is found; otherwise the
     * callback is parked until the listener reports a write for that key.
     */
    private void fetchNetwork(String url, JsonObject params, Calls.RCallBack<Map> callBack) {
        final Map res = new HashMap();
        final Number requestId = params.get("request_id") != null ? params.get("request_id").getAsNumber(): null;
        JsonObject requestHeaders = null;
        if (params.get("request_headers") != null) {
            JsonElement headerJson = params.get("request_headers");
            if (headerJson.isJsonObject()) {
                requestHeaders = headerJson.getAsJsonObject();
            }
        }
        Map headers = new HashMap();
        if (requestHeaders != null) {
            Set<Map.Entry<String, JsonElement>> entries = requestHeaders.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                // getAsString is applied to every value, so header values must be JSON primitives
                // here. loadEncodeByNative stringifies nested values instead.
                headers.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        fetchEncodedImage(url, requestId, headers, new BaseDataSubscriber<ImageRequest>() {
            @Override
            protected void onFailureImpl(DataSource<ImageRequest> dataSource) {
                // The request is over, so its cancel handle is dropped whether it failed or
                // succeeded.
                if (requestId != null) {
                    requestSourceMap.remove(requestId);
                }
                callBack.onError(dataSource.getFailureCause());
            }

            @Override
            protected void onNewResultImpl(DataSource<ImageRequest> dataSource) {
                if (requestId != null) {
                    requestSourceMap.remove(requestId);
                }
                // Success needs both a finished source and a non-null request; anything else is
                // reported as a fetch error.
                if (dataSource.isFinished() && dataSource.getResult() != null) {
                    ImageRequest request = dataSource.getResult();
                    File image = getCachedImageOnDisk(request);
                    if (image != null) {
                        res.put("filePath", image.getAbsolutePath());
                        callBack.onResult(res);
                    } else {
                        // The prefetch finished but no file was found yet, so the caller waits on
                        // the encoded key until onWriteSuccess or onWriteException matches it.
                        CacheKey cacheKey = Fresco.getImagePipeline().getCacheKeyFactory().getEncodedCacheKey(request, null);
                        PendingResult pr = new PendingResult(cacheKey, callBack);
                        mPendingResults.add(pr);
                    }
                } else {
                    callBack.onError(new IllegalStateException("image fetch error"));
                }
            }
        });
    }

    /**
     * Returns the drawable's raw resource bytes under "data", not a decoded image. An unknown name
     * gives IllegalAccessException, and read failures go to onError.
     */
    public void fetchDrawable(JsonObject params, Calls.RCallBack<Map> callBack) {
        String drawableName = params.get("drawableName").getAsString();
        int id = getIdFromDrawableName(drawableName);
        if (id <= 0) {
            callBack.onError(new IllegalAccessException("drawableName: " + drawableName + "'s id is invalid!"));
        } else {
            try {
                Map res = new HashMap();
                Resources resources = mContext.getResources();
                byte[] data = readStream(resources.openRawResource(id));
                res.put("data", data);
                callBack.onResult(res);
            } catch (Exception e) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Reads the resource's density for the current configuration (density 0) and divides it by
     * 160, the baseline density. For example, a drawable resolved from a 480-dpi folder gives
     * scale 3.0.
     */
    public void getScale(JsonObject params, Calls.RCallBack<Map> callBack) {
        String drawableNameJson = params.get("drawableName").getAsString();
        if (TextUtils.isEmpty(drawableNameJson)) {
            callBack.onError(new IllegalAccessException("drawable name is null!"));
            return;
        }

        int id = getIdFromDrawableName(drawableNameJson);
        if (id <= 0) {
            Log.d(TAG, "drawableName: " + drawableNameJson + "'s id is invalid!");
            callBack.onError(new IllegalAccessException("drawableName: " + drawableNameJson + "'s id is invalid!"));
        } else {
            try {
                Resources resources = mContext.getResources();
                TypedValue value = new TypedValue();
                resources.getValueForDensity(id, 0, value, true);
                Map res = new HashMap();
                res.put("scale", value.density / 160.0);
                callBack.onResult(res);
            } catch (Exception e) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Takes the same disk-prefetch path as fetchNetwork, but with no empty-url or scheme check. It
     * also accepts non-primitive header values and a failure that has no cause.
     */
    public void loadEncodeByNative(JsonObject params, final Calls.RCallBack<Map> callBack) {
        final Map res = new HashMap();
        String url = params.get("url").getAsString();
        final JsonElement requestIdJson = params.get("request_id");
        JsonObject requestHeaders = null;
        if (params.get("request_headers") != null) {
            JsonElement headerJson = params.get("request_headers");
            if (headerJson.isJsonObject()) {
                requestHeaders = headerJson.getAsJsonObject();
            }
        }
        Map headers = new HashMap();
        if (requestHeaders != null) {
            Set<Map.Entry<String, JsonElement>> entries = requestHeaders.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                JsonElement value = entry.getValue();
                // Primitive values use their plain string, while objects and arrays are sent as
                // their JSON text, for example {"a":1}.
                headers.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        final Number requestId = requestIdJson != null ? requestIdJson.getAsNumber() : null;
        fetchEncodedImage(url, requestId, headers, new BaseDataSubscriber<ImageRequest>() {
            @Override
            protected void onFailureImpl(DataSource<ImageRequest> dataSource) {
                if (requestId != null) {
                    requestSourceMap.remove(requestId);
                }
                // onError never gets null, even when the source reports no cause.
                Throwable e = dataSource.getFailureCause() != null ? dataSource.getFailureCause() :
                        new IllegalStateException("unknown error");
                callBack.onError(e);
            }

            @Override
            protected void onNewResultImpl(DataSource<ImageRequest> dataSource) {
                if (requestId != null) {
                    requestSourceMap.remove(requestId);
                }
                if (dataSource.isFinished() && dataSource.getResult() != null) {
                    ImageRequest request = dataSource.getResult();
                    File image = getCachedImageOnDisk(request);
                    if (image != null) {
                        res.put("filePath", image.getAbsolutePath());
                        callBack.onResult(res);
                    } else {
                        CacheKey cacheKey = Fresco.getImagePipeline().getCacheKeyFactory().getEncodedCacheKey(request, null);
                        PendingResult pr = new PendingResult(cacheKey, callBack);
                        mPendingResults.add(pr);
                    }
                } else {
                    callBack.onError(new IllegalStateException("image fetch error"));
                }
            }
        });
    }

    /**
     * Decodes url with an optional resize and answers with a codec plus frame data. Animated
     * images give an AnimatedImageCodec, or just its first frame when there is only one frame.
     * Static images give the Bitmap and pin it in loadContexts under key until releaseNativeCache
     * frees it.
     */
    public void loadByNative(final String url, final int width, final int height, final float scale, final Calls.RCallBack<Map> callBack,
                             final String key) {
        final Map res = new HashMap();
        fetchDecodeImage(url, width, height, new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // A result that is absent, or is neither animated nor a static bitmap, produces no
                // callback at all.
                if (dataSource.hasResult()) {
                    // getResult gives a new reference each call; the data source keeps the image
                    // alive while this runs, so this one is closed at once.
                    CloseableReference<CloseableImage> result = dataSource.getResult();
                    CloseableImage closeableImage = result != null ? result.get() : null;
                    CloseableReference.closeSafely(result);
                    // The animated image is used after this reference is closed; the data source
                    // still holds its own reference during this callback.
                    if (closeableImage instanceof CloseableAnimatedImage) {
                        CloseableAnimatedImage animatedImage = (CloseableAnimatedImage) closeableImage;
                        AnimatedImage image = animatedImage.getImage();
                        AnimatedImageCodec codec = new AnimatedImageCodec(animatedImage, width, height);
                        // If intCodec returns false, the call fails and no metadata is sent.
                        if (!codec.intCodec(mContext)) {
                            callBack.onError(new IllegalAccessException("unknown"));
                            return;
                        }
                        int frameCount = image.getFrameCount();
                        // A single-frame image sends its first frame bitmap, and frameCount
                        // becomes -1, the same marker used for static images.
                        res.put("codec", frameCount == 1 ? codec.getFrame(0) : codec);
                        res.put("frameCount", frameCount > 1 ? frameCount : -1);
                        res.put("repeatCount", image.getLoopCount());
                        res.put("frameDurations", image.getFrameDurations());
                        res.put("width", image.getWidth());
                        res.put("height", image.getHeight());
                        callBack.onResult(res);
                    } else if (closeableImage instanceof CloseableStaticBitmap) {
                        // A fresh reference is taken because the earlier one is already closed.
                        // The finally block closes both this one and the cloned bitmap reference.
                        CloseableReference<CloseableImage> closeableStaticBitmapCloseableReference = dataSource.getResult();
                        CloseableReference<Bitmap> bitmapCloseableReference = null;
                        if (closeableStaticBitmapCloseableReference != null && closeableStaticBitmapCloseableReference.get() instanceof CloseableStaticBitmap) {
                            CloseableStaticBitmap bitmap = (CloseableStaticBitmap) closeableStaticBitmapCloseableReference.get();
                            bitmapCloseableReference = bitmap.cloneUnderlyingBitmapReference();
                        }
                        try {
                            // The first load for a key stores a clone of the bitmap reference with
                            // count 1. Later loads with the same key only raise the count and keep
                            // the first stored bitmap.
                            synchronized (loadContexts) {
                                if (!loadContexts.containsKey(key)) {
                                    loadContexts.put(key, new LoadContext(url, bitmapCloseableReference.clone()));
                                } else {
                                    loadContexts.get(key).increaseRef();
                                }
                            }
                            // The bitmap stays valid after the finally block because loadContexts
                            // holds its own clone.
                            Bitmap bitmap = bitmapCloseableReference.get();
                            res.put("codec", bitmap);
                            res.put("frameCount", -1);
                            res.put("repeatCount", -1);
                            res.put("width", bitmap.getWidth());
                            res.put("height", bitmap.getHeight());
                            res.put("frameDurations", null);
                            callBack.onResult(res);
                        } finally {
                            CloseableReference.closeSafely(bitmapCloseableReference);
                            CloseableReference.closeSafely(closeableStaticBitmapCloseableReference);
                        }

                    }
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // onError never gets null, even when the source reports no cause.
                Throwable e = dataSource.getFailureCause() != null ? dataSource.getFailureCause() :
                        new IllegalAccessException("unknown error");
                callBack.onError(e);
            }
        });
    }

    /**
     * Undoes one loadByNative for the given string, which is looked up as the key passed there. On
     * the last release it closes the pinned reference and evicts the image from the memory cache.
     * Empty or unknown keys are ignored.
     */
    public void releaseNativeCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        synchronized (loadContexts) {
            LoadContext loadContext = loadContexts.get(url);
            if (loadContext == null) {
                return;
            }

            // For example, two loads under one key give count 2. The first release leaves 1 and
            // keeps the bitmap; the second reaches 0 and frees it.
            int count = loadContext.decreaseRef();
            if (count <= 0) {
                loadContexts.remove(url);
                CloseableReference<Bitmap> reference = loadContext.bitmapCloseableReference;
                if (reference != null) {
                    reference.close();
                }

                // Evicts by the url recorded in the context, not by the lookup key.
                Fresco.getImagePipeline().evictFromMemoryCache(Uri.parse(loadContext.url));
            }
        }
    }

    /**
     * Decodes one frame on the decode executor and posts the result back to the main thread
     * through mHandler. A codec that is null or not an AnimatedImageCodec is ignored, and the
     * callback is then never called.
     */
    public void getFrame(final Object codec, final int currentFrame, final Calls.RCallBack<Map> callBack) {
        if (mDecodeExecutor == null) {
            initDecodeExecutor();
        }
        mDecodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (codec == null || !(codec instanceof AnimatedImageCodec)) {
                    return;
                }
                Bitmap bitmap = ((AnimatedImageCodec)codec).getFrame(currentFrame);
                final Map res = new HashMap();
                res.put("bitmap", bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onResult(res);
                    }
                });
            }
        });
    }

    /**
     * Reads the pipeline factory's private mConfig field by reflection so it can reuse the
     * pipeline's decode executor. Any reflection failure is logged and falls through to a pool of
     * its own.
     */
    private void initDecodeExecutor() {
        try {
            Field configField = Fresco.getImagePipelineFactory().getClass().getDeclaredField("mConfig");
            configField.setAccessible(true);
            ImagePipelineConfig config = (ImagePipelineConfig) configField.get(Fresco.getImagePipelineFactory());
            mDecodeExecutor = config.getExecutorSupplier().forDecode();
        } catch (Exception e) {
            Log.d("lxb","exceptin: ", e);
        }



        if (mDecodeExecutor == null) {
            // Used when reflection failed or gave no executor: a fixed pool of two threads.
            mDecodeExecutor = Executors.newFixedThreadPool(2, new PriorityThreadFactory(10, "BDFrescoDecodeExecutor", true));
        }
    }

    /**
     * Pairs a pinned bitmap reference with the url to evict and a count of the loads sharing it.
     * The count starts at 1 for the load that created it.
     */
    private static class LoadContext {
        final String url;
        final CloseableReference<Bitmap> bitmapCloseableReference;
        final AtomicInteger refCount;

        LoadContext(String url, CloseableReference<Bitmap> bitmapCloseableReference) {
            this.url = url;
            this.bitmapCloseableReference = bitmapCloseableReference;
            this.refCount = new AtomicInteger(1);
        }

        public int increaseRef() {
            return refCount.incrementAndGet();
        }

        public int decreaseRef() {
            return refCount.decrementAndGet();
        }
    }

    /**
     * Forwards each event to the wrapped subscriber, passing the result wrapper in place of the
     * source that fired, so the subscriber reads getResult as R.
     */
    private static class CustomResultDataSubscriber<R, D> implements DataSubscriber<D> {
        private DataSubscriber<R> mDataSubscriber;
        private DataSource<R> mResultDataSource;

        CustomResultDataSubscriber(DataSubscriber<R> mDataSubscriber, DataSource<R> resultDataSource) {
            this.mDataSubscriber = mDataSubscriber;
            this.mResultDataSource = resultDataSource;
        }

        @Override
        public void onNewResult(DataSource<D> dataSource) {
            mDataSubscriber.onNewResult(mResultDataSource);
        }

        @Override
        public void onFailure(DataSource<D> dataSource) {
            mDataSubscriber.onFailure(mResultDataSource);
        }

        @Override
        public void onCancellation(DataSource<D> dataSource) {
            mDataSubscriber.onCancellation(mResultDataSource);
        }

        @Override
        public void onProgressUpdate(DataSource<D> dataSource) {
            mDataSubscriber.onProgressUpdate(mResultDataSource);
        }
    }

    /**
     * Presents a DataSource<D> as a DataSource<R> with a fixed result. Every state query and close
     * go to the wrapped source, while getResult returns the value given at construction, even
     * before the source finishes.
     */
    private static class CustomResultDataSource<R, D> implements DataSource<R> {
        private DataSource<D> mDataSource;
        private R mResult;

        CustomResultDataSource(DataSource<D> dataSource, R result) {
            this.mDataSource = dataSource;
            this.mResult = result;
        }

        @Override
        public boolean isClosed() {
            return mDataSource.isClosed();
        }

        @Override
        public R getResult() {
            return mResult;
        }

        @Override
        public boolean hasResult() {
            return mDataSource.hasResult();
        }

        @Override
        public boolean hasMultipleResults() {
            return mDataSource.hasMultipleResults();
        }

        @Override
        public boolean isFinished() {
            return mDataSource.isFinished();
        }

        @Override
        public boolean hasFailed() {
            return mDataSource.hasFailed();
        }

        @Override
        public Throwable getFailureCause() {
            return mDataSource.getFailureCause();
        }

        @Override
        public float getProgress() {
            return mDataSource.getProgress();
        }

        @Override
        public boolean close() {
            return mDataSource.close();
        }

        @Override
        public void subscribe(DataSubscriber<R> dataSubscriber, Executor executor) {
            // Wrapping the subscriber here routes each callback back through this object instead
            // of the inner source.
            mDataSource.subscribe(new CustomResultDataSubscriber<R, D>(dataSubscriber, this), executor);
        }
    }

    /**
     * A callback waiting for a disk cache write of mCacheKey. The listener matches it with equals
     * and removes it once it is answered.
     */
    private static class PendingResult {
        CacheKey mCacheKey;
        Calls.RCallBack<Map> mCallBack;

        PendingResult(CacheKey cacheKey, Calls.RCallBack<Map> callBack) {
            this.mCacheKey = cacheKey;
            this.mCallBack = callBack;
        }
    }

    /**
     * Posts each runnable to the main looper, so pipeline subscribers run on the main thread. Null
     * runnables are dropped.
     */
    static class  MainThreadExecutor implements Executor {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            if (runnable != null) {
                this.handler.post(runnable);
            }

        }
    }
}
