/*
 * Formats milliseconds as zero-padded minutes and seconds. For example, 125000 gives 125 seconds,
 * which is "02:05"; minutes are not wrapped at 59.
 */
package com.cyviren.orthographiccipher.util;

public class TimerFormat {

	private static String timeStr = "";
	public static String formatTimer(int time) {
		
		timeStr = "00:00";
        int totalSeconds = time/1000;
        int minute = totalSeconds/60;
        int second = totalSeconds%60;
        timeStr = String.format("%02d:%02d", minute, second);
		return timeStr;
	}
}
