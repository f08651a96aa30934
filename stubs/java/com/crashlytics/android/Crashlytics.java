// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (Fabric kit, served by no
// registry). Plain stand-in for a crash-reporting service: log() writes to the device log instead of
// a server and never throws.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {}

    public static void log(int priority, String tag, String msg) {
        Log.d(TAG, priority + " " + tag + " : " + msg);
    }
}
