/*
 * Serializable holder for a play URL, the calling activity and a list of pause times.
 */
package com.cyviren.orthographiccipher.entity;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayInfo implements Serializable{

	public String playurl="";
	public Activity parentActivity;
	public ArrayList<Double> pauseTimeList;
}
