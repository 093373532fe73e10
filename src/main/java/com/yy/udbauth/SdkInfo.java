/*
 * Static holder for one shared Context, stored by setContext and returned by getContext (null
 * until set), plus a fixed version string returned by getAuthVersion.
 */
package com.yy.udbauth;

import android.content.Context;

/**
 * Holds the SDK-wide application context and the SDK's version.
 */
public class SdkInfo {
    private static final String AUTH_VERSION = "2.7.6-snapshot.3_d94ed947aaef8db06b8419f6728e5489f718b62a";

    private static Context context;

    public static void setContext(Context context) {
        SdkInfo.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAuthVersion() {
        return AUTH_VERSION;
    }
}
