/*
 * Stand-in for iFlytek's speech evaluator, a cloud service no registry serves. While it evaluates
 * it records the microphone (16 kHz mono 16-bit PCM) to the ise_audio_path parameter and reports
 * the volume on the service's 0-30 scale. stopEvaluating ends the speech and gives, as the last
 * result, an evaluation result in the service's XML form built from the text: one sentence of its
 * words, or for category read_word the word after "[word]". No speech is scored here, so every
 * score is 0. An empty text answers onError.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SpeechEvaluator {

    private static final int SAMPLE_RATE = 16000;

    private final HashMap<String, String> mParams = new HashMap<String, String>();
    private volatile boolean mEvaluating = false;
    private String mText;
    private EvaluatorListener mListener;
    private Thread mRecorder;

    /**
     * This stub never calls the InitListener, unlike iFlytek's SDK, which reports the result of
     * initialization to onInit.
     */
    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        return new SpeechEvaluator();
    }

    public boolean isEvaluating() {
        return mEvaluating;
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    public void startEvaluating(String text, String params, EvaluatorListener listener) {
        if (text == null || text.trim().length() == 0) {
            listener.onError(new SpeechError("no text to evaluate"));
            return;
        }
        mText = text;
        mListener = listener;
        mEvaluating = true;
        listener.onBeginOfSpeech();
        mRecorder = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "SpeechEvaluator");
        mRecorder.start();
    }

    public void stopEvaluating() {
        if (!mEvaluating) {
            return;
        }
        mEvaluating = false;
        try {
            mRecorder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mListener.onEndOfSpeech();
        mListener.onResult(new EvaluatorResult(buildResult()), true);
    }

    private void record() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        byte[] buffer = new byte[size];
        File file = new File(mParams.get("ise_audio_path"));
        file.getParentFile().mkdirs();
        recorder.startRecording();
        try (FileOutputStream out = new FileOutputStream(file)) {
            while (mEvaluating) {
                int read = recorder.read(buffer, 0, size);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    mListener.onVolumeChanged(volume(buffer, read), buffer);
                }
            }
        } catch (IOException e) {
            mListener.onError(new SpeechError(e.getMessage()));
        }
        recorder.stop();
        recorder.release();
    }

    // The loudest sample of the buffer on the 0-30 scale.
    private static int volume(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak * 30 / 32768;
    }

    private String buildResult() {
        String category = mParams.containsKey("category") ? mParams.get("category") : "read_sentence";
        String text = mText.startsWith("[word]") ? mText.substring("[word]".length()) : mText;
        text = text.trim();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?><xml_result><");
        xml.append(category).append(" lan=\"en\"><rec_paper><read_chapter content=\"")
                .append(escape(text))
                .append("\" total_score=\"0\" except_info=\"0\" is_rejected=\"false\">")
                .append("<sentence content=\"").append(escape(text)).append("\" total_score=\"0\">");
        for (String word : text.split("[^A-Za-z']+")) {
            if (word.length() > 0) {
                xml.append("<word content=\"").append(word).append("\" total_score=\"0\"/>");
            }
        }
        xml.append("</sentence></read_chapter></rec_paper></").append(category).append("></xml_result>");
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
