// Stand-in for the host app's service locator. An API is served by the implementation the host
// registered, or else by the class marked @ClaymoreImpl(api) and listed under META-INF/services/<api>;
// one instance per API.
package com.ss.android.lark.utils;

import com.bytedance.i18n.claymore.ClaymoreImpl;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiUtils {
    private static final Map<Class<?>, Object> apis = new ConcurrentHashMap<>();

    private ApiUtils() {
    }

    /** The host registers its implementation of api. */
    public static <T> void registerApi(Class<T> api, T implementation) {
        apis.put(api, implementation);
    }

    /** The implementation of api, or null when there is none. */
    public static synchronized <T> T getApi(Class<T> api) {
        Object implementation = apis.get(api);
        if (implementation == null) {
            for (T candidate : ServiceLoader.load(api, ApiUtils.class.getClassLoader())) {
                ClaymoreImpl mark = candidate.getClass().getAnnotation(ClaymoreImpl.class);
                if (mark != null && mark.value() == api) {
                    implementation = candidate;
                    apis.put(api, candidate);
                    break;
                }
            }
        }
        return api.cast(implementation);
    }
}
