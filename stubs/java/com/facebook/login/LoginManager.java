// Stand-in for the Facebook Android SDK 4.x class com.facebook.login.LoginManager (getInstance,
// logInWithReadPermissions from a support Fragment, registerCallback, logOut).
// There is no Facebook app or network here: a login signs in at once with a local token, "fb-" plus
// the device's ANDROID_ID (or "device" where it has none), and hands it back the way the SDK does,
// as an activity result with the Facebook request code delivered to the fragment's
// onActivityResult, where the app passes it to its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    /** Request code of the Facebook login result. */
    public static final int REQUEST_CODE = 0xFB01;

    private static final String EXTRA_TOKEN = "com.facebook.login.token";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!fragment.isAdded()) {
                    return;
                }
                String deviceId = Settings.Secure.getString(
                        fragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                Intent data = new Intent();
                data.putExtra(EXTRA_TOKEN, "fb-" + (deviceId != null ? deviceId : "device"));
                fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
                } else {
                    callback.onError(new FacebookException("Facebook login failed"));
                }
            }
        });
    }

    /** The stand-in keeps no session between logins, so there is nothing to clear. */
    public void logOut() {
    }
}
