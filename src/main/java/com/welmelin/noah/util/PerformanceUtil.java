/*
 * Estimates a device performance score from total RAM, core count and per-core CPU frequency
 * limits read from sysfs cpufreq files. calculatePerformanceScore combines calRAMScore and
 * calCPUScore using the static weight map and multiplies by 10000. calCPUScore weighs core count
 * plus the highest and lowest max and min frequencies in GHz, collected by travelFreq. If max
 * frequencies cannot be read, it returns a fixed value chosen by SDK level instead.
 */
package com.welmelin.noah.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.io.RandomAccessFile;
import java.util.HashMap;

public class PerformanceUtil {

    static String MaxMaxFreq = "MaxMaxFreq";
    static String MinMaxFreq = "MinMaxFreq";
    static String MaxMinFreq = "MaxMinFreq";
    static String MinMinFreq = "MinMinFreq";
    static String CoreNumber = "CoreNumber";
    static String RAM = "RAM";
    static String CPU = "CPU";
    static String RAM_SCALE = "RAM_SCALE";

    private static final double IN_GHZ = 1_000_000.0;
    /**
     * Filled once by the static block below; RAM_SCALE is a multiplier for RAM in GB, not a
     * weight.
     */
    static HashMap<String, Double> weight = new HashMap<>();

    static {
        weight.clear();
        weight.put(MaxMaxFreq, 0.33);
        weight.put(MinMaxFreq, 0.28);
        weight.put(MaxMinFreq, 0.16);
        weight.put(MinMinFreq, 0.13);
        weight.put(CoreNumber, 0.02);

        weight.put(CPU, 0.6);
        weight.put(RAM, 0.4);
        weight.put(RAM_SCALE, 0.3);
    }

    public static double calculatePerformanceScore(Activity activity) {
        double ram = calRAMScore(activity);
        double cpu = calCPUScore();
        // Example: cpu 2.0 and ram 4.0 give 2.0*0.6 + 4.0*0.4 = 2.8, then 28000.
        double totalScore = cpu * weight.get(CPU) + ram * weight.get(RAM);
        totalScore *= 10000;
        return totalScore;
    }

    public static double calRAMScore(Activity activity) {
        double scale = weight.get(RAM_SCALE);
        // Bytes over 1e9 gives decimal GB; above 4.8 the multiplier jumps from 0.3 to 6.0, so 4 GB
        // scores 1.2 but 6 GB scores 36.
        double ram = getTotalMemory(activity) / 1e9;
        if (ram > 4.8) {
            scale = 6.0;
        }
        ram *= scale;
        return ram;
    }

    public static double calCPUScore() {
        double score = 0.0;
        int coreCount = getCoreCount();
        Pair<Double, Double> maxFreq = getMaxFreq(coreCount);
        Pair<Double, Double> minFreq = getMinFreq(coreCount);

        // Frequencies unreadable: fall back to a fixed score by OS version
        if (maxFreq.first == 0 || maxFreq.second == 0) {
            // Levels above O (API 26) get 1.3, others 0.7.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                return 1.3;
            } else {
                return 0.7;
            }
        } else {
            // Example: 8 cores, max pair (2.8, 1.8), min pair (0.6, 0.3) give 0.16 + 0.924 + 0.504
            // + 0.096 + 0.039 = 1.723.
            score = weight.get(CoreNumber) * coreCount
                    + weight.get(MaxMaxFreq) * maxFreq.first
                    + weight.get(MinMaxFreq) * maxFreq.second
                    + weight.get(MaxMinFreq) * minFreq.first
                    + weight.get(MinMinFreq) * minFreq.second;
        }

        return score;
    }

    public static int getCoreCount() {
        // The cores read are indexed 0 to this count minus one.
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getTotalMemory(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public static Pair<Double, Double> getMinFreq(int coreCount) {
        return travelFreq(coreCount, "cpuinfo_min_freq");
    }

    public static Pair<Double, Double> getMaxFreq(int coreCount) {
        return travelFreq(coreCount, "cpuinfo_max_freq");
    }

    // Returns the highest and lowest value of the given cpufreq file across all cores, in GHz
    private static Pair<Double, Double> travelFreq(int coreCount, String fileName) {
        long maxFreq = 0;
        // MAX_VALUE marks that no core gave a reading; it is mapped to 0 below.
        long minFreq = Long.MAX_VALUE;

        for (int index = 0; index < coreCount; index++) {
            String path = "/sys/devices/system/cpu/cpu" + index + "/cpufreq/" + fileName;
            // A missing or unreadable file, or a null or non-numeric line that makes parseLong
            // throw, skips that core silently.
            try (RandomAccessFile reader = new RandomAccessFile(path, "r")) {
                String freq = reader.readLine();
                long value = Long.parseLong(freq);
                if (value > maxFreq) {
                    maxFreq = value;
                }
                if (value < minFreq) {
                    minFreq = value;
                }
            } catch (Exception e) {
            }
        }
        double maxFreqGHZ = 0f;
        double minFreqGHZ = 0f;

        if (maxFreq > 0) {
            // cpufreq values are in kHz, so 2400000 becomes 2.4 GHz.
            maxFreqGHZ = maxFreq / IN_GHZ;
        }
        if (minFreq < Long.MAX_VALUE) {
            minFreqGHZ = minFreq / IN_GHZ;
        }
        // First is the highest value, second the lowest; both are 0 when no core could be read.
        return new Pair<>(maxFreqGHZ, minFreqGHZ);
    }
}
