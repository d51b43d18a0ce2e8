/*
 * Checks how MainActivity turns phone and window events into calls to the engine and values for
 * NativeInterface. Screen-off and close-system-dialog broadcasts become pause or resume, read back
 * through Engine. Battery broadcasts set the power, and default-network callbacks set the signal
 * string. A global layout after the display shrinks sets the keyboard height. Each test delivers
 * its event through whatever receivers and callbacks the activity registered in setUp, then reads
 * the result. This relies on setUp having run.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PhoneAndWindowTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Clearing the log drops startup output, so only what each test causes is seen.
        ShadowLog.clear();
    }

    /**
     * Sends the broadcast and idles the main looper, so the activity's receivers have run before
     * the assertion.
     */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The reason extra is what tells the recent-apps case from the home-key case in the tests
     * below.
     */
    private static Intent closeSystemDialogs(String reason) {
        return new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
    }

    @Test
    public void screenOffPausesTheEngine() {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("pause", Engine.last());
    }

    @Test
    public void recentAppsInMultiWindowResumesTheEngine() {
        // In multi-window mode the recent-apps reason is expected to resume the engine rather than
        // pause it.
        shadowOf(activity).setInMultiWindowMode(true);
        broadcast(closeSystemDialogs("recentapps"));
        assertEquals("resume", Engine.last());
    }

    @Test
    public void homeKeyRightAfterRecentAppsInTheForegroundDoesNotPause() {
        // A home key that comes right after recent apps, with the activity in the foreground, is
        // expected not to pause. A second home key on its own then does pause.
        broadcast(closeSystemDialogs("recentapps"));
        broadcast(closeSystemDialogs("homekey"));
        assertFalse(Engine.received().contains("pause"));

        broadcast(closeSystemDialogs("homekey"));
        assertEquals("pause", Engine.last());
    }

    @Test
    public void screenBroadcastsChangeNothingAfterDestroy() {
        controller.pause().stop().destroy();
        // Clearing the log here drops what destroy emitted, so only output caused by the broadcast
        // could show up in Engine.received().
        ShadowLog.clear();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Engine.received().isEmpty());
    }

    @Test
    public void batteryBroadcastsSetThePower() {
        // Level 30 on a scale of 60 gives 30 / 60 = 0.5 as the power.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        assertEquals(0.5f, NativeInterface.External_CheckPower(), 0.0001f);
    }

    private Set<ConnectivityManager.NetworkCallback> networkCallbacks() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return shadowOf(cm).getNetworkCallbacks();
    }

    /**
     * Calls every registered network callback with Wi-Fi capabilities for network 7, as a change
     * of the default network would. VALIDATED is added only when asked for.
     */
    private void defaultNetworkChanges(boolean validated) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities);
        }
    }

    @Test
    public void signalFollowsTheDefaultNetwork() {
        defaultNetworkChanges(true);
        // A validated Wi-Fi network gives a signal starting with Wifi_. The same network without
        // validation falls back to None_0, and so does losing the network.
        assertTrue(NativeInterface.External_CheckSignal().startsWith("Wifi_"));

        defaultNetworkChanges(false);
        assertEquals("None_0", NativeInterface.External_CheckSignal());

        defaultNetworkChanges(true);
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(7));
        }
        assertEquals("None_0", NativeInterface.External_CheckSignal());
    }

    @Test
    public void keyboardHeightFollowsTheSoftKeyboard() {
        View decor = activity.getWindow().getDecorView();
        int height = decor.getHeight();
        // Half the decor height is taken as the keyboard. Shrinking the display by that much and
        // dispatching a global layout should report that height, within half a pixel.
        int keyboard = height / 2;
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

        display.setHeight(height - keyboard);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(keyboard, NativeInterface.External_GetKeyboardHeight(), 0.5f);

        // Restoring the full display height is expected to bring the reported keyboard height back
        // to 0.
        display.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, NativeInterface.External_GetKeyboardHeight(), 0.5f);
    }
}
