/*
 * Helpers for recording files: one checks whether external storage is mounted, one builds a .pcm
 * path under msc on it and creates the directory if needed, and one gives a file's size, or -1
 * when the file is absent.
 */
package com.jaldarix.audio.track;

import android.os.Environment;

import java.io.File;

public class AudioFileFunc {

	/**
	 * 判断是否有外部存储设备sdcard
	 */
	public static boolean isSdcardExit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 获取录音文件路径 <sdcard>/msc/<name>.pcm，目录不存在时创建
	 */
	public static String getRawFilePath(String name) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// For example, the name "s_12" becomes <storage>/msc/s_12.pcm.
		return dir.getAbsolutePath() + "/" + name + ".pcm";
	}

	/**
	 * 获取文件大小，文件不存在时为 -1
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return -1;
		}
		return file.length();
	}
}
