/*
 * Keeps the Unity player running or paused to match what the user sees, mainly in multi-window
 * mode. onCreate registers a receiver for screen on/off and system-dialog-close broadcasts on
 * MainActivity. The receiver and the lifecycle methods forwarded from MainActivity share two
 * pieces of state: isForeground, set in onResume and cleared in onPause, and lastReason, the last
 * dialog-close reason. From these they call forceResumeUnity or forcePauseUnity. onDestroy
 * unregisters the receiver.
 */
package com.welmelin.noah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

public class MultiWindowCompat {

    private static final String REASON_EXTRA_HOME = "homekey";
    private static final String REASON_EXTRA_RECENTAPPS = "recentapps";
    private static final String REASON_EXTRA_ASSIST = "assist";

    private IntentFilter screenStateFilter;
    private BroadcastReceiver screenReceiver;
    private MainActivity currentActivity;

    /**
     * Reason of the last ACTION_CLOSE_SYSTEM_DIALOGS broadcast; reset to "" on each onPause.
     */
    private String lastReason = "";
    private boolean isForeground = false;

    // Redmi Note 4 / 4X are excluded from the multi-window handling
    private boolean isProblemMachine() {
        // Exact match on the lower-cased model, so "Redmi Note 4X" matches but "Redmi Note 4 Pro"
        // does not.
        String model = Build.MODEL.toLowerCase();
        return "redmi note 4x".equals(model) || "redmi note 4".equals(model);
    }

    // true while the device screen is on
    private boolean isInteractive() {
        if (currentActivity == null) {
            return false;
        }

        PowerManager powerManager = (PowerManager) currentActivity.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public void onCreate(MainActivity currentActivity) {

        // Returning before currentActivity is set leaves it null, so no receiver is registered and
        // every later callback returns at once.
        if(isProblemMachine()){
            return; // skip multiwindow check
        }

        this.currentActivity = currentActivity;

        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // currentActivity here is onCreate's parameter captured by the receiver, not
                    // the field.
                    if (currentActivity == null || currentActivity.isFinishing()) {
                        return;
                    }

                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    switch (action) {
                        case Intent.ACTION_SCREEN_ON:
                        {
                            if (!isForeground) {
                                // only resume while the activity is in the foreground
                                return;
                            }

                            if (!isInteractive()) {
                                // 畫面沒有完全顯示時, 不需要執行forceResumeUnity()
                                return;
                            }

                            currentActivity.forceResumeUnity();

                            break;
                        }

                        // Screen off always pauses Unity, foreground or not.
                        case Intent.ACTION_SCREEN_OFF:
                        {
                            currentActivity.forcePauseUnity();

                            break;
                        }

                        case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        {
                            // Broadcasts without a reason extra are ignored and leave lastReason
                            // unchanged.
                            String reason = intent.getStringExtra("reason");

                            if (TextUtils.isEmpty(reason)) {
                                return;
                            }

                            // Example: in the foreground, "recentapps" arrives and lastReason
                            // becomes "recentapps"; a following "homekey" then skips the pause.
                            switch (reason) {
                                case REASON_EXTRA_HOME:
                                {
                                    // no pause when the home key follows the recent-apps screen while in foreground
                                    if (isForeground && REASON_EXTRA_RECENTAPPS.equals(lastReason)) {
                                        break;
                                    }

                                    currentActivity.forcePauseUnity();

                                    break;
                                }
                                case REASON_EXTRA_ASSIST:
                                {
                                    currentActivity.forcePauseUnity();

                                    break;
                                }
                                case REASON_EXTRA_RECENTAPPS:
                                {
                                    // Opening recent apps while in multi-window mode with the
                                    // screen on keeps Unity running instead of pausing it.
                                    if (isInteractive() && currentActivity.isInMultiWindowMode()) {
                                        currentActivity.forceResumeUnity();
                                    }

                                    break;
                                }
                            }

                            // Any non-empty reason is stored, including unknown ones, and read by
                            // the home check and by onPause.
                            lastReason = reason;
                            break;
                        }
                    }

                }
            };
        }

        if (screenStateFilter == null) {
            screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }

        // Registration happens on each onCreate call that passes the device check; onDestroy is
        // the matching unregister.
        currentActivity.registerReceiver(screenReceiver, screenStateFilter);
    }

    public void onPause() {

        if (currentActivity == null) {
            return;
        }

        // Example: foreground, lastReason "recentapps", multi-window and screen on, so Unity is
        // resumed even though the activity is pausing. With lastReason "homekey" it is left
        // paused.
        if (!REASON_EXTRA_HOME.equals(lastReason) && isForeground) {
            if (isInteractive() && currentActivity.isInMultiWindowMode()) {
                currentActivity.forceResumeUnity();
            }
        }

        // Reset after the check above, since that check reads the old values.
        lastReason = "";
        isForeground = false;
    }

    public void onResume() {

        if (currentActivity == null) {
            return;
        }

        isForeground = true;
    }

    public void onStart() {

        if (currentActivity == null) {
            return;
        }

        // Resumes Unity only if the foreground flag is still set, i.e. no onPause has cleared it
        // since the last onResume.
        if (isForeground) {
            currentActivity.forceResumeUnity();
        }
    }

    public void onStop() {

        if (currentActivity == null) {
            return;
        }

        // Pauses Unity through forcePauseUnity and then reports focus lost.
        currentActivity.forcePauseUnity();
        currentActivity.onWindowFocusChanged(false);
    }

    public void onDestroy() {

        if (currentActivity == null) {
            return;
        }

        if (screenReceiver != null) {
            currentActivity.unregisterReceiver(screenReceiver);
            // Cleared so that a later onCreate builds and registers a new receiver.
            screenReceiver = null;
        }

        screenStateFilter = null;
    }
}
