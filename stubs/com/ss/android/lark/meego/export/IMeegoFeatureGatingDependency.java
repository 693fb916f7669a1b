// Stand-in for the host app's Meego export API: feature gates, implemented by the host.
package com.ss.android.lark.meego.export;

import com.norriren.framework.callback.IGetDataCallback;

public interface IMeegoFeatureGatingDependency {
    boolean isFeatureGatingEnabled(String feature);

    /** The gates named in keys (split by separator) for that user, tenant, project and app, as JSON. */
    void getFeatureGatingData(String keys, String separator, String userKey, String tenantKey, String projectKey,
            String appName, IGetDataCallback<String> callback);
}
