/*
 * Sends Robolectric's log to standard output before setup, because the log lines written while the
 * activity starts are this example's only output; it asserts nothing.
 */
package com.welmelin.noah;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's part only. Launches MainActivity as the launcher would and prints the app's
 * log, with what the engine received (tag UnityPlayer). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
