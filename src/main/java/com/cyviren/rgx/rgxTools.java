/*
 * Static helpers used by the update code: splitting paths and matching regexes on strings,
 * creating, renaming, deleting, reading and writing files, parsing JSON with an empty object as
 * fallback, comparing dotted versions, making MD5 hex digests, and dispatching events into the
 * Cocos JavaScript runtime. The class keeps no state. A few helpers build on others, such as
 * getJsonObjectFromFile on getStringFromFile and rgxEvalJsString on JavaEvalJsString. Failures
 * mostly come back as false, an empty string or an empty object rather than as exceptions.
 */
package com.cyviren.rgx;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class rgxTools {

    /**
     * Trims whitespace and returns only the last path element, e.g. "a/b/c.json " gives "c.json".
     */
    public static String getFileName(String path){
        File tempFile =new File(path.trim());
        return  tempFile.getName();

    }

    /**
     * Returns the parent directory with a trailing slash so it can be joined straight onto a file
     * name: "a/b/c.json" gives "a/b/", while a bare "c.json" has no parent and gives "".
     */
    public static String getFileDir(String path){
        File tempFile =new File(path.trim());
        String fdir = tempFile.getParent();
        if (fdir==null) {
            fdir = "";
        }else{
            fdir = fdir + "/";
        }
        return  fdir;

    }


    /**
     * Uses find, so the pattern may match anywhere in src rather than the whole string; the
     * pattern is compiled again on every call.
     */
    public static boolean  isInclude(String src, String regEx){
        Pattern pat = Pattern.compile(regEx);
        Matcher mat=pat.matcher(src);
        return mat.find();
    }

    /**
     * Returns the first matching substring, or "" when nothing matches; with a greedy pattern such
     * as "version.*\\.manifest" the match runs from the first "version" to the last ".manifest".
     */
    public static String getIncludeString(String src, String regEx){
        Pattern pat = Pattern.compile(regEx);
        Matcher mat = pat.matcher(src);
        boolean rs = mat.find();
        if (rs){
           return mat.group();
        }else{
            return "";
        }
    }

    /**
     * Deletes only regular files; a directory or a missing path gives false and nothing is
     * touched.
     */
    public static boolean removeFile(String f){
        File file = new File(f);
        if (file.isFile() && file.exists()){
            return file.delete();
        }else{
            return false;
        }
    }

    public static boolean renameFile(String oldname,String newname){
        boolean result = false;

        File fold = new File(oldname);
        File fnew = new File(newname);
        if(fold.exists()){
            result = fold.renameTo(fnew);
        }
        return result;
    }

    /**
     * Cuts the last four characters off without checking them, so the argument must end in ".tmp":
     * "dir/a.png.tmp" is moved over "dir/a.png".
     */
    public static boolean coverOldtmpFile(String nametmp){
        return rgxTools.coverOldFile(nametmp,nametmp.substring(0,nametmp.length()-4));
    }

    /**
     * Unlike coverOldtmpFile, this checks the suffix first and returns other names unchanged.
     */
    public static String getFileNameWithoutTmp(String nametmp){
        String result = nametmp;
        if (nametmp.endsWith(".tmp")){
            result = nametmp.substring(0,nametmp.length()-4);
        }
        return result;
    }

    /**
     * Deletes any existing target first so the rename can take its place. The delete result is
     * ignored, and false comes back when the source is missing or the rename fails.
     */
    public static boolean coverOldFile(String oldflie,String nfile){
        boolean result = false;
        File fold = new File(oldflie);
        File fnew = new File(nfile);
        if(fnew.exists()){
            fnew.delete();
        }
        if(fold.exists()){
            result = fold.renameTo(fnew);
        }
        return result;
    }

    /**
     * A path ending in "/" creates a directory, and anything else an empty file, after any missing
     * parent directories are made; false is returned only when createNewFile throws.
     */
    public static boolean createFileOrDir(String path){
        boolean result = true;
        File file =new File(path);
        File fileParent = file.getParentFile();
        if(!fileParent.exists()){
            fileParent.mkdirs();
        }
        if (path.endsWith("/")) {
            file.mkdir();

        }else{
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads the file as UTF-8 and joins its lines with no separators, so line breaks are lost; any
     * exception, including a missing file, yields "".
     */
    public static String getStringFromFile(String path){
        String s = "";
        BufferedReader br = null;
        try {
            File urlFile = new File(path);
            InputStreamReader isr = new InputStreamReader(new FileInputStream(urlFile), "UTF-8");
            br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                s = s + line;
            }
            return s;
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Malformed input is printed and an empty JSONObject is returned instead of throwing.
     */
    public static JSONObject getJsonObjectFromString(String str){
        JSONObject obj=new JSONObject();
        try {
            obj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Both an unreadable file and malformed content end as an empty object.
     */
    public static JSONObject getJsonObjectFromFile(String path){

        String str = getStringFromFile(path);
        if(str == "") {
            return new JSONObject();
        }
        return getJsonObjectFromString(str);
    }

    /**
     * Strips the fixed URL prefix when present and returns the directory part of what remains,
     * with a trailing slash; a path without the prefix is treated as a plain path.
     */
    public static String getRGXDir(String path){
        String pre = "http://res.example/program/";
        String fpath = path;
        if(path.startsWith(pre)){
            fpath = path.substring(pre.length());
        }
        return getFileDir(fpath);
    }

    /**
     * Compares dot-separated numeric versions segment by segment and returns the difference of the
     * first unequal pair, not just its sign: "1.10" against "1.9" gives 1. When one is a prefix of
     * the other the longer wins: "1.2.3" against "1.2" returns 1 at the third segment, and "1.2"
     * against "1.2.3" returns -1 after the loop. A null new version gives -1 and a null old
     * version 1.
     */
    public static int getVersionCompare(String new_v, String old_v){
        int ret = 0;
        if (new_v==null || new_v == ""){
            return -1;
        }

        if (old_v==null || old_v == ""){
            return 1;
        }

        String[] str_new = new_v.split("\\.");
        String[] str_old = old_v.split("\\.");
        for (int i=0;i<str_new.length;i++){
            if (i>=str_old.length){
                return 1;
            }
            // A non-numeric segment makes parseInt throw NumberFormatException, which reaches the
            // caller.
            int n_new = Integer.parseInt(str_new[i]);
            int n_old = Integer.parseInt(str_old[i]);
            ret = n_new - n_old;
            if( ret != 0){
                break;
            }
        }
        if (ret == 0 && str_new.length < str_old.length){
            return -1;
        }
        return ret;
    }

    public static boolean isFileExist(String path){
        File f = new File(path);
        return f.exists();
    }




    /**
     * Posts the script through queueEvent so it is evaluated on the GL thread, where the Cocos
     * JavaScript engine runs, not on the calling thread.
     */
    public static void JavaEvalJsString(final String str){
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                Cocos2dxJavascriptJavaBridge.evalString(str);
            }
        });
    }

    /**
     * The dispatched event name gets the suffix _onFailed for -1, _onSuccess for 0 and _onProgress
     * for 1; any other flag also becomes _onFailed.
     */
    public static void rgxEvalJsString(String eventName, int flag, JSONObject obj){
        String str="var rgx=require('rgx');rgx.dispatchEvent('";
        switch (flag){
            case -1:
                str+=eventName+"_onFailed";
                break;
            case 0:
                str+=eventName+"_onSuccess";
                break;
            case 1:
                str+=eventName+"_onProgress";
                break;
            default:
                str+=eventName+"_onFailed";
        }
        str+="','";
        // Backslashes are doubled before quotes are escaped so the JSON survives inside the
        // single-quoted JavaScript literal; the other order would double the backslash added for
        // each quote. For example {"n":"it's"} is embedded as {"n":"it\'s"}.
        str+=obj.toString().replace("\\","\\\\").replace("'","\\'");
        str+="');" ;
        rgxTools.JavaEvalJsString(str);
    }

    /**
     * Produces lowercase hex with two characters per digest byte, so 32 characters for MD5, or ""
     * on NoSuchAlgorithmException; the input is encoded with the platform default charset.
     */
    public static String getStringMd5(String str){
        StringBuilder sb = new StringBuilder(40);
        try {
            //获得MD5摘要算法的 MessageDigest 对象
            MessageDigest md5_MD = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要并完成摘要计算
            byte[] bs = md5_MD.digest(str.getBytes());
            for (byte x: bs) {
                //将每个字节转换为2位16进制字符
                if ((x & 0xff)>>4 == 0) {
                    sb.append("0").append(Integer.toHexString(x & 0xff));
                } else {
                    sb.append(Integer.toHexString(x & 0xff));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return  sb.toString();
    }

    public static String getFileAbsolutePath(final String path,boolean isNewFirst){
        String result = "";
        return result;
    }

    /**
     * Joins FileOrDir to the Cocos writable path by plain concatenation, with no separator added,
     * unlike writeStringToFile.
     */
    public static boolean createExtendFileOrDir(String FileOrDir) {
        String path = Cocos2dxHelper.getCocos2dxWritablePath() + FileOrDir;
        return createFileOrDir(path);
    }

    /**
     * A path ending in "/" gives false and writes nothing. Otherwise the path is taken relative to
     * the Cocos writable directory, missing parents and the file are created, and content is
     * appended or overwrites depending on append; true comes back only after the write and flush
     * succeed.
     */
    public static boolean writeStringToFile(String path, String content, boolean append) {
        boolean result = false;
        if (!path.endsWith("/")) {
            String fullPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/" + path;
            File file = new File(fullPath);
            File fileParent = file.getParentFile();
            if (!file.exists()) {
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
            }

            FileWriter fw = null;
            try {
                fw = new FileWriter(fullPath, append);

                fw.write(content);
                fw.flush();

                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Reads this app's versionName through AppActivity.instance; a null or empty name and any
     * exception all yield "".
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            // ---get the package info---
            Context context = AppActivity.instance;
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {

        }
        return versionName;
    }
}
