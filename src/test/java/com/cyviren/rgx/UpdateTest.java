/*
 * Tests resource and APK updates against a LocalServer that is started before each test and closed
 * after it. publish puts a project manifest and a version manifest on the server, and update calls
 * AppActivity.startUpdate for the lessonres folder. Results are checked in the rgx.dispatchEvent
 * scripts sent to Cocos, in files under filesDir/remote-asset/lessonres, in the asset database and
 * in the requests the server received.
 */
package com.cyviren.rgx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends AppTestBase {

    /**
     * Every updater event reaches Cocos as this script, followed by the callback name with
     * _onSuccess, _onProgress or _onFailed.
     */
    static final String RGX = "var rgx=require('rgx');rgx.dispatchEvent('";
    LocalServer server;
    String versionUrl;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
        versionUrl = server.url("/res/version.manifest");
    }

    @After
    public void stopServer() {
        server.close();
    }

    void publish(String version, String assets) {
        // packageUrl points at /res/pkg, so the asset "a/b.mp3" is fetched from /res/pkg/a/b.mp3.
        server.files.put("/res/project.manifest", ("{\"version\":\"" + version + "\",\"packageUrl\":\""
                + server.url("/res/pkg") + "\",\"searchPaths\":[],\"assets\":" + assets + "}").getBytes());
        server.files.put("/res/version.manifest", ("{\"version\":\"" + version + "\"}").getBytes());
    }

    void update(String callBack) throws Exception {
        // startUpdate, run on the Cocos side, must return true to show that the update was
        // accepted.
        assertTrue(cocosValue(() -> AppActivity.startUpdate(callBack, versionUrl, "lessonres", "cocos")));
    }

    String saved(String path) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "remote-asset/lessonres/" + path).toPath()));
    }

    @Test
    public void lessonResourcesAreDownloadedRecordedAndReported() throws Throwable {
        publish("1.0.1", "{\"a/b.mp3\":{\"md5\":\"m1\"}}");
        server.files.put("/res/pkg/a/b.mp3", "sound b".getBytes());
        update("lesson");
        // A single downloaded asset gives fileNum 1 and ret 0.
        assertEquals(RGX + "lesson_onSuccess','{\"fileNum\":1,\"ret\":0}');", awaitCocos(RGX + "lesson_onSuccess"));
        assertTrue(cocosCalls().contains(RGX + "lesson_onProgress','{\"fileNum\":1,\"downed\":1}');"));
        assertEquals("sound b", saved("a/b.mp3"));
        dbItem item = new dbItem();
        item.filePath = "a/b.mp3";
        // The manifest's md5 is stored for each file path.
        assertEquals("m1", dataBaseManager.getInstance().searchOneItem(item).MD5);
        assertEquals("1.0.1", AppActivity.getLocalVMVersion(versionUrl));
        assertEquals("1.0.1", AppActivity.getLocalManifestVersion(versionUrl));

        // With ossBaseUrl at the server root, the page's relative "res/version.manifest" resolves
        // on the server.
        cocos(() -> AppActivity.setLoginInfo("{\"ossBaseUrl\":\"" + server.url("/") + "\",\"userTypeStr\":\"s\"}"));
        publish("1.0.2", "{\"a/b.mp3\":{\"md5\":\"m1\"}}");
        server.files.put("/res/pkg/v/c.mp3", "sound c".getBytes());
        // The page supplies the asset list through setDownTmp; downManifest then fetches v/c.mp3
        // and reports downSucc through downRes.
        page("Android", "setDownTmp", "{\"v/c.mp3\":{\"md5\":\"m3\"}}");
        page("Android", "downManifest", "lesson", "res/version.manifest", "1.0.2");
        awaitPage("javascript:downRes('downSucc')");
        assertEquals("sound c", saved("v/c.mp3"));
        assertEquals("1.0.2", AppActivity.getLocalManifestVersion(versionUrl));
    }

    @Test
    public void unchangedAndEscapingAssetsAreNotDownloaded() throws Exception {
        publish("1.0.1", "{\"a/b.mp3\":{\"md5\":\"m1\"}}");
        server.files.put("/res/pkg/a/b.mp3", "sound b".getBytes());
        update("first");
        awaitCocos(RGX + "first_onSuccess");

        // a/b.mp3 keeps its md5 and is skipped, c.mp3 is new and is fetched, and "../../x.mp3"
        // would leave the resource folder, so it is neither requested nor written; fileNum counts
        // only c.mp3.
        publish("1.0.2", "{\"a/b.mp3\":{\"md5\":\"m1\"},\"c.mp3\":{\"md5\":\"m2\"},\"../../x.mp3\":{\"md5\":\"m9\"}}");
        server.files.put("/res/pkg/c.mp3", "sound c".getBytes());
        // Clearing the log leaves only the second update's requests to check.
        server.requests.clear();
        update("second");
        assertEquals(RGX + "second_onSuccess','{\"fileNum\":1,\"ret\":0}');", awaitCocos(RGX + "second_onSuccess"));
        assertTrue(server.requests.contains("GET /res/pkg/c.mp3"));
        assertFalse(server.requests.contains("GET /res/pkg/a/b.mp3"));
        assertFalse(server.requests.toString().contains("x.mp3"));
        assertFalse(new File(activity.getFilesDir(), "x.mp3").exists());
    }

    @Test
    public void aFailedAssetIsTriedAgainThenReportedFailed() throws Exception {
        publish("1.0.1", "{\"a.mp3\":{\"md5\":\"m1\"}}");
        server.files.put("/res/pkg/a.mp3", "sound a".getBytes());
        // The server fails this path twice before the asset is finally saved.
        server.failures.put("/res/pkg/a.mp3", 2);
        update("retry");
        awaitCocos(RGX + "retry_onSuccess");
        assertEquals("sound a", saved("a.mp3"));

        // it's.mp3 is not on the server, so the update fails with ret 3; the reported path must
        // escape the apostrophe and the slash inside the single-quoted script.
        publish("1.0.2", "{\"it's.mp3\":{\"md5\":\"m2\"}}");
        update("gone");
        String failed = awaitCocos(RGX + "gone_onFailed");
        assertTrue(failed, failed.contains("\"ret\":3"));
        assertTrue("the quote is escaped in the script: " + failed, failed.contains("\\/it\\'s.mp3.tmp"));
    }

    @Test
    public void updateFromTheProjectManifestEndsWithItsAssets() throws Exception {
        String projectUrl = server.url("/res/project.manifest");
        // The local manifest folder is named by the MD5 of the manifest URL; a version manifest
        // for 1.0.1 is stored there before the update.
        String local = "remote-asset/lessonres/" + rgxTools.getStringMd5(projectUrl);
        write(new File(activity.getFilesDir(), local + "version.manifest"), "{\"version\":\"1.0.1\"}".getBytes());
        publish("1.0.1", "{\"a.mp3\":{\"md5\":\"m1\"}}");
        server.files.put("/res/pkg/a.mp3", "sound a".getBytes());
        server.failures.put("/res/pkg/a.mp3", 2);
        assertTrue(cocosValue(() -> AppActivity.startUpdate("pm", projectUrl, "lessonres", "cocos")));
        assertEquals(RGX + "pm_onSuccess','{\"fileNum\":1,\"ret\":0}');", awaitCocos(RGX + "pm_onSuccess"));
        assertEquals("sound a", saved("a.mp3"));

        // A project manifest with no assets gives fileNum 0 and ret 1, yet version 1.0.2 is still
        // recorded.
        server.files.put("/res/project.manifest", "{\"version\":\"1.0.2\"}".getBytes());
        assertTrue(cocosValue(() -> AppActivity.startUpdate("bare", projectUrl, "lessonres", "cocos")));
        assertEquals(RGX + "bare_onSuccess','{\"fileNum\":0,\"ret\":1}');", awaitCocos(RGX + "bare_onSuccess"));
        assertEquals("1.0.2", AppActivity.getLocalManifestVersion(projectUrl));
    }

    @Test
    public void apkIsDownloadedAndInstalledThenTheAppEnds() throws Exception {
        server.files.put("/app.apk", new byte[5000]);
        String url = server.url("/app.apk");
        // trapExit catches the app's exit so the test can go on and read the codes in exits.
        trapExit();
        cocos(() -> AppActivity.updateApk(url, "g_apk"));
        awaitCocos("g_apk({\"totalSize\":5000,\"downSize\":5000,\"state\":2})");
        await("app end", () -> exits.contains(0));
        // An earlier progress call with 2048 of 5000 bytes and state 1 comes before the final
        // state 2.
        assertTrue(cocosCalls().contains("g_apk({\"totalSize\":5000,\"downSize\":2048,\"state\":1})"));
        // The APK is saved under Download, named by the MD5 of its URL.
        File apk = new File(storage, "Download/" + rgxTools.getStringMd5(url) + ".apk");
        assertEquals(5000, apk.length());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Besides exiting with code 0, the app also kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
