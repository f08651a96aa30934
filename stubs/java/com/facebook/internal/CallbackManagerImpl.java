// Stand-in for the Facebook Android SDK 4.x class com.facebook.internal.CallbackManagerImpl: the
// CallbackManager behind CallbackManager.Factory.create(), keyed by request code.
package com.facebook.internal;

import android.content.Intent;
import android.util.SparseArray;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        // Always true here, unlike the SDK, which returns the callback's own boolean.
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
