/*
 * Builds MainActivity once and checks its startup and back key handling. The UnityPlayer must be
 * the first child of the content view, UnityPlayer.currentActivity must point at the activity, and
 * the engine must have received resume. The payment listener and login callback are nulled before
 * building, so finding them set afterwards proves startup reached its end.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheEngineAndReportsTheBackKey() throws Exception {
        GooglePayment.shared.paymentListener = null;
        GoogleHelper.getInstance().callback = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(Engine.received().contains("resume"));
        // AppDelegater.onCreate ran to its end: the billing listener is its last step.
        assertNotNull(GooglePayment.shared.paymentListener);
        assertNotNull(GoogleHelper.getInstance().callback);

        ShadowLog.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // A down and an up of the back key send a single onBackPressed with error 0, and the
        // activity then finishes.
        assertEquals(1, Engine.payloads("Native/onBackPressed").size());
        assertEquals("0", Engine.lastPayload("Native/onBackPressed").getString("error"));
        assertTrue(activity.isFinishing());
    }
}
