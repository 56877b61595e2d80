/*
 * Stand-in for Alibaba's OSS client, v1 API (no registry serves it): only the members
 * AppActivity and OssUtil call.
 */
package com.alibaba.sdk.android.oss;

public class OSSServiceProvider {

    private static final OSSService service = new OSSService();

    public static OSSService getService() {
        return service;
    }
}
