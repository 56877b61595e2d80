/*
 * Holds app-wide static values shared across the app: keys for WeChat and Weibo login, mutable
 * login and session state, message codes and path prefixes. Most fields are public and not final,
 * so any class can change them.
 */
package com.cyviren.utils;

import java.text.DecimalFormat;
import java.util.Map;

public class Constants {
	// 微信APP_ID
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	// Sina微博App_KEY
	public static final String App_KEY = "YOUR_WEIBO_APP_KEY";
	 // Sina微博登录回调地址
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	 // Sina微博授权
	public static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"  
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"  
			+ "follow_app_official_microblog," + "invitation_write";
	 /**
	  * 储存的是登录后 返回的个人信息 
	  */
	 public static Map<String,Object> loginInfoMap;
	 /**
	  * Groups three fixed key strings under a nested class named after an activity.
	  */
	 public static class ShowMsgActivity {
			public static final String STitle = "showmsg_title";
			public static final String SMessage = "showmsg_message";
			public static final String BAThumbData = "showmsg_thumb_data";
	}
    // 控制声音
    public static int practiseVolume=0;
    public static float pcmDuration=0;
    /**
     * The record codes, page codes and the web-call code use separate ranges (101 to 103, 10001 to
     * 10003, 20001, 30001) so that they do not collide.
     */
    public static int FINISH_RECORD_PCM=101;
	public static int VOLUME_CHANGE=102;
	public static int START_RECORD_PCM=103;
	public static boolean autoClose=true;
	/**
	 * The pattern ".00" always prints two decimals and no leading zero for values below 1: 0.5
	 * gives ".50" and 3.456 gives "3.46".
	 */
	public static DecimalFormat decimalFormat=new DecimalFormat(".00");
	public static String DOWN_CLIENT_TYPE_WEB = "web";
	public static String DOWN_CLIENT_TYPE_COCOS = "cocos";
	/**
	 * Empty until assigned; DOWN_CLIENT_TYPE_WEB and DOWN_CLIENT_TYPE_COCOS are the two values
	 * named for it.
	 */
	public static String downClientType = "";

    public static int LOADPAGE = 10001;
    public static int HIDEPAGE = 10002;
    public static int SHOWPAGE = 10003;
    public static int CALLWEBFUN = 20001;
    public static int HIDESOFTKEY = 30001;

    public static String loginInfoStr = "";
    public static String userTypeStr = "";
    public static String ossBaseUrl = "";

    /**
     * A relative prefix ending in '/', so that a file name can be appended directly.
     */
    public static String lesresRoot = "remote-asset/lessonres/";

}
