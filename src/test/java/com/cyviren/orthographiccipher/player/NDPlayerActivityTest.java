/*
 * Robolectric tests of the video player opened from Cocos. openVideo registers a fake one-minute
 * 640x360 source with ShadowMediaPlayer, sets login info with an ossBaseUrl, asks
 * AppActivity.openVideo to start the player, builds the activity from the started intent and fires
 * its surface callbacks by hand. The tests then press its buttons, move the seek bar, send touch
 * drags and drive the lifecycle, reading the activity's current MediaPlayer from its private field
 * to check pause points, locking, gesture seek and volume, resuming, destruction and new intents.
 */
package com.cyviren.orthographiccipher.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyviren.orthographiccipher.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class NDPlayerActivityTest extends AppTestBase {

    /**
     * Drives the player's lifecycle for pause, stop, restart, destroy and new intents.
     */
    ActivityController<NDPlayerActivity> video;
    NDPlayerActivity player;
    /**
     * Re-read by awaitPlayingFrom, because the player's field may point to a different MediaPlayer
     * later.
     */
    MediaPlayer mediaPlayer;

    /** Opens a one-minute 640x360 video as Cocos does, and gives the player its surface. */
    void openVideo(String pauseTimes) throws Exception {
        String url = "http://127.0.0.1:9/oss/lesson1.mp4";
        // The shadow serves this data source itself with a 60000 ms duration and no preparation
        // delay, so nothing is fetched.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            // The shadow has no public setter for the video size, so the fields are set by
            // reflection on each player it creates.
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        // The video URL is ossBaseUrl plus res, which gives exactly the lesson1.mp4 URL registered
        // above.
        cocos(() -> AppActivity.setLoginInfo("{\"ossBaseUrl\":\"http://127.0.0.1:9/oss/\",\"userTypeStr\":\"s\"}"));
        cocos(() -> AppActivity.openVideo("{\"resType\":\"video\",\"res\":\"lesson1.mp4\",\"pauseTime\":[" + pauseTimes + "]}"));
        // Building from the intent that AppActivity started gives the player the same extras Cocos
        // sent.
        video = Robolectric.buildActivity(NDPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        player = video.get();
        // No real surface exists under Robolectric, so the player only starts once its
        // SurfaceHolder callbacks are fired here.
        surfaceCreated();
        // 60000 ms is shown as 01:00.
        await("duration shown", () -> "01:00".equals(text(R.id.txtDuration)));
        mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
    }

    void surfaceCreated() {
        // Calls every registered callback with the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Waits until the activity's current player plays at or past a position. */
    void awaitPlayingFrom(String what, int position) {
        await(what, () -> {
            // The field is read again on each poll, because the activity may have replaced its
            // player.
            mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
            return mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() >= position;
        });
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    void assertShows(int drawable, int view) {
        // Each getDrawable call may return a new object, but drawables from the same resource
        // share one ConstantState, which is why those are compared.
        assertSame(player.getResources().getDrawable(drawable).getConstantState(),
                ((ImageView) player.findViewById(view)).getDrawable().getConstantState());
    }

    @Test
    public void videoPlaysPausesAtPausePointAndTakesControls() throws Exception {
        // Pause times are in seconds, so 3.0 stops playback at about 3000 ms; the check below
        // allows 150 ms either way.
        openVideo("3.0");
        assertTrue(mediaPlayer.isPlaying());
        assertShows(R.drawable.pause, R.id.btnPlayUrl);
        await("progress", () -> "00:02".equals(text(R.id.txtPlayedTime)));
        await("pause point", () -> !mediaPlayer.isPlaying());
        assertEquals(3000, mediaPlayer.getCurrentPosition(), 150);
        assertShows(R.drawable.play, R.id.btnPlayUrl);

        player.findViewById(R.id.btnPlayUrl).performClick();
        assertTrue(mediaPlayer.isPlaying());
        assertShows(R.drawable.pause, R.id.btnPlayUrl);

        SeekBar seekBar = player.findViewById(R.id.skbProgress);
        // The seek bar's range is the duration in milliseconds.
        assertEquals(60000, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A user change followed by stop-tracking is what makes the player seek to 30000 ms.
        seek.onProgressChanged(seekBar, 30000, true);
        seek.onStopTrackingTouch(seekBar);
        await("seek", () -> Math.abs(mediaPlayer.getCurrentPosition() - 30000) < 100);

        // Locking shows the closed icon and disables the seek bar; a second click shows the open
        // icon again.
        player.findViewById(R.id.btnLock).performClick();
        assertShows(R.drawable.lockclose, R.id.btnLock);
        assertFalse(seekBar.isEnabled());
        player.findViewById(R.id.btnLock).performClick();
        assertShows(R.drawable.lockopen, R.id.btnLock);

        player.findViewById(R.id.btnBack).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void autoPauseCoolsDownBeforeTheNextPausePoint() throws Exception {
        // The points are 300 ms apart: after resuming at 2.0 s, playback must not stop again at
        // 2.3 s, and must still be playing past 2800 ms.
        openVideo("2.0, 2.3");
        await("first pause point", () -> !mediaPlayer.isPlaying());
        player.findViewById(R.id.btnPlayUrl).performClick();
        await("past the second point", () -> mediaPlayer.getCurrentPosition() > 2800);
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void dragsSeekInTwoSecondStepsAndSetTheVolume() throws Exception {
        openVideo("");
        View area = player.findViewById(R.id.playerResponderArea);
        SeekBar seekBar = player.findViewById(R.id.skbProgress);
        seekBar.setProgress(10000);

        // One step a scroll, whatever its length; a scroll under 2 dp makes none.
        drag(area, 400, 300, 300, 300, 299, 300);
        assertEquals(8000, seekBar.getProgress());
        // The label shows position and duration as mm:ss.
        assertEquals("00:08/01:00", text(R.id.geture_tv_progress_time));
        await("seek", () -> Math.abs(mediaPlayer.getCurrentPosition() - 8000) < 100);

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // An upward vertical move of 100 px raises the music volume one step, from 7 to 8.
        drag(area, 300, 400, 300, 300);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The percentage uses integer division, so with a maximum of 15 it shows 53%.
        assertEquals(8 * 100 / max + "%", text(R.id.geture_tv_volume_percentage));
    }

    @Test
    public void leavingPausesThePlayerAndItsNewSurfacePlaysOnFromThere() throws Exception {
        openVideo("");
        // Waiting for 2000 ms gives a position that the resumed player must reach again.
        awaitPlayingFrom("played", 2000);
        MediaPlayer first = mediaPlayer;
        // As on a device, a call in a wrong state fails.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pause then stop, as when the user leaves the app.
        video.pause().stop();
        assertFalse(first.isPlaying());
        video.restart().resume();
        // A device gives a new surface after restart, so the callbacks are fired again.
        surfaceCreated();
        awaitPlayingFrom("played on", 2000);
        // The same MediaPlayer must carry on rather than be replaced.
        assertSame(first, mediaPlayer);
    }

    @Test
    public void destroyedBySystemLetsGoOfTheActivity() throws Exception {
        openVideo("");
        video.pause().stop().destroy();
        // Destroy must clear the static reference so that the finished activity is not kept alive.
        assertNull(NDPlayerActivity.instance);
    }

    @Test
    public void newIntentPlaysItsVideoFromTheStartWithWorkingGestures() throws Exception {
        openVideo("");
        awaitPlayingFrom("played", 3000);
        String url = "http://127.0.0.1:9/oss/lesson2.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        cocos(() -> AppActivity.openVideo("{\"resType\":\"video\",\"res\":\"lesson2.mp4\",\"pauseTime\":[]}"));
        // The existing activity receives the second video through onNewIntent.
        video.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
        await("new duration", () -> "00:30".equals(text(R.id.txtDuration)));
        awaitPlayingFrom("new video", 500);
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer).getDataSource());
        // The new video starts near zero rather than at the old position of 3000 ms or later.
        assertTrue(mediaPlayer.getCurrentPosition() < 2000);
        assertEquals(View.GONE, player.findViewById(R.id.frame_waiting).getVisibility());
        ((SeekBar) player.findViewById(R.id.skbProgress)).setProgress(10000);
        // The gesture now measures against the 30 s duration: 10000 goes back to 8000 and the
        // label ends in 00:30.
        drag(player.findViewById(R.id.playerResponderArea), 400, 300, 300, 300);
        assertEquals("00:08/00:30", text(R.id.geture_tv_progress_time));
    }

    /** A touch that goes down at the first point, moves through the others and is lifted. */
    static void drag(View view, float... xy) {
        // Every event shares one down time; event times grow with the array index, so the points
        // of drag(v, 400, 300, 300, 300) come at t and t+20, and the lift at t+40.
        long t = SystemClock.uptimeMillis();
        // The index of the last x, where the touch is lifted.
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }
}
