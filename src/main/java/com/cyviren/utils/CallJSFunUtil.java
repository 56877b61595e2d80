/*
 * Sends calls from Java into two JavaScript environments by building a "name(param)" string: one
 * goes to the Cocos2d-x JS engine on the GL thread and the other to the app's WebView on the UI
 * thread. It also writes long text to the log in chunks of at most 900 characters.
 */
package com.cyviren.utils;

import android.util.Log;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class CallJSFunUtil {



    /**
     * param is inserted verbatim, so a string argument must bring its own quotes, for example
     * "'1'"; an empty param produces "funName()".
     */
    public static void callJSFun( final String funName, final String param) {
         AppActivity.instance.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String resultFunCall = funName + "(" + param + ")";
                                                    Cocos2dxJavascriptJavaBridge.evalString(resultFunCall);
                                                }
                                            }
         );
    }

    /**
     * Needs AppActivity.instance and AppActivity.webView to be set; the "javascript:" URL runs
     * funName(param) in the currently loaded page.
     */
    public static void callWebJSFun(final String funName, final String param) {
        AppActivity.instance.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run () {
                                                   String resultFunStr = "javascript:" + funName +
                                                           "(" + param + ")";
                                                   AppActivity.webView.loadUrl(resultFunStr);
                                               }
                                           }
        );
    }

    /**
     * Logs the text in 900-character pieces by recursing on the remainder: 2000 characters log
     * 900, then 900, then 200, and exactly 1800 characters log two pieces of 900.
     */
    public static void showLogCompletion(String log){
        String show = "";
        int showCount = 900;
        if(log.length()> showCount){
            show = log.substring(0, showCount);
            Log.i("TAG", "" +show);
            if (log.length() - showCount > showCount){//剩下的文本还是大于规定长度
                String partLog = log.substring(showCount,log.length());
                showLogCompletion(partLog);
            }else{
                String surplusLog = log.substring(showCount,log.length());
                Log.i("TAG", "" +surplusLog);
            }

        } else {
            Log.i("TAG", "" +log);
        }
    }
}
