// Stand-in for the host app's Meego export API: the attributes of a cookie to set or remove.
package com.ss.android.lark.meego.export;

public class CookieParams {
    public final String cookieDomain;
    public final String path;
    public final Long expires;
    public final Boolean secure;
    public final Boolean httponly;
    public final String sameSite;

    public CookieParams(String cookieDomain, String path, Long expires, Boolean secure, Boolean httponly,
            String sameSite) {
        this.cookieDomain = cookieDomain;
        this.path = path;
        this.expires = expires;
        this.secure = secure;
        this.httponly = httponly;
        this.sameSite = sameSite;
    }
}
