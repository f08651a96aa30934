// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.SearchTimeline, served by no registry:
// a timeline of the tweets matching a search query. The search runs over the stand-in's LocalTweets
// (empty unless something was added). The answer is posted to the main looper: success with the
// newest matches, or failure when nothing matches, as when the service returns nothing.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public class SearchTimeline {

    private final String query;
    private final Integer maxItemsPerRequest;

    private SearchTimeline(String query, Integer maxItemsPerRequest) {
        this.query = query;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    /**
     * Only the first page exists, so the position is not read.
     */
    public void next(Long minPosition, final Callback<TimelineResult<Tweet>> cb) {
        LocalTweets.post(new Runnable() {
            @Override
            public void run() {
                List<Tweet> found = LocalTweets.search(query, maxItemsPerRequest);
                if (found.isEmpty()) {
                    cb.failure(new TwitterException("No tweet found for " + query));
                } else {
                    cb.success(new Result<>(new TimelineResult<>(found)));
                }
            }
        });
    }

    public static class Builder {

        private String query;
        private Integer maxItemsPerRequest;

        public Builder() {}

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query, maxItemsPerRequest);
        }
    }
}
