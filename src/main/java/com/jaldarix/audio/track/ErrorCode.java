/*
 * Integer result codes returned by the recorder's start method, with a lookup from each code to a
 * fixed English message.
 */
package com.jaldarix.audio.track;

import android.content.Context;
import android.content.res.Resources;

/**
 * 错误信息对照 ErrorCode.java
 * 
 */
public class  ErrorCode {

	// 未知错误
	public final static int E_UNKOWN = 1003;
	// 录音成功
	public final static int SUCCESS = 1000;
	// SD卡不存在
	public final static int E_NOSDCARD = 1001;
	// 文件正在录音中
	public final static int E_STATE_RECODING = 1002;

	/**
	 * 根据错误ID显示说明
	 * 
	 * @param vContext
	 * @param id
	 * @return
	 */
	public static String getErrorInfo(Context vContext, int id)
			throws Resources.NotFoundException {
		String key = "";
		switch (id) {
		case SUCCESS:
			key = "success";
			break;
		case E_NOSDCARD:
			key = "no sdcard,can't save record data";
			break;
		case E_STATE_RECODING:
			key = "recording......please stop current record first";
			break;
		// E_UNKOWN has no case of its own, so it reaches this default along with any unrecognised
		// value.
		default:
			key = "unknown error";
			break;
		}
		return key;
	}
}
