// Part of the Twitter Kit stand-in (com.twitter.sdk.android.*, served by no registry): the stand-in
// reaches no server, so SearchTimeline and TweetUtils look in the tweets held here. It starts empty;
// add() puts a tweet in. Answers are posted to the main looper, never given synchronously, as a
// network call would be.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class LocalTweets {

    private static final List<Tweet> tweets = new ArrayList<>();

    private LocalTweets() {}

    public static synchronized void add(Tweet tweet) {
        tweets.add(tweet);
    }

    public static synchronized void clear() {
        tweets.clear();
    }

    /**
     * Newest first. "from:@name" (or "from:name") keeps the author's tweets; every other word must
     * be in the text. A null max returns every match.
     */
    static synchronized List<Tweet> search(String query, Integer max) {
        List<Tweet> found = new ArrayList<>();
        String[] terms = query == null ? new String[0] : query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (Tweet tweet : tweets) {
            if (matches(tweet, terms)) {
                found.add(tweet);
            }
        }
        Collections.sort(found, new Comparator<Tweet>() {
            @Override
            public int compare(Tweet a, Tweet b) {
                return Long.compare(b.id, a.id);
            }
        });
        return max == null || found.size() <= max ? found : new ArrayList<>(found.subList(0, max));
    }

    static synchronized List<Tweet> find(List<Long> ids) {
        List<Tweet> found = new ArrayList<>();
        for (Long id : ids) {
            for (Tweet tweet : tweets) {
                if (tweet.id == id) {
                    found.add(tweet);
                }
            }
        }
        return found;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static boolean matches(Tweet tweet, String[] terms) {
        for (String term : terms) {
            if (term.isEmpty()) {
                continue;
            }
            if (term.startsWith("from:")) {
                String author = term.substring("from:".length());
                author = author.startsWith("@") ? author.substring(1) : author;
                if (tweet.screenName == null || !tweet.screenName.equalsIgnoreCase(author)) {
                    return false;
                }
            } else if (tweet.text == null || !tweet.text.toLowerCase(Locale.ROOT).contains(term)) {
                return false;
            }
        }
        return true;
    }
}
