// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore, served by no registry: the
// core kit handed to Fabric.with. Plain stand-in: it reaches no server.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit<Boolean> {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
