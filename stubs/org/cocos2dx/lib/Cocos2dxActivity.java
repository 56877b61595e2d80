/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here). It keeps only
 * what the project calls: onCreate sets Cocos2dxHelper up, makes the GL view from onCreateView()
 * the focused content view, and runOnGLThread queues work on that view. No renderer is set, so
 * nothing here reaches GLSurfaceView's own GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
        mGLSurfaceView.setFocusableInTouchMode(true);
        mGLSurfaceView.requestFocus();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
