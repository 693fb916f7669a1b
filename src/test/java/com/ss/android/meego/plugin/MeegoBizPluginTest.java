/*
 * Exercises the meego_biz_plugin channel against a host dependency. engineWith registers the given
 * host as both the plugin and the feature-gating dependency before building an engine, because
 * Reply.engine adds its own host only when none is present. Each Reply.call plays one Dart call,
 * and the test inspects both the reply and what the host recorded. The first test covers success
 * paths. The second uses FailingHost to show that host failures reach Dart as errors for settings
 * and gates, and as plain false for pins and permissions.
 */
package com.ss.android.meego.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.host.ExampleMeegoDependency;
import com.norriren.framework.callback.Entity;
import com.norriren.framework.callback.IGetDataCallback;
import com.ss.android.lark.meego.export.CookieParams;
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency;
import com.ss.android.lark.meego.export.IMeegoPluginDependency;
import com.ss.android.lark.meego.export.LarkPinIconType;
import com.ss.android.lark.meego.export.LarkPinInfo;
import com.ss.android.lark.utils.ApiUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeegoBizPluginTest {
    private static final String CHANNEL = "meego_biz_plugin";

    /**
     * Registration has to come first; otherwise Reply.engine would register a default host
     * instead.
     */
    private static FlutterEngine engineWith(ExampleMeegoDependency host) {
        ApiUtils.registerApi(IMeegoPluginDependency.class, host);
        ApiUtils.registerApi(IMeegoFeatureGatingDependency.class, host);
        return Reply.engine();
    }

    /**
     * A HashMap because iconType may be null, which Map.of rejects.
     */
    private static Map<String, Object> pin(String route, Object iconType) {
        Map<String, Object> args = new HashMap<>();
        args.put("routeUrl", route);
        args.put("iconUrl", "icon");
        args.put("title", "Title");
        args.put("iconType", iconType);
        return args;
    }

    @Test
    public void answersFromTheHostDependency() {
        ExampleMeegoDependency host = new ExampleMeegoDependency();
        host.enabledFeatures.add("fg.on");
        host.settings.put("a", "1");
        host.settings.put("domain.api", "api.example.com");
        FlutterEngine engine = engineWith(host);
        List<String> dart = new ArrayList<>();
        // Records the method names the plugin sends back to Dart; checked at the end for
        // releaseBizMemory.
        engine.getDartExecutor().getDartSide().setMethodCallHandler(CHANNEL, (call, result) -> dart.add(call.method));

        assertEquals(true, Reply.call(engine, CHANNEL, "shareText", Map.of("text", "hi")).value);
        assertEquals(true, Reply.call(engine, CHANNEL, "openFile", Map.of("fileName", "f", "filePath", "/p")).value);
        assertEquals(true, Reply.call(engine, CHANNEL, "openProfile", Map.of("larkUserId", "7")).value);
        // Each action call appends one line to host.actions, in call order.
        assertEquals(List.of("share hi", "open file f /p", "open profile 7"), host.actions);
        assertEquals(true, Reply.call(engine, CHANNEL, "isFeatureGatingEnabled", Map.of("feature", "fg.on")).value);
        // Gates come back as a JSON object string with an entry for every requested key, false for
        // a key that is not enabled.
        assertEquals("{\"fg.on\":true,\"fg.off\":false}", Reply.call(engine, CHANNEL, "queryLarkFeatureGatingData",
                Map.of("keys", "fg.on,fg.off", "separator", ",")).value);
        // Settings come back as a JSON object string keyed by the requested keys.
        assertEquals("{\"a\":\"1\"}", Reply.call(engine, CHANNEL, "getSettings", Map.of("keys", "a", "separator", ",")).value);
        // The preview uses the url itself as its title here.
        assertEquals(Map.of("url", "https://x", "title", "https://x"),
                Reply.call(engine, CHANNEL, "generateUrlPreview", Map.of("urlString", "https://x")).value);
        assertEquals("1.0.0", Reply.call(engine, CHANNEL, "getPluginVersion", null).value);
        // The domain key "api" is looked up as the setting "domain.api", giving api.example.com.
        assertEquals("api.example.com", Reply.call(engine, CHANNEL, "getDomainSetting", Map.of("domainKey", "api")).value);

        // iconType 1 becomes IMAGE_KEY in the pin info the host receives.
        assertEquals(true, Reply.call(engine, CHANNEL, "addToLarkPinArea", pin("/a", 1)).value);
        assertEquals(LarkPinIconType.IMAGE_KEY, host.pins.get("/a").iconType);
        // Pins are keyed by routeUrl, so the query finds /a even with a different iconType.
        assertEquals(true, Reply.call(engine, CHANNEL, "isCurrentPagePinned", pin("/a", 0)).value);
        assertEquals(true, Reply.call(engine, CHANNEL, "removeFromLarkPinArea", pin("/a", 0)).value);
        assertEquals(false, Reply.call(engine, CHANNEL, "isCurrentPagePinned", pin("/a", 0)).value);
        // A visit record accepts a null iconType and writes the fourth action line.
        assertEquals(true, Reply.call(engine, CHANNEL, "addLarkVisitRecord", pin("/v", null)).value);
        assertEquals("visit /v", host.actions.get(3));

        Map<String, Object> cookie = new HashMap<>(Map.of("domain", "example.com", "key", "k", "value", "v",
                "cookieDomain", ".example.com", "path", "/", "expires", 99L, "secure", true, "httponly", false));
        cookie.put("sameSite", "Lax");
        assertEquals(true, Reply.call(engine, CHANNEL, "setCookieForDomain", cookie).value);
        // The host stores cookie params under the domain and the key joined by a space.
        CookieParams params = host.cookieParams.get("example.com k");
        // All six fields must arrive unchanged, expires included as a long.
        assertEquals(List.of(".example.com", "/", 99L, true, false, "Lax"),
                List.of(params.cookieDomain, params.path, params.expires, params.secure, params.httponly, params.sameSite));
        // Only requested keys that exist are returned; "other" is absent from the answer.
        assertEquals(Map.of("k", "v"), Reply.call(engine, CHANNEL, "getCookiesForDomain",
                Map.of("domain", "example.com", "keys", List.of("k", "other"))).value);
        assertEquals(true, Reply.call(engine, CHANNEL, "removeCookieForDomain", cookie).value);
        // Removing the last cookie leaves an empty map for the domain rather than dropping the
        // domain.
        assertEquals(Map.of(), host.cookies.get("example.com"));

        assertEquals(true, Reply.call(engine, CHANNEL, "requestStoragePermission", null).value);
        assertEquals(true, Reply.call(engine, CHANNEL, "requestPhotoPermission", null).value);
        assertEquals("notImplemented", Reply.call(engine, CHANNEL, "other", null).kind);

        ((MeegoBizPlugin) engine.getPlugins().get(MeegoBizPlugin.class)).releaseBizMemory();
        // releaseBizMemory travels from native code to Dart, so it shows up in the handler set on
        // the Dart side.
        assertEquals(List.of("releaseBizMemory"), dart);
    }

    /** A host whose callbacks fail, whose permissions are denied or throw. */
    static class FailingHost extends ExampleMeegoDependency {
        /**
         * Every failing callback gets the same error result.
         */
        private static void fail(IGetDataCallback<?> callback) {
            callback.onError(new Entity.ErrorResult("failed"));
        }

        @Override
        public void getSettings(String keys, String separator, IGetDataCallback<String> callback) {
            fail(callback);
        }

        @Override
        public void getFeatureGatingData(String keys, String separator, String userKey, String tenantKey,
                String projectKey, String appName, IGetDataCallback<String> callback) {
            fail(callback);
        }

        @Override
        public void isPagePinnedToLarkNavi(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback) {
            fail(callback);
        }

        @Override
        public void addToLarkPinArea(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback) {
            // The pin is stored before the failure so the test can still inspect the iconType the
            // plugin built.
            pins.put(pinInfo.routeUrl, pinInfo);
            fail(callback);
        }

        @Override
        public void removeFromLarkPinArea(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback) {
            fail(callback);
        }

        @Override
        public void requestStoragePermission(IGetDataCallback<Boolean> callback) {
            // Denied, not failed: the callback succeeds with false.
            callback.onSuccess(false);
        }

        @Override
        public void requestPhotoPermission(IGetDataCallback<Boolean> callback) {
            // Throws instead of calling back; the test expects the plugin to answer false anyway.
            throw new SecurityException("no photos");
        }
    }

    @Test
    public void failuresReachDartAsErrorsOrFalse() {
        FailingHost host = new FailingHost();
        FlutterEngine engine = engineWith(host);

        // A settings failure becomes a Dart error with code "error" and a fixed message.
        Reply settings = Reply.call(engine, CHANNEL, "getSettings", Map.of("keys", "a", "separator", ","));
        assertEquals(List.of("error", "FetchSettingsException"), List.of(settings.code, settings.message));
        Reply gates = Reply.call(engine, CHANNEL, "queryLarkFeatureGatingData", Map.of("keys", "a", "separator", ","));
        assertEquals(List.of("error", "queryLarkFeatureGatingData Exception"), List.of(gates.code, gates.message));
        // Pin calls answer false on failure rather than raising an error.
        for (String method : new String[]{"isCurrentPagePinned", "addToLarkPinArea", "removeFromLarkPinArea"}) {
            assertEquals(method, false, Reply.call(engine, CHANNEL, method, pin("/a", 7)).value);
        }
        // iconType 7 becomes REMOTE_URL.
        assertEquals(LarkPinIconType.REMOTE_URL, host.pins.get("/a").iconType);
        assertEquals(false, Reply.call(engine, CHANNEL, "requestStoragePermission", null).value);
        assertEquals(false, Reply.call(engine, CHANNEL, "requestPhotoPermission", null).value);
        // None of the failing calls wrote an action line.
        assertTrue(host.actions.isEmpty());
    }
}
