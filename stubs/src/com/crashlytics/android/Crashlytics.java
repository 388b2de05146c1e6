// Stand-in for the unserved Fabric Crashlytics library: once started by Fabric.with, logs non-fatal exceptions with the user set.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;
    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    @Override
    protected void onStart(Context context) {
        instance = this;
    }

    public static void logException(Throwable throwable) {
        if (instance == null) {
            Log.w(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) prior to logging exceptions.");
            return;
        }
        // This only writes to logcat, unlike Crashlytics, which queues a non-fatal report for
        // upload to its service.
        Log.e(TAG, "Non-fatal exception (user " + userIdentifier + ", " + userName + ", " + userEmail + ")", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
