/*
 * Stand-in for iFlytek's speech SDK (a cloud service no registry serves): only the members
 * IFlyHelper and AppActivity call.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
