// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetUtils, served by no registry:
// loads tweets by id, here from the stand-in's LocalTweets. The answer is posted to the main looper:
// success with the tweets found, or failure when none of the ids is known.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public final class TweetUtils {

    private TweetUtils() {}

    public static void loadTweets(final List<Long> tweetIds, final Callback<List<Tweet>> cb) {
        LocalTweets.post(new Runnable() {
            @Override
            public void run() {
                List<Tweet> found = LocalTweets.find(tweetIds);
                if (found.isEmpty()) {
                    cb.failure(new TwitterException("No tweet found for " + tweetIds));
                } else {
                    cb.success(new Result<>(found));
                }
            }
        });
    }
}
