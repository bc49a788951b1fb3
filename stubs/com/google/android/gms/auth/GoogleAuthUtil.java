/*
 * Stand-in for Google sign-in's GoogleAuthUtil (a sign-in service, not rebuilt here). The stand-in
 * keeps no token cache, so clearing a token has nothing to remove.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static void clearToken(Context context, String token) { }
}
