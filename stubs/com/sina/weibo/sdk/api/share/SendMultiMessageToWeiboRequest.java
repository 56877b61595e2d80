/*
 * Stand-in for Sina Weibo's share SDK (no registry serves it): only the members AppActivity
 * and WBShareActivity use.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
