/*
 * Stand-in for the Cocos2d-x engine's helper: only the writable path, the app's files directory
 * as the engine gives it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity;

    /**
     * Only stores the activity, unlike the engine's init.
     */
    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }
}
