// Stand-in for the host app's Meego export API: a page to pin in the host's navigation.
package com.ss.android.lark.meego.export;

public class LarkPinInfo {
    public final String routeUrl;
    public final String iconUrl;
    public final String title;
    public final LarkPinIconType iconType;

    public LarkPinInfo(String routeUrl, String iconUrl, String title, LarkPinIconType iconType) {
        this.routeUrl = routeUrl;
        this.iconUrl = iconUrl;
        this.title = title;
        this.iconType = iconType;
    }
}
