// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.Tweet, served by no registry: one
// tweet, with the author's screen name and text that the stand-in's local search reads.
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;
    public final String screenName;
    public final String text;

    public Tweet(long id, String screenName, String text) {
        this.id = id;
        this.screenName = screenName;
        this.text = text;
    }
}
