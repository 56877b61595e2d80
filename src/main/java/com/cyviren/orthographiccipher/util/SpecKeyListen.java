/*
 * Turns system broadcasts into callbacks on one listener. The receiver for the
 * close-system-dialogs broadcast maps its "reason" extra to a Home press or, for recent apps, a
 * long press. The second receiver reports screen off, screen on and unlock. The screen receiver
 * calls the listener without a null check, so set it before start(). start() registers both
 * receivers on the stored context and stop() unregisters them, so the calls must come in pairs.
 * invokeLockFlag carries state between screen events so that an unlock is reported only after a
 * screen-off or a locked screen-on.
 */
package com.cyviren.orthographiccipher.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class SpecKeyListen {

    private Context mContext = null;
    // 系统Home键监听
    private IntentFilter mHomeBtnIntentFilter = null;
    // 系统(电源键)监听
    private IntentFilter powerBtnIntentFilter = null;
    // 回调，用户响应监听事件
    private OnHomeBtnPressLitener mOnHomeKeyPressListener = null;
    // 内部类BroadcastReceiver
    private HomeBtnReceiver mHomeBtnReceiver = null;

    /**
     * Set on screen-off and on a screen-on behind the keyguard, and cleared on an unlocked
     * screen-on. ACTION_USER_PRESENT forwards onUserPresent only while it is set.
     */
    private boolean invokeLockFlag = false;

    // 屏幕（电源键广播接收器）
    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive (Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // 关屏
                Log.v("ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF");
                mOnHomeKeyPressListener.onScreenOff();
                invokeLockFlag = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // 亮屏
                Log.v("ACTION_SCREEN_ON", "ACTION_SCREEN_ON");
                // A screen-on while the keyguard is still shown is not reported as onScreenOn. The
                // flag stays set so the later unlock fires onUserPresent instead.
                if (isScreenLocked(context)) {
                    invokeLockFlag = true;
                } else {
                    mOnHomeKeyPressListener.onScreenOn();
                    invokeLockFlag = false;
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
                // 解锁
                if (invokeLockFlag) {
                    /**
                     * 满足解锁情况下处理相关逻辑
                     */
                    mOnHomeKeyPressListener.onUserPresent();
                }
            }
        }
    };

    /**
     * The two Home methods are driven by the dialog-close broadcast and the other three by screen
     * broadcasts.
     */
    public interface OnHomeBtnPressLitener {
        public void onHomeBtnPress();
        public void onHomeBtnLongPress();
        public void onScreenOff();
        public void onScreenOn();
        public void onUserPresent();
    }

    public SpecKeyListen(Context context) {
        mContext = context;
        mHomeBtnReceiver = new HomeBtnReceiver();
        mHomeBtnIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The filter starts with SCREEN_OFF only; start() adds the other screen actions before
        // registering it.
        powerBtnIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    }

    public void setOnHomeBtnPressListener(OnHomeBtnPressLitener onHomeKeyPressListener) {
        mOnHomeKeyPressListener = onHomeKeyPressListener;
    }

    public void start() {
        mContext.registerReceiver(mHomeBtnReceiver, mHomeBtnIntentFilter);

        // 过滤电源键行为
        powerBtnIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        powerBtnIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        powerBtnIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(screenStatusReceiver, powerBtnIntentFilter);
        Log.v("logs", "reg speckey.");
    }

    /**
     * Both receivers must have been registered by start(), because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void stop() {
        Log.v("logs", "stop speckey.");
        mContext.unregisterReceiver(mHomeBtnReceiver);

        // 反注册电源键行为
        mContext.unregisterReceiver(screenStatusReceiver);
    }

    class HomeBtnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            receive(context, intent);
        }
    };

    /**
     * Only ACTION_CLOSE_SYSTEM_DIALOGS is handled. The reason "homekey" maps to onHomeBtnPress and
     * "recentapps" to onHomeBtnLongPress. A missing or other reason, or a null listener, is
     * ignored.
     */
    private void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            if (reason != null) {
                if (mOnHomeKeyPressListener != null) {
                    if (reason.equals("homekey")) {
                        mOnHomeKeyPressListener.onHomeBtnPress();
                    } else if (reason.equals("recentapps")) {
                        mOnHomeKeyPressListener.onHomeBtnLongPress();
                    }
                }
            }
        }
    }

    /**
     * 判断屏幕是否处于锁屏状态
     */
    public static final boolean isScreenLocked(Context context) {
        // inKeyguardRestrictedInputMode is true while the lock screen is showing.
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();

    }
}
