/*
 * Stand-in for iFlytek's speech SDK (a cloud service no registry serves): only the members
 * IFlyHelper and AppActivity call.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RequestListener {
    void onEvent(int eventType, Bundle params);

    void onBufferReceived(byte[] buffer);

    void onCompleted(SpeechError error);
}
