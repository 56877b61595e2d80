/*
 * Checks uploads of recorded PCM and other files to a storage bucket served by a LocalServer on
 * this machine, which initOss starts before each test and points the app at with bucket "lessons".
 * Each test writes files under the external storage and starts an upload the way Cocos or the page
 * would. It then waits for the script Cocos receives or the URL the page loads, and reads back
 * what the server stored. The server's putStatus decides whether an upload succeeds, so a test
 * that raises it must set it back to 200 before an upload it expects to pass.
 */
package com.cyviren.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.Headers;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssUtilTest extends AppTestBase {

    /**
     * Created fresh in initOss and stopped in stopServer, so its requests and puts hold only what
     * the current test sent.
     */
    LocalServer server;

    @Before
    public void initOss() throws Exception {
        server = new LocalServer();
        // Runs on the GL thread as Cocos would; url("") gives the server's root address, and
        // "lessons" is the bucket, which is why every stored path begins with /lessons/.
        cocos(() -> AppActivity.initOSS(server.url(""), "lessons"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Counts every PUT to a path, retries included, because requests notes each request while puts
     * keeps only the last body per path.
     */
    long puts(String path) {
        return server.requests.stream().filter(("PUT " + path)::equals).count();
    }

    @Test
    public void pcmIsUploadedAsSignedWaveAndCocosOrPageIsTold() throws Throwable {
        File pcm = write(new File(storage, "msc/u_1.pcm"), new byte[100]);
        cocos(() -> OssUtil.upFile(pcm.getPath(), "pcm/"));
        awaitCocos("g_onUpFileSuccess()");
        byte[] body = server.puts.get("/lessons/pcm/u_1.wav");
        // 100 bytes of PCM plus a 44-byte wave header gives 144, and the .pcm name became .wav in
        // the key.
        assertEquals(144, body.length);
        assertEquals("RIFF", new String(body, 0, 4, StandardCharsets.US_ASCII));
        // Progress names the key as fileName with both counts at the full 144 bytes; the slash is
        // escaped as JSON prints it.
        awaitCocos("g_callJsUploadProgress({\"fileName\":\"pcm\\/u_1.wav\",\"curData\":144,\"totalData\":144})");
        Headers headers = server.exchanges.get("/lessons/pcm/u_1.wav").getRequestHeaders();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("YOUR_OSS_SECRET_KEY".getBytes(), "HmacSHA1"));
        // Rebuilds the signed string from the verb, an empty Content-MD5, the raw/binary content
        // type, the Date header the client sent, and /bucket/key. Its HMAC-SHA1, Base64 without
        // line breaks, must follow the access key in Authorization.
        String signed = "PUT\n\nraw/binary\n" + headers.getFirst("Date") + "\n/lessons/pcm/u_1.wav";
        assertEquals("OSS YOUR_OSS_ACCESS_KEY:" + Base64.encodeToString(mac.doFinal(signed.getBytes()), Base64.NO_WRAP),
                headers.getFirst("Authorization"));
        // getFileSize takes a bare name and expects 144, the wave size, not the 100 bytes on disk.
        assertEquals(144, OssUtil.getFileSize("u_1.pcm"));

        // The custom-callback variant reports success by calling the given function name with no
        // arguments.
        cocos(() -> OssUtil.upFileCusCallBack(pcm.getPath(), "cus/", "g_upOk", "g_upFail"));
        awaitCocos("g_upOk()");
        // A 403 answer to PUT makes the plain upload report g_onUpFileFailure.
        server.putStatus = 403;
        cocos(() -> OssUtil.upFile(pcm.getPath(), "pcm/"));
        awaitCocos("g_onUpFileFailure()");

        server.putStatus = 200;
        // The page passes a bare file name and folder as JSON plus a callback name; '0' means
        // success, and a single PUT shows there was no retry.
        page("Android", "webUpLoadOssFile", "{\"filePath\":\"u_1.pcm\",\"pcmOssPath\":\"web/\"}", "onUp");
        awaitPage("javascript:onUp('0')");
        assertEquals(1, puts("/lessons/web/u_1.wav"));
    }

    @Test
    public void webUploadReportsFailureAfterThreeTries() throws Throwable {
        write(new File(storage, "msc/u_2.pcm"), new byte[10]);
        // With every PUT answered 500, the page upload tries three times, then calls back with
        // '1'.
        server.putStatus = 500;
        page("Android", "webUpLoadOssFile", "{\"filePath\":\"u_2.pcm\",\"pcmOssPath\":\"web/\"}", "onUp");
        awaitPage("javascript:onUp('1')");
        assertEquals(3, puts("/lessons/web/u_2.wav"));
        // getFilePathFromName turns a bare name back into a full path that upFile accepts.
        cocos(() -> OssUtil.upFile(OssUtil.getFilePathFromName("u_2.pcm"), "web/"));
        awaitCocos("g_onUpFileFailure()");
    }

    @Test
    public void aMissingFileFailsTheCallerAndHasNoSize() throws Exception {
        String[] failed = new String[1];
        cocos(() -> OssUtil.upFile(OssUtil.getFilePathFromName("none.pcm"), "k/", new IUploadFileCallback() {
            public void onSuccCallbck(String key) {
            }

            public void onFailCallback(String key) {
                failed[0] = key;
            }
        }));
        // Even for a missing file the failure carries the key (folder plus .wav name), and the
        // test expects it by the time the GL-thread call returns.
        assertEquals("k/none.wav", failed[0]);
        // A missing file reports size 0 rather than throwing.
        assertEquals(0, (int) cocosValue(() -> OssUtil.getFileSize("none.pcm")));
    }

    @Test
    public void onlyPcmFilesGetTheWaveNameAndHeader() throws Exception {
        File pcm = write(new File(storage, "msc/s_3.pcm"), new byte[10]);
        File jpg = write(new File(storage, "msc/h.jpg"), new byte[]{7, 8, 9});
        cocos(() -> OssUtil.upFile(pcm.getPath(), "k/"));
        cocos(() -> OssUtil.upFile(jpg.getPath(), "k/"));
        cocos(() -> OssUtil.upFileCusCallBack(pcm.getPath(), "c/", "g_ok", "g_fail"));
        // The test does not wait between the three uploads, so it polls until all three bodies are
        // stored.
        await("three uploads", () -> server.puts.size() == 3);
        // 10 bytes of PCM plus the 44-byte header gives 54.
        assertEquals(54, server.puts.get("/lessons/k/s_3.wav").length);
        // A non-PCM file keeps its name and its bytes unchanged.
        assertArrayEquals(new byte[]{7, 8, 9}, server.puts.get("/lessons/k/h.jpg"));
        // The custom-callback upload adds the header too but keeps the .pcm name.
        assertEquals(54, server.puts.get("/lessons/c/s_3.pcm").length);
    }

    @Test
    public void waveHeaderDescribesSixteenKilohertzMonoPcm() throws Exception {
        // 32000 bytes is one second of 16 kHz 16-bit mono, which makes each header field easy to
        // check.
        File pcm = write(new File(storage, "msc/w.pcm"), new byte[32000]);
        ByteBuffer wave = ByteBuffer.wrap(OssUtil.getByteFromPath(pcm.getPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 32000 bytes of samples plus 44 of header gives 32044.
        assertEquals(32044, wave.capacity());
        assertEquals("RIFF", new String(wave.array(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes: 32044 - 8 = 32036.
        assertEquals(32036, wave.getInt(4));
        assertEquals("WAVEfmt ", new String(wave.array(), 8, 8, StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes, format 1 (PCM), then one channel at 16000 samples per second.
        assertEquals(16, wave.getInt(16));
        assertEquals(1, wave.getShort(20));
        assertEquals(1, wave.getShort(22));
        assertEquals(16000, wave.getInt(24));
        // Byte rate is 16000 × 1 channel × 2 bytes = 32000, with a block align of 2 and 16 bits
        // per sample.
        assertEquals(32000, wave.getInt(28));
        assertEquals(2, wave.getShort(32));
        assertEquals(16, wave.getShort(34));
        assertEquals("data", new String(wave.array(), 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size equals the PCM length.
        assertEquals(32000, wave.getInt(40));
    }

    @Test
    public void pickedHeadIconIsUploadedUnderItsRoot() throws Throwable {
        // setHeadIcon stores the folder the next picked image goes to, and the page then asks for
        // a pick.
        cocos(() -> OssUtil.setHeadIcon("head/"));
        page("Android", "selHeadIcon");
        // The app starts an image pick for a result; the test answers it with a file URI, as a
        // gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File face = write(new File(storage, "DCIM/face.jpg"), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(face)));
        awaitCocos("g_onUpFileSuccess()");
        // The picked file keeps its name under head/.
        assertArrayEquals(new byte[]{1, 2, 3}, server.puts.get("/lessons/head/face.jpg"));
    }
}
