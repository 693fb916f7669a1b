// Stand-in for the host app's Meego export API: how a pinned page's icon is given.
package com.ss.android.lark.meego.export;

public enum LarkPinIconType {
    REMOTE_URL,
    IMAGE_KEY
}
