/*
 * Covers small helpers the app uses: file tools under the files directory, version comparison, and
 * decoding a marked sound before SoundPool loads it. It also covers the listener for home,
 * recent-apps, screen and unlock broadcasts, error texts, timer formatting, and splitting long log
 * lines. Each test starts from a fresh AppActivity set up by AppTestBase, and broadcasts are
 * delivered by idling the main looper.
 */
package com.cyviren.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;

import com.cyviren.orthographiccipher.util.SpecKeyListen;
import com.cyviren.orthographiccipher.util.TimerFormat;
import com.cyviren.rgx.rgxTools;
import com.jaldarix.audio.track.ErrorCode;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpersTest extends AppTestBase {

    @Test
    public void fileToolsWorkUnderTheWritablePath() throws Exception {
        // writeStringToFile takes a path relative to the files directory; the second call appends,
        // so reading back gives "hello world".
        assertTrue(rgxTools.writeStringToFile("notes/a.txt", "hello", false));
        assertTrue(rgxTools.writeStringToFile("notes/a.txt", " world", true));
        String path = activity.getFilesDir() + "/notes/a.txt";
        assertEquals("hello world", rgxTools.getStringFromFile(path));
        // renameFile moves the file to .tmp, and coverOldtmpFile takes that .tmp path and puts the
        // content back under the name without it.
        assertTrue(rgxTools.renameFile(path, path + ".tmp"));
        assertFalse(rgxTools.isFileExist(path));
        assertTrue(rgxTools.coverOldtmpFile(path + ".tmp"));
        assertEquals("hello world", rgxTools.getStringFromFile(path));
        assertTrue(rgxTools.removeFile(path));
        assertFalse(rgxTools.isFileExist(path));
        // A leading slash is accepted, and the trailing slash makes a directory rather than a
        // file.
        assertTrue(rgxTools.createExtendFileOrDir("/notes/new/"));
        assertTrue(new File(activity.getFilesDir(), "notes/new").isDirectory());
        // Expects the lowercase hex MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", rgxTools.getStringMd5("abc"));
        assertEquals("1.0", rgxTools.getAppVersionName());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts lower as text.
        assertTrue(rgxTools.getVersionCompare("1.10.0", "1.9.3") > 0);
        assertTrue(rgxTools.getVersionCompare("1.2.0", "1.2.1") < 0);
        assertEquals(0, rgxTools.getVersionCompare("2.0.1", "2.0.1"));
        // A version with an extra part gives exactly 1, and an empty string compares lower than
        // "1.0" from either side.
        assertEquals(1, rgxTools.getVersionCompare("2.0.1", "2.0"));
        assertEquals(1, rgxTools.getVersionCompare("1.0", ""));
        assertEquals(-1, rgxTools.getVersionCompare("", "1.0"));
    }

    /** Reads what the pool is given to load, where Robolectric's pool reads nothing. */
    @Implements(SoundPool.class)
    public static class LoadedSound extends ShadowSoundPool {
        /**
         * Static because Robolectric creates the shadow instance itself, so the test reads the
         * last loaded bytes through the class.
         */
        static byte[] loaded;

        @Implementation
        protected int load(FileDescriptor fd, long offset, long length, int priority) throws IOException {
            // Reads exactly length bytes from the descriptor, so a shorter file fails with
            // EOFException.
            loaded = new byte[(int) length];
            new DataInputStream(new FileInputStream(fd)).readFully(loaded);
            // The returned sound id is not checked by the test.
            return 1;
        }
    }

    @Test
    @Config(shadows = LoadedSound.class)
    public void markedSoundIsDecodedInPlaceWithTheKey() throws Exception {
        // Builds the marked form of the sound by XORing each byte with the key byte at i mod 3 and
        // inverting it; for example 'I' (0x49) ^ 'n' (0x6E) = 0x27, which inverts to 0xD8.
        byte[] sound = "ID3 lesson sound".getBytes(StandardCharsets.US_ASCII);
        byte[] key = "ndy".getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[sound.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ~(sound[i] ^ key[i % key.length]);
        }
        // playMp3 decodes the array in place, so data itself must equal the plain sound
        // afterwards, and SoundPool must be handed the decoded bytes.
        MediaUtil.playMp3(data, activity, "ndy");
        assertArrayEquals(sound, data);
        assertArrayEquals(sound, LoadedSound.loaded);

        byte[] plain = "ID3 plain".getBytes(StandardCharsets.US_ASCII);
        // Bytes given in plain form are left exactly as they are.
        MediaUtil.playMp3(plain, activity, "ndy");
        assertArrayEquals("ID3 plain".getBytes(StandardCharsets.US_ASCII), plain);
        // Neither call may leave a file starting with ndtmpfile in the cache directory.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("ndtmpfile")).length);
    }

    @Test
    public void homeRecentScreenAndUnlockReachTheListener() {
        List<String> heard = new ArrayList<>();
        SpecKeyListen keys = new SpecKeyListen(activity);
        keys.setOnHomeBtnPressListener(new SpecKeyListen.OnHomeBtnPressLitener() {
            public void onHomeBtnPress() {
                heard.add("home");
            }

            public void onHomeBtnLongPress() {
                heard.add("recent apps");
            }

            public void onScreenOff() {
                heard.add("screen off");
            }

            public void onScreenOn() {
                heard.add("screen on");
            }

            public void onUserPresent() {
                heard.add("unlocked");
            }
        });
        // The listener only hears broadcasts sent between start and stop.
        keys.start();
        // The reason extra tells home from recent apps, which share the close-system-dialogs
        // action.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // This first unlock, sent before any screen-off, is absent from the expected list; only
        // the one after screen-off is reported.
        send(new Intent(Intent.ACTION_USER_PRESENT));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        keys.stop();
        // Sent after stop, so it must not reach the list.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(Arrays.asList("home", "recent apps", "screen off", "unlocked", "screen on"), heard);
    }

    void send(Intent intent) {
        activity.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before send
        // returns, so the list can be checked straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorTextsTimesAndLongLogs() {
        assertEquals("no sdcard,can't save record data", ErrorCode.getErrorInfo(activity, ErrorCode.E_NOSDCARD));
        assertEquals("unknown error", ErrorCode.getErrorInfo(activity, ErrorCode.E_UNKOWN));
        // 65999 ms keeps only whole seconds, 65, shown as one minute and five seconds: 01:05.
        assertEquals("01:05", TimerFormat.formatTimer(65999));
        char[] log = new char[2000];
        Arrays.fill(log, 'x');
        // A 2000-character message is logged under tag TAG in pieces of at most 900: 900 + 900 +
        // 200.
        CallJSFunUtil.showLogCompletion(new String(log));
        List<Integer> pieces = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            pieces.add(item.msg.length());
        }
        assertEquals(Arrays.asList(900, 900, 200), pieces);
    }
}
