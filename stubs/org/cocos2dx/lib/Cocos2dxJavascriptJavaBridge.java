/*
 * Stand-in for the Cocos2d-x engine's JS bridge. No JS engine runs here: evalString logs the
 * script it is given, so that a run shows what Cocos is told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
