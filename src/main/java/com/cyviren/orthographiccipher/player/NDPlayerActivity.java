/*
 * Full-screen landscape video player that plays the URL carried by a PlayInfo intent extra on a
 * SurfaceView through MediaPlayer. Playback only begins through playerHandler: surfaceCreated or
 * onChangeURLPlay posts delayPlayURLRunnable, whose DELAY_PLAYURL message calls playVideo, which
 * either prepares a new player asynchronously or reattaches a surviving one to the new surface.
 * onPrepared sizes the surface, resumes at homeLeaveTime, starts playback and starts the 250 ms
 * progress polling that drives the seek bar and the pause points. Touches on the responder area
 * toggle the controls and feed a GestureDetector. In it, horizontal scrolls move the seek bar in
 * 2-second steps, with the seek applied on finger lift, and vertical scrolls change music volume.
 */
package com.cyviren.orthographiccipher.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyviren.orthographiccipher.R;
import com.cyviren.orthographiccipher.entity.PlayInfo;
import com.cyviren.orthographiccipher.util.DensityUtil;
import com.cyviren.orthographiccipher.util.TimerFormat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Registers itself as every MediaPlayer listener and as the surface callback, so player and
 * surface events arrive in the methods below on the UI thread.
 */
public class NDPlayerActivity extends Activity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback,
		View.OnTouchListener {

	private static final String TAG = "ActivityNDVideoPlayer";
	private static String Tag = "nsplayer";
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	private ImageButton btnPlayUrl;
	private ImageButton btnBack;
	private ImageButton btnLock;
	private SeekBar skbProgress;
	private TextView txtPlayedTime;
	private TextView txtDuration;

	private TextView geture_tv_progress_time; // 手势显示控制的文本
	private TextView geture_tv_volume_percentage;
	private ImageView gesture_iv_progress; // 手势显示控制的图片
	private ImageView gesture_iv_player_volume;

	private View playerController;
	private View playerBack;
	private View playerResponderArea;
	private View playerContainer;

	private ImageView img_loading;
	private AnimationDrawable animationDrawable;
	private RelativeLayout gesture_volume_layout; // 声音
	private RelativeLayout gesture_progress_layout; // 进度
	private View frame_waiting; // 等待提示

	/**
	 * GESTURE_MODIFY_PROGRESS and GESTURE_MODIFY_VOLUME are the values GESTURE_FLAG takes; the
	 * STEP values are in dp, converted with DensityUtil.dip2px and compared against the distance
	 * of a single scroll event.
	 */
	private static final int GESTURE_MODIFY_PROGRESS = 1;
	private static final float STEP_PROGRESS = 2f;// 设定进度滑动时的步长，避免每次滑动都改变，导致改变过快
	private static final int GESTURE_MODIFY_VOLUME = 2;
	private static final float STEP_VOLUME = 2f;// 协调音量滑动时的步长，避免每次滑动都改变，导致改变过快

	private RotateAnimation rotateAnimation; // 等待圈动画

	/**
	 * Formatted total length, shown after the slash in the gesture progress text; reset when
	 * playback finishes.
	 */
	private String videoDurString = "00:00";

	private static final int STUDY_STATUS_STUDING = 1;
	private static final int STUDY_STATUS_COMPLETE = 2;

	/**
	 * Number of playing progress ticks to skip pause-point checks after pausing at one. Ticks
	 * while paused do not count, so after resuming, about 750 ms of playback passes before checks
	 * resume, which carries the position out of the pause window.
	 */
	private int pauseTimeControl = 0;

	private AudioManager audiomanager;// 音频管理器
	/**
	 * currentVolume is re-read from AudioManager at each volume scroll, so changes made with
	 * hardware keys are respected.
	 */
	private int maxVolume, currentVolume;// 最大音量与当前音量
	/**
	 * Refilled from the default display in onAjustSurfaceSize and onPrepared before each size
	 * computation.
	 */
	DisplayMetrics dm = new DisplayMetrics();// 视频窗口大小控制
	private int videoWidth;
	/**
	 * Message codes handled by playerHandler.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDECONTROLER = 1;
	private static final int DELAY_PLAYURL = 2;
	private static final int DELAY_CALLNEXT = 3;

	private long startTime = -1;
	private int videoHeight = 1;

	/**
	 * Position in ms a newly created player resumes from; zero means start from the beginning.
	 * Saved in onPause and on the power key, cleared on back, new intent and finish.
	 */
	private int homeLeaveTime = 0;
	/**
	 * Read from the intent extra "playInfo" in init; supplies playurl and pauseTimeList, whose
	 * entries are in seconds.
	 */
	PlayInfo playInfo;
	TimerTask mTimerTask;

	/*
	 * 线程：延迟播放视频
	 */
	Runnable delayPlayURLRunnable = new Runnable() {
		// Removing itself after sending means that if surfaceCreated and onChangeURLPlay both
		// queued it, only the first run triggers playVideo.
		public void run() {
			playerHandler.sendEmptyMessage(DELAY_PLAYURL);
			playerHandler.removeCallbacks(delayPlayURLRunnable);
		}
	};

	/*
	 * 线程：通知进度改变
	 */
	Runnable progressRunnable = new Runnable() {
		// Reposts itself forever; it stops only when removeCallbacks(progressRunnable) is called,
		// and each extra post while one is pending starts another chain.
		public void run() {
			playerHandler.sendEmptyMessage(PROGRESS_CHANGED);
			playerHandler.postDelayed(this, 250);
		}
	};

	/**
	 * Created during activity construction, so it is bound to the main looper and all messages
	 * touch views safely from the UI thread.
	 */
	Handler playerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == PROGRESS_CHANGED) {
				int position = 0;
				// The seek bar only advances while playing with a known positive duration, so
				// paused or unprepared states leave it where gestures put it.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					position = mediaPlayer.getCurrentPosition();
					int duration = mediaPlayer.getDuration();
					if (duration > 0) {
						skbProgress.setProgress(position);
						txtPlayedTime.setText(TimerFormat.formatTimer(position));

						// Zero means pause points are checked; a positive count is consumed
						// instead of checking.
						if (pauseTimeControl == 0) {
							handlePauseTimePoint(position);
						} else if (pauseTimeControl > 0) {
							pauseTimeControl--;
						}
					}
				}
			} else if (msg.what == DELAY_PLAYURL) {
				// Errors from setDataSource or preparation are reported with a toast rather than
				// closing the activity.
				try {
					playVideo();
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("DELAY_PLAYURL", "playerror");
					Toast.makeText(NDPlayerActivity.this, "视频播放失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == HIDECONTROLER) {
				onHideController();
			} else if (msg.what == DELAY_CALLNEXT) {
				// Clears the resume point before finishing so no stale position is carried over.
				homeLeaveTime = 0;
				onFinishPlayed();

				Log.v("JbitPlayerActivity.onCompletion",
						"\u951f\u65a4\u62f7\u951f\u4ecb\u6553\u947a\u30ef\u7d23\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9\u95bf\u71b8\u67bb\u93b7\u51e4\u62f7\u951f\u7a96\u5d86\u5af9\u95bf\u71bb\u68c4\u8899\u95bf\u71c2\u62f7");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Static handle to the running player, cleared in onDestroy.
		instance = this;
		super.onCreate(savedInstanceState);
		// init sets the content view, so it must run before the findViewById calls below.
		init();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mGesture = new GestureDetector(this, new GestureListener()); // 实例化手势库

		audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); // 获得音频管理器
		maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获得最大音量
		currentVolume = audiomanager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// 手势提示
		gesture_volume_layout = (RelativeLayout) findViewById(R.id.gesture_volume_layout);
		gesture_progress_layout = (RelativeLayout) findViewById(R.id.gesture_progress_layout);
		geture_tv_progress_time = (TextView) findViewById(R.id.geture_tv_progress_time);
		geture_tv_volume_percentage = (TextView) findViewById(R.id.geture_tv_volume_percentage);
		gesture_iv_progress = (ImageView) findViewById(R.id.gesture_iv_progress);
		gesture_iv_player_volume = (ImageView) findViewById(R.id.gesture_iv_player_volume);

		// 等待gif提示
		frame_waiting = findViewById(R.id.frame_waiting);
		img_loading = (ImageView) findViewById(R.id.img_loading);// 加载视频
		img_loading.setImageResource(R.drawable.video_loading);
		animationDrawable = (AnimationDrawable) img_loading.getDrawable();
		//全屏和非全屏
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		Log.v("onCreate", "onCreate has been invoked!");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets init read the new PlayInfo through getIntent().
		setIntent(intent);
		homeLeaveTime = 0;
		init();
		// The layout is kept, so no new surface starts the new video; it is started here.
		onChangeURLPlay(playInfo.playurl);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Loads PlayInfo from the current intent, inflates the layout only the first time, then
	 * rebinds controls, listeners and the surface callback; called from both onCreate and
	 * onNewIntent.
	 */
	private void init() {

		playInfo = (PlayInfo) getIntent().getSerializableExtra("playInfo");

		// A new intent keeps the layout, as the views found in onCreate belong to it.
		if (surfaceView == null) {
			this.setContentView(R.layout.activity_ndplayer);
		}

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		// 全屏
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		btnPlayUrl = (ImageButton) this.findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());
		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ClickEvent());
		btnLock = (ImageButton) this.findViewById(R.id.btnLock);
		btnLock.setOnClickListener(new ClickEvent());

		playerContainer = this.findViewById(R.id.playerContainer);
		playerController = this.findViewById(R.id.playercontroller);
		playerResponderArea = this
				.findViewById(R.id.playerResponderArea);
		playerBack = this.findViewById(R.id.playerBack);

		skbProgress = (SeekBar) this.findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		playerResponderArea.setOnTouchListener(new TouchEvent());
		// The touch area stays disabled until onPrepared, so gestures cannot act on a player that
		// is not ready.
		playerResponderArea.setEnabled(false);

		txtPlayedTime = (TextView) this.findViewById(R.id.txtPlayedTime);
		txtDuration = (TextView) this.findViewById(R.id.txtDuration);

		Log.v("init", ">>>init invoked!");
		if (surfaceView != null) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			// Push buffers are what older platforms need for MediaPlayer video output; newer ones
			// ignore this setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			Log.v("surfaceHolder", ">>>create ok.");
		} else {
			System.out.println("surfaceView null!");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("logs", "onResume has been invoked");
	}

	@Override
	protected void onPause() {
		Log.v("logs", "onpause has been invoked!");
		// Remembers the position so a player created later, for example after the surface returns,
		// can resume there through homeLeaveTime.
		if (mediaPlayer != null) {
			homeLeaveTime = mediaPlayer.getCurrentPosition();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The surface goes with the window. When it comes back, surfaceCreated has playVideo play on.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		super.onStop();
	}

	/**
	 * Hides the controller, back bar and lock button, and drops any pending HIDECONTROLER so a
	 * queued auto-hide does not fire again.
	 */
	public void onHideController() {
		Log.v("TEST", "onHideController has been called.");
		if (playerController != null) {
			playerController.setVisibility(View.INVISIBLE);
		}
		if (playerBack != null) {
			playerBack.setVisibility(View.INVISIBLE);
		}
		if (btnLock != null) {
			btnLock.setVisibility(View.INVISIBLE);
		}
		playerHandler.removeMessages(HIDECONTROLER);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mediaPlayer != null) {
			try {
				onAjustSurfaceSize(mediaPlayer);
			} catch (Exception e) {
				Log.v("logs", "ajust failed!");
				e.printStackTrace();
			}
		} else {
			Log.v("logs", "mediaplayer is null");
		}
		Log.v("logs", "onConfigurationChanged");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.v(Tag, "onSeekComplete");

		stopWaiting();

	}

	/**
	 * Used by the lock button: false disables play/pause and the seek bar.
	 */
	private void enablePlayerController(Boolean val) {
		btnPlayUrl.setEnabled(val);
		skbProgress.setEnabled(val);
		skbProgress.setClickable(val);
		skbProgress.setSelected(val);
		skbProgress.setFocusable(val);
	}

	private void onVideoPause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	private void onVideoPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back releases the player and stops polling before the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			stop();
			playerHandler.removeCallbacks(progressRunnable);
			homeLeaveTime = 0;
			Log.v("back pressed", "back pressed");
			return super.onKeyDown(keyCode, event);
		} else // 当系统touchup了权利键时
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			Log.v("back pressed", "key power pressed.");
			if (mediaPlayer != null) {
				homeLeaveTime = mediaPlayer.getCurrentPosition();
			}
			stop();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing the current player first makes playVideo build a new one with the new URL instead
	 * of reattaching the old one; the start goes through the handler after 50 ms.
	 */
	public void onChangeURLPlay(String url) {
		playInfo.playurl = url;
		stop();
		playerHandler.postDelayed(delayPlayURLRunnable, 50);
	}

	public static NDPlayerActivity instance;

	/**
	 * Releases the player and finishes; the polling runnable is removed so it cannot touch a
	 * released player.
	 */
	public void onFinishPlayed() {
		Log.v(Tag, "onFinishPlayed");
		stop();
		finish();
		homeLeaveTime = 0;
		videoDurString = "00:00";
		playerHandler.removeCallbacks(progressRunnable);
	}

	// 播放暂停点
	private void handlePauseTimePoint(int curPoint) {
		if (playInfo.pauseTimeList != null) {
			for (Double pauseTime : playInfo.pauseTimeList) {
				if (Math.abs(curPoint - pauseTime * 1000.0) < 150) {
					onVideoPause();
					btnPlayUrl.setImageDrawable(getResources().getDrawable(
							R.drawable.play));
					pauseTimeControl = 3;
					Log.v(Tag, Integer.toString(curPoint) + " "
							+ pauseTime.toString() + " "
							+ Double.valueOf(curPoint - pauseTime * 1000.0)
									.toString());
					break;
				}
			}
		}
	}

	/**
	 * With no player it configures a new one and returns before playback starts; onPrepared
	 * continues from there. With an existing player it only rebinds the display and restarts it.
	 */
	private void playVideo() throws IllegalArgumentException,
			IllegalStateException, IOException {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			// The player kept from before the surface went away plays on in the new surface.
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.start();
			return;
		}
		String playurl = playInfo.playurl;
		Log.v("logs", "playurl: " + playInfo.playurl);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setDataSource(playurl);
		mediaPlayer.setDisplay(surfaceHolder);
		// Returns at once; preparation completes in onPrepared.
		mediaPlayer.prepareAsync();
		if (homeLeaveTime > 0) {
			mediaPlayer.seekTo(homeLeaveTime);
		}
		// Sizes the surface with whatever size is known now; onVideoSizeChanged and onPrepared
		// size it again once the real video size arrives.
		onAjustSurfaceSize(mediaPlayer);
		// The loading frame stays up until onPrepared or onSeekComplete calls stopWaiting.
		startWaiting();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			playerHandler.postDelayed(delayPlayURLRunnable, 100);
		} catch (Exception e) {
			Log.e("mplayer", ">>>error", e);
		}
		Log.v("mplayer", ">>>surface created");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("surface", "destory");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// 根据视频尺寸来调整视频显示的尺寸
		onAjustSurfaceSize(mp);

	}

	/**
	 * 这个方法调整视频显示的尺寸
	 */
	public void onAjustSurfaceSize(MediaPlayer mp) {

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (mp != null) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
		}

		float videoScale = (float) videoWidth / (float) videoHeight;
		// Uses the real screen height, including system bars, because the navigation bar is
		// hidden.
		float deviceScale = (float) dm.widthPixels
				/ (float) getRealScreenHeight(NDPlayerActivity.this);

		int resultW = dm.widthPixels;
		int resultH = getRealScreenHeight(NDPlayerActivity.this);

		if (deviceScale < videoScale) {
			if (dm.heightPixels > videoHeight) {
				int topVal = (dm.heightPixels - videoHeight) / 2;
				surfaceView.offsetTopAndBottom(topVal);
			}
			resultH = (int) (dm.widthPixels / videoScale);
		} else if (deviceScale > videoScale) {
			resultW = (int) (dm.heightPixels * videoScale);
		}

		surfaceView.getLayoutParams().width = resultW;
		surfaceView.getLayoutParams().height = resultH;

		surfaceView.setLayoutParams(surfaceView.getLayoutParams());

		Log.v("logs",
				Integer.toString(resultW) + ":" + Integer.toString(resultH));
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		onAjustSurfaceSize(mediaPlayer);
		playerResponderArea.setEnabled(true);
		playerContainer.setOnTouchListener(this);
		playerHandler.postDelayed(progressRunnable, 50);

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (mediaPlayer != null) {
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();
			if (videoHeight != 0 && videoWidth != 0) {
				Log.v("logs",
						"homeLeaveTime: " + Integer.toString(homeLeaveTime));
				if (homeLeaveTime > 0)
					mediaPlayer.seekTo(homeLeaveTime);
				mediaPlayer.start();
				stopWaiting();
				btnPlayUrl.setImageDrawable(getResources().getDrawable(
						R.drawable.pause));
				int dur = mediaPlayer.getDuration();
				// Also bounds the forward gesture step in onScroll.
				playerDuration = dur;
				skbProgress.setMax(dur);
				videoDurString = TimerFormat.formatTimer(dur);
				if (txtDuration != null) {
					txtDuration.setText(videoDurString);
				}

			}
		} else {
			Log.v("logs", "mediaplayer is null onPrepared");
		}
	}

	/**
	 * Stops, releases and nulls the player so the next playVideo builds a new one; it does nothing
	 * when no player exists.
	 */
	public void stop() {
		Log.v(Tag, "stop");
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.v(Tag, "onCompletion");
		// 播放完成一集之后
		btnPlayUrl.setImageDrawable(getResources().getDrawable(
				R.drawable.play));
		playerController.setVisibility(View.VISIBLE);
		playerController.requestLayout();
		playerBack.setVisibility(View.VISIBLE);
		btnLock.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v("logs", "mediaerror_unknown1");
		Log.v("logs", "onError" + Integer.toString(what));
		Log.v("logs", "onError" + Integer.toString(extra));
		mediaPlayer.release();
		mediaPlayer = null;
		playerHandler.removeCallbacks(progressRunnable);
		Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.v("logs", "mediaerror_unknown1");
		Log.v("logs", "onInfo" + Integer.toString(what));
		Log.v("logs", "onInfo" + Integer.toString(extra));
		return false;
	}

	int secondaryProgress;

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		Log.v("onbuffer", "onBuffer: " + String.valueOf(bufferingProgress));
		secondaryProgress = skbProgress.getMax() * bufferingProgress / 100;
		skbProgress.setSecondaryProgress(secondaryProgress);
	}

	/**
	 * On lift it toggles the controls and schedules a 10 second auto-hide. If a progress gesture
	 * moved the seek bar, it also seeks there, restarts playback if it was playing and restarts
	 * polling. Every event also goes to the gesture detector, and true is returned so the rest of
	 * the gesture keeps arriving.
	 */
	class TouchEvent implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// 手势库检测抬起事件
			if (e.getAction() == MotionEvent.ACTION_UP) {
				GESTURE_FLAG = 0;// 手指离开后手势标识位清0
				if (v.equals(playerResponderArea)) {
					playerController
							.setVisibility(playerController.getVisibility() == View.INVISIBLE ? View.VISIBLE
									: View.INVISIBLE);
					playerBack
							.setVisibility(playerBack.getVisibility() == View.INVISIBLE ? View.VISIBLE
									: View.INVISIBLE);
					btnLock.setVisibility(btnLock.getVisibility() == View.INVISIBLE ? View.VISIBLE
							: View.INVISIBLE);
					// Removing first keeps only one auto-hide pending.
					playerHandler.removeMessages(HIDECONTROLER);
					playerHandler.sendEmptyMessageDelayed(HIDECONTROLER, 10000);
					gesture_volume_layout.setVisibility(View.INVISIBLE);
					gesture_progress_layout.setVisibility(View.INVISIBLE);
					playerController.requestLayout();
					Log.v("onTouch", "motion end.");

				}
				if (playProgressChangeFlagBoolean) {

					if (mediaPlayer != null) {
						startWaiting();
						// playProgressChangeFlagBoolean is set by a progress scroll or a seek bar
						// drag.
						seekProgress = skbProgress.getProgress();
						mediaPlayer.seekTo(skbProgress.getProgress());
						if (playProgressChangeIsPlaying) {
							btnPlayUrl.setImageDrawable(getResources()
									.getDrawable(R.drawable.pause));
							mediaPlayer.start();
						}
					}
					playerHandler.removeCallbacks(progressRunnable);
					playerHandler.postDelayed(progressRunnable, 50);
					playProgressChangeFlagBoolean = false;
				}
			} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				Log.v("actiondown", "actiondown.");
			}
			// 将手势检测用于所有监听事件
			mGesture.onTouchEvent(e);
			return true;
		}

	}

	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view == btnPlayUrl) {// 点播放按钮播放和暂停
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						onVideoPause();
						btnPlayUrl.setImageDrawable(getResources()
								.getDrawable(R.drawable.play));
					} else {
						onVideoPlay();
						btnPlayUrl.setImageDrawable(getResources()
								.getDrawable(R.drawable.pause));
					}
				}
			} else if (view == playerContainer) {
				playerController.setVisibility(View.VISIBLE);
				playerBack.setVisibility(View.VISIBLE);
				playerHandler.removeMessages(HIDECONTROLER);
			} else if (view == btnBack) {
				onFinishPlayed();
			} else if (view == btnLock) {
				// While locked, scroll gestures are ignored and stopWaiting leaves the controls
				// disabled.
				lockFlag = !lockFlag;
				if (lockFlag) {
					btnLock.setImageDrawable(getResources().getDrawable(
							R.drawable.lockclose));
				} else {
					btnLock.setImageDrawable(getResources().getDrawable(
							R.drawable.lockopen));
				}
				enablePlayerController(!lockFlag);
				Log.v("click", "btnlockclick");
			}
		}
	}

	/**
	 * lockFlag is read by onScroll and stopWaiting.
	 */
	private Boolean lockFlag = false;
	private Boolean playProgressChangeFlagBoolean = false;// 标记进度是否改变
	private boolean playProgressChangeIsPlaying = false; // 标记进度改变之前是否正在播放

	/**
	 * Tracks the last progress value, which polling updates also set, and seeks when the user lets
	 * go of the bar.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress_,
				boolean fromUser) {
			progress = progress_;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Marks the drag so the next lift on the responder area also seeks and restarts
			// polling.
			playProgressChangeFlagBoolean = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Dragging to exactly the duration or beyond does not seek.
			if (mediaPlayer != null && progress < mediaPlayer.getDuration()) {
				startWaiting();
				mediaPlayer.seekTo(progress);
			}
		}
	}

	PowerManager.WakeLock wakeLock = null;

	/**
	 * Keeps the screen on and creates and acquires a partial wake lock only once, while none is
	 * held.
	 */
	public void acquireWakeLock() {
		
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		 
		 if (wakeLock == null) {
			 System.out.println("wakelock required");
		            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		            wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE|PowerManager.PARTIAL_WAKE_LOCK, "PostLocationService");
		            if (wakeLock != null) {
		            		wakeLock.acquire();
							Log.v("wakelock", "\u95bf\u71b8\u67bb\u93b7\u5cf0\u7561\u752f\ue1bd\u5af9\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u9498\u591b\u62f7\u951f\u4ecb\u6553\u93c2\u3086\u5af9\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u951f\ufffd");
		            }
		            
		        }
	}

	/**
	 * Releasing and nulling the lock lets a later acquireWakeLock create a new one; clearing the
	 * screen-on flag is guarded separately.
	 */
	public void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			System.out.println("wakelock released");
			Log.v("wakelock", "\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9\u95bf\u71bb\u68c4\u951f\u7a96\u5d86\u5af9\u951f\u65a4\u62f7\u951f\u4ecb\u6553\u93c2\u3086\u5af9\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u951f\ufffd");
		}
		try{
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){
			Log.v("wakelock", "\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9\u95bf\u71bb\u68c4\u951f\u7a96\u5d86\u5af9\u951f\u65a4\u62f7\u951f\u4ecb\u6553\u93c2\u3086\u5af9\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9\u95bf\u71bb\u59e4\u599e\u4ecb\u6553\u93c2\u3086\u5af9!");
		}
		
	}

	/**
	 * These starting values are placeholders. palyerCurrentPosition is reloaded from the seek bar
	 * on each progress scroll, and playerDuration is set to the real video length in onPrepared.
	 */
	private int palyerCurrentPosition = 200000;
	private int playerDuration = 4500000;// 播放总时长
	/**
	 * Last position sought on finger lift after a progress gesture.
	 */
	int seekProgress = 0;

	GestureDetector mGesture = null; // 手势库对象
	/**
	 * Set in onDown and cleared after the first onScroll, so each gesture chooses progress or
	 * volume once.
	 */
	private boolean firstScroll = false;
	private int GESTURE_FLAG = 0;// 1,调节进度，2，调节音量
	private boolean isRotating = false;

	/**
	 * Attached to playerContainer in onPrepared; returning true consumes its touches.
	 */
	public boolean onTouch(View v, MotionEvent s) {
		// 消费触摸事件
		return true;
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener { // 手势检测类

		@Override
		public boolean onDoubleTap(MotionEvent e) { // 双击事件
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) { // 手指按下事件
			firstScroll = true;// 设定是触摸屏幕后第一次滑动
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			Log.i("TEST", "onFling" + ":velocityX = " + velocityX + " "
					+ "velocityY" + velocityY);
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("TEST", "onLongPress");
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) { // 滑动事件
			if (!lockFlag) {
				if (firstScroll) {// 以触摸屏幕后第一次滑动为标准，避免在屏幕上操作切换混乱
					// 横向的距离变化大则调整进度，纵向的变化大则调整音量
					if (Math.abs(distanceX) >= Math.abs(distanceY)) {
						gesture_volume_layout.setVisibility(View.INVISIBLE);
						gesture_progress_layout.setVisibility(View.VISIBLE);
						GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;
						if (mediaPlayer != null) {
							// Remembers whether it was playing so the lift can resume, and pauses
							// and stops polling so the ticks do not overwrite the seek bar during
							// the swipe.
							playProgressChangeIsPlaying = mediaPlayer
									.isPlaying();
							mediaPlayer.pause();
						}
						playerHandler.removeCallbacks(progressRunnable);// 去掉进度条自动更新
					} else {
						gesture_volume_layout.setVisibility(View.VISIBLE);
						gesture_progress_layout.setVisibility(View.INVISIBLE);
						GESTURE_FLAG = GESTURE_MODIFY_VOLUME;
					}
				}

				if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {
					// 横向移动大于纵向移动
					if (Math.abs(distanceX) > Math.abs(distanceY)) {
						palyerCurrentPosition = skbProgress.getProgress();

						if (distanceX >= DensityUtil.dip2px(
								playerContainer.getContext(), STEP_PROGRESS)) { // 快退，用步长控制改变速度，可微调

							gesture_iv_progress
									.setImageResource(R.drawable.player_backward);
							if (palyerCurrentPosition > 2000) {
								palyerCurrentPosition -= 2000;// 2秒
							} else {
								palyerCurrentPosition = 2000;
							}
							playProgressChangeFlagBoolean = true;
						} else if (distanceX <= -DensityUtil.dip2px(
								playerContainer.getContext(), STEP_PROGRESS)) { // 快进
							gesture_iv_progress
									.setImageResource(R.drawable.player_forward);
							if (palyerCurrentPosition < playerDuration - 16000) {
								palyerCurrentPosition += 2000;// 2秒
							} else {
								palyerCurrentPosition = playerDuration - 10000;
							}
							playProgressChangeFlagBoolean = true;
						}
						// Values outside the open range (0, max) are pinned to 0 or to max - 3.
						if (palyerCurrentPosition < skbProgress.getMax()
								&& palyerCurrentPosition > 0) {
							skbProgress.setProgress(palyerCurrentPosition);
						} else {
							if (palyerCurrentPosition <= 0) {
								skbProgress.setProgress(0);
							} else {
								skbProgress.setProgress(skbProgress.getMax() - 3);
							}
						}
					}
					geture_tv_progress_time.setText(TimerFormat
							.formatTimer(palyerCurrentPosition)
							+ "/"
							+ videoDurString);
				} else if (GESTURE_FLAG == GESTURE_MODIFY_VOLUME) { // 调节音量
					currentVolume = audiomanager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					// 纵向移动大于横向移动
					if (Math.abs(distanceY) > Math.abs(distanceX)) {
						if (distanceY >= DensityUtil.dip2px(
								playerContainer.getContext(), STEP_VOLUME)) { // 音量调大

							if (currentVolume < maxVolume) {
								currentVolume++;
							}
							gesture_iv_player_volume
									.setImageResource(R.drawable.player_volume);

						} else if (distanceY <= -DensityUtil.dip2px(
								playerContainer.getContext(), STEP_VOLUME)) { // 音量调小
							if (currentVolume > 0) {
								currentVolume--;
								if (currentVolume == 0) {// 静音，设定静音独有的图片
									gesture_iv_player_volume
											.setImageResource(R.drawable.player_silence);
								}
							}
						}
						// Example: maxVolume 15 and currentVolume 8 give 800 / 15 = 53 percent;
						// flag 0 changes the volume without showing the system volume panel.
						int percentage = (currentVolume * 100) / maxVolume;
						geture_tv_volume_percentage.setText(percentage + "%");
						audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
								currentVolume, 0);
					}
				}

				Log.v("palyerCurrentPosition",
						String.valueOf(palyerCurrentPosition));
				Log.v("currentVolume", String.valueOf(currentVolume));
				firstScroll = false;// 第一次scroll执行完成，修改标志
			}
			return false;

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("TEST", "onSingleTapUp");

			return super.onSingleTapUp(e);
		}

	}

	/**
	 * Shows the loading frame and disables touch, play and seek until stopWaiting.
	 */
	public void startWaiting() {
		animationDrawable.start();
		frame_waiting.setVisibility(View.VISIBLE);
		playerResponderArea.setEnabled(false);
		btnPlayUrl.setEnabled(false);
		skbProgress.setEnabled(false);
	}

	/**
	 * The touch area is always re-enabled; the play button and seek bar only when not locked.
	 */
	public void stopWaiting() {

		if (animationDrawable != null) {
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
		}
		playerResponderArea.setEnabled(true);
		if (!lockFlag) {
			skbProgress.setEnabled(true);
			btnPlayUrl.setEnabled(true);
		}
		frame_waiting.setVisibility(View.GONE);
	}

	/**
	 * position is ignored; the location becomes the new play URL.
	 */
	private void displayMP4(int position, String location) {
		onChangeURLPlay(location);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
		playerHandler.removeCallbacksAndMessages(null);
		instance = null;
	}

	/**
	 * Calls Display.getRealMetrics through reflection to get the full physical height including
	 * system bars; returns 0 if the call fails.
	 */
	public static int getRealScreenHeight(Context c) {
		int height = 0;
		WindowManager windowManager = (WindowManager) c
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		@SuppressWarnings("rawtypes")
		Class c1;
		try {
			c1 = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = c1.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, displayMetrics);
			height = displayMetrics.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return height;
	}

}
