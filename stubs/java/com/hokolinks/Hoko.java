// Stand-in for the Hoko deep-linking SDK class com.hokolinks.Hoko, served by no registry. Plain
// stand-in for a service: setup() registers nothing, so no deep link is ever routed.
package com.hokolinks;

import android.content.Context;
import android.util.Log;

public class Hoko {

    private static final String TAG = "Hoko";

    public static void setup(Context context, String token) {
        Log.d(TAG, "setup (stand-in, no deep links)");
    }
}
