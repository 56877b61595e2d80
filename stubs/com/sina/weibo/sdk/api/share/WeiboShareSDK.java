/*
 * Stand-in for Sina Weibo's share SDK (no registry serves it). sendRequest hands the message
 * (text, title, description, link) to the Weibo app, package com.sina.weibo, by an Intent;
 * handleWeiboResponse passes the errCode that an answering Intent carries to onResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboShareSDK {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final String EXTRA_ERR_CODE = "com.sina.weibo.sdk.errCode";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                WeiboMultiMessage message = request.multiMessage;
                Intent intent = new Intent(ACTION_SHARE);
                intent.setPackage(WEIBO_PACKAGE);
                intent.putExtra("appKey", appKey);
                intent.putExtra("transaction", request.transaction);
                intent.putExtra("text", message.textObject.text);
                intent.putExtra("title", message.mediaObject.title);
                intent.putExtra("description", message.mediaObject.description);
                intent.putExtra("link", message.mediaObject.actionUrl);
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
