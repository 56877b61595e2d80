package com.jaldarix.audio.track;

import android.media.AudioFormat;
import android.os.Handler;

/**
 * 播放 16kHz 单声道 16位 PCM 的线程；被中断时提前停止，播完后通知 handler
 */
public class MyThread implements Runnable {

	// IFlyHelper 的 EVENT_PLAY_OVER
	private static final int EVENT_PLAY_OVER = 0x100;

	private byte[] data;
	private Handler mHandler;

	public MyThread(byte[] data, Handler handler) {
		this.data = data;
		this.mHandler = handler;
	}

	@Override
	public void run() {
		// The data must be 16000 Hz mono 16-bit PCM, which is 32000 bytes per second.
		MyAudioTrack audioTrack = new MyAudioTrack(16000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Writing one buffer at a time lets an interrupt be noticed between chunks.
		int step = audioTrack.getBufferSize();
		int offset = 0;
		while (offset < data.length && !Thread.currentThread().isInterrupted()) {
			// The last chunk can be shorter: 3000 bytes with a step of 1280 go out as 1280, 1280
			// and 440.
			int len = Math.min(step, data.length - offset);
			audioTrack.playAudioTrack(data, offset, len);
			offset += len;
		}
		// The track is released both when playback finishes and when it is interrupted.
		audioTrack.release();
		// An interrupted playback was stopped by stopPlayPcmCache, which reports nothing.
		if (!Thread.currentThread().isInterrupted()) {
			mHandler.sendEmptyMessage(EVENT_PLAY_OVER);
		}
	}
}
