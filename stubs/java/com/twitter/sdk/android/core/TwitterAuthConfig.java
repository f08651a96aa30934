// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig, served by no registry:
// holds the app's consumer key and secret. Plain stand-in: nothing signs in with them.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
