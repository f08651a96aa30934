/*
 * Shows the latest tweet found by a search timeline for one account, plus a follow button that
 * opens the account's profile page. onViewCreated builds a SearchTimeline limited to one item per
 * request and takes the id of the first tweet returned. It then loads that tweet again by id with
 * TweetUtils.loadTweets and adds a TweetView for each tweet received to the container. Timeline
 * failures, lookup failures, an empty lookup result and exceptions thrown while building the
 * request all ask the listener to hide the fragment.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetUtils;
import com.twitter.sdk.android.tweetui.TweetView;

import java.util.Arrays;
import java.util.List;

public class TwitterFragment extends Fragment {
    private static final String TAG = TwitterFragment.class.getSimpleName();

    private View view;
    private AppCompatButton followButton;
    private RelativeLayout tweetContainer;

    private TwitterFragmentListener listener;
    public interface TwitterFragmentListener {
        void hideTwitterFragment();
    }

    public TwitterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover_twitter, container, false);

        followButton = view.findViewById(R.id.follow_twitter_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the account's profile through AGUtils.openURL, passing this fragment as
                // the launching component.
                String url = "https://twitter.com/375Mtl";
                AGUtils.openURL(url, TwitterFragment.this);
            }
        });

        return view;
    }

    public void setListener (TwitterFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up from the view passed in, so the container is assigned before any asynchronous
        // callback adds tweet views to it.
        tweetContainer = view.findViewById(R.id.tweet_container);

        // The try covers only building and starting the request; exceptions thrown later inside
        // the asynchronous callbacks are not caught here.
        try {
            // One item per request keeps the page to a single tweet, and the query restricts
            // results to tweets posted by the account.
            SearchTimeline searchTimeline = new SearchTimeline.Builder()
                    .maxItemsPerRequest(1)
                    .query("from:@375mtl")
                    .build();

            searchTimeline.next(null, new Callback<TimelineResult<Tweet>>() {
                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    AGLog.d(TAG, "timeline success");

                    List<Tweet> tweets = result.data.items;
                    // An empty timeline returns without calling hide, so the section stays with
                    // its follow button and an empty container.
                    if (tweets.size() == 0) return;

                    long id = tweets.get(0).id;
                    // loadTweets takes a list of ids, so the single id is wrapped in a one-element
                    // list.
                    List<Long> tweetIds = Arrays.asList(id);
                    TweetUtils.loadTweets(tweetIds, new Callback<List<Tweet>>() {
                        @Override
                        public void success(Result<List<Tweet>> result) {
                            // A null or empty lookup result hides the section instead of leaving
                            // an empty container.
                            if (result.data == null || result.data.size() == 0) {
                                hide();
                                return;
                            }

                            for (Tweet tweet : result.data) {
                                // The fragment may be detached by the time the lookup returns;
                                // getContext is then null, and the tweet is skipped instead of
                                // building a view with no context.
                                if (getContext() != null) {
                                    TweetView tweetView = new TweetView(getContext(), tweet);
                                    tweetView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // This click listener records an analytics event and
                                            // nothing else.
                                            Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.TWITTER, "Tap link");
                                        }
                                    });

                                    tweetContainer.addView(tweetView);
                                }
                            }
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            hide();
                        }

                    });
                }

                @Override
                public void failure(TwitterException exception) {
                    AGLog.d(TAG, "timeline error : " + exception.toString());
                    hide();
                }
            });
        } catch (Exception ex) {
            AGLog.d(TAG, ex.toString());
            hide();
        }
    }

    /**
     * Does nothing when no listener was set, so failures then leave the section on screen.
     */
    private void hide () {
        if (listener != null) listener.hideTwitterFragment();
    }
}
