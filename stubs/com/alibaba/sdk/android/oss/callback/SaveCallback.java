/*
 * Stand-in for Alibaba's OSS client, v1 API (no registry serves it): only the members
 * AppActivity and OssUtil call.
 */
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

public interface SaveCallback {
    void onProgress(String objectKey, int byteCount, int totalSize);

    void onSuccess(String objectKey);

    void onFailure(String objectKey, OSSException ossException);
}
