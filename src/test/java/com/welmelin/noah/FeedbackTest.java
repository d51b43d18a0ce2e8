/*
 * Covers the feedback features of NativeInterface: plain vibration, the XiaoMiVibration haptic
 * players, how DynamicEffect flattens a haptic description, and volume reports. The players are
 * read from XiaoMiVibration's private static fields by reflection, so renaming those fields breaks
 * this test. Volume reports follow a settings change notification, which settingsChange posts and
 * then delivers by idling the main looper.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.DynamicEffect;
import android.os.HapticPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.clear();
    }

    @Test
    public void forceTouchVibratesForTheGivenTime() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // A first argument of 0 and a second of 40 make the vibrator run for 40 ms; with a
        // duration of 0 nothing vibrates.
        NativeInterface.External_ForceTouchVibrate(0, 40);
        assertTrue(vibrator.isVibrating());
        assertEquals(40, vibrator.getMilliseconds());

        NativeInterface.External_ForceTouchVibrate(100, 0);
        assertFalse(vibrator.isVibrating());
    }

    private static HapticPlayer player(int index) throws Exception {
        // Builds the field name from the index, so player(2) reads xiaoMiHapticPlayer2; get(null)
        // works because the field is static.
        Field field = XiaoMiVibration.class.getDeclaredField("xiaoMiHapticPlayer" + index);
        field.setAccessible(true);
        return (HapticPlayer) field.get(null);
    }

    @Test
    public void xiaoMiHapticsPlayTheChosenPattern() throws Exception {
        assertTrue(NativeInterface.External_SupportsXiaoMiHaptic());

        NativeInterface.External_XiaoMiHapticVibrate(2);
        assertTrue(player(2).isPlaying());
        // Index 2 starts player 2 and leaves player 1 idle.
        assertFalse(player(1).isPlaying());
        // The third pattern is the one of intensity 60, lasting 133.
        assertEquals(60, player(2).getEffect().mHedPattern.mPatternInfo[2]);
        assertEquals(133, player(2).getEffect().mHedPattern.mDuration);

        // An index of -1 leaves player 2 stopped.
        NativeInterface.External_XiaoMiHapticVibrate(-1);
        assertFalse(player(2).isPlaying());
    }

    @Test
    public void unknownEventsAndCurvesAreLeftOutOfTheEffect() {
        // One event of an unknown type and one curve with an unknown parameter, at intensity 1.
        DynamicEffect effect = DynamicEffect.create("[{\"Event\":{\"Time\":0,\"EventType\":\"HapticOther\",\"EventParameters\":[]}},"
                + "{\"ParameterCurve\":{\"Time\":0,\"ParameterID\":\"Other\",\"ParameterCurveControlPoints\":[]}}]", 1f);
        Parcel parcel = Parcel.obtain();
        effect.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The first int is skipped without a check. The 0 that follows shows that neither the
        // unknown event nor the unknown curve was written.
        parcel.readInt();
        assertEquals(0, parcel.readInt());
        // Only the overall intensity is left, as a global parameter.
        assertEquals(1, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void volumeIsSentWhenCheckedAndWhenTheMusicVolumeMoves() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        NativeInterface.External_CheckVolume();
        // CheckVolume reports the current music stream volume as the result string.
        assertEquals("4", Engine.lastPayload("Native/OnVolumeChange").getString("result"));

        ShadowLog.clear();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        settingsChange();
        // A settings notification after the volume moved to 6 sends a new report.
        assertEquals("6", Engine.lastPayload("Native/OnVolumeChange").getString("result"));

        ShadowLog.clear();
        settingsChange();
        // A second notification with the volume unchanged sends no report, so only changes are
        // forwarded.
        assertTrue(Engine.payloads("Native/OnVolumeChange").isEmpty());
    }

    private void settingsChange() {
        activity.getApplicationContext().getContentResolver()
                .notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        // Idling the main looper delivers the queued change notification before the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
