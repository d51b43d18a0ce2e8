/*
 * Builds a haptic vibration effect from JSON and carries it across a Parcel. It produces one of
 * two shapes. The first is a list of timed primitive events plus timed global parameter curves,
 * built by the create factories or by hand through startCompose, addPrimitive and addParameter.
 * The second is a flat integer table of up to 16 events, wrapped in a HedPattern by
 * createHedPattern. writeToParcel and the Parcel constructor must stay in lockstep field by field,
 * because the reader assumes the writer's exact order. Most VibrationEffect hooks are passthroughs
 * that return this object unchanged.
 */
package android.os;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Can hold both representations at once. Parcelling carries the two lists and the pattern, while
 * equals and hashCode look only at the lists.
 */
public class DynamicEffect extends VibrationEffect implements Parcelable {
    public static final String TAG = "DynamicEffect";

    /**
     * writeToParcel leads with PARCEL_TOKEN_DYNAMIC, and createFromParcel discards that int so the
     * constructor starts at the effect count. Without the skip, every later field would be read
     * one slot off.
     */
    public static final Creator<DynamicEffect> CREATOR =
            new Creator<DynamicEffect>() {
                @Override
                public DynamicEffect createFromParcel(Parcel in) {
                    in.readInt(); // Skip the type token
                    return new DynamicEffect(in);
                }

                @Override
                public DynamicEffect[] newArray(int size) {
                    return new DynamicEffect[size];
                }
            };
    /**
     * INTENSITY and SHARPNESS are the codes stored in Parameter.type. parseParameter picks one
     * from the JSON ParameterID, and parsePrimitive uses INTENSITY for its envelopes.
     */
    public static final int INTENSITY = 0;
    public static final int SHARPNESS = 1;
    /**
     * Written ahead of every parcelled DynamicEffect.
     */
    private static final int PARCEL_TOKEN_DYNAMIC = 5;
    /**
     * Each entry pairs a start time, taken from the JSON Time field, with one primitive. The list
     * keeps insertion order and allows duplicate times.
     */
    public List<Map.Entry<Float, PrimitiveEffect>> mEffects;
    /**
     * Global curves, keyed by time in the same way as mEffects.
     */
    public List<Map.Entry<Float, Parameter>> mGlobalParameters;
    /**
     * Set only by createHedPattern, or by the Parcel constructor when the presence flag is true.
     * It stays null for list-based effects.
     */
    public HedPattern mHedPattern = null;

    /**
     * Reads exactly what writeToParcel wrote after the token. First the effect count, then for
     * each effect its time, intensity, sharpness, duration and curves. Then the global curve count
     * and curves, and finally a boolean flag followed, if true, by the pattern fields.
     */
    public DynamicEffect(Parcel in) {
        mEffects = new ArrayList<>();
        mGlobalParameters = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            float time = in.readFloat();
            // Always uses the three-argument constructor. A transient therefore comes back with
            // its stored duration of -1 and still refuses curves, which matches the zero curves
            // written for it.
            PrimitiveEffect effect = new PrimitiveEffect(in.readFloat(), in.readFloat(),
                    in.readFloat());
            int parameterSize = in.readInt();
            for (int j = 0; j < parameterSize; j++) {
                int type = in.readInt();
                int arraySize = in.readInt();
                float[] timings = new float[arraySize];
                float[] values = new float[arraySize];
                // Points are interleaved, timing then value, mirroring the write loop.
                for (int k = 0; k < arraySize; k++) {
                    timings[k] = in.readFloat();
                    values[k] = in.readFloat();
                }
                effect.addParameter(new Parameter(type, timings, values));
            }
            mEffects.add(new AbstractMap.SimpleEntry<>(time, effect));
        }
        int globalParameterSize = in.readInt();
        for (int i = 0; i < globalParameterSize; i++) {
            float time = in.readFloat();
            int type = in.readInt();
            int arraySize = in.readInt();
            float[] timings = new float[arraySize];
            float[] values = new float[arraySize];
            for (int k = 0; k < arraySize; k++) {
                timings[k] = in.readFloat();
                values[k] = in.readFloat();
            }
            mGlobalParameters.add(
                    new AbstractMap.SimpleEntry<>(time, new Parameter(type, timings, values)));
        }
        // The flag guards seven pattern values, passed positionally in the order writeToParcel
        // emits mPatternInfo, mLooper, mInterval, mAmplitude, mFreq, mDuration and mEventCount.
        if (in.readBoolean()) {
            mHedPattern =
                    new HedPattern(in.createIntArray(), in.readInt(), in.readInt(), in.readInt(),
                            in.readInt(), in.readLong(), in.readInt());
        }
    }

    /**
     * Private, so instances come only from startCompose, the create factories or a Parcel.
     */
    private DynamicEffect() {
        mEffects = new ArrayList<>();
        mGlobalParameters = new ArrayList<>();
        mHedPattern = null;
    }

    /**
     * A null primitive is logged and skipped rather than stored, which is how events that
     * parsePrimitive could not build are dropped. Returns this for chaining.
     */
    public DynamicEffect addPrimitive(float time, PrimitiveEffect effect) {
        if (effect == null) {
            Log.d(TAG, String.format("fail to add Primitive, time : %f", time));
            return this;
        }
        mEffects.add(new AbstractMap.SimpleEntry<>(time, effect));
        return this;
    }

    /**
     * Same null handling for curves from parseParameter, for example one with an unknown
     * ParameterID.
     */
    public DynamicEffect addParameter(float time, Parameter parameter) {
        if (parameter == null) {
            Log.d(TAG, String.format("fail to add global parameter, time : %f", time));
            return this;
        }
        mGlobalParameters.add(new AbstractMap.SimpleEntry<>(time, parameter));
        return this;
    }

    /**
     * Leaves mHedPattern as it is.
     */
    public void clear() {
        mEffects.clear();
        mGlobalParameters.clear();
    }

    @Override
    public long getDuration() {
        return -1;
    }

    /**
     * Collects the five known parameters from EventParameters, ignoring unknown IDs, then builds a
     * continuous or transient primitive. Any JSON error, or an EventType other than the two
     * handled, yields null.
     */
    private static PrimitiveEffect parsePrimitive(JSONObject event) {
        PrimitiveEffect effect = null;
        try {
            String eventType = event.getString("EventType");
            JSONArray EventParameters = event.getJSONArray("EventParameters");

            float intensity = 0.0f;
            float sharpness = 0.0f;
            float attackTime = 0.0f;
            float releaseTime = 0.0f;
            // -1 marks Sustained as absent, which selects the plain continuous branch below.
            float sustained = -1.0f;

            for (int i = 0; i < EventParameters.length(); i++) {
                JSONObject parameters = EventParameters.getJSONObject(i);
                String paramId = parameters.getString("ParameterID");
                float paramValue = (float) parameters.getDouble("ParameterValue");

                if ("HapticIntensity".equals(paramId)) {
                    intensity = paramValue;
                } else if ("HapticSharpness".equals(paramId)) {
                    sharpness = paramValue;
                } else if ("AttackTime".equals(paramId)) {
                    attackTime = paramValue;
                } else if ("ReleaseTime".equals(paramId)) {
                    releaseTime = paramValue;
                } else if ("Sustained".equals(paramId)) {
                    sustained = paramValue;
                }
            }

            if (eventType.equals("HapticContinuous")) {
                float duration = (float) event.getDouble("EventDuration");
                // A positive Sustained adds a release tail and a four-point intensity envelope.
                // Example: duration 100, AttackTime 20, ReleaseTime 30 and intensity 0.8 give a
                // total of 130, timings {0,20,100,130} and values {0,0.8,0.8,0}.
                if (sustained > 0F) {
                    float totalTime = duration + releaseTime;
                    effect = createContinuous(intensity, sharpness, totalTime);
                    effect.addParameter(
                            createParameter(INTENSITY, new float[]{0.0F, attackTime, duration,
                                    totalTime}, new float[]{0.0F, intensity, intensity, 0.0F}));
                } else if (sustained > -1.0F) {
                    // Reached when Sustained is present but within (-1, 0]. The length stays at
                    // EventDuration, and the envelope rises to intensity at AttackTime, with a
                    // third point at time 0 and value 0.
                    effect = createContinuous(intensity, sharpness, duration);
                    effect.addParameter(createParameter(INTENSITY,
                            new float[]{0.0F, attackTime, 0.0F}, new float[]{0.0F, intensity, 0.0F}));
                } else {
                    effect = createContinuous(intensity, sharpness, duration);
                }
            } else if (eventType.equals("HapticTransient")) {
                // Transients get duration -1 and no envelope, since PrimitiveEffect.addParameter
                // refuses curves when the duration is negative.
                effect = createTransient(intensity, sharpness);
            }
        } catch (Exception e) {
            Log.d(TAG, "parse json fail");
        }
        return effect;
    }

    /**
     * Reads every control point's Time and ParameterValue into parallel arrays. Only the intensity
     * and sharpness control IDs produce a Parameter; any other ID, or any JSON error, returns
     * null.
     */
    private static Parameter parseParameter(JSONObject jsonObject) {
        try {
            String paramId = jsonObject.getString("ParameterID");
            JSONArray paramCurve = jsonObject.getJSONArray("ParameterCurveControlPoints");

            float[] time = new float[paramCurve.length()];
            float[] value = new float[paramCurve.length()];

            for (int i = 0; i < paramCurve.length(); i++) {
                time[i] = (float) paramCurve.getJSONObject(i).getDouble("Time");
                value[i] = (float) paramCurve.getJSONObject(i).getDouble("ParameterValue");
            }

            if ("HapticIntensityControl".equals(paramId)) {
                return createParameter(INTENSITY, time, value);
            } else if ("HapticSharpnessControl".equals(paramId)) {
                return createParameter(SHARPNESS, time, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "parse json fail");
        }

        return null;
    }

    /**
     * Expects an object whose Pattern array holds items with either an Event or a ParameterCurve.
     * An item with both takes the Event branch, and an item with neither is ignored. Any failure
     * while reading or parsing returns null.
     */
    public static DynamicEffect create(Context context, int resId) {
        try {
            InputStream is = context.getResources().openRawResource(resId);
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String json = new String(buffer);
            JSONObject jsonObject = new JSONObject(json);

            DynamicEffect dynamicEffect = new DynamicEffect();
            JSONArray Pattern = jsonObject.getJSONArray("Pattern");

            for (int a = 0; a < Pattern.length(); a++) {
                JSONObject pattern = Pattern.getJSONObject(a);
                // Time is read here, outside parsePrimitive, so a missing Time throws and fails
                // the whole resource. A bad event body only drops that one event.
                if (pattern.has("Event")) {
                    dynamicEffect.addPrimitive(
                            (float) pattern.getJSONObject("Event").getDouble("Time"),
                            parsePrimitive(pattern.getJSONObject("Event")));
                } else if (pattern.has("ParameterCurve")) {
                    dynamicEffect.addParameter(
                            (float) pattern.getJSONObject("ParameterCurve").getDouble("Time"),
                            parseParameter(pattern.getJSONObject("ParameterCurve")));
                }
            }

            return dynamicEffect;
        } catch (Exception e) {
            Log.e(TAG, "parse file error");
        }

        return null;
    }

    /**
     * Takes the pattern array directly rather than an object that wraps it. After all parsed
     * entries, it appends one global intensity curve at time 0 with the single point (0,
     * intensity), so that curve is always last in mGlobalParameters.
     */
    public static DynamicEffect create(String json, float intensity) {
        try {
            DynamicEffect dynamicEffect = new DynamicEffect();
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject pattern = jsonArray.getJSONObject(i);
                if (pattern.has("Event")) {
                    dynamicEffect.addPrimitive(
                            (float) pattern.getJSONObject("Event").getDouble("Time"),
                            parsePrimitive(pattern.getJSONObject("Event")));
                } else if (pattern.has("ParameterCurve")) {
                    dynamicEffect.addParameter(
                            (float) pattern.getJSONObject("ParameterCurve").getDouble("Time"),
                            parseParameter(pattern.getJSONObject("ParameterCurve")));
                }
            }
            dynamicEffect.addParameter(0f, createParameter(INTENSITY, new float[]{0},
                    new float[]{intensity}));

            return dynamicEffect;
        } catch (Exception e) {
            Log.e(TAG, "parse json array error");
        }

        return null;
    }

    /**
     * Concatenates the file's lines with no separator, which JSON tolerates because newlines
     * between tokens are only whitespace, then delegates to the string overload. A read error
     * prints the trace and returns null.
     */
    public static DynamicEffect createHedPattern(File file, int looper, int interval,
            int amplitude, int freq) {
        Log.d("PatternHeImpl", "looper:" + looper + " interval:" + interval + " amplitude:"
                + amplitude + " freq:" + freq);
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String str;
            while ((str = br.readLine()) != null) {
                contentBuilder.append(str);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        return createHedPattern(contentBuilder.toString(), looper, interval, amplitude, freq);
    }

    /**
     * Uses the table format with fixed defaults: one loop, zero interval, amplitude 100 and freq
     * 0.
     */
    public static DynamicEffect create(String json) {
        return createHedPattern(json, 1, 0, 100, 0);
    }

    /**
     * Validates each event and packs it into 17 ints. A broken rule or a JSON error returns null,
     * while a looper below 1 returns an empty effect with no pattern. The arguments other than the
     * JSON pass through to HedPattern unchanged.
     */
    public static DynamicEffect createHedPattern(String json, int looper, int interval,
            int amplitude, int freq) {
        DynamicEffect dynamicEffect = new DynamicEffect();
        Log.d("PatternHeImpl", "play new he api");
        long totalDuration = 0;
        if (looper < 1) {
            Log.e("PatternHeImpl", "The minimum count of loop pattern is 1");
            return dynamicEffect;
        }

        try {
            boolean isPatternHeChecked = true;
            JSONObject jsonObject = new JSONObject(json);
            JSONArray Pattern = jsonObject.getJSONArray("Pattern");
            int length = Pattern.length();
            int a = 0;
            int x =
                    a * 17; // 17 means [type, relativeTime, intensity, frequency, duration, [time, intensity, frequency] x 4]
            // Events past the sixteenth are ignored, and the table is sized for the clamped count,
            // so 20 events yield 272 ints.
            final int maxHePatten = 16;
            length = Math.min(length, maxHePatten);
            int duration = 0;
            int time = 0;
            // Slots that are never written stay zero. A transient fills only type, time, intensity
            // and frequency, leaving slots 4 to 16 at zero.
            int[] patternHeInfo = new int[17 * length];
            // Event a occupies indices a*17 to a*17+16; for a = 2 that is 34 to 50.
            for (a = 0; a < length; a++) {
                x = a * 17;
                JSONObject event = Pattern.getJSONObject(a).getJSONObject("Event");
                String typeStr = event.getString("Type");

                if (TextUtils.equals("continuous", typeStr)) {
                    patternHeInfo[x] = 0x1000; // 0x1000 type:continuous, 0x1001  type:transient
                } else if (TextUtils.equals("transient", typeStr)) {
                    patternHeInfo[x] = 0x1001; // 0x1000 type:continuous, 0x1001  type:transient
                } else {
                    // This break, like those in the checks below, leaves the loop with the flag
                    // false, which the test after the loop turns into a null result.
                    Log.e("PatternHeImpl", "haven't get type value");
                    isPatternHeChecked = false;
                    break;
                }

                if (event.has("RelativeTime")) {
                    time = event.getInt("RelativeTime");
                } else {
                    // Missing times default to 400 per index, so event 3 without RelativeTime
                    // starts at 1200.
                    time = a * 400;
                    Log.e("PatternHeImpl", "event:" + a
                            + " don't have relativeTime parameters,set default:" + time);
                }
                if (!inRange(time, 0, 50000)) {
                    Log.e("PatternHeImpl", "relativeTime must between 0 and 50000");
                    isPatternHeChecked = false;
                    break;
                }
                JSONObject patternData = event.getJSONObject("Parameters");
                // Intensity and Frequency are required for both types. A missing key throws, and
                // the catch returns null.
                int intensity = patternData.getInt("Intensity");
                int frequency = patternData.getInt("Frequency");
                if (!inRange(intensity, 0, 100) || !inRange(frequency, 0, 100)) {
                    Log.e("PatternHeImpl", "intensity or frequency must between 0 and 100");
                    isPatternHeChecked = false;
                    break;
                }
                patternHeInfo[x + 1] = time;
                patternHeInfo[x + 2] = intensity;
                patternHeInfo[x + 3] = frequency;
                if (0x1000 == patternHeInfo[x]) {
                    // Only continuous events carry a duration and a curve.
                    if (!event.has("Duration")) {
                        Log.e("PatternHeImpl", "event:" + a
                                + " don't have duration parameters,set default:0");
                        duration = 0;
                    } else {
                        duration = event.getInt("Duration");
                    }
                    if (!inRange(duration, 0, 5000)) {
                        Log.e("PatternHeImpl", "duration must be less than 5000");
                        isPatternHeChecked = false;
                        break;
                    }
                    patternHeInfo[x + 4] = duration;

                    // Exactly four points are read. A Curve with fewer points throws and returns
                    // null, and extra points are ignored.
                    JSONArray curve = patternData.getJSONArray("Curve");
                    int curveLength = 4;
                    for (int point = 0; point < curveLength; point++) {
                        JSONObject obj = curve.getJSONObject(point);
                        int pointTime = obj.getInt("Time");
                        // Curve intensity is a fraction scaled to 0–100 and truncated, so 0.5
                        // becomes 50 and 0.999 becomes 99.
                        int pointIntensity = (int) (obj.getDouble("Intensity")
                                * 100.00);
                        int pointFrequency = obj.getInt("Frequency");
                        // The curve must start and end at intensity 0, with the first point at
                        // time 0 and the last at the event's duration. The middle points only need
                        // range checks.
                        if (point == 0 && (pointTime != 0 || pointIntensity != 0
                                || !inRange(pointFrequency, -100, 100))) {
                            Log.e("PatternHeImpl", "first point's"
                                    + " time,  intensity must be"
                                    + " 0, frequency must between -100 and 100");
                            isPatternHeChecked = false;
                            // These breaks leave only the point loop, so the flag check after it
                            // is needed to stop the event loop as well.
                            break;
                        }

                        if (1 == point && (!inRange(pointTime, 0, 5000)
                                || !inRange(pointIntensity, 0, 100) || !inRange(pointFrequency,
                                -100, 100))) {
                            Log.e("PatternHeImpl", "second point's time must be less than "
                                    + "5000, intensity must between 0~1, frequency must "
                                    + "between -100 and 100");
                            isPatternHeChecked = false;
                            break;
                        }

                        if (2 == point && (!inRange(pointTime, 0, 5000)
                                || !inRange(pointIntensity, 0, 100) || !inRange(pointFrequency,
                                -100, 100))) {
                            Log.e("PatternHeImpl", "third point's time must be less than "
                                    + "5000, and intensity must between 0~1, frequency "
                                    + "must between -100 and 100");
                            isPatternHeChecked = false;
                            break;
                        }

                        if (3 == point && (pointTime != duration || pointIntensity != 0
                                || !inRange(pointFrequency, -100, 100))) {
                            Log.e("PatternHeImpl", "fourth point's time must equal with "
                                    + "duration, and intensity must be 0, frequency must "
                                    + "between -100 and 100");
                            isPatternHeChecked = false;
                            break;
                        }

                        // Point p lands at x+5+3p, so the fourth point (p = 3) fills x+14 to x+16,
                        // the event's last slot.
                        int index = point * 3; // 3 means [time, intensity, frequency]
                        patternHeInfo[x + 5 + index] = pointTime;
                        patternHeInfo[x + 6 + index] = pointIntensity;
                        patternHeInfo[x + 7 + index] = pointFrequency;
                    }
                    if (!isPatternHeChecked) {
                        break;
                    }
                }
                for (int y = 0; y < 17; y++) {
                    Log.d("PatternHeImpl", "patternHeInfo[" + a + "][" + y + "]:"
                            + patternHeInfo[x + y]);
                }
            }

            if (!isPatternHeChecked) {
                Log.e("PatternHeImpl", "current he file data, isn't compliance!!!!!!!");
                return null;
            }

            // After a complete loop, a equals the event count, so this points back at the last
            // event. With an empty Pattern, x becomes -17 and the array access throws, which the
            // catch turns into null.
            x = a * 17;
            x = x - 17;
            if (0x1000 == patternHeInfo[x]) {
                // time and duration still hold the last event's values. A continuous event ends at
                // time + duration, and a transient is counted as ending 80 after its start.
                totalDuration = time + duration;
                Log.d("PatternHeImpl", "last event type is continuous, totalDuration:"
                        + totalDuration);
            } else {
                totalDuration = time + 80;
                Log.d("PatternHeImpl", "last event type is transient, totalDuration:"
                        + totalDuration);
            }
            // The pattern is attached only after every event has passed its checks, so a returned
            // effect with a HedPattern always has a fully validated table.
            dynamicEffect.mHedPattern = new HedPattern(patternHeInfo, looper, interval,
                    amplitude, freq);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dynamicEffect;
    }

    /**
     * Inclusive at both ends.
     */
    private static boolean inRange(int x, int min, int max) {
        return x >= min && x <= max;
    }

    /**
     * Transient primitives carry duration -1, which makes them reject parameter curves.
     */
    public static PrimitiveEffect createTransient(float intensity, float sharpness) {
        return new PrimitiveEffect(intensity, sharpness);
    }

    public static PrimitiveEffect createContinuous(float intensity, float sharpness, float duration) {
        return new PrimitiveEffect(intensity, sharpness, duration);
    }

    public static Parameter createParameter(int type, float[] timings, float[] values) {
        return new Parameter(type, timings, values);
    }

    /**
     * Entry point for building an effect by hand with addPrimitive and addParameter.
     */
    public static DynamicEffect startCompose() {
        return new DynamicEffect();
    }

    /**
     * Accepts any contents; no checks are made.
     */
    @Override
    public void validate() {
    }

    @Override
    public long[] computeCreateWaveformOffOnTimingsOrNull() { return null; }

    @Override
    public boolean areVibrationFeaturesSupported(VibratorInfo vibratorInfo) { return true; }

    /**
     * resolve and scale ignore their arguments and return this same instance, so amplitude
     * defaults and scaling never change the stored values.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends VibrationEffect> T resolve(int defaultAmplitude) { return (T) this; }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends VibrationEffect> T scale(float scaleFactor) { return (T) this; }

    /**
     * Likewise returns this, ignoring both the repeat flag and the delay.
     */
    @Override
    public VibrationEffect applyRepeatingIndefinitely(boolean wantRepeating, int loopDelayMs) { return this; }

    @Override
    public String toDebugString() { return toString(); }

    /**
     * Compares both lists in order, entry by entry, through SimpleEntry equality on time and
     * value. mHedPattern plays no part, so two table-based effects, whose lists are both empty,
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DynamicEffect)) {
            return false;
        }

        DynamicEffect that = (DynamicEffect) obj;
        return this.mEffects.equals(that.mEffects)
                && this.mGlobalParameters.equals(that.mGlobalParameters);
    }

    /**
     * Hashes only mEffects. Objects equal under equals have equal mEffects, so the hash contract
     * holds.
     */
    @Override
    public int hashCode() {
        return mEffects.hashCode();
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Each curve writes mTimings.length pairs, taking the count from the timings array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PARCEL_TOKEN_DYNAMIC);
        dest.writeInt(mEffects.size());
        for (Map.Entry<Float, PrimitiveEffect> effect : mEffects) {
            dest.writeFloat(effect.getKey());
            PrimitiveEffect value = effect.getValue();
            dest.writeFloat(value.intensity);
            dest.writeFloat(value.sharpness);
            dest.writeFloat(value.duration);
            // Curves come from a HashSet, so their order on the wire follows set iteration. The
            // reader adds them back into a set, so that order does not matter.
            dest.writeInt(value.mParameters.size());
            for (Parameter parameter : value.mParameters) {
                dest.writeInt(parameter.type);
                dest.writeInt(parameter.mTimings.length);
                for (int i = 0; i < parameter.mTimings.length; i++) {
                    dest.writeFloat(parameter.mTimings[i]);
                    dest.writeFloat(parameter.mValues[i]);
                }
            }
        }
        dest.writeInt(mGlobalParameters.size());
        for (Map.Entry<Float, Parameter> aGlobalParameters : mGlobalParameters) {
            dest.writeFloat(aGlobalParameters.getKey());
            Parameter value = aGlobalParameters.getValue();
            dest.writeInt(value.type);
            dest.writeInt(value.mTimings.length);
            for (int i = 0; i < value.mTimings.length; i++) {
                dest.writeFloat(value.mTimings[i]);
                dest.writeFloat(value.mValues[i]);
            }
        }

        boolean hasPattern = mHedPattern != null;
        dest.writeBoolean(hasPattern);
        if (mHedPattern != null) {
            dest.writeIntArray(mHedPattern.mPatternInfo);
            dest.writeInt(mHedPattern.mLooper);
            dest.writeInt(mHedPattern.mInterval);
            dest.writeInt(mHedPattern.mAmplitude);
            dest.writeInt(mHedPattern.mFreq);
            dest.writeLong(mHedPattern.mDuration);
            dest.writeInt(mHedPattern.mEventCount);
        }
    }

    /**
     * A curve of (timing, value) points whose type is INTENSITY or SHARPNESS.
     */
    public static class Parameter {
        public int type;
        public float[] mTimings;

        public float[] mValues;

        /**
         * Copies both arrays, so later changes to the caller's arrays do not reach the curve.
         */
        public Parameter(int type, float[] timings, float[] values) {
            this.type = type;
            mTimings = new float[timings.length];
            mValues = new float[values.length];
            System.arraycopy(timings, 0, mTimings, 0, mTimings.length);
            System.arraycopy(values, 0, mValues, 0, values.length);
        }

        /**
         * Compares type and both arrays element by element. hashCode combines the same three
         * values, so equal curves hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            Parameter p = (Parameter) o;
            return this.type == p.type && Arrays.equals(this.mTimings, p.mTimings)
                    && Arrays.equals(this.mValues, p.mValues);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, Arrays.hashCode(mTimings), Arrays.hashCode(mValues));
        }
    }

    /**
     * A single haptic event. Duration -1 marks a transient; any non-negative value marks a
     * continuous event that can hold curves.
     */
    public static class PrimitiveEffect {
        PrimitiveEffect(float intensity, float sharpness) {
            this(intensity, sharpness, -1.0F);
        }

        PrimitiveEffect(float intensity, float sharpness, float duration) {
            this.intensity = intensity;
            this.sharpness = sharpness;
            this.duration = duration;
            mParameters = new HashSet<>();
        }

        public float intensity;
        public float sharpness;
        public float duration;

        /**
         * A set, so adding a curve equal to one already held leaves a single copy.
         */
        public Set<Parameter> mParameters;

        /**
         * Curves added to a transient are logged and dropped. Returns this either way, for
         * chaining.
         */
        public PrimitiveEffect addParameter(Parameter parameter) {
            if (duration < 0) {
                Log.w(TAG, "addParameter don't support Transient");
            } else {
                mParameters.add(parameter);
            }
            return this;
        }

        /**
         * Compares the floats with ==, then the curve sets as sets, so insertion order does not
         * matter.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            PrimitiveEffect e = (PrimitiveEffect) o;
            return this.intensity == e.intensity && this.sharpness == e.sharpness
                    && this.duration == e.duration && this.mParameters.equals(e.mParameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(intensity, sharpness, duration, mParameters);
        }
    }
}
