/*
 * Stand-in for Alibaba's OSS client, v1 API (no registry serves it): only the members
 * AppActivity and OssUtil call.
 */
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
    ORIGIN_AKSK
}
