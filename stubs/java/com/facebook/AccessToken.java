// Stand-in for the Facebook Android SDK 4.x class com.facebook.AccessToken: only the token string
// the app sends to its own server.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
