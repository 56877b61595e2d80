/*
 * Uploads local files, mostly recordings under external storage, to an Alibaba OSS bucket and
 * reports the outcome to Java callbacks, the Cocos2d-x JavaScript layer or a web page. init must
 * run first: it sets the shared service, bucket and instance that every upload passes through in
 * asyncUpload. getByteFromPath reads a file, and for a .pcm file it prepends a WAV header so the
 * bytes uploaded are a WAV file. Web-driven uploads share the static upFileOverCallWeb and
 * tryTimes, so only one such upload should be in flight at a time.
 */
package com.cyviren.upload;

import android.os.Environment;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;
import com.jaldarix.audio.WaveHeader;
import com.cyviren.utils.CallJSFunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public final class OssUtil {
	private static String TAG = "GetAndUploadDataDemo";

	/**
	 * These three statics are assigned only by init, and asyncUpload reads ossService and bucket
	 * through the instance stored here.
	 */
	private static OSSService ossService;
	private static OSSBucket bucket;
	private static OssUtil instance;

    /**
     * Assigned only by setPcmOssPath, so it stays empty until that setter is called.
     */
    public static String pcmRoot = "";

    public static String headIconRoot = "";
    /**
     * Counts failed attempts of the current web upload; upFileForWeb resets it to 0 before the
     * first attempt.
     */
    private static int tryTimes = 0;

    /**
     * Must be called before any upload, because the static upload methods call
     * instance.asyncUpload, which needs ossService and bucket.
     */
    public void init(String bucketName){
		ossService = OSSServiceProvider.getService();
		bucket = ossService.getOssBucket(bucketName);
		instance = this;
   }

    /**
     * JS function name on the web page, held until the upload ends; a second upFileForWeb call
     * replaces it, and it is set back to null once a result has been sent.
     */
    private static String upFileOverCallWeb = null;

    /**
     * 根据fileName查找本地文件
     * @param fileName 待查找的 fileName
     * @return  绝对路径
     */
    public static String getFilePathFromName(String fileName){
        // For example, "a.pcm" resolves to "<external storage>/msc/a.pcm".
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/msc/" + fileName;
        Log.v(TAG,filePath);
        return filePath;
    }


    /**
     * 外部调用，用作上传本地文件，并经过 web UI 更新调用传入的key
     * @param filePath 本地文件 地址
     * @param ossRootUrl 上传路径
     */
    public static void upFileForWeb(final String filePath, final String ossRootUrl,
                                    String webCallBack)
    {
        // The web page receives '0' on success or '1' once the attempts are used up; both come
        // from the callbacks inside upFile.
        upFileOverCallWeb = webCallBack;
        tryTimes = 0;
        upFile(filePath, ossRootUrl, null);
    }

	     /**
     * 外部调用，用作上传本地文件，不需要任何回调
     * @param filePath 本地文件 地址
     * @param ossRootUrl 上传路径
     */
    public static void upFile(final String filePath, final String ossRootUrl){
        upFile(filePath, ossRootUrl, null);
    }


    /**
     * 获取文件大小
     * @param fileName
     * @return
     */
    public static int getFileSize(String fileName){
        // Returns the byte count that would be uploaded, so for a .pcm file it includes the
        // prepended WAV header; it returns 0 when the file cannot be read.
        String filePath = OssUtil.getFilePathFromName(fileName);
        String keyName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

        String postFix = keyName.substring(keyName.lastIndexOf(".") + 1);
        if(postFix.equals("pcm")){
            keyName = keyName.replace("pcm", "wav");
        }

        byte[] dataToUpload = getByteFromPath(filePath);
        if(dataToUpload == null){
            return 0;
        }

        return dataToUpload.length;

    }
    /**
     * 从 Sd card 读取文件并上传至OSS中，由调用者自适应回调
     * @param filePath  本地文件路径
     * @param ossRootUrl OSS 服务器路径
     * @param callbackObj 回调
     */
	public static void upFile(final String filePath, final String ossRootUrl,
                                       final IUploadFileCallback callbackObj)
	{
		// Takes the text after the last '/', so "/sd/msc/rec.pcm" gives "rec.pcm".
		String name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

		String postFix = name.substring(name.lastIndexOf(".") + 1);
		// replace swaps every "pcm" in the name, not only the extension, so "pcm_1.pcm" becomes
		// "wav_1.wav".
		if(postFix.equals("pcm")){
			name = name.replace("pcm", "wav");
		}

		// ossRootUrl is joined without a separator, so it needs its own trailing slash: "voice/" +
		// "rec.wav" gives "voice/rec.wav".
		String keyName = ossRootUrl + name;

		byte[] dataToUpload = getByteFromPath(filePath);

		Log.v("sss", "uploadPcmFile has been invoked: " + name + "  " + filePath);

        // An unreadable file is treated like a failed upload.
        if(dataToUpload == null) {
            // With no Java callback, failure goes to the web page when upFileOverCallWeb is set
            // and to g_onUpFileFailure otherwise, always on the GL thread.
            if(callbackObj == null ) {
                AppActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if(upFileOverCallWeb != null) {
                            tryTimes++;
                            // tryTimes starts at 0, so the first two failures retry (counts 1 and
                            // 2) and the third reports '1': at most three attempts in total.
                            if(tryTimes > 2){
                                CallJSFunUtil.callWebJSFun(upFileOverCallWeb, "'1'");
                                upFileOverCallWeb = null;
                            }else{
                                upFile(filePath, ossRootUrl, null);
                            }

                        } else {
                            Cocos2dxJavascriptJavaBridge.evalString("g_onUpFileFailure()");
                        }
                        }
                    }
                );
            }else{
                callbackObj.onFailCallback(keyName);
            }

            return;
        }
  		// When AppActivity.instance is null, the upload is not started and no callback runs.
  		if(AppActivity.instance != null) {
            SaveCallback callBack = new SaveCallback() {
                @Override
                public void onProgress(String objectKey, int curSize, int totalSize) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("fileName", objectKey);
                        obj.put("curData", curSize);
                        obj.put("totalData", totalSize);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    // The JSON text is inserted unquoted as the argument, so the JS side receives
                    // an object such as
                    // {"fileName":"voice/rec.wav","curData":512,"totalData":2048}.
                    CallJSFunUtil.callJSFun("g_callJsUploadProgress", obj.toString());
                }

                @Override
                public void onFailure(String objectKey, OSSException ossException) {
                    Log.v(TAG, objectKey);
                    // Same failure routing and retry counting as the unreadable-file branch above.
                    if(callbackObj == null ) {
                        AppActivity.instance.runOnGLThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      if(upFileOverCallWeb != null) {
                                                          tryTimes++;
                                                          if(tryTimes > 2){
                                                              CallJSFunUtil.callWebJSFun(upFileOverCallWeb, "'1'");
                                                              upFileOverCallWeb = null;
                                                          }else{
                                                              upFile(filePath, ossRootUrl, null);
                                                          }

                                                      } else {
                                                          Cocos2dxJavascriptJavaBridge.evalString("g_onUpFileFailure()");
                                                      }
                                                  }
                                              }
                        );
                    }else{
			Log.v(TAG, "OSSUtil.onFailCallback");
                        callbackObj.onFailCallback(objectKey);
                    }
                }

                @Override
                public void onSuccess(String objectKey) {
                    // On success the web page gets '0' and upFileOverCallWeb is cleared; without a
                    // web callback, g_onUpFileSuccess is called instead.
                    if(callbackObj == null )
                    {
                        AppActivity.instance.runOnGLThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      if(upFileOverCallWeb != null) {
                                                          CallJSFunUtil.callWebJSFun(upFileOverCallWeb, "'0'");
                                                          upFileOverCallWeb = null;
                                                      } else {
                                                          Cocos2dxJavascriptJavaBridge.evalString("g_onUpFileSuccess()");
                                                      }
                                                  }
                                              }
                        );

                    }else {
			Log.v(TAG, "OSSUtil.onSuccess");
                        callbackObj.onSuccCallbck(objectKey);
                    }  
                }
            };

            // Returns at once; the SDK later calls back onProgress, onSuccess or onFailure with
            // the object key.
            instance.asyncUpload(dataToUpload, callBack, keyName);
        }
	}

    public static void setPcmOssPath(String path){
        pcmRoot = path;
    }

    public static void setHeadIcon(String path){
        headIconRoot = path;
    }

	public void asyncUpload(byte[] dataToUpload, SaveCallback callBack, String ossKey){
		OSSData data = ossService.getOssData(bucket, ossKey);
		// The bytes are sent under the given key, and the SDK runs the upload in the background.
		data.setData(dataToUpload, "raw/binary");
		data.uploadInBackground(callBack);
	}

	/**
	 * Returns null when the file cannot be opened or read; for a path ending in "pcm", the bytes
	 * come back with a WAV header in front.
	 */
	public static byte[] getByteFromPath(String path){
        byte[] data_pack = null;

		File file = new File(path);
        if(file != null){
            FileInputStream inStream = null;
            try {
                inStream =  new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            if(inStream != null){
                // Files over Integer.MAX_VALUE bytes overflow the int cast; the single read call
                // may also fill only part of the array.
                long filesize = file.length();
               
        	    data_pack=new byte[(int)filesize];

                try {
                    inStream.read(data_pack);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The check uses the path, so conversion happens for every caller, including
            // upFileCusCallBack, which does not rename the key.
            String postFix = path.substring(path.lastIndexOf(".") + 1);
            if(postFix.equals("pcm")){
                data_pack = pcmByteToWaveByte(data_pack);
            }
        }
        return data_pack;
	}

	/**
	 * Builds a WAV header for 16-bit mono PCM at 16000 samples per second and returns a new array
	 * of the header followed by the raw samples.
	 */
	private static byte[] pcmByteToWaveByte(byte[] data_pack){
        int dataLength = data_pack.length;
        WaveHeader header = new WaveHeader();
        // In a RIFF file, the size field excludes its first 8 bytes; with a 44-byte header, 1000
        // data bytes give 1036.
        header.fileLength = dataLength + 44 - 8;
        header.FmtHdrLeth = 16;
        header.BitsPerSample = 16;
        header.Channels = 1;
        header.FormatTag = 0x0001;
        header.SamplesPerSec = 16000;
        // With 1 channel of 16 bits, BlockAlign is 2, so AvgBytesPerSec is 2 * 16000 = 32000.
        header.BlockAlign = (short)(header.Channels * header.BitsPerSample / 8);
        header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
        header.DataHdrLeth = dataLength;

        byte[] h = header.getHeader();

        byte[] joinedArray = new byte[h.length + data_pack.length];

        System.arraycopy(h, 0, joinedArray, 0, h.length);
        System.arraycopy(data_pack, 0, joinedArray, h.length, data_pack.length);

        return joinedArray;
    }

	public static void upFileCusCallBack(String filePath, String ossRootUrl, String succEvent,
                String failerEvent){

		// Unlike upFile, this keeps the original file name in the key, so a .pcm file is stored
		// under its .pcm name while holding WAV bytes.
		String name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

		String keyName = ossRootUrl + name;

        byte[] dataToUpload = getByteFromPath(filePath);

		Log.v("sss", "uploadPcmFile has been invoked: " + name + "  " + filePath);

        if(dataToUpload == null) {
            // The success and failure events are called as "name()" with no argument, on the GL
            // thread via callJSFun.
            CallJSFunUtil.callJSFun(failerEvent, "");
            return;
        }

        SaveCallback callBack = new SaveCallback() {
            @Override
            public void onProgress(String objectKey, int curSize, int totalSize) {
            }

            @Override
            public void onFailure(String objectKey, OSSException ossException) {
                Log.v(TAG, objectKey);
                CallJSFunUtil.callJSFun(failerEvent, "");
            }

            @Override
            public void onSuccess(String objectKey) {
                Log.v(TAG, objectKey);
                CallJSFunUtil.callJSFun(succEvent, "");
            }
        };

		instance.asyncUpload(dataToUpload, callBack, keyName);

	}
}
