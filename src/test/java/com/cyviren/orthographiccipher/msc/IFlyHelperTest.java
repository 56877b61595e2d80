/*
 * Robolectric tests for the speech helper that build on AppTestBase: a fake microphone feeds
 * AudioRecord one constant level, IFlyHelper is called on the Cocos side through cocos(), and
 * outcomes are checked in the script calls Cocos receives, in files under storage/msc and in the
 * page URL. The tests cover evaluation and its volume, raw and page recording, playback and its
 * file-name checks, and the recognizer's settings.
 */
package com.cyviren.orthographiccipher.msc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.jaldarix.audio.track.AudioRecordFunc;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class IFlyHelperTest extends AppTestBase {

    /** A microphone that gives one level, in step with real time. */
    static void microphone(int level) {
        // setSource changes what every shadowed AudioRecord read returns, so the level applies to
        // any recording started afterwards.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read waits 20 ms so that recording loops advance at about real-time
                    // pace; the interrupt flag is set again so that a stop request is not lost.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Writes each 16-bit sample little-endian, so level 0x1000 gives the bytes 0x00
                // and 0x10; the loop stops before a lone last byte so that i + 1 stays inside the
                // requested range.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) level;
                    data[i + 1] = (byte) (level >> 8);
                }
                return size;
            }
        });
    }

    static JSONObject tapeResult() throws Exception {
        String call = awaitCocos("g_gainedTapeResult(");
        // Strips the "g_gainedTapeResult(" prefix and the closing parenthesis, leaving the JSON
        // argument.
        return new JSONObject(call.substring("g_gainedTapeResult(".length(), call.length() - 1));
    }

    @Test
    public void luyinScoresTheSentenceAndSendsVolume() throws Exception {
        microphone(0x1000);
        // The argument is the sentence, then "|", then a file name whose part after the underscore
        // becomes the id, here "12" and s_12.pcm.
        cocos(() -> IFlyHelper.luyin("Good morning, Tom|s_12"));
        cocos(IFlyHelper::setNativeCallJSVolume);
        // At level 0x1000 the reported volume is 12.
        awaitCocos("g_changeTapeVolume(0.03,12)");
        assertTrue(IFlyHelper.mGetIsEvaluatorStart());
        cocos(IFlyHelper::stopLuyin);

        JSONObject result = tapeResult();
        assertEquals("12", result.getString("id"));
        assertEquals("1", result.getString("code"));
        assertEquals("Good morning, Tom", result.getString("sentence"));
        assertEquals("s_12.pcm", result.getString("fileName"));
        JSONArray words = result.getJSONArray("result");
        assertEquals(3, words.length());
        assertEquals("morning", words.getJSONObject(1).getString("name"));
        assertEquals(1, IFlyHelper.mGetIsEvaluatorEnded());
        assertTrue(new File(storage, "msc/s_12.pcm").length() > 0);

        // With an empty sentence, only code "0" and the id come back.
        cocos(() -> IFlyHelper.luyin("|s_13"));
        awaitCocos("g_gainedTapeResult({\"code\": \"0\",\"id\":\"13\"})");
    }

    @Test
    public void evaluatorVolumeIsCappedAt100() throws Exception {
        microphone(0x7fff);
        cocos(() -> IFlyHelper.luyin("Hello|s_1"));
        cocos(IFlyHelper::setNativeCallJSVolume);
        // Full-scale samples of 0x7fff still report 100, the cap.
        awaitCocos("g_changeTapeVolume(0.03,100)");
        assertEquals(100, IFlyHelper.mGetVolume());
        cocos(IFlyHelper::stopLuyin);
    }

    @Test
    public void musicVolumeComesBackAfterLuyinCalledTwice() throws Exception {
        microphone(0x1000);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume 5 must be muted to 0 during recording and return to 5 after stopLuyin, even
        // though luyin ran twice while the volume was already 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        cocos(() -> IFlyHelper.luyin("Hello|s_1"));
        cocos(() -> IFlyHelper.luyin("Hello|s_1"));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        cocos(IFlyHelper::stopLuyin);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Waiting for the result keeps the evaluation from still running when the test ends.
        awaitCocos("g_gainedTapeResult(");
    }

    @Test
    public void rawRecordingIsSavedAndReported() throws Throwable {
        microphone(0x20a0);
        cocos(() -> IFlyHelper.startRecord("r_7"));
        File pcm = new File(storage, "msc/r_7.pcm");
        // Stopping only after the file has data ensures that the saved recording is not empty.
        await("recording", () -> pcm.length() > 0);
        cocos(IFlyHelper::stopRecord);
        JSONObject result = tapeResult();
        assertEquals("7", result.getString("id"));
        assertEquals("true", result.getString("isHardTraining"));
        assertEquals("r_7.pcm", result.getString("fileName"));
        awaitCocos("g_recordFinish()");
        // At level 0x20a0 the reported volume is 78.
        assertTrue(cocosCalls().contains("g_changeTapeVolume(0.03,78)"));
        assertTrue(AudioRecordFunc.getInstance(null).getRecordFileSize() > 0);

        // The page's recording stops by itself after about four seconds of silence.
        microphone(0);
        // page() calls startWebRecord on the page's "Android" bridge with a file name and the name
        // of the page callback.
        page("Android", "startWebRecord", "w_8", "onRecorded");
        await("page told", () -> String.valueOf(pageUrl()).startsWith("javascript:onRecorded('{"));
        assertTrue(pageUrl().contains("\"fileName\":\"w_8.pcm\""));
        assertTrue(new File(storage, "msc/w_8.pcm").exists());

        // With a blank page loaded, the Cocos recording that follows must not report to the page,
        // so the URL is still about:blank at the end.
        AppActivity.webView.loadUrl("about:blank");
        microphone(0x2020);
        cocos(() -> IFlyHelper.startRecord("r_9"));
        await("recording", () -> new File(storage, "msc/r_9.pcm").length() > 0);
        cocos(IFlyHelper::stopRecord);
        awaitCocos("g_gainedTapeResult({\"fileName\":\"r_9.pcm\"");
        assertEquals("about:blank", pageUrl());
    }

    @Test
    public void recordingPlaysBackThenCocosIsTold() throws Throwable {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // 3000 zero bytes, every one of which must reach the AudioTrack.
        write(new File(storage, "msc/p_1.pcm"), new byte[3000]);
        cocos(() -> IFlyHelper.playPcmCache("p_1.pcm"));
        awaitCocos("g_playPcmFinish()");
        assertEquals(3000, played.get());

        // After the missing file, playback of p_1.pcm started by the page brings the total to 6000
        // bytes, and a second g_playPcmFinish after the first shows that Cocos was told again.
        cocos(() -> IFlyHelper.playPcmCache("missing.pcm"));
        page("Android", "playWebRecordPCM", "p_1.pcm");
        await("page playback", () -> played.get() == 6000
                && cocosCalls().lastIndexOf("g_playPcmFinish()") > cocosCalls().indexOf("g_playPcmFinish()"));
        // Stops the page playback so that its thread ends with the test.
        page("Android", "stopWebPlayPcmCache");
    }

    @Test
    public void playbackRefusesNamesOutsideMsc() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        write(new File(storage, "outside.pcm"), new byte[3000]);
        write(new File(storage, "msc2/p.pcm"), new byte[3000]);
        // Both names leave msc through "..", and msc2 shares msc's prefix, so a check on the
        // string prefix alone would let it through.
        cocos(() -> IFlyHelper.playPcmCache("../outside.pcm"));
        cocos(() -> IFlyHelper.playPcmCache("../msc2/p.pcm"));
        // The pause gives any playback that was wrongly started time to write data before the
        // counts are checked.
        Thread.sleep(300);
        assertEquals(0, played.get());
        assertFalse(cocosCalls().contains("g_playPcmFinish()"));
    }

    @Test
    public void recognizerListensInEnglishAndKeepsItsState() throws Exception {
        cocos(IFlyHelper::startRecognize);
        // The shadowed recognizer logs its parameters, and the first entry must name the iat
        // domain and US English.
        String listening = ShadowLog.getLogsForTag("SpeechRecognizer").get(0).msg;
        assertTrue(listening, listening.contains("domain=iat") && listening.contains("language=en_us"));
        assertFalse(IFlyHelper.instance.isRecorgnizeStart);
        assertEquals(1, IFlyHelper.instance.isRecorgnizeEnded);
        assertEquals("", IFlyHelper.instance.recorgnizeResult);
    }
}
