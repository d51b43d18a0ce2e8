/*
 * Gives tests a view of what was sent to the engine, read in order from the log entries under
 * UnityPlayer.TAG. payloads unwraps OnSinglePayload messages: the text after the prefix is JSON
 * whose __broadcastName picks the event and whose jsonString holds a second JSON object. Clearing
 * ShadowLog resets everything these methods see.
 */
package com.welmelin.noah;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the engine stand-in received, from its log.
 */
final class Engine {
    private static final String PAYLOAD = "(Singleton)_NativeInterface.OnSinglePayload ";

    private Engine() {
    }

    static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String last() {
        List<String> messages = received();
        // Returns null on an empty log rather than throwing, so callers can assert that nothing
        // was sent.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The inner JSON of each OnSinglePayload sent under this broadcast name. */
    static List<JSONObject> payloads(String broadcastName) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String message : received()) {
            if (message.startsWith(PAYLOAD)) {
                // A malformed message after the prefix throws JSONException out to the test.
                JSONObject outer = new JSONObject(message.substring(PAYLOAD.length()));
                if (broadcastName.equals(outer.getString("__broadcastName"))) {
                    found.add(new JSONObject(outer.getString("jsonString")));
                }
            }
        }
        return found;
    }

    static JSONObject lastPayload(String broadcastName) throws JSONException {
        List<JSONObject> found = payloads(broadcastName);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
