/*
 * Stand-in for iFlytek's speech SDK (a cloud service no registry serves): only the members
 * IFlyHelper and AppActivity call.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
