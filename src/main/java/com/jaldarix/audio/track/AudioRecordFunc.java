/*
 * Records 16 kHz mono 16-bit PCM from the microphone to a raw file on a background thread while
 * metering loudness. The single shared instance is started by startRecordAndFile, which builds the
 * recorder and launches a worker. The worker writes each buffer to audioPath and turns its peak
 * into a decibel level for Constants.practiseVolume and the handler. It stops on sustained quiet
 * or after 90 seconds. close() shares mLock with the worker's reads and clears isRecord to end its
 * loop.
 */
package com.jaldarix.audio.track;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.cyviren.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordFunc {
	public String TAG = "AudioRecordFunc";
	private static AudioRecordFunc mInstance = null;
	public static String audioPath = "";
	private static Handler mHandler;
	private static Object mLock;
	private AudioRecord audioRecord;
	private int bufferSizeInBytes = 0;
	private String NewAudioName = "";
	public volatile boolean isRecord = false;

	private long currTimeMillis = 0;
	private long startStamp = 0;
	private long lastTimeStamp = 0;
	private long lastSendVolume = 0;

	/**
	 * Ring of the last 100 per-read levels; arrIndex wraps to 0 before a write once it reaches
	 * 100.
	 */
	private byte arrIndex = 0;
	private int audioSampleList[] = new int[100];

	/**
	 * Ring of the last 10 levels, wrapped the same way.
	 */
	private byte nearIndex = 0;
	private int nearTenSampleList[] = new int[10];

	/**
	 * A non-null handler replaces the stored one, and null keeps the previous one, so messages go
	 * to whichever caller last passed one.
	 */
	public static synchronized AudioRecordFunc getInstance(Handler handler) {
		if (mInstance == null) {
			mInstance = new AudioRecordFunc();
		}
		if (handler != null)
			mHandler = handler;
		return mInstance;
	}

	private int mAmplitude = 0;// 振幅

	/**
	 * 初始化属性
	 */
	private void resetData() {
		arrIndex = 0;
		nearIndex = 0;
		// Seeds both rings below the silence thresholds: 100×20=2000 and 10×21=210.
		for (int i = 0; i < 100; i++) {
			audioSampleList[i] = 20;
			if (i < 10) {
				nearTenSampleList[i] = 21;
			}
		}
		startStamp = System.currentTimeMillis();
		lastTimeStamp = System.currentTimeMillis();
	}

	private AudioRecordFunc() {
		mLock = new Object();
	}

	/**
	 * 录音线程
	 */
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			writeDateTOFile();
		}
	}

	/**
	 * 写入文件
	 */
	private void writeDateTOFile() {
		byte[] audiodata = new byte[bufferSizeInBytes];
		FileOutputStream fos = null;
		int readsize = 0;
		try {
			// An existing file is replaced; if opening fails, fos stays null and the loop still
			// meters levels without writing.
			File file = new File(audioPath);
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);// 建立一个可存取字节的文件
		} catch (Exception e) {
			e.printStackTrace();
		}
		short curSample;
		int v;
		while (isRecord) {
			// close() releases and clears the recorder under mLock; reading it under the same lock
			// keeps the worker off a released or null recorder.
			synchronized (mLock) {
				if (audioRecord == null) {
					break;
				}
				readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
			}
			mAmplitude = 0;
			// Tracks the largest positive sample only, floored at 1 so log10 stays finite.
			for (int i = 0; i < audiodata.length / 2; i++) {
				curSample = getShort(audiodata[i * 2], audiodata[i * 2 + 1]);
				if (curSample > mAmplitude) {
					mAmplitude = curSample;
				}
				if (mAmplitude == 0) {
					// 为了防止出现log对数中出现0，使得出现负无穷大
					mAmplitude = 1;
				}
			}
			// Example: peak 1000 gives 20·log10(1000)=60, and the largest sample, 32767, gives 90.
			v = (int) (20 * Math.log10(mAmplitude));
			Constants.practiseVolume = v > 100 ? 100 : v;
			if (arrIndex == 100) {
				arrIndex = 0;
			}
			audioSampleList[arrIndex] = v;
			arrIndex++;
			if (nearIndex == 10) {
				nearIndex = 0;
			}
			nearTenSampleList[nearIndex] = v;
			nearIndex++;
			currTimeMillis = System.currentTimeMillis();
			// Every 4 s, quiet is detected when the 100-read sum is below 5140 (mean under 51.4)
			// and the 10-read sum is below 465 (mean under 46.5).
			if (currTimeMillis - lastTimeStamp > 4000) {
				lastTimeStamp = currTimeMillis;
				int sum = 0, nearSum = 0;
				for (int i = 0; i < 100; i++) {
					sum += audioSampleList[i];
					if (i < 10) {
						nearSum += nearTenSampleList[i];
					}
				}
				Log.d(TAG, "sum:" + sum);
				if (sum < 5140 && nearSum < 465) {
					if (isRecord && Constants.autoClose) {
						// close record.
						close();
					} else
						Log.v(TAG, "不自动关");
					Log.d(TAG, "auto closed.");
				}
				// Stops 90 s after start whatever the level.
				if (currTimeMillis - startStamp > 90 * 1000) {
					close();
				}
			} else {
				// Volume messages go out at most once per 80 ms, and never on an iteration that
				// ran the 4 s check.
				if (currTimeMillis - lastSendVolume > 80) {
					lastSendVolume = currTimeMillis;
					if (null != mHandler) {
						mHandler.sendEmptyMessage(Constants.VOLUME_CHANGE);
					}
				}
			}
			if (AudioRecord.ERROR_INVALID_OPERATION != readsize) {
				try {
					if (fos != null)
						fos.write(audiodata);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始录音
	 * 
	 * @param fileName
	 * @return 错误码，见 ErrorCode
	 */
	public int startRecordAndFile(String fileName) {
		if (AudioFileFunc.isSdcardExit()) {
			// isRecord is set after the recorder starts and the rings are reset but before the
			// worker starts, so its loop begins with true.
			if (isRecord) {
				return ErrorCode.E_STATE_RECODING;
			}
			creatAudioRecord(fileName);
			audioRecord.startRecording();
			resetData();
			isRecord = true;
			new Thread(new AudioRecordThread()).start();
			return ErrorCode.SUCCESS;
		} else {
			return ErrorCode.E_NOSDCARD;
		}
	}

	/**
	 * 停止录音
	 */
	public void stopRecordAndFile() {
		close();
	}

	/**
	 * 获取录音文件大小
	 * 
	 * @return
	 */
	public long getRecordFileSize() {
		return AudioFileFunc.getFileSize(NewAudioName);
	}

	/**
	 * 关闭录音
	 */
	private void close() {
		// Runs on the worker for auto-close or on a caller thread; FINISH_RECORD_PCM is sent on
		// every call, even when already closed.
		synchronized (mLock) {
			if (audioRecord != null) {
				System.out.println("stopRecord");
				isRecord = false;// 停止文件写入
				audioRecord.stop();
				audioRecord.release();// 释放资源
				audioRecord = null;
			}
		}
		if (null != mHandler) {
			mHandler.sendEmptyMessage(Constants.FINISH_RECORD_PCM);
		}
	}

	/**
	 * 录音Function
	 */
	private void creatAudioRecord(String fileName) {
		// 获取音频文件路径
		audioPath = AudioFileFunc.getRawFilePath(fileName);
		NewAudioName = audioPath;
		// An existing recorder is reused; the buffer is the platform minimum for 16 kHz mono
		// 16-bit.
		if (audioRecord == null) {
			// 16kHz 单声道 16位PCM
			bufferSizeInBytes = AudioRecord.getMinBufferSize(
					16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// 创建AudioRecorder对象
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);

		}
	}

	/**
	 * 将高低字节转换为16位的short
	 * 
	 * */
	private short getShort(byte argB1, byte argB2) {
		// Little-endian: argB1 is the low byte, masked against sign extension; 0x34, 0x12 gives
		// 0x1234 = 4660.
		return (short) ((argB2 << 8) | (argB1 & 0xff));
	}

	/**
	 * 降噪数据
	 * 
	 * @param lin
	 * @param off
	 * @param len
	 */
	private void reduceNoisy(byte[] lin, int off, int len) {
		// Arithmetic shift by 2 divides each byte by 4, rounding down: 7 becomes 1, -7 becomes -2.
		int i, j;

		for (i = 0; i < len; i++) {
			j = lin[i + off];
			lin[i + off] = (byte) (j >> 2);
		}
	}

}
