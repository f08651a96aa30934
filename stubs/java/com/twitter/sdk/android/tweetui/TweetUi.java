// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetUi, served by no registry: the
// tweet-display kit handed to Fabric.with. Plain stand-in.
package com.twitter.sdk.android.tweetui;

import io.fabric.sdk.android.Kit;

public class TweetUi extends Kit<Boolean> {

    public TweetUi() {}
}
