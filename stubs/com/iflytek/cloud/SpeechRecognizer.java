/*
 * Stand-in for iFlytek's speech recognizer, a cloud service no registry serves. It logs the
 * parameters it listens with, then begins, ends and gives a last result with no words, since no
 * speech is recognized here.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class SpeechRecognizer {

    private final HashMap<String, String> mParams = new HashMap<String, String>();
    private boolean mListening = false;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer();
    }

    public boolean isListening() {
        return mListening;
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    /**
     * In this stub every listener method runs before startListening returns; iFlytek's recognizer
     * calls them later, as speech arrives.
     */
    public int startListening(RecognizerListener listener) {
        mListening = true;
        Log.i("SpeechRecognizer", "listening with " + mParams);
        listener.onBeginOfSpeech();
        mListening = false;
        listener.onEndOfSpeech();
        listener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[]}"), true);
        return 0;
    }
}
