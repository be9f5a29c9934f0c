/*
 * Holds the app user's userId and sapToken, which Gson fills by field name from JSON. Only the
 * token can be changed afterwards.
 */
package com.lanmetra.thechurchapp.handlers.user;

import com.google.gson.Gson;

/** The setup's app user: {"userId", "sapToken"}. */
public class AppUserHandler {
    private String userId;
    private String sapToken;

    public static AppUserHandler createWithJson(String json) {
        return new Gson().fromJson(json, AppUserHandler.class);
    }

    public String getUserId() {
        return userId;
    }

    public String getSapToken() {
        return sapToken;
    }

    public void setSapToken(String sapToken) {
        this.sapToken = sapToken;
    }
}
