/*
 * Stand-in for the vendor's haptics pattern: the events DynamicEffect builds, 17 ints an event
 * (type, relative time, intensity, frequency, duration, then four curve points), with their
 * playing options.
 */
package android.os;

public class HedPattern {
    private static final int EVENT_SIZE = 17;
    private static final int CONTINUOUS = 0x1000;
    private static final int TRANSIENT_DURATION = 80;

    public int[] mPatternInfo;
    public int mLooper;
    public int mInterval;
    public int mAmplitude;
    public int mFreq;
    public long mDuration;
    public int mEventCount;

    public HedPattern(int[] patternInfo, int looper, int interval, int amplitude, int freq, long duration, int eventCount) {
        mPatternInfo = patternInfo;
        mLooper = looper;
        mInterval = interval;
        mAmplitude = amplitude;
        mFreq = freq;
        mDuration = duration;
        mEventCount = eventCount;
    }

    /**
     * Derives the event count and the time at which the last event ends: its relative time plus
     * its duration, or plus 80 for a transient event.
     */
    public HedPattern(int[] patternInfo, int looper, int interval, int amplitude, int freq) {
        this(patternInfo, looper, interval, amplitude, freq, 0, patternInfo.length / EVENT_SIZE);
        if (mEventCount > 0) {
            int last = (mEventCount - 1) * EVENT_SIZE;
            mDuration = patternInfo[last + 1]
                    + (patternInfo[last] == CONTINUOUS ? patternInfo[last + 4] : TRANSIENT_DURATION);
        }
    }
}
