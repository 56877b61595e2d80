/*
 * Stand-in for Sina Weibo's share SDK (no registry serves it): only the members AppActivity
 * and WBShareActivity use.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
