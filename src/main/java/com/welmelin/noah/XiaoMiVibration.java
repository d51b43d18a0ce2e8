/*
 * Plays five preset haptic pulses through the HapticPlayer and DynamicEffect classes imported from
 * android.os. External_SupportsXiaoMiHaptic must run first: it checks availability and, on the
 * first success, builds one player per pattern. External_XiaoMiHapticVibrate acts only when that
 * check last returned true. An exception during the check is remembered, so later checks return
 * false without trying again.
 */
package com.welmelin.noah;

import android.os.DynamicEffect;
import android.os.HapticPlayer;

public class XiaoMiVibration {
    /**
     * Five patterns that differ only in their base Intensity: 20, 40, 60, 80 and 100. Each is one
     * continuous event of Duration 133 whose curve ramps up at the start, holds, and drops at the
     * end. Index n of External_XiaoMiHapticVibrate plays pattern n.
     */
    private static String miHapticString0 = "{\"Metadata\": {\"Version\": 1,\"Created\": \"2024-09-02\",\"Description\": \"studio\"},\"Pattern\": [{\"Event\": {\"Type\": \"continuous\",\"RelativeTime\": 0,\"Duration\": 133,\"Parameters\": {\"Intensity\": 20,\"Frequency\": 10,\"Curve\": [{\"Time\": 0, \"Intensity\": 0, \"Frequency\": 10},{\"Time\": 1, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 132, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 133, \"Intensity\": 0.0, \"Frequency\": 10}]}}}]}";
    private static String miHapticString1 = "{\"Metadata\": {\"Version\": 1,\"Created\": \"2024-09-02\",\"Description\": \"studio\"},\"Pattern\": [{\"Event\": {\"Type\": \"continuous\",\"RelativeTime\": 0,\"Duration\": 133,\"Parameters\": {\"Intensity\": 40,\"Frequency\": 10,\"Curve\": [{\"Time\": 0, \"Intensity\": 0, \"Frequency\": 10},{\"Time\": 1, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 132, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 133, \"Intensity\": 0.0, \"Frequency\": 10}]}}}]}";
    private static String miHapticString2 = "{\"Metadata\": {\"Version\": 1,\"Created\": \"2024-09-02\",\"Description\": \"studio\"},\"Pattern\": [{\"Event\": {\"Type\": \"continuous\",\"RelativeTime\": 0,\"Duration\": 133,\"Parameters\": {\"Intensity\": 60,\"Frequency\": 10,\"Curve\": [{\"Time\": 0, \"Intensity\": 0, \"Frequency\": 10},{\"Time\": 1, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 132, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 133, \"Intensity\": 0.0, \"Frequency\": 10}]}}}]}";
    private static String miHapticString3 = "{\"Metadata\": {\"Version\": 1,\"Created\": \"2024-09-02\",\"Description\": \"studio\"},\"Pattern\": [{\"Event\": {\"Type\": \"continuous\",\"RelativeTime\": 0,\"Duration\": 133,\"Parameters\": {\"Intensity\": 80,\"Frequency\": 10,\"Curve\": [{\"Time\": 0, \"Intensity\": 0, \"Frequency\": 10},{\"Time\": 1, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 132, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 133, \"Intensity\": 0.0, \"Frequency\": 10}]}}}]}";

    private static String miHapticString4 = "{\"Metadata\": {\"Version\": 1,\"Created\": \"2024-09-02\",\"Description\": \"studio\"},\"Pattern\": [{\"Event\": {\"Type\": \"continuous\",\"RelativeTime\": 0,\"Duration\": 133,\"Parameters\": {\"Intensity\": 100,\"Frequency\": 10,\"Curve\": [{\"Time\": 0, \"Intensity\": 0, \"Frequency\": 10},{\"Time\": 1, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 132, \"Intensity\": 1.0, \"Frequency\": 10},{\"Time\": 133, \"Intensity\": 0.0, \"Frequency\": 10}]}}}]}";

    /**
     * Result of the latest availability check; it gates every vibrate call.
     */
    private static boolean supportHapticPlayer;
    /**
     * Set once an exception shows the haptic classes cannot be used, and never cleared.
     */
    private static boolean notAvailableHapticOS;

    /**
     * All five are built together on the first successful check and reused after that; they are
     * null until then.
     */
    private static HapticPlayer xiaoMiHapticPlayer0;
    private static HapticPlayer xiaoMiHapticPlayer1;
    private static HapticPlayer xiaoMiHapticPlayer2;
    private static HapticPlayer xiaoMiHapticPlayer3;
    private static HapticPlayer xiaoMiHapticPlayer4;

    /**
     * Availability is queried again on every call, but players are built only while player 0 is
     * null, so they are created once. If creating an effect or player throws partway through, the
     * OS flag is set and every later call returns false.
     */
    public static boolean External_SupportsXiaoMiHaptic() {
        if(notAvailableHapticOS) {
            return false;
        }
        try {
            supportHapticPlayer = HapticPlayer.isAvailable();

            if(supportHapticPlayer && xiaoMiHapticPlayer0 == null) {
                DynamicEffect hapticEffect0 = DynamicEffect.create(miHapticString0);
                xiaoMiHapticPlayer0 = new HapticPlayer(hapticEffect0);
                DynamicEffect hapticEffect1 = DynamicEffect.create(miHapticString1);
                xiaoMiHapticPlayer1 = new HapticPlayer(hapticEffect1);
                DynamicEffect hapticEffect2 = DynamicEffect.create(miHapticString2);
                xiaoMiHapticPlayer2 = new HapticPlayer(hapticEffect2);
                DynamicEffect hapticEffect3 = DynamicEffect.create(miHapticString3);
                xiaoMiHapticPlayer3 = new HapticPlayer(hapticEffect3);
                DynamicEffect hapticEffect4 = DynamicEffect.create(miHapticString4);
                xiaoMiHapticPlayer4 = new HapticPlayer(hapticEffect4);
            }
            return supportHapticPlayer;
        } catch (Exception e) {
            notAvailableHapticOS = true;
            return false;
        }


    }

    /**
     * An index of -1 stops all five players. 0 to 4 restart that one pattern, stopping it first so
     * a new tap cuts off the old one. Any other value does nothing.
     */
    public static void External_XiaoMiHapticVibrate(int index) {
        if(supportHapticPlayer) {
            if(index == -1) {
                xiaoMiHapticPlayer0.stop();
                xiaoMiHapticPlayer1.stop();
                xiaoMiHapticPlayer2.stop();
                xiaoMiHapticPlayer3.stop();
                xiaoMiHapticPlayer4.stop();
            } else if(index == 0) {
                xiaoMiHapticPlayer0.stop();
                xiaoMiHapticPlayer0.start(1);
            } else if(index == 1) {
                xiaoMiHapticPlayer1.stop();
                xiaoMiHapticPlayer1.start(1);
            } else if(index == 2) {
                xiaoMiHapticPlayer2.stop();
                xiaoMiHapticPlayer2.start(1);
            } else if(index == 3) {
                xiaoMiHapticPlayer3.stop();
                xiaoMiHapticPlayer3.start(1);
            } else if(index == 4) {
                xiaoMiHapticPlayer4.stop();
                xiaoMiHapticPlayer4.start(1);
            }
        }
    }
}
