/*
 * Turns a URL into an Intent for the configured activity class. Only the two schemes below are
 * accepted. For the dynamic scheme, the host is a view token that the getter must resolve to a
 * kernel app path existing on disk. The URL path becomes the route, and query parameters are
 * merged over the caller's extra params. The optional interceptor then gets the finished intent to
 * adjust.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DynamicRouteHelper {

    private final static String DYNAMIC_SCHEME = "local-flutter";

    private final static String HOST_SCHEME = "default-flutter";

    public interface KernelAppPathGetter {
        String getKernelAppPath(String viewToken);
    }

    public interface IntentInterceptor {
        void interceptIntent(Intent intent, Context context, String viewToken, String route, Map<String, Object> params);
    }

    private Class<? extends Activity> mRouteActivityClass;

    private IntentInterceptor mIntentInterceptor;

    private KernelAppPathGetter mKernelAppPathGetter;

    public DynamicRouteHelper(Class<? extends Activity> routeActivityClass,
                              IntentInterceptor interceptor,
                              KernelAppPathGetter dillPathGetter) {
        mRouteActivityClass = routeActivityClass;
        mIntentInterceptor = interceptor;
        mKernelAppPathGetter = dillPathGetter;
    }

    public Intent createIntent(Context context, String url, Map<String, Object> extraParams) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!HOST_SCHEME.equals(scheme) && !DYNAMIC_SCHEME.equals(scheme)) {
                return null;
            }
            String viewToken = null;
            String kernAppPath = null;
            if (DYNAMIC_SCHEME.equals(uri.getScheme())) {
                viewToken = uri.getHost();
                kernAppPath = mKernelAppPathGetter.getKernelAppPath(viewToken);
                if (TextUtils.isEmpty(kernAppPath)) {
                    return null;
                }
                // An empty or absent path would leave the launched activity with no dill to load,
                // so creation stops here instead.
                if (!new File(kernAppPath).exists()) {
                    return null;
                }
            }

            Intent intent = new Intent(context, mRouteActivityClass);

            String route = uri.getPath();
            if (!TextUtils.isEmpty(route)) {
                intent.putExtra("route", route);
            }

            if (!TextUtils.isEmpty(viewToken)) {
                intent.putExtra("viewToken", viewToken);
            }

            if (!TextUtils.isEmpty(kernAppPath)) {
                intent.putExtra("package_dill_path", kernAppPath);
            }

            // Null when there are neither extra params nor query parameters, in which case no
            // "params" extra is added.
            HashMap<String, Object> params = createParams(uri, extraParams);
            if (params != null) {
                intent.putExtra("params", params);
            }

            // Runs last so the interceptor sees, and can change, every extra already set.
            if (mIntentInterceptor != null) {
                mIntentInterceptor.interceptIntent(intent, context, viewToken, route, params);
            }

            return intent;
        } catch (Exception e) {
            // Exceptions thrown by the path getter or the interceptor also end here as a null
            // intent.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies extraParams, so the caller's map is never modified. Query values are strings and
     * overwrite extras with the same key: extras {a:1} plus "?a=2&b=3" yields {a:"2", b:"3"}.
     */
    private HashMap<String, Object> createParams(Uri uri, Map<String, Object> extraParams) {

        HashMap<String, Object> map = extraParams != null ? new HashMap<>(extraParams) : null;

        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
            if (map == null) {
                map = new HashMap<>();
            }
            map.put(name, uri.getQueryParameter(name));
        }

        return map;
    }
}
