/*
 * Hosts the Cocos2d-x game view and lays a hidden full-screen WebView over it, bridging web-page
 * JavaScript, Cocos JavaScript and native services such as OSS upload, speech recording, resource
 * and APK download, WeChat/Weibo sharing and Bugly crash reporting. Public static entry points
 * reach the live activity through the static instance field and the shared webView. UI work is
 * marshalled onto the main thread through runOnUiThread or the static handler. Login data parsed
 * by setLoginInfo into Constants feeds page URLs, download URLs and video URLs, so it must be set
 * before loadPage, downManifest or openVideo run. onCreate must finish before any static entry
 * point is used.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.util.OSSToolKit;
import com.google.gson.Gson;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.cyviren.cube.util.Util;
import com.cyviren.orthographiccipher.R;
import com.cyviren.orthographiccipher.entity.PlayInfo;
import com.cyviren.orthographiccipher.msc.IFlyHelper;
import com.cyviren.orthographiccipher.player.NDPlayerActivity;
import com.cyviren.rgx.FileDownload;
import com.cyviren.rgx.PMInfo;
import com.cyviren.rgx.VMInfo;
import com.cyviren.rgx.installApk;
import com.cyviren.rgx.rgxTools;
import com.cyviren.rgx.updateManager;
import com.cyviren.upload.ImagePicker;
import com.cyviren.upload.OssUtil;
import com.cyviren.utils.CallJSFunUtil;
import com.cyviren.utils.Constants;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so that onNewIntent can pass Weibo share results back into
 * onResponse.
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AppActivity extends Cocos2dxActivity implements IWeiboHandler.Response {

    //微信分享
    private IWXAPI api;
    /**
     * Used twice by initWeixin, once to create the WeChat API object and once to register the app
     * with it.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Assigned in onCreate; every static method and the JsToJava bridge dereference it, so calling
     * any of them before onCreate throws NullPointerException.
     */
    public static AppActivity instance;
    /**
     * Set in onCreate alongside instance; in this class only showAlertDialog reads it.
     */
    private static AppActivity app = null;
    private static String Tag = "AppActivity";
    /**
     * Records that Looper.prepare has run, so startUpdate and updateApk call it at most once while
     * this flag stays set.
     */
    private static boolean isHaveLoop = false;
    /**
     * Created in onCreate and shared by the handler, the JS bridges and the show/hide helpers; it
     * is only touched through the main thread, which is why the static helpers go through
     * runOnUiThread or handler.
     */
    public static WebView webView;

    // Oss
    private OssUtil ossUtil;
    /**
     * Process-wide OSS service object, configured in place by setOSSServer.
     */
    public static OSSService ossService = OSSServiceProvider.getService();
    static final String screctKey = "YOUR_OSS_SECRET_KEY";
    static final String accessKey = "YOUR_OSS_ACCESS_KEY";
    /**
     * Configures the global OSS service for one endpoint and bucket, then builds a fresh OssUtil
     * bound to that bucket, replacing any earlier one. The permissive StrictMode policy lets
     * network calls made on this thread pass without StrictMode penalties.
     */
    public void setOSSServer(String endpoint ,String bucketName) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ossService.setApplicationContext(getApplicationContext());
        ossService.setGlobalDefaultHostId(endpoint);
        ossService.setGlobalDefaultACL(AccessControlList.PRIVATE);
        ossService.setAuthenticationType(AuthenticationType.ORIGIN_AKSK);
        ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
            @Override
            public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String ossResource) {
                // Builds the string that gets signed: method, MD5, content type and date, each
                // followed by a newline, then ossHeaders and ossResource joined with no separator.
                String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + ossResource;
                return OSSToolKit.generateToken(accessKey, screctKey, content);
            };
        });

        // Passes the device clock in whole epoch seconds; integer division truncates, so 1999 ms
        // becomes 1 second.
        ossService.setCustomStandardTimeWithEpochSec(System.currentTimeMillis() / 1000);

        // Connection and socket timeouts are in milliseconds, so 15 * 1000 is 15 seconds; at most
        // 50 requests run at once.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConnections(50); // 最大并发请求数
        ossService.setClientConfiguration(conf);

        // 初始化
        ossUtil = new OssUtil();
        ossUtil.init(bucketName);
    }

    public static void initOSS(String endpoint,String bucketName)
    {
        int loc = endpoint.indexOf("http://");
        if (loc > -1)   // 无需加http前缀
        {
            endpoint = endpoint.substring(7);
        }
        // Uses the static instance, so this needs onCreate to have run.
        instance.setOSSServer(endpoint,bucketName);
    }


    //主动重启应用
    public static void restartApp()
    {
        // Looks up this app's own launcher intent so the app starts again from its entry activity.
        Intent i = instance.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( instance.getBaseContext().getPackageName());
        // The relaunch request goes to the system first; killing the current process afterwards
        // makes the new launch start in a fresh process.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        instance.startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // 窗口焦点变化时隐藏软键盘
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Hiding the keyboard is routed through the handler so that it runs on the thread that
        // owns the handler rather than inside the focus callback.
        handler.sendEmptyMessageAtTime(Constants.HIDESOFTKEY,60);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Registered on webView under the name "Android" in onCreate; its methods are the web page's
     * calls into native code and reach shared state through instance, ossUtil and iflyHelper.
     */
    class JsToJava {
        public void jsMethod(String paramFromJS) {
            Log.v(Tag,paramFromJS);
            System.out.println("js\u6769\ufffd\ufffd\ufffd\ufffd\u7f01\ufffd\ufffd\ufffd\ufffd" + paramFromJS);
        }
        /**
         * Tells the Cocos side that the web page has finished loading by calling
         * onWebViewLoadFinished with "0".
         */
        public void loadMainScene()
        {
            CallJSFunUtil.callJSFun("onWebViewLoadFinished","0");
        }
        public void hideOrShow(String val)
        {
            Log.v(Tag,"jstojava.hideOrShow");
            // Any value other than "0" shows the WebView; see hideOrShowWebView.
            instance.hideOrShowWebView(val);
        }
        public String getPersonalInfo()
        {
            // Returns the raw login JSON exactly as setLoginInfo last stored it.
            return Constants.loginInfoStr;
        }
        /**
         * The picked image comes back through onActivityResult, which forwards every result to
         * ImagePicker; init must run first so the picker holds this activity.
         */
        public void selHeadIcon()
        {
            Log.v(Tag,"selHeadIcon");
            ImagePicker.getInstance().init(instance);
            ImagePicker.openPhoto();
        }
        //开始录音
        public void startWebRecord(String recordFileName,String callBackFuncName)
        {
            // Recording is delegated to iflyHelper, created in onCreate; the callback name is
            // handed on so the helper can report back to the page.
            iflyHelper.startWebRecord(recordFileName,callBackFuncName);
        }
        //停止录音
        public void stopWebRecord()
        {
            iflyHelper.stopRecord();
        }
        //回放录音
        public void playWebRecordPCM(String filePath)
        {
            iflyHelper.playPcmCache(filePath);
        }
        //停止回放
        public void stopWebPlayPcmCache()
        {
            iflyHelper.stopPlayPcmCache();
        }
        /**
         * Expects JSON with "filePath" (a name resolved by ossUtil) and "pcmOssPath" (the OSS
         * target). optString yields "" for a missing key, and malformed JSON is only logged, so
         * the callback is never called in that case. Needs initOSS to have created ossUtil.
         */
        public void webUpLoadOssFile(String jsstr, String callBackFunc)
        {
            try
            {
                JSONObject dataJson = new JSONObject(jsstr);

                String filePath = ossUtil.getFilePathFromName(dataJson.optString("filePath"));
                String ossRootUrl = dataJson.optString("pcmOssPath");
                ossUtil.upFileForWeb(filePath,ossRootUrl,callBackFunc);
            }
            catch (JSONException e)
            {
                Log.e("webcalljavaerror",e.getMessage());
            }
        }
        //下载mainfest文件
        public void downManifest(String evtName,String url,String version) {
            Thread tid = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(200);
                        String finalUrl = Constants.ossBaseUrl + url;
                        Log.v(Tag,"finalUrl:"+finalUrl+"  version:" + version);

                        startUpdate(evtName,finalUrl,"lessonres",Constants.DOWN_CLIENT_TYPE_WEB);

                    } catch (InterruptedException e) {
                    }
                }
            };
            tid.start();
        }
        public void setDownTmp(String paramFromJS) {
            final updateManager mgr = updateManager.getInstance();
            // Forwards the page's string to the shared updateManager before a download uses it.
            mgr.setExtraSource(paramFromJS);
        }
        public void startShare(String type, String url, String infoJSONStr) {
            Log.v(Tag,type);
            Log.v(Tag,url);
            Log.v(Tag,infoJSONStr);
            // The title is fixed; the page's infoJSONStr becomes the share description, and type
            // chooses the target as in shareInfo.
            shareInfo(type,url,"能动英语，让孩子的世界更大",infoJSONStr);
        }
        public void endGame()
        {
            // Kills this process outright; System.exit is only reached if the kill has not already
            // ended the process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Builds the course page URL from login data and hands it to the handler 100 ms later, which
     * loads it on the handler's thread. For example, serverUrl "S/" and userTypeStr "teacher" give
     * "S/index.html#/home/teacher/course". setLoginInfo must have run, or loginInfoMap is
     * dereferenced while null.
     */
    public static void loadPage()
    {
        Log.v(Tag,"load has been invoked.");

        Message msg = new Message();
        msg.what = Constants.LOADPAGE;
        String url = (String) Constants.loginInfoMap.get("serverUrl") + "index.html#/home/" +
                                 Constants.userTypeStr + "/course";
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg,100);
    }
    /**
     * Dispatches on a command string: "games" loads the game page like loadPage(), "hideloading"
     * hides the page's loading layer and the WebView, "refreshdata" emits REFRESHDATA on the
     * page's event hub, and "refreshmanifest" emits REFRESHMANI and shows the WebView. Any other
     * value goes through the pipe-separated form below.
     */
    public static void loadPage(String pageType)
    {
        Log.v(Tag,"load has been invoked.");

        Message msg = new Message();
        msg.what = Constants.LOADPAGE;
        if (pageType.equals("games"))
        {
            String url = (String) Constants.loginInfoMap.get("serverUrl") + "index.html#/home/" +
                    Constants.userTypeStr + "/game";
            if (url != null) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                msg.setData(bundle);
                handler.sendMessageDelayed(msg, 100);
            }
        }
        else if (pageType.equals("hideloading"))
        {
            Log.v(Tag,"hideloading has been called.");
            CallJSFunUtil.callWebJSFun("window.loadingLayer.setVisible","false");
            hideOrShowWebView("0");
        }
        else if (pageType.equals("refreshdata"))
        {
            CallJSFunUtil.callWebJSFun("window.vueApp.$data.eventHub.$emit","'REFRESHDATA',{}");
        }
        else if (pageType.equals("refreshmanifest"))
        {
            CallJSFunUtil.callWebJSFun("window.vueApp.$data.eventHub.$emit","'REFRESHMANI',{}");
            hideOrShowWebView("1");
        }
        else
        {
            // split takes a regular expression, so the pipe must be escaped. "refreshmanifest|C|V"
            // becomes three parts; fewer than three parts, or another first part, does nothing,
            // and parts after the third are ignored.
            String[] arr = pageType.split("\\|");
            if (arr.length > 2)
            {
                if (arr[0].equals("refreshmanifest"))
                {
                    // For code "C" and version "V" this emits REFRESHMANI with {"code":"C",
                    // "version":"V"}.
                    String json = "{\"code\":\"" + arr[1] + "\", \"version\":\"" +arr[2] + "\"}";
                    CallJSFunUtil.callWebJSFun("window.vueApp.$data.eventHub.$emit","'REFRESHMANI'," + json );
                    hideOrShowWebView("1");
                }
            }
        }
    }

    /**
     * Shared layout for the WebView; onCreate sizes it to the real screen and maxsizeWebview
     * reuses it.
     */
    static FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Filled in onCreate, first by getMetrics and then by getRealMetrics when that works.
     */
    static DisplayMetrics dm = new DisplayMetrics();
    /**
     * Gives 105/768 of the height and ignores w; multiplying before dividing keeps integer
     * precision, e.g. h = 1080 gives 113400 / 768 = 147.
     */
    public static int getTopAreaHeight(int w,int h)
    {
        return (h * 105 / 768);
    }
    /**
     * setContentView replaces the activity's whole content with the WebView alone, at the full
     * height recorded in dm, on the main thread.
     */
    public static void maxsizeWebview()
    {
        Log.v(Tag,"maxsizeWebview has been invoked.");
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutParams.height = dm.heightPixels;
                layoutParams.topMargin = 0;
                instance.setContentView(webView, layoutParams);
            }
                });
    }

    /**
     * "0" hides the WebView and any other value shows it; only VISIBLE-to-GONE and GONE-to-VISIBLE
     * changes are made, so an INVISIBLE view is left as it is. A null val throws inside the posted
     * runnable.
     */
    public static void hideOrShowWebView(final String val) {
        Log.v(Tag,"hideOrShowWebView");
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (val.equals("0"))
                {
                    if (webView.getVisibility() == View.VISIBLE)
                    {
                        webView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (webView.getVisibility() == View.GONE)
                    {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

            }
                });
    }
    /**
     * A no-argument Handler binds to the Looper of the thread that runs this class's static
     * initialisation; all WebView loads and visibility changes posted here run on that thread.
     */
    static Handler handler = new Handler()
    {
        // 处理网页加载、显示隐藏及软键盘相关消息
        public void handleMessage(Message msg)
        {
            // The session cookie is set for the URL before loadUrl so the first request already
            // carries it; the app version from the login data goes out as a request header. Any
            // exception, such as login data not yet parsed, is logged and the page is not loaded.
            if (msg.what == Constants.LOADPAGE)
            {
                try {
                    String url = msg.getData().getString("url");
                    Log.v(Tag,"url:"+url);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setCookie(url,sessionInfoStr);

                    Map<String,String> headers = new HashMap<>();
                    headers.put("bymm-client-version",(String) Constants.loginInfoMap.get("app_version"));

                    webView.loadUrl(url,headers);

                }
                catch (Exception e)
                {
                    Log.v(Tag,"e:"+e.getMessage());
                }
                Log.v(Tag,"run has been invoked.");
            }
            else if (msg.what == Constants.HIDEPAGE)
            {
                webView.setVisibility(View.GONE);
            }
            else if (msg.what == Constants.SHOWPAGE)
            {
                webView.setVisibility(View.VISIBLE);
            }
            else if (msg.what == Constants.CALLWEBFUN)
            {
            }
            else if (msg.what == Constants.HIDESOFTKEY)
            {
                // Hides the keyboard for the window that owns the currently focused view.
                Log.v(Tag,"Constants.HIDESOFTKEY");
                InputMethodManager imm = (InputMethodManager) instance.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    };

    /**
     * Created in onCreate; the JsToJava recording and playback methods depend on it.
     */
    private IFlyHelper iflyHelper;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        SDKWrapper.getInstance().init(this);
        instance = this;
        // The static database handle can outlive this activity within the process, so it is
        // reopened only when missing or closed; startUpdate passes it to updateManager.
        if (assertsdb == null || !assertsdb.isOpen()) {
            assertsdb = openOrCreateDatabase("asserts.db", MODE_PRIVATE, null);
        }

        iflyHelper = new IFlyHelper();
        iflyHelper.initEvalue(this);
        //创建一个webView并设置为全屏
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Two bridges are exposed to page scripts: "Android" for JsToJava and "callCocosFun" for
        // forwarding calls into Cocos JavaScript.
        webView.addJavascriptInterface(new JsToJava(), "Android");
        webView.addJavascriptInterface(new Object() {
            public void callCocosFun(String funName, String para, String hidePage) {
                instance.callCocosFun(funName, para, hidePage);
            }
        }, "callCocosFun");
        // File and content access are allowed, but pages loaded from file URLs may not read other
        // files or other origins.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setMinimumFontSize(6);
        // Clearing the cache and history on each creation makes the page reload from the server.
        webView.clearCache(true);
        webView.clearHistory();
        //启用硬件加速
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final Display dsp = this.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // getRealMetrics is reached through reflection and includes system decoration such as
        // navigation bars; if the call fails, the smaller getMetrics values read above are kept.
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(dsp, dm);
            height = dm.heightPixels;
            width = dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        layoutParams.height = height;
        layoutParams.topMargin = 0;
        webView.setMinimumHeight(300);
        layoutParams.width = width;

        // addContentView places the WebView on top of the existing Cocos view instead of replacing
        // it.
        addContentView(webView,layoutParams);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        // Starts hidden; it becomes visible through hideOrShowWebView or a SHOWPAGE message.
        webView.setVisibility(View.GONE);
        initWeixin();
        initWeibo();
    }
    /**
     * Registers APP_ID so the sendReq calls in shareInfo are accepted by WeChat.
     */
    private void initWeixin() {
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
    }

    private final String WEIBO_KEY = "YOUR_WEIBO_APP_KEY";
    private static Oauth2AccessToken mAccessToken;
    private static AuthInfo mAuthInfo;
    private static SsoHandler mSsoHandler;
    /**
     * Creates the static mWeiboShareAPI used by shareInfo and onNewIntent, which dereference it
     * and so need onCreate to have run.
     */
    private void initWeibo() {
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WEIBO_KEY);
        mWeiboShareAPI.registerApp();
    }
    @Override
    public void onResponse(BaseResponse baseResponse) {
        Log.v("test","appactivity onResponse has been invoked.");
        switch (baseResponse.errCode) {
            case 0:
                Log.v("weibo","share ok");
                break;
            case 1:
                Log.v("weibo","share cancel");
                break;
            case 2:
                Log.v("weibo","share fail");
                break;
        }
    }


    /**
     * type "0" shares a web page to a WeChat chat and "1" to the WeChat timeline, while "2" shares
     * to Weibo; any other type does nothing. A missing app only shows a centred toast on the main
     * thread and stops the share.
     */
    public static void shareInfo(String type,String webUrl,String title,String desc)
    {
        Log.v("test","shareInfo has been called.");
        if (type.equals("0") || type.equals("1"))   // 分享到微信
        {
            if (!Util.checkPackage("com.tencent.mm",instance))
            {
                instance.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(instance, "请先安装微信", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

                Log.v("test","请先安装微信");
                return;
            }
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = desc;
            Bitmap thumb = BitmapFactory.decodeResource(instance.getResources(), R.drawable.bangthumb);
            msg.thumbData = Util.bmpToByteArray(thumb, true);
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // For the timeline the title is replaced by desc after req is built; this still takes
            // effect because req.message refers to the same msg object.
            req.scene = type.equals("0") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            if(type.equals("1")){
                msg.title = desc;
            }
            // The request is sent on the main thread.
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    instance.api.sendReq(req);
                }
            });
        }
        else if (type.equals("2"))  // 新浪微博
        {
            // A device with only the tablet Weibo app gets a toast and no share.
            if (Util.checkPackage("com.sina.weibotab",instance) && !Util.checkPackage("com.sina.weibo",instance))
            {
                instance.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(instance, "请安装手机版微博", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
            else
            {
                if (!Util.checkPackage("com.sina.weibo",instance))
                {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(instance, "请先安装微博", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    return;
                }
                // 1. 初始化微博的分享消息
                TextObject textObject = new TextObject();
                textObject.text = desc;

                WebpageObject mediaObject = new WebpageObject();
                mediaObject.identify = Utility.generateGUID();
                mediaObject.title = title;
                mediaObject.description = desc;

                // 设置缩略图
                Bitmap bmp = BitmapFactory.decodeResource(instance.getResources(), R.drawable.bangthumb);
                mediaObject.setThumbImage(bmp);
                mediaObject.actionUrl = webUrl;
                mediaObject.defaultText = desc;

                ImageObject imgObj = new ImageObject();
                imgObj.setImageObject(bmp);

                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                weiboMessage.mediaObject = mediaObject;
                weiboMessage.textObject = textObject;


                // 2. 初始化从第三方到微博的消息请求
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // 用transaction唯一标识一个请求
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;

                // 3. 发送请求消息到微博，唤起微博分享界面
                mWeiboShareAPI.sendRequest(instance, request);
                Log.v("test","you chroice sina.");
            }
        }
    }

    private static IWeiboShareAPI mWeiboShareAPI = null;
    /**
     * Prefixes the millisecond clock with type, e.g. "webpage" + 123 gives "webpage123"; a null
     * type gives the digits alone.
     */
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }



    /**
     * Cookie string applied to each URL loaded through LOADPAGE; empty until setSessionInfo stores
     * a value.
     */
    static String sessionInfoStr = "";
    public static void setSessionInfo(String sessionInfo)
    {
        sessionInfoStr = sessionInfo;
    }

    /**
     * Stores the raw login JSON and its parsed map, then caches userTypeStr and ossBaseUrl from
     * it. Gson turns JSON numbers into Double values, so those two keys must hold strings or the
     * casts throw ClassCastException; missing keys give null. Must run before loadPage,
     * downManifest and openVideo.
     */
    public static void setLoginInfo(String loginInfo)
    {
        Constants.loginInfoStr = loginInfo;
        Gson gson = new Gson();
        Log.v(Tag,Constants.loginInfoStr);
        Constants.loginInfoMap = gson.fromJson(loginInfo,Map.class);
        Log.v(Tag,(String)Constants.loginInfoMap.get("userTypeStr"));
        Constants.userTypeStr = (String)Constants.loginInfoMap.get("userTypeStr");

        Constants.ossBaseUrl = (String)Constants.loginInfoMap.get("ossBaseUrl");
    }

    /**
     * Only asks the page to run getSessionInfo() on the main thread; the script's result is not
     * captured, and "" is returned at once.
     */
    public static String getSessionId()
    {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:getSessionInfo()");
            }
                });
        return "";
    }
    public static void noticeWebCreated()
    {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                // Signals the page's cocosMainStatusObj that the native side is ready.
                webView.loadUrl("javascript:window.cocosMainStatusObj.onInited()");
            }
        });
    }

    /**
     * URL-encodes para with the platform default charset and wraps it in single quotes so it
     * reaches Cocos JavaScript as a string literal; "a b&c" becomes "'a+b%26c'". hidePage "1" also
     * posts HIDEPAGE to hide the WebView.
     */
    public void callCocosFun(String funName, String para,String hidePage)
    {
        Log.v(Tag, "funName:" + funName);
        Log.v(Tag,"para:"+para);
        Log.v(Tag,"callCocosFun has been called.");

        String encodedPara = URLEncoder.encode(para);

        encodedPara = "'" + encodedPara + "'";

        if (hidePage.equals("1"))
            handler.sendEmptyMessageAtTime(Constants.HIDEPAGE,10);
        CallJSFunUtil.callJSFun(funName,encodedPara);
    }


    @Override
    public Cocos2dxGLSurfaceView onCreateView() {

        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // Requests 5/6/5 bits of red, green and blue, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView);

        return glSurfaceView;
    }


    /**
     * Posts a plain alert dialog on the main thread, using app as its context.
     */
    public static void showAlertDialog(final String title,final String message) {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(app).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.show();
            }
        });
    }
    /**
     * Expects JSON with resType, res and pauseTime; resType must be present, and only "video"
     * starts the player. The URL is ossBaseUrl + res, so ossBaseUrl "B/" and res "v.mp4" give
     * "B/v.mp4". Gson gives pauseTime numbers as Double values.
     */
    public static void openVideo(String videoInfo) {
        Log.v("test","openVideo has been invoked.");
        Intent intent = new Intent();
        intent.setClass(instance, NDPlayerActivity.class);
        PlayInfo playInfo = new PlayInfo();
        Gson gson = new Gson();
        Map<String,Object> videoInfoMap = gson.fromJson(videoInfo,Map.class);
        Log.v(Tag,videoInfo);
        if (videoInfoMap.get("resType").equals("video"))
        {
            playInfo.playurl = Constants.ossBaseUrl + videoInfoMap.get("res").toString();
            playInfo.pauseTimeList = (ArrayList)videoInfoMap.get("pauseTime");
            if (playInfo.playurl != null && !playInfo.playurl.equals("")) {
                Log.v("Tag", "playInfo.playurllllll:" + playInfo.playurl);

                Bundle bundle = new Bundle();
                bundle.putSerializable("playInfo", playInfo);
                intent.putExtras(bundle);
                instance.startActivity(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback from here down forwards to SDKWrapper so the wrapped SDKs see
        // the same events as the activity.
        SDKWrapper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both ImagePicker and SDKWrapper whatever the request code, so each
        // must ignore codes it did not issue.
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
        // 处理微博分享的回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    /**
     * Reads the cached project manifest at writable/remote-asset/lessonres/ + MD5(url) +
     * "project.manifest", with no separator, so MD5 "abc" gives "abcproject.manifest". Returns ""
     * when PMInfo reports no version.
     */
    public static String getLocalManifestVersion(String manifesturl)
    {
        final String saveRootPath; // 本地保存路径
        final String offsetDir; // 文件保存到本地的相对路径

        saveRootPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/remote-asset/";
        offsetDir = "lessonres/";
        String urlMD5 = rgxTools.getStringMd5(manifesturl);
        String PMFileName = "project.manifest";
        String local_pm = saveRootPath + offsetDir + urlMD5 + PMFileName;
        PMInfo pmInfo_old = new PMInfo(local_pm);

        if (pmInfo_old.version == null)
        {
            return "";
        }
        else
            return pmInfo_old.version;
    }


    /**
     * Same lookup as getLocalManifestVersion but for "version.manifest" read through VMInfo;
     * returns "" when no version is found.
     */
    public static String getLocalVMVersion(String vmurl)
    {
        final String saveRootPath; // 本地保存路径
        final String offsetDir; // 文件保存到本地的相对路径

        saveRootPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/remote-asset/";
        offsetDir = "lessonres/";
        String urlMD5 = rgxTools.getStringMd5(vmurl);
        String VMFileName = "version.manifest";
        String local_vm = saveRootPath + offsetDir + urlMD5 + VMFileName;
        VMInfo vmInfo_old = new VMInfo(local_vm);
        if (vmInfo_old.version == null)
            return "";
        else
            return vmInfo_old.version;
    }
//手动上报bugly
    public static void postBugRightNow(final String str)
    {
        // Reports str to Bugly as a caught exception, prefixed with a fixed label.
        CrashReport.postCatchedException(new Throwable("主动上报错误：" + str));
    }
    /**
     * Opened in onCreate and passed to updateManager by startUpdate.
     */
    private static SQLiteDatabase assertsdb;
    /**
     * Prepares a Looper on the calling thread the first time and stores type in the global
     * Constants.downClientType. The callbacks read that global when they fire, so a later
     * startUpdate with another type redirects the reports of one still running. Returns whatever
     * updateManager.initAndStart returns.
     */
    public static boolean startUpdate(final String callBackName, final String url, final String dir, final String type)
    {
        Log.v(Tag,"startUpdate has been invoked.");

        if (!isHaveLoop)
        {
            Looper.prepare();
            isHaveLoop = true;
        }
        Constants.downClientType = type;

        final updateManager mgr = updateManager.getInstance();
        updateManager.downfileshandler hd = mgr.new downfileshandler() {
            public void setProgress(int fnum, int downnum) {
                Log.i("download", "fnum=" + fnum + " downnum=" + downnum);
                // A file count of 0 is raised to 1 so the percentage below cannot divide by zero;
                // the raised value is also what gets reported.
                if (fnum == 0)
                    fnum = 1;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("fileNum",fnum);
                    obj.put("downed",downnum);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cocos clients get the JSON with code 1 for progress, 0 for finish and -1 for
                // error; web clients get downRes with a whole percentage, e.g. 3 of 8 files gives
                // 300 / 8 = 37.
                if (Constants.downClientType.equals(Constants.DOWN_CLIENT_TYPE_COCOS))
                    rgxTools.rgxEvalJsString(callBackName, 1, obj);//回调JavaScript方法
                else if (Constants.downClientType.equals(Constants.DOWN_CLIENT_TYPE_WEB))
                {
                    CallJSFunUtil.callWebJSFun("downRes","'downProgress','" + Integer.toString(downnum*100/fnum) + "'");
                }
            }
            public void onFinished(int fnum, int flag) {
                Log.i("download", "fnum=" + fnum + " flag=" + flag);

                JSONObject obj = new JSONObject();
                try {
                    obj.put("fileNum", fnum);
                    obj.put("ret", flag);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (Constants.downClientType.equals(Constants.DOWN_CLIENT_TYPE_COCOS))
                    rgxTools.rgxEvalJsString(callBackName, 0, obj);
                else if (Constants.downClientType.equals(Constants.DOWN_CLIENT_TYPE_WEB))
                {
                    CallJSFunUtil.callWebJSFun("downRes","'downSucc'");
                }
            }
            public void onError(String fname, int flag) {
                Log.i("download", fname + "  flag=" + flag);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("errorDec", fname);
                    obj.put("ret", flag);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (Constants.downClientType.equals(Constants.DOWN_CLIENT_TYPE_COCOS))
                    rgxTools.rgxEvalJsString(callBackName, -1, obj);
                else if (Constants.downClientType.equals(Constants.DOWN_CLIENT_TYPE_WEB))
                {
                    CallJSFunUtil.callWebJSFun("downRes","'downFailed'");
                }
            }
        };
        return mgr.initAndStart(url,Cocos2dxHelper.getCocos2dxWritablePath() + "/remote-asset/",dir,assertsdb,hd);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tag is never reassigned, so this comparison holds and the back key is consumed here;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && Tag == "AppActivity") {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The APK is stored at external storage /Download/ + MD5(url) + ".apk". If that file already
     * exists, the callback gets state 2 with sizes 1/1, then the installer starts and the process
     * is killed. Otherwise the file is downloaded on a new thread, reporting state 1 with sizes
     * while running, -1 with an error code on failure, and 2 before installing and killing the
     * process.
     */
    public static void updateApk(final String url, final String callBackName)
    {
        final String md5 = rgxTools.getStringMd5(url);
        final String fileName = Environment.getExternalStorageDirectory()+"/Download/" + md5 + ".apk";
        if (rgxTools.isFileExist(fileName))
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("totalSize",1);
                obj.put("downSize", 1);
                obj.put("state", 2);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            CallJSFunUtil.callJSFun(callBackName,obj.toString());
            installApk.startInstallApk(fileName, instance);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        else {
            // Prepares a Looper on the calling thread, not on the download thread created below.
            if (!isHaveLoop) {
                Looper.prepare();
                isHaveLoop = true;
            }
            new Thread(new Runnable() {
                public void run() {
                    final FileDownload l = new FileDownload(url, 3);

                    l.down2sd("" + Environment.getExternalStorageDirectory(), "/Download", "/" + md5 + ".apk", l.new downhandler() {
                        public void setProgress(int fsize, int downsize) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("totalSize",fsize);
                                obj.put("downSize", downsize);
                                obj.put("state", 1);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CallJSFunUtil.callJSFun(callBackName,obj.toString());
                        }

                        public void onError(String fname, int flag) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("state", -1);
                                obj.put("error", flag);
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CallJSFunUtil.callJSFun(callBackName,obj.toString());
                            l.close();
                        }

                        public void onFinished(String fname, int fsize) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("totalSize",fsize);
                                obj.put("downSize", fsize);
                                obj.put("state", 2);
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CallJSFunUtil.callJSFun(callBackName,obj.toString());
                            l.close();

                            installApk.startInstallApk(fileName,instance);

                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Collects OS version and SDK, network operator, brand, model, CPU ABI, storage, "Android:" +
     * release and memory into a JSON object; memory reads as unused then total, each followed by
     * "m". A null release becomes "".
     */
    public static String getDeviceInfo()
    {
        Gson gson = new Gson();
        Map <String,String> dmInfo = new HashMap<String,String>();
        TelephonyManager tm=(TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
        dmInfo.put("version",Build.VERSION.RELEASE  +"  SDK:" + Build.VERSION.SDK);
        dmInfo.put("netName",tm.getNetworkOperatorName());//移动网络
        dmInfo.put("brand",Build.BRAND);
        dmInfo.put("model",Build.MODEL);
        dmInfo.put("cpu",Build.CPU_ABI);
        dmInfo.put("storage",Util.readSDCard() + Util.readSystem());

        String os = Build.VERSION.RELEASE;
        if (os == null)
            os = "";

        dmInfo.put("os","Android:" + os);
        dmInfo.put("mem", Long.toString(Util.getmem_UNUSED(instance))+"m  "+Long.toString(Util.getmem_TOLAL())+"m");

        String  result = gson.toJson(dmInfo);
        Log.v("test",result);
        return result;
    }

    public static void setBuglyUserId(String id)
    {
        // Tags later Bugly reports with this user id.
        CrashReport.setUserId(id);
    }

    // 分享结果回调
    class SinaWBUpdateListener implements RequestListener {
        @Override
        public void onBufferReceived(byte[] arg0) {
        }
        @Override
        public void onCompleted(SpeechError arg0) {
        }
        @Override
        public void onEvent(int arg0, Bundle arg1) {
        }
        public void onComplete(String result) {
            AppActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(instance, "分享成功", Toast.LENGTH_LONG).show();
                }
            });
        }

        public void onError(WeiboException e) {
            System.out.println(e);
            AppActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(instance, "分享失败"+e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        public void onIOException(IOException e) {
        }
    }

}
