/*
 * Parses auth providers from a JSON array and hands out sessions for those that hold an access
 * token. parseProviders replaces the whole list. getSessions wraps each provider with a token in a
 * new AuthSession. Sessions share their provider objects, so invalidate clears the provider's
 * token and later getSessions calls leave it out.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The setup's auth providers: [{"id", "tokenUrl", "accessToken"}]; a provider with a token has a session. */
public class AuthManager {
    private final List<AuthProvider> providers = new ArrayList<>();

    public static class AuthProvider {
        public String id;
        public String tokenUrl;
        /**
         * Package-private, yet Gson fills it from "accessToken" by reflection.
         */
        String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class AuthSession {
        public final AuthProvider provider;
        public boolean isActive = true;

        AuthSession(AuthProvider provider) {
            this.provider = provider;
        }

        public void invalidate() {
            provider.accessToken = null;
        }
    }

    public void parseProviders(String json) {
        providers.clear();
        // The array from JSON replaces all earlier providers.
        providers.addAll(Arrays.asList(new Gson().fromJson(json, AuthProvider[].class)));
    }

    public List<AuthSession> getSessions() {
        List<AuthSession> sessions = new ArrayList<>();
        for (AuthProvider provider : providers) {
            if (provider.accessToken != null) sessions.add(new AuthSession(provider));
        }
        return sessions;
    }

    public AuthProvider getAuthProvider(String id) {
        for (AuthProvider provider : providers) {
            // With duplicate ids, the first provider in the list is returned.
            if (provider.id != null && provider.id.equals(id)) return provider;
        }
        return null;
    }
}
