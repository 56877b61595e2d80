/*
 * Drives AppActivity the way its two callers do: Cocos through static methods run on the GL
 * thread, and the page through the Android and callCocosFun interfaces of the hidden WebView.
 * Tests cover startup wiring and page loads after login with the session cookie and client-version
 * header. They also cover page calls reaching the log, Cocos and the view, plus sharing,
 * device-info JSON, dialogs, restart, the back key and the keyboard. Results are read from
 * Robolectric shadows: the last loaded URL, logs, started intents, toasts and process kills.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.cyviren.orthographiccipher.WBShareActivity;
import com.cyviren.orthographiccipher.msc.IFlyHelper;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class AppActivityTest extends AppTestBase {

    /**
     * Page URLs below are built from serverUrl and userTypeStr, and app_version becomes the
     * client-version header.
     */
    static final String LOGIN = "{\"serverUrl\":\"http://127.0.0.1:9/app/\",\"userTypeStr\":\"student\","
            + "\"ossBaseUrl\":\"http://127.0.0.1:9/oss/\",\"app_version\":\"2.1.0\"}";

    @Test
    public void startShowsEngineViewAndHiddenWebViewWithBothBridges() {
        View content = activity.findViewById(android.R.id.content);
        // The engine's GL view is the content frame's first child, and the WebView is added to the
        // same frame, hidden until asked for.
        assertTrue(((android.view.ViewGroup) content).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertSame(content, AppActivity.webView.getParent());
        assertEquals(View.GONE, AppActivity.webView.getVisibility());
        assertNotNull(shadowOf(AppActivity.webView).getJavascriptInterface("Android"));
        Object cocosBridge = shadowOf(AppActivity.webView).getJavascriptInterface("callCocosFun");
        assertNotNull(cocosBridge);
        assertFalse("the page reaches callCocosFun alone, not the activity", cocosBridge instanceof AppActivity);
        // Startup creates asserts.db; AppTestBase clears the static handle so each test opens it
        // anew.
        assertTrue(activity.getDatabasePath("asserts.db").exists());
        assertFalse(IFlyHelper.mGetIsEvaluatorStart());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "register app"));
        // Runs the rest of the lifecycle so teardown after a full startup is exercised too.
        controller.pause().stop().destroy();
    }

    @Test
    public void loginThenPagesLoadWithSessionAndClientVersion() throws Exception {
        // Login info must be set before loadPage, which builds serverUrl + index.html#/home/ +
        // userTypeStr + /course.
        cocos(() -> {
            AppActivity.setLoginInfo(LOGIN);
            AppActivity.setSessionInfo("sid=42");
            AppActivity.loadPage();
        });
        String course = "http://127.0.0.1:9/app/index.html#/home/student/course";
        awaitPage(course);
        // The extra header carries app_version from the login JSON.
        assertEquals("2.1.0", shadowOf(AppActivity.webView).getLastAdditionalHttpHeaders().get("bymm-client-version"));
        // The session string is stored as a cookie for the page URL.
        assertEquals("sid=42", CookieManager.getInstance().getCookie(course));
        // A name selects the route: "games" loads the game route.
        cocos(() -> AppActivity.loadPage("games"));
        awaitPage("http://127.0.0.1:9/app/index.html#/home/student/game");

        // Pipe-separated commands become script URLs: refreshmanifest|c7|1.2 emits an event with
        // code and version, and the WebView becomes visible.
        cocos(() -> AppActivity.loadPage("refreshmanifest|c7|1.2"));
        awaitPage("javascript:window.vueApp.$data.eventHub.$emit('REFRESHMANI',{\"code\":\"c7\", \"version\":\"1.2\"})");
        assertEquals(View.VISIBLE, AppActivity.webView.getVisibility());
        // The hiding happens later on the main looper, so the test waits for it instead of
        // asserting at once.
        cocos(() -> AppActivity.loadPage("hideloading"));
        awaitPage("javascript:window.loadingLayer.setVisible(false)");
        await("page hidden", () -> AppActivity.webView.getVisibility() == View.GONE);

        cocos(() -> AppActivity.getSessionId());
        awaitPage("javascript:getSessionInfo()");
        cocos(AppActivity::noticeWebCreated);
        awaitPage("javascript:window.cocosMainStatusObj.onInited()");
        // An argument of "1" shows the view.
        cocos(() -> AppActivity.hideOrShowWebView("1"));
        await("page shown", () -> AppActivity.webView.getVisibility() == View.VISIBLE);
        // maxsizeWebview sets the layout height to the display height in pixels.
        cocos(AppActivity::maxsizeWebview);
        await("page full height", () -> AppActivity.webView.getLayoutParams().height
                == activity.getResources().getDisplayMetrics().heightPixels);
    }

    @Test
    public void pageCallsReachLogCocosAndView() throws Throwable {
        cocos(() -> AppActivity.setLoginInfo(LOGIN));
        // Page calls run on a bridge thread; jsMethod writes its text under the AppActivity log
        // tag.
        page("Android", "jsMethod", "hello from page");
        assertTrue(logged("AppActivity", "hello from page"));
        // loadMainScene makes Cocos receive onWebViewLoadFinished(0).
        page("Android", "loadMainScene");
        awaitCocos("onWebViewLoadFinished(0)");
        page("Android", "hideOrShow", "1");
        await("page shown", () -> AppActivity.webView.getVisibility() == View.VISIBLE);
        // getPersonalInfo returns exactly the login JSON string set earlier.
        assertEquals(LOGIN, page("Android", "getPersonalInfo"));

        // Arguments are form-encoded before reaching Cocos (space becomes +, & becomes %26), and
        // afterwards the WebView is hidden.
        page("callCocosFun", "callCocosFun", "g_onWeb", "a b&c", "1");
        awaitCocos("g_onWeb('a+b%26c')");
        await("page hidden", () -> AppActivity.webView.getVisibility() == View.GONE);

        // endGame calls System.exit, which trapExit turns into Exited; both status 0 and a killed
        // process are expected.
        trapExit();
        assertThrows(Exited.class, () -> page("Android", "endGame"));
        assertEquals(0, (int) exits.get(0));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void shareAsksForMissingAppsAndSendsToWeibo() throws Throwable {
        // With the messaging package not installed, share type 0 only shows a toast; once it is
        // installed, type 1 sends a request that appears in that SDK's log tag.
        cocos(() -> AppActivity.shareInfo("0", "http://127.0.0.1:9/s", "title", "desc"));
        await("toast", () -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));

        install("com.tencent.mm");
        cocos(() -> AppActivity.shareInfo("1", "http://127.0.0.1:9/s", "title", "desc"));
        await("WeChat request", () -> logged("MicroMsg.SDK.WXApiImplV10", "sendReq"));

        install("com.sina.weibo");
        // Type 2 from the page starts the com.sina.weibo share action, with the page's text as
        // description and the URL as link.
        page("Android", "startShare", "2", "http://127.0.0.1:9/s", "lesson one");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeiboShareSDK.ACTION_SHARE, share.getAction());
        assertEquals("com.sina.weibo", share.getPackage());
        assertEquals("lesson one", share.getStringExtra("description"));
        assertEquals("http://127.0.0.1:9/s", share.getStringExtra("link"));

        // A new intent carrying error code 1 is logged as a cancelled share.
        controller.newIntent(new Intent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 1));
        assertTrue(logged("weibo", "share cancel"));
        // WBShareActivity is finishing as soon as it is set up.
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());
    }

    @Test
    public void deviceInfoIsJsonOfTheDevice() throws Exception {
        // getDeviceInfo returns a JSON string; mem holds two numbers with an m suffix, two spaces
        // apart, the second nonzero.
        JSONObject info = new JSONObject(cocosValue(AppActivity::getDeviceInfo));
        for (String key : new String[]{"version", "netName", "brand", "model", "cpu"}) {
            assertTrue(key, info.has(key));
        }
        assertTrue(info.getString("storage").startsWith("SD total:"));
        assertTrue(info.getString("storage").contains("System total:"));
        assertTrue(info.getString("os").startsWith("Android:"));
        assertTrue(info.getString("mem"), info.getString("mem").matches("\\d+m  [1-9]\\d*m"));
    }

    @Test
    public void dialogRestartBackAndFocus() throws Exception {
        cocos(() -> AppActivity.showAlertDialog("Note", "Lesson saved"));
        // The dialog is built on the UI thread, so the test polls for it.
        await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note", shadowOf(dialog).getTitle().toString());
        assertEquals("Lesson saved", shadowOf(dialog).getMessage().toString());

        // restartApp starts AppActivity with CLEAR_TOP and then kills the process.
        cocos(AppActivity::restartApp);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Back is consumed and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Gaining window focus must hide a soft keyboard that was shown.
        imm.showSoftInput(activity.getCurrentFocus(), 0);
        controller.windowFocusChanged(true);
        await("keyboard hidden", () -> !shadowOf(imm).isSoftInputVisible());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with one signature so the app's checks for installed apps find it.
        info.signatures = new Signature[]{new Signature(new byte[]{1})};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * True when any log line under the tag contains the text, so tests can see messages written by
     * the app and its SDKs.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

}
