/*
 * Reports whether the device screen has a notch, as an int: -1 when no probe detects one, 0 for a
 * notch of unknown size, or a size from the HwNotchSizeUtil probe. Probes run in a fixed order and
 * the first match decides the result. Each probe reads UnityPlayer.currentActivity, treats a null
 * activity as no notch, and uses reflection on classes that may be absent, catching the resulting
 * exceptions.
 */
package com.welmelin.noah.util;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class NotchUtil
{
    public static int hasDeviceNotch()
    {
        if (hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            return 0;
        }

        boolean ret = hasNotchInHuawei();
        if (ret)
        {
            // Returns 0 when the reflective size call fails, the same value as a notch without a
            // known size.
            return getWidthInHuawei();
        }

        ret = hasNotchInVivo();
        if (ret)
        {
            return 0;
        }

        ret = hasNotchInXiaoMi();
        if (ret)
        {
            return 0;
        }

        return -1;
    }

    static boolean hasNotchInXiaoMi() {
        int resourceId = -1;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        // getIdentifier returns 0 when the resource does not exist, hence the test for a positive
        // id.
        resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");

        if (resourceId > 0) {
            return true;
        }
        return false;
    }

    static int getWidthInHuawei() {
        int width = 0;
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) return width;
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            @SuppressWarnings({"unchecked"})
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // getNotchSize is static, so the receiver passed to invoke is ignored; element 1 of
            // the returned array is the result.
            width = ((int[]) get.invoke(HwNotchSizeUtil))[1];
        } catch (Exception e) { }

        return width;
    }

    static boolean hasSystemFeature(String feature) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            try {
                // Any exception from the package manager counts as the feature being absent.
                return activity.getPackageManager().hasSystemFeature(feature);
            } catch (Exception e) {
                return false;

            }
        }
        return false;
    }

    static boolean hasNotchInHuawei() {
        boolean ret = false;
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) return ret;
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            @SuppressWarnings({"unchecked"})
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The boxed Boolean from invoke is unboxed; a missing class or method leaves the
            // result false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) { }
        return ret;
    }

    static boolean hasNotchInVivo() {
        boolean ret = false;
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) return ret;
            @SuppressWarnings("rawtypes")
            Class FtFeature = activity.getClassLoader().loadClass("android.util.FtFeature");
            @SuppressWarnings({"unchecked"})
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Any reflection failure, including the class not existing, leaves the result false.
            ret = (boolean) get.invoke(FtFeature, 0x00000020);
        } catch (Exception  e) { }
        return ret;
    }
}
