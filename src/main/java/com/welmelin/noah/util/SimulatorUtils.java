/*
 * Guesses whether the app runs on an emulator by OR-ing four heuristics: build properties, a
 * missing light sensor, the network operator name and the Bluetooth adapter. Evaluation
 * short-circuits, so later checks run only when earlier ones return false. Each check catches its
 * own exceptions and returns false, so an unreadable property never marks a device as an emulator.
 */
package com.welmelin.noah.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SimulatorUtils {

    public static boolean isSimulator(Context context) {
        try {
            return  checkFeatures() ||
                    checkLightSensorManager(context) ||
                    checkOperatorName(context) ||
                    checkBlueTooth();
        } catch (Exception e) {
            // ignore
        }
        return  false;
    }

    private static boolean checkFeatures() {
        try {
            // Only the fingerprint is lowercased; the other comparisons are case-sensitive, so
            // "emulator" in the model would not match "Emulator".
            String fp = Build.FINGERPRINT.toLowerCase();
            String model = Build.MODEL;

            if (fp.startsWith("generic")
                    || fp.contains("vbox")
                    || fp.contains("test-keys")
                    // 模拟器
                    || model.contains("google_sdk")
                    || model.contains("Emulator")
                    || model.contains("virtual machine")
                    || model.contains("SIMULATOR")
                    || model.contains("Android SDK built for x86")
                    || Build.HARDWARE.contains("vbox86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT)
            ) {
                return true;
            }

        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    private static boolean checkBlueTooth() {
        try {
            //有些模拟器会返回null或name为空
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                // A device with no Bluetooth adapter at all is treated as an emulator.
                return true;
            } else {
                String name = bluetoothAdapter.getName();
                return TextUtils.isEmpty(name);
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    private static boolean checkLightSensorManager(Context context) {
        try {
            SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            // A device without a light sensor is treated as an emulator.
            return sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    private static boolean checkOperatorName(Context context) {
        try {
            TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String operatorName = tm.getNetworkOperatorName();
            // Compared ignoring case, so "Android" also matches; a null operator name throws and
            // is caught as false.
            return "android".equals(operatorName.toLowerCase());
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

}
