/*
 * Stand-in for iFlytek's speech SDK (a cloud service no registry serves): only the members
 * IFlyHelper and AppActivity call.
 */
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String mResult;

    public EvaluatorResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
