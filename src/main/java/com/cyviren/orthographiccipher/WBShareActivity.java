/*
 * Activity that closes itself as soon as it is created, and also closes after logging when a Weibo
 * share response is delivered to it.
 */
package com.cyviren.orthographiccipher;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public final class WBShareActivity extends Activity implements IWeiboHandler.Response{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	/**
	 * 微博客户端的分享结果回调
	 * 
	 */
	@Override
	public void onResponse(BaseResponse baseResponse) {
		Log.v("test", "WBShareActivity onResponse has been invoked.");
		finish();
	}
}
