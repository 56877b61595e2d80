/*
 * Stand-in for iFlytek's speech SDK (a cloud service no registry serves): only the members
 * IFlyHelper and AppActivity call.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
