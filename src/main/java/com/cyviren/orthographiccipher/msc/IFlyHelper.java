/*
 * Bridges the game's script layer to speech services and audio capture: it runs pronunciation
 * scoring, plain PCM recording, speech recognition and PCM playback, and reports outcomes by
 * calling named script functions. initEvalue must run first, since it sets the static instance and
 * context that every static entry point reads. Scoring goes from luyin through setParams to the
 * evaluator, whose listener parses the XML result, builds JSON in explainSentence and replies
 * through g_gainedTapeResult; plain recording goes through startRecord and the shared Handler,
 * which replies when recording finishes. Music volume is muted while capturing and restored
 * afterwards through one stored level, and callers can poll flags and scores through the mGet
 * methods.
 */
package com.cyviren.orthographiccipher.msc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jaldarix.audio.track.AudioRecordFunc;
import com.jaldarix.audio.track.MyAudioTrack;
import com.jaldarix.audio.track.MyThread;
import com.google.gson.Gson;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.cyviren.cube.util.Util;
import com.cyviren.utils.CallJSFunUtil;
import com.cyviren.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class IFlyHelper {

    /**
     * Message code that mHandler treats as the end of PCM playback.
     */
    static final int EVENT_PLAY_OVER = 0x100;

    static String Tag = "IFlyHelper";

    SpeechRecognizer mSpeechRecognizer;
    MyAudioTrack myAudioTrack = null;
    /**
     * Score of the last evaluation, set to 0 when its result cannot be parsed; read by mGetResult.
     */
    float mTotalScore = 0.0f;
    /**
     * Music stream level saved before muting; 0 means no level is saved.
     */
    int oldSysMediaVolume = 0;

    boolean isEvaluatorStart = false;
    /**
     * 0 before or during an evaluation, 1 once its last result has arrived, 2 after an error.
     */
    int isEvaluatorEnded = 0;
    public String exceptInfo = "";
    public String currResultInfo = "";
    public boolean isRejected = false;

    byte[] data = null;

    boolean isRecorgnizeStart = false;
    private static final String PREFER_NAME = "ise_settings";
    /**
     * True for plain recording through startRecord and false for scoring through luyin; together
     * with isNativeCallJSVolume it decides whether volume levels are sent to the script.
     */
    boolean isHardTraining = false;
    boolean isNativeCallJSVolume = false;

    /**
     * 0 at the start of recognition, 1 when a result or end of speech arrives, 2 after an error.
     */
    int isRecorgnizeEnded = 0;

    String recorgnizeResult = "";
    private String soundCachePath;
    static Context appInstance;
    int invokedType = 0;

    /**
     * Playback thread, non-null while playback runs, so playPcmCache does not start a second one.
     */
    Thread mThread = null;

    private SpeechEvaluator mSpeechEvaluator;

    private String language;
    private String category;
    private String result_level;

    /**
     * Per-word entry that is serialised into the "result" list of the evaluation JSON.
     */
    public class WordResultStructure {
        public String name = "";
        public float score = 0;
    }

    /**
     * Every branch reads the static instance, so messages must not arrive before initEvalue has
     * run.
     */
    static Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EVENT_PLAY_OVER) {
                // The script is notified only while a thread is still held, so a play-over message
                // that arrives after stopPlayPcmCache has cleared the thread sends no
                // g_playPcmFinish.
                if(instance.mThread!=null){
                    instance.mThread.interrupt();
                    instance.mThread = null;
                    CallJSFunUtil.callJSFun("g_playPcmFinish", "");
                    Log.d(Tag, "---------------EVENT_PLAY_OVER");
                }
            } else if (msg.what == Constants.FINISH_RECORD_PCM) {
                Log.d(Tag, "---------------FINISH_RECORD_PCM");
                Map<String,String> mjson = new HashMap<String, String>();
                // The id is the part after the first underscore of the sentence info; for example,
                // "lesson_42" gives "42". When there is no underscore, the id key is left out.
                if (instance.setenceInfo != null && instance.setenceInfo.split("_").length>1) {
                    mjson.put("id", instance.setenceInfo.split("_")[1]);
                }
                mjson.put("code", "1");
                mjson.put("isHardTraining", "true");
                // The reported file name is the sentence info with ".pcm" appended.
                mjson.put("fileName", instance.setenceInfo+".pcm");
                Gson gson = new Gson();
                CallJSFunUtil.callJSFun("g_gainedTapeResult",gson.toJson(mjson));
                Log.d(Tag, "---------------g_gainedTapeResult has been called.");
                CallJSFunUtil.callJSFun("g_recordFinish", "");
                // A web callback stored by startWebRecord gets the same JSON wrapped in single
                // quotes and is then cleared, so it fires for one recording only.
                if(recordOverCallWebJSName != null){
                    CallJSFunUtil.callWebJSFun(recordOverCallWebJSName,"'"+gson.toJson(mjson)+"'");
                    recordOverCallWebJSName = null;
                }
                resumeSysVolume();
            } else if (msg.what == Constants.VOLUME_CHANGE) {
                callJSVolumeChange();
            } else if(msg.what ==Constants.START_RECORD_PCM){
                Log.i("Tag", "start");
                return;
            }
        }
    };

    private static void callJSVolumeChange() {
        // Levels reach the script only during plain recording or after setNativeCallJSVolume;
        // luyin clears both flags, so scoring sends none unless they are set again. The argument
        // is "0.03," followed by the level, for example "0.03,40".
        if (instance.isHardTraining
                || instance.isNativeCallJSVolume) {
            CallJSFunUtil.callJSFun("g_changeTapeVolume", "0.03," + String.valueOf(Constants.practiseVolume));
        }
    }

    private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
        private long lastTime;

        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            // Partial results are ignored; isEvaluatorEnded becomes 1 only after the last result,
            // even when that result's text is empty.
            if (isLast) {
                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append(result.getResultString());

                if (!TextUtils.isEmpty(resultBuilder)) {
                    String mLastResult = resultBuilder.toString();
                    XmlResultParser resultParser = new XmlResultParser();
                    Result mresult = null;
                    // A parse failure leaves mresult null and is handled below as a zero score
                    // with a code 0 reply.
                    try {
                        mresult = resultParser.parse(mLastResult);
                    } catch (Exception e) {
                    }
                    if (mresult != null) {
                        exceptInfo = mresult.except_info;
                        isRejected = mresult.is_rejected;
                        mTotalScore = mresult.total_score;

                        if (mresult.is_rejected) {
                            Log.v(Tag, "检测到乱读");
                        }
                        if (!mresult.except_info.equals("0")) {
                        }
                        instance.currResultInfo = instance.explainSentence(mresult);

                        if (!instance.currResultInfo.equals("")) {
                            CallJSFunUtil.callJSFun("g_gainedTapeResult", instance.currResultInfo);
                        }else{
                            CallJSFunUtil.callJSFun("g_gainedTapeResult", "{\"code\": \"0\"}");
                        }
                        Log.v("listStr", instance.currResultInfo);
                        Log.v("g_gainedTapeResult", instance.currResultInfo);
                    } else {
                        mTotalScore = 0.0f;
                        instance.currResultInfo = "";
                        Log.i("AppActivity", "testResult=null");
                        CallJSFunUtil.callJSFun("g_gainedTapeResult", "{\"code\": \"0\"}");
                    }

                }
                instance.isEvaluatorEnded = 1;
            }
        }

        @Override
        public void onError(SpeechError error) {
            // The value 2 marks failure for callers of mGetIsEvaluatorEnded; the reply carries
            // code 0 with the id part of the sentence info, and the music volume is restored.
            instance.isEvaluatorEnded = 2;
            String sentenceId = instance.setenceInfo.split("_")[1];
            CallJSFunUtil.callJSFun("g_gainedTapeResult", "{\"code\": \"0\",\"id\":\"" + sentenceId + "\"}");
            resumeSysVolume();

        }

        @Override
        public void onBeginOfSpeech() {
            instance.isEvaluatorStart = true;
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("AppActivity", "evaluator ended");
            // The level is reset to 0 here but is not sent to the script.
            Constants.practiseVolume = 0;
            instance.isEvaluatorStart = false;
            resumeSysVolume();
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Scales the reported level by 4 and caps it at 100; for example, 12 gives 48 and 30
            // gives 100.
            int cusVolume = volume * 4;

            if (cusVolume > 100) {
                cusVolume = 100;
            }

            Constants.practiseVolume = cusVolume;
            callJSVolumeChange();

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        class CusThrowAble extends Throwable {
            public String cusMsg = "";
        }

    };

    private Gson gson = new Gson();

    /**
     * Builds the scoring reply: for each sentence that is not a "sil" or "fil" marker, it writes
     * the id, sentence text, total score, code "1", file name and duration, and then adds each
     * real word with its score. All sentences share one map and one word list, so the scalar keys
     * hold the values of the last kept sentence and "result" collects words from all of them. When
     * every sentence is skipped, the output is "{}".
     */
    private String explainSentence(Result result) {
        ArrayList<Sentence> mresult = result.sentences;
        ArrayList<WordResultStructure> wordList = new ArrayList<WordResultStructure>();
        Map<String, Object> map = new HashMap<String, Object>();
        for (Sentence curSetence : mresult) {
            if(curSetence.content.equals("sil") || curSetence.content.equals("fil")){
                continue;
            }
            // Expects setenceInfo to contain an underscore, because the id is the part after the
            // first one.
            map.put("id", setenceInfo.split("_")[1]);
            map.put("sentence", result.content);
            map.put("totalScore", result.total_score);
            map.put("code", "1");
            map.put("fileName", instance.setenceInfo+".pcm");
            map.put("audioDuration", Constants.pcmDuration);
            for (Word curWord : curSetence.words) {
                // Null words, words without text and "sil" or "fil" markers are left out of the
                // word list.
                if(curWord == null || curWord.content == null
                        || curWord.content.equals("sil") || curWord.content.equals("fil")){
                    continue;
                }
                WordResultStructure ws = new WordResultStructure();
                ws.name = curWord.content;
                ws.score = curWord.total_score;
                wordList.add(ws);
            }
            map.put("result", wordList);
        }
        return gson.toJson(map);
    }

    /**
     * Mutes music output during recording and keeps the prior level for resumeSysVolume; while a
     * level is kept, a second call does not replace it with the muted 0.
     */
    private static void zeroSysVolume() {
        AudioManager mAudioManager = (AudioManager) appInstance.getSystemService(Context.AUDIO_SERVICE);
        if (instance.oldSysMediaVolume == 0) {
            instance.oldSysMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    private static void resumeSysVolume() {
        AudioManager mAudioManager = (AudioManager) appInstance.getSystemService(Context.AUDIO_SERVICE);
        // A stored level of 0 means nothing to restore, so the stream is left as is; once
        // restored the level is cleared, so the next mute keeps the level of its own time.
        if (instance.oldSysMediaVolume != 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, instance.oldSysMediaVolume, 0);
            instance.oldSysMediaVolume = 0;
        }
    }

    /**
     * Polling accessors that return the state left by the last evaluation or by the listeners.
     */
    public static float mGetResult() {
        return instance.mTotalScore;
    }

    public static int mGetVolume() {
        return Constants.practiseVolume;
    }

    public static boolean mGetIsEvaluatorStart() {
        return instance.isEvaluatorStart;
    }

    public static int mGetIsEvaluatorEnded() {
        return instance.isEvaluatorEnded;
    }

    public static String mGetExceptInfo() {
        return instance.exceptInfo;
    }

    public static boolean mGetIsRejected() {
        return instance.isRejected;
    }

    public static String mGetCachePath() {
        return instance.soundCachePath;
    }

    private String setenceInfo;

    /**
     * Starts a plain recording and stores the web callback name, which the finish branch of
     * mHandler calls once.
     */
    public static void startWebRecord(String id, String callBackFuncName){
        startRecord(id);
        recordOverCallWebJSName = callBackFuncName;
    }

    static private String recordOverCallWebJSName = null;

    /**
     * Stops any running evaluation so the two captures do not overlap, marks plain-recording mode,
     * stores the id used in the finish reply, mutes music and starts the recorder with mHandler,
     * which receives its messages.
     */
    public static void startRecord(String id) {
        Log.e("startRecord", "startRecord   "+id);
        if (instance.mSpeechEvaluator.isEvaluating()) {
            instance.mSpeechEvaluator.stopEvaluating();
        }
        Log.v(Tag, "startRecord has been invoked.");
        mHandler.sendEmptyMessage(Constants.START_RECORD_PCM);
        Constants.autoClose = true;
        instance.isHardTraining = true;
        instance.setenceInfo = id;
        instance.currResultInfo = "";
        zeroSysVolume();
        AudioRecordFunc.getInstance(mHandler).startRecordAndFile(id);
        instance.soundCachePath = AudioRecordFunc.audioPath;       // 得到保存的文件
    }

    public static void stopRecord() {
        Log.e("stopRecord", "------stopRecord-----");
        // Volume is restored before the recorder stops; the finish reply arrives later through
        // mHandler.
        resumeSysVolume();
        AudioRecordFunc.getInstance(mHandler).stopRecordAndFile();
    }

    /**
     * Takes input of the form "text|info", for example "[word]apple|lesson_42": the part before
     * the bar is scored and the part after it becomes the sentence info. Text that starts with
     * "[word]" selects read_word; any other text selects read_sentence. Music is muted even when
     * an evaluation is already running, and in that case nothing else changes.
     */
    public static void luyin(String luyinStr) {
        instance.isHardTraining = false;
        instance.isNativeCallJSVolume = false;
        zeroSysVolume();
        Log.v("oldvolume", String.valueOf(instance.oldSysMediaVolume));
        if (!instance.mSpeechEvaluator.isEvaluating()) {
            String[] arr = luyinStr.split("\\|");
            String evaText = arr[0];
            instance.setenceInfo = arr[1];
            instance.currResultInfo = "";

            Log.d("AppActivity", "evaluator Luyin ");

            // Poll flags are reset before the start so that callers do not read the outcome of the
            // previous evaluation.
            instance.isEvaluatorEnded = 0;
            instance.isEvaluatorStart = false;
            String isewordstr = "read_sentence";
            if (evaText.indexOf("[word]") == 0) {
                isewordstr = "read_word";
            }
            // Must run after setenceInfo is assigned, because setParams builds the audio save path
            // from it.
            instance.setParams(isewordstr);
            instance.mSpeechEvaluator.startEvaluating(evaText, null, instance.mEvaluatorListener);
        }
    }

    /**
     * Restores the music volume whether or not an evaluation was running.
     */
    public static void stopLuyin() {
        if (instance.mSpeechEvaluator.isEvaluating()) {
            instance.mSpeechEvaluator.stopEvaluating();
        }

        resumeSysVolume();
    }

    /**
     * Plays a cached PCM file from the msc folder on external storage. Null names and names that
     * resolve outside that folder, such as "../x.pcm", are rejected, and so is empty or unreadable
     * data. A new thread starts only when none is running; otherwise the data field is replaced
     * and the running thread is left as it is.
     */
    public static void playPcmCache(String files) {
        Log.v(Tag, "instance.data.length:" + files);
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/" + files;
        if (files == null || !isWithinDir(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/"), new File(filePath))) {
            return;
        }
        instance.data = Util.getPCMData(filePath);
        if(instance.data == null || instance.data.length == 0){
            return;
        }
        Log.v(Tag, "instance.data.length:" + instance.data.length);
        if (instance.mThread == null) {
            MyThread mt = new MyThread(instance.data, mHandler);
            instance.mThread = new Thread(mt);
            instance.mThread.start();
        }
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. The appended separator
     * keeps a sibling such as "/msc2/a" from matching the base "/msc", and the base itself does
     * not match. An I/O failure counts as outside.
     */
    private static boolean isWithinDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Releases the audio track if there is one; when no data was ever loaded, it returns before
     * touching the thread. Clearing mThread also keeps a later play-over message from notifying
     * the script.
     */
    public static void stopPlayPcmCache() {

        if (instance.myAudioTrack != null) {
            instance.myAudioTrack.release();
        }

        if (instance.data == null) {
            return;
        }

        if(instance.mThread!=null){
            instance.mThread.interrupt();
            instance.mThread = null;
        }
    }

    /**
     * Reads values from the "ise_settings" preferences and falls back to defaults: "en_us", the
     * given category, "complete", "5000", "1800" and "-1". A stored "category" value overrides the
     * one passed in.
     */
    private void setParams(String isecategroy) {
        SharedPreferences pref = appInstance.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        language = pref.getString("language", "en_us");
        category = pref.getString("category", isecategroy);
        result_level = pref.getString("result_level", "complete");
        String vad_bos = pref.getString("vad_bos", "5000");
        String vad_eos = pref.getString("vad_eos", "1800");
        String speech_timeout = pref.getString("speech_timeout", "-1");

        mSpeechEvaluator.setParameter("language", language);
        mSpeechEvaluator.setParameter("category", category);
        mSpeechEvaluator.setParameter("text_encoding", "utf-8");
        mSpeechEvaluator.setParameter("vad_bos", vad_bos);
        mSpeechEvaluator.setParameter("vad_eos", vad_eos);
        mSpeechEvaluator.setParameter("speech_timeout", speech_timeout);
        mSpeechEvaluator.setParameter("result_level", result_level);

        // The evaluator saves audio as msc/<sentence info>.pcm on external storage, the same
        // folder that playPcmCache reads from.
        soundCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/" + setenceInfo + ".pcm";
        mSpeechEvaluator.setParameter("ise_audio_path", soundCachePath);

    }

    /**
     * Must be called before any static method, because it sets the shared instance and context; it
     * also registers the speech utility and creates the evaluator and recognizer.
     */
    public void initEvalue(Context context) {
        instance = this;
        appInstance = context;
        SpeechUtility.createUtility(context, "appid=" + "YOUR_APP_ID");

        mSpeechEvaluator = SpeechEvaluator.createEvaluator(context, null);
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(context, null);
    }

    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d("AppActivity", "volume:" + volume);
            // Scales the level by 3 with no cap, unlike the evaluator listener, which scales by 4
            // and caps at 100.
            Constants.practiseVolume = volume * 3;
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            // Only non-final results are stored; each one overwrites the previous result and sets
            // the end flag to 1.
            if (!isLast) {
                Log.v("onResult", result.getResultString());
                instance.recorgnizeResult = result.getResultString();
                instance.isRecorgnizeEnded = 1;
            }
        }

        @Override
        public void onError(SpeechError error) {
            instance.isRecorgnizeEnded = 2;
            // The error description is passed to AppActivity.postBugRightNow.
            AppActivity.postBugRightNow(error.getErrorDescription());
        }

        @Override
        public void onEndOfSpeech() {
            Constants.practiseVolume = 0;
            instance.isRecorgnizeStart = false;
            instance.isRecorgnizeEnded = 1;
        }

        @Override
        public void onBeginOfSpeech() {
            instance.isRecorgnizeStart = true;
            instance.isRecorgnizeEnded = 0;
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
        }
    };

    /**
     * Resets the end flag and sets the parameters on every call, but starts listening and clears
     * the previous result only when the recognizer is not already listening.
     */
    public static void startRecognize() {
        Log.d("AppActivity", "startRecorgnize");
        instance.isRecorgnizeEnded = 0;
        instance.setRecorgnizePara();
        if (!instance.mSpeechRecognizer.isListening()) {
            instance.mSpeechRecognizer.startListening(instance.recognizerListener);
            instance.recorgnizeResult = "";
        }
    }

    private void setRecorgnizePara() {
        instance.mSpeechRecognizer.setParameter("domain", "iat");
        instance.mSpeechRecognizer.setParameter("language", "en_us");
        instance.mSpeechRecognizer.setParameter("accent", "mandarin");
    }

    /**
     * Set by initEvalue; all static entry points, the handler and the listeners go through it.
     */
    static IFlyHelper instance;

    /**
     * Turns on volume updates to the script until the next luyin call clears the flag.
     */
    public static void setNativeCallJSVolume() {
        instance.isNativeCallJSVolume = true;
    }
}
