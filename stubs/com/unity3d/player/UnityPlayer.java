/*
 * Stand-in for the Unity engine's player (the engine is not part of this project). It is a plain
 * View that remembers the activity that created it and logs, under the tag "UnityPlayer", every
 * message sent to the game and every lifecycle call, so that a run or a test can read what the
 * engine received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /**
     * No game object's method ever runs here, whereas Unity calls methodName on gameObject with
     * the message.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + " " + message);
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
