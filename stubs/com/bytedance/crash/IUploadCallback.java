// Stand-in for the vendor crash SDK's upload callback.
package com.bytedance.crash;

public interface IUploadCallback {
    void afterUpload(boolean success);
}
