// Stand-in for the Facebook Android SDK 4.x class com.facebook.login.LoginResult (what
// FacebookCallback.onSuccess gets): only the access token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
