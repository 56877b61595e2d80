package com.cyviren.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaUtil {

	protected static MediaPlayer mediaPlayer; 
    static float audioVolumn;
    static SoundPool sp = null;
	

    /**
     * Helper method to play a sound loaded from a raw byte array
     * @param mp3SoundByteArray byte arrary containing the MP3 byte array
     */
    @SuppressLint("NewApi")
    public static void playMp3(byte[] mp3SoundByteArray,Context contxt,String key) {
        try {
            // create temp file that will hold byte array
            File tempMp3 = File.createTempFile("ndtmpfile", "mp3", contxt.getCacheDir());
            tempMp3.deleteOnExit();
			Log.v("MediaUtil", "len"+mp3SoundByteArray.length);

            byte[] _key=key.getBytes();
			int index = 0, keyLen = key.length();
			//若以这三个字节开头或以110('n')开头则解密
				if ((mp3SoundByteArray[0] == (byte)0xD8 &&
						mp3SoundByteArray[1] == (byte)0xDF &&
						mp3SoundByteArray[2] == (byte)0xB5)||
				    	(mp3SoundByteArray[0] == 0x6E)) {
              		Log.v("MediaUtil", "开始解密");
              		for (int i = 0; i < mp3SoundByteArray.length; i++) {
              			if (index >= keyLen) {
              				index = 0;
              			}
              			// Decodes in place, so the caller's array is changed: each byte is
              			// inverted, then XORed with the key byte at the same position, with the
              			// key repeating from its start.
              			mp3SoundByteArray[i] =
              					(byte)(~mp3SoundByteArray[i] ^ _key[index]);
              			index++;
              		}
              		Log.v("MediaUtil", "finish cb");
              	}
            // write the byte array to the temp file
            FileOutputStream fos = new FileOutputStream(tempMp3);
            try {
                fos.write(mp3SoundByteArray);
            } finally {
                fos.close();
            }

            FileInputStream fis = new FileInputStream(tempMp3);
			// One pool is created once and reused for every call; with one stream, a new sound
			// replaces the one playing.
			if(sp==null){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					sp = new SoundPool.Builder().setMaxStreams(1).build();
				}else{
					sp = new SoundPool(1, AudioManager.STREAM_MUSIC,1);
				}
			}
			// The length is the decoded array's size, which matches the whole temp file just
			// written.
			sp.load(fis.getFD(),0,mp3SoundByteArray.length,1);
			// The pool loads from its own duplicate of the descriptor, so the stream and the temp
			// file are not needed once load returns.
			fis.close();
			tempMp3.delete();
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int i1) {
					// Plays at full volume on both channels, once, at normal rate.
					soundPool.play(sampleId, 1, 1, 1, 0, 1);
				}
			});
        } catch (IOException ex) {
            ex.toString();
            ex.printStackTrace();
        }
    }
}
