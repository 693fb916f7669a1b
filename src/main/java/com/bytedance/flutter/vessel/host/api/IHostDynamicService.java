/*
 * Host-side lookup for dynamic packages. initDynamic hands over the application and two
 * interceptors; after that, the kernel path is looked up by bundle name and the app info by view
 * token.
 */
package com.bytedance.flutter.vessel.host.api;

import android.app.Application;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.route.DynamicRouteHelper;

import org.json.JSONObject;

/**
 * The host's dynamic packages: where a package's kernel is and what it is.
 */
public interface IHostDynamicService {

    void initDynamic(Application application, VesselManager.DynamicAdapterInterceptor interceptor,
                     DynamicRouteHelper.IntentInterceptor intentInterceptor);

    /** The path of bundleName's kernel file, or null when it is not installed. */
    String getKernelAppPath(String bundleName);

    /** The app info of viewToken's package (e.g. pluginVersion), or null. */
    JSONObject getKernelAppInfo(String viewToken);
}
