// Stand-in for the Facebook Android SDK 4.x interface com.facebook.CallbackManager (and its Factory):
// routes activity results with a Facebook request code to the registered login callback.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Returns true only when the request code belongs to a registered Facebook callback. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
