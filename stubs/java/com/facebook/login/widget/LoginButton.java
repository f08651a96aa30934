// Stand-in for the Facebook Android SDK 4.x view com.facebook.login.widget.LoginButton: an inflatable
// Button (no custom attributes) whose click logs in through LoginManager from the fragment given to
// setFragment, with the read permissions given to setReadPermissions.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private Fragment fragment;
    private List<String> readPermissions = Collections.emptyList();

    public LoginButton(Context context) {
        super(context);
        setDefaultText();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultText();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDefaultText();
    }

    /** Like the SDK's button, it labels itself when the layout gives no text. */
    private void setDefaultText() {
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
        return handled;
    }
}
