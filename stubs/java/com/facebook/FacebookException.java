// Stand-in for the Facebook Android SDK 4.x class com.facebook.FacebookException (the error handed to
// FacebookCallback.onError).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
