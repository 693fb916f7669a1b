// Stand-in for the host app's Meego export API: what the Meego plugins ask of the host, implemented
// by the host.
package com.ss.android.lark.meego.export;

import com.norriren.framework.callback.IGetDataCallback;

import java.util.List;
import java.util.Map;

public interface IMeegoPluginDependency {
    void shareText(String text);

    void openFile(String fileName, String filePath);

    void openProfile(String larkUserId);

    /** The settings named in keys (split by separator), as JSON. */
    void getSettings(String keys, String separator, IGetDataCallback<String> callback);

    void generateUrlPreview(String url, UrlPreviewCallback callback);

    String getPluginVersion();

    String getDomainSetting(String domainKey);

    void isPagePinnedToLarkNavi(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback);

    void addToLarkPinArea(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback);

    void removeFromLarkPinArea(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback);

    void addLarkVisitRecord(LarkPinInfo pinInfo);

    Map<String, String> getCookiesForDomain(String domain, List<String> keys);

    void setCookieForDomain(String domain, String key, String value, CookieParams params);

    void removeCookieForDomain(String domain, String key, CookieParams params);

    void requestStoragePermission(IGetDataCallback<Boolean> callback);

    void requestPhotoPermission(IGetDataCallback<Boolean> callback);

    boolean isFeedbackEnabled();

    interface UrlPreviewCallback {
        void onPreview(Map<String, Object> preview);
    }
}
