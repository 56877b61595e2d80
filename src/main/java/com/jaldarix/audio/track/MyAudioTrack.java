/*
 * Wraps one streaming AudioTrack on the music stream. The constructor sizes the buffer to the
 * platform minimum and starts playback at once, so data passed to playAudioTrack is heard as it is
 * written. release stops the track and frees it.
 */
package com.jaldarix.audio.track;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * AudioTrack 的封装，流模式播放 PCM
 */
public class MyAudioTrack {

	private AudioTrack mAudioTrack;
	private int mBufferSize;

	public MyAudioTrack(int frequency, int channel, int sampBit) {
		mBufferSize = AudioTrack.getMinBufferSize(frequency, channel, sampBit);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channel, sampBit,
				mBufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public int getBufferSize() {
		return mBufferSize;
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		mAudioTrack.write(data, offset, length);
	}

	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			// Clearing the field makes a second release do nothing.
			mAudioTrack = null;
		}
	}
}
