// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetView, served by no registry: a
// view showing one tweet, here its author and text as plain text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends TextView {

    public TweetView(Context context, Tweet tweet) {
        super(context);
        setText("@" + tweet.screenName + "\n" + tweet.text);
    }
}
