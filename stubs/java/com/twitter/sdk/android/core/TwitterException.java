// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException, served by no registry:
// the error a failed call hands to Callback.failure.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
