// Stand-in for the Facebook Android SDK 4.x class com.facebook.FacebookSdk (sdkInitialize and
// getApplicationContext as the app calls them). No network: it only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    /** The context given to the last sdkInitialize, or null before the first one. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
