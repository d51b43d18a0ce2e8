/*
 * Holds one notification's id, title, message, number and fire date, read from a JSON object
 * string whose raw text is also kept.
 */
package com.welmelin.noah.notification;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage {
    public NotificationMessage(String jsonStr) throws JSONException {
        parseFromJson(jsonStr);
    }
    int id = 0;
    String title = "";
    String message = "";
    int number = 1;
    long fireDate = 0;
    String original = "";

    public void parseFromJson(String jsonStr) throws JSONException {
        // Malformed JSON throws here before any field changes; missing keys fall back to the
        // defaults given below.
        JSONObject obj = new JSONObject(jsonStr);
        original = jsonStr;
        id = obj.optInt("id", 0);
        title = obj.optString("title", "");
        message = obj.optString("message", "");
        number = obj.optInt("number", 1);
        fireDate = obj.optLong("fireDate", 0);
    }
}
