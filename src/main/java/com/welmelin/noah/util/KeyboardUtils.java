/*
 * Infers keyboard visibility from layout passes, not from any keyboard API. Every global layout of
 * the decor view re-measures the strip left below the visible frame and updates the shared
 * last_height. It calls the listener only when the shown or hidden state flips.
 */
package com.welmelin.noah.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window and tells its listener each time the soft keyboard shows or hides.
 * The keyboard is taken to cover what the window's visible frame leaves off below it, when that
 * is taller than MIN_KEYBOARD_HEIGHT_DP.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    /**
     * The soft keyboard's height in pixels, 0 while it is hidden.
     */
    public static int last_height = 0;

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private final View mRootView;
    private final SoftKeyboardToggleListener mListener;
    private final float mDensity;
    /**
     * Null until the first layout, so that first pass always reports a state; after that it holds
     * the last state sent.
     */
    private Boolean mVisible = null;

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        // The new instance is not kept here; its registration with the view tree observer is what
        // keeps it receiving layouts.
        new KeyboardUtils(activity, listener);
    }

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        mListener = listener;
        mDensity = activity.getResources().getDisplayMetrics().density;
        mRootView = activity.getWindow().getDecorView();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int covered = mRootView.getHeight() - visible.bottom;
        // Example: at density 2.75 the threshold is 275 px. A 2400 px root with visible.bottom at
        // 1600 leaves 800 covered, so the keyboard counts as shown and last_height becomes 800.
        boolean isVisible = covered > MIN_KEYBOARD_HEIGHT_DP * mDensity;
        last_height = isVisible ? covered : 0;
        if (mVisible == null || mVisible != isVisible) {
            mVisible = isVisible;
            mListener.onToggleSoftKeyboard(isVisible);
        }
    }
}
