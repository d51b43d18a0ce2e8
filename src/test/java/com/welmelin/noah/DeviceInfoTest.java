/*
 * Checks the device facts NativeInterface reports, using Robolectric shadows to set each fact
 * first: build model, total memory, storage stats, locale qualifier, sensors and system features.
 * totalMemory replaces the ActivityManager's memory info, so a test can call it more than once and
 * the latest value wins.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import com.welmelin.noah.util.PerformanceUtil;

import iap.iapbase.IAPBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void totalMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void reportsWhatTheDeviceReports() {
        ShadowBuild.setModel("Pixel 9");
        totalMemory(4_000_000_000L);
        // The storage root is given 1000 blocks, 300 of them free and 200 available. Available
        // storage must come from the 200, multiplied by the shadow block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);

        assertEquals("1.0.0.1", NativeInterface.External_GetAppVersion());
        // The fr-rFR qualifier on this test is what makes the country code FR.
        assertEquals("FR", NativeInterface.External_GetLocaleCountryCode());
        assertEquals("Pixel 9", NativeInterface.External_GetModel());
        assertEquals(4_000_000_000L, NativeInterface.External_GetDeviceMemory());
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, NativeInterface.External_getAvailableStorage());
        assertEquals(1001, NativeInterface.External_GetPublisher());
    }

    @Test
    public void performanceScoreWeighsCpuAndMemory() {
        double cpu = PerformanceUtil.calCPUScore();
        totalMemory(4_000_000_000L);
        // Here the memory term is 1.2, weighted by 0.4, and the CPU score is weighted by 0.6. A
        // CPU score of 1.0 would give 10800; the delta of 0.01 allows for rounding.
        assertEquals((cpu * 0.6 + 1.2 * 0.4) * 10000, NativeInterface.External_GetPerformanceScore(), 0.01);
        // Above 4.8 GB the memory counts twenty times as much.
        totalMemory(6_000_000_000L);
        // At 6,000,000,000 bytes the memory term is 36, so the same CPU score of 1.0 would give
        // 150000.
        assertEquals((cpu * 0.6 + 36 * 0.4) * 10000, NativeInterface.External_GetPerformanceScore(), 0.01);
    }

    @Test
    public void simulatorIsADeviceWithoutALightSensor() {
        ShadowBuild.setFingerprint("google/oriole/oriole:15/AP3A/1:user/release-keys");
        // With no light sensor registered, the device counts as a simulator. Adding one and naming
        // the Bluetooth adapter turns the answer to false.
        assertTrue(NativeInterface.External_IsInSimulator());

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        BluetoothAdapter.getDefaultAdapter().setName("Pixel");
        assertFalse(NativeInterface.External_IsInSimulator());
    }

    @Test
    public void notchIsFoundByTheOppoFeature() {
        // Without the system feature the result is -1; declaring the feature gives 0.
        assertEquals(-1, NativeInterface.External_GetNotch());
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertEquals(0, NativeInterface.External_GetNotch());
    }

    @Test
    public void worldIdReachesIAPBase() {
        NativeInterface.External_ReportWorldId("world-7");
        // The world id passed to NativeInterface is stored on the IAPBase singleton.
        assertEquals("world-7", IAPBase.Instance().getWorldId());
    }
}
