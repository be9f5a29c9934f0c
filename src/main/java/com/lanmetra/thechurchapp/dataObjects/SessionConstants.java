/*
 * Parses the session feed into a session id; fromJson is the only way to set it.
 */
package com.lanmetra.thechurchapp.dataObjects;

import org.json.JSONException;
import org.json.JSONObject;

/** The session feed: {"sessionId": "..."}; a feed without one is an error. */
public class SessionConstants {
    private String sessionId;

    public static SessionConstants fromJson(String json) throws JSONException {
        SessionConstants constants = new SessionConstants();
        // Malformed JSON or a missing sessionId throws JSONException instead of giving null.
        constants.sessionId = new JSONObject(json).getString("sessionId");
        return constants;
    }

    public String getSessionId() {
        return sessionId;
    }
}
