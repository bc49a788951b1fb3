/*
 * Stand-in for Google sign-in's Identity and its authorization client (a sign-in service, not
 * rebuilt here). The account is a setting: the system property fensabex.google.token is the access
 * token it grants; with fensabex.google.consent=true it first answers with the consent step, a
 * pending intent whose result data carries the token back. With no token set, authorization fails
 * as on a phone without a Google account.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class Identity {
    static final String CONSENT = "com.google.android.gms.auth.CONSENT";
    static final String TOKEN = "access_token";

    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }

    public static final class AuthorizationClient {
        private final Activity activity;

        AuthorizationClient(Activity activity) { this.activity = activity; }

        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            Task<AuthorizationResult> task = new Task<>();
            String token = System.getProperty("fensabex.google.token");
            if (token == null || token.isEmpty()) {
                task.setException(new ApiException(17, "No Google account on this device"));
            } else if (Boolean.getBoolean("fensabex.google.consent")) {
                Intent consent = new Intent(CONSENT).putExtra(TOKEN, token);
                task.setResult(new AuthorizationResult(null, PendingIntent.getActivity(activity, 0, consent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
            } else {
                task.setResult(new AuthorizationResult(token, null));
            }
            return task;
        }

        /** The consent step's outcome; no token in it means the user cancelled. */
        public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
            String token = data == null ? null : data.getStringExtra(TOKEN);
            if (token == null) throw new ApiException(16, "Cancelled");
            return new AuthorizationResult(token, null);
        }
    }
}
