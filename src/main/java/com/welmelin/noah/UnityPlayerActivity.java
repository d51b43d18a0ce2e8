/*
 * Ties one UnityPlayer to this activity's lifetime. onCreate builds it before any other callback
 * can reach mUnityPlayer, and each later lifecycle callback hands the same event on to that
 * player.
 */
package com.welmelin.noah;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the engine: creates its UnityPlayer as the content view and forwards resume, pause, window
 * focus and destroy to it.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Protected, and read directly by code in this package such as MainActivityTest; null until
     * onCreate runs.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // The player is destroyed before super.onDestroy, while the activity is still alive.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
}
