/*
 * Robolectric tests that drive the Discover tab of MainActivity against a local ApiServer. Each
 * test signs in through MLProxy, as a Facebook user or as a guest, and only then builds
 * MainActivity, so the Discover fragments load with a live session. They then poll views until
 * server data arrives. The server is started in setUp, and the shared LocalTweets list is emptied
 * both before and after each test so tweets added by one test never reach another. Location,
 * permission and onboarding state must be set before the activity is built, because Discover reads
 * them as it opens.
 */
package com.prirerix.mtl375.fragments.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.localytics.android.Localytics;
import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.TestMLApplication;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.DirectionsBottomSheetFragment;
import com.prirerix.mtl375.fragments.discover.challenges.ChallengeDetailBottomSheetFragment;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.LoginResponse;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.LocalTweets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** The Discover tab's jobs (J12-J16, J29), started from MainActivity after a sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMLApplication.class)
public class DiscoverJobsTest {


    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        LocalTweets.clear();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        LocalTweets.clear();
    }

    /** Signs in through MLProxy as the splash does (a Facebook code, or a guest when null), then opens MainActivity. */
    private MainActivity signInAndOpenMain(String facebookCode) throws Exception {
        // A one-slot array lets the anonymous callback flip a flag that the polling lambda can
        // read, since locals captured by inner classes must be effectively final.
        final boolean[] done = new boolean[1];
        MLAccount account = new MLAccount();
        account.setDevice(RuntimeEnvironment.getApplication());
        account.facebookCode = facebookCode;
        AGProxy.AGProxyCallback<LoginResponse> callback = new AGProxy.AGProxyCallback<LoginResponse>() {
            public void onSuccess(LoginResponse response) { done[0] = true; }
            // A failed sign-in becomes an AssertionError instead of leaving the wait to time out
            // silently.
            public void onError(ServiceError error) { throw new AssertionError(error.toString()); }
        };
        if (facebookCode == null) {
            MLProxy.getInstance().registerAsGuest(account, callback);
        } else {
            MLProxy.getInstance().login(account, callback);
        }
        // MainActivity is built only after the login response has arrived, so its first requests
        // carry the session instead of racing it.
        AppTestSupport.await(() -> done[0]);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Location granted, the challenges' onboarding done, and the device at that place. */
    private MainActivity openMainWithChallengesAt(double latitude, double longitude) throws Exception {
        // Permission, onboarding flag and last known GPS fix are all set before the sign-in and
        // activity build, so the first location read at startup already sees this place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MLApplication.getInstance().setChallengeOnboardingDone(true);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, AppTestSupport.fix(latitude, longitude));
        return signInAndOpenMain(null);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void settle() {
        // Advances the paused main looper by one second of simulated time and runs every task due
        // in that window, such as dialog shows, layout passes and map callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls about seconds × 50 times, idling and sleeping 20 ms each round. For example, 20 gives
     * up to 1000 rounds, roughly 20 s of wall-clock time plus idle time. It then asserts the
     * condition, so a timeout fails the test.
     */
    private static void awaitLong(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView strip(Activity activity, int fragmentId, int recyclerId) {
        return activity.findViewById(fragmentId).findViewById(recyclerId);
    }

    private static int items(RecyclerView strip) {
        // Counts 0 while no adapter is attached yet, so polling before the strip is bound does not
        // throw.
        return strip.getAdapter() == null ? 0 : strip.getAdapter().getItemCount();
    }

    private static List<String> titles(RecyclerView strip) {
        // Settles first so the strip has laid out its children; only attached children are read,
        // not every adapter item.
        settle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i).findViewById(R.id.event_title)).getText().toString());
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window's decor view, so views in the toolbar and outside the content
        // fragment are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What a pull gesture ends in: the spinner and the swipe's refresh listener (the gesture's animation never ends here). */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The refresh listener the app registered with setOnRefreshListener is kept in a private
        // field, so reflection fetches it; this needs the fragment to have registered one.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on before the listener runs, so the test can later wait for the
        // app's own code to turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Opens the event of a strip card in its own screen, then comes back as the app does (request 10). */
    private static void openAndComeBack(MainActivity main, View card) {
        card.performClick();
        // Taking the next started intent also removes it from the shadow's queue, so the next call
        // sees only later launches.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get().finish();
        // Delivering the result with the same intent lets the shadow match it to the request code
        // the activity was started with.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void discoverFeedFillsItsStripsFromTheServerAndRefreshes() throws Exception {
        MainActivity main = signInAndOpenMain("fb-alice");
        // Wall-clock time of opening, used at the end to wait past the tag card's delay.
        long opened = System.currentTimeMillis();
        RecyclerView upcoming = strip(main, R.id.upcoming_events_fragment, R.id.upcoming_events_recyclerview);
        RecyclerView recommended = strip(main, R.id.recommended_events_fragment, R.id.recycler_view);
        RecyclerView friends = strip(main, R.id.friends_events_participate_fragment, R.id.recycler_view);
        // Also waits for the hero header's title, which loads separately from the three strips (8,
        // 2 and 2 items).
        AppTestSupport.await(() -> items(upcoming) == 8 && items(recommended) == 2 && items(friends) == 2
                && text(main, R.id.event_title_textview).length() > 0);
        assertEquals("Festival of Lights", text(main, R.id.event_title_textview));
        assertEquals("Bruno is interested", text(main, R.id.facebook_names));
        // Nothing has been opened yet, so the recently viewed strip starts hidden.
        assertFalse(shown(main, R.id.recently_viewed_events_container));

        // Social and sponsor blocks: the Instagram grid and the banner come from the server; the
        // Twitter stand-in finds no tweet, so its block is hidden.
        GridView grid = main.findViewById(R.id.instagram_friends_gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(shown(main, R.id.banner_container));
        assertFalse(shown(main, R.id.twitter_container));
        // getView with a null convertView inflates a fresh cell, whose image click starts a view
        // of the post's link.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_image).performClick();
        assertEquals("https://instagram.example.org/p/1", shadowOf(main).getNextStartedActivity().getDataString());

        // The signed-in account's month points show in the toolbar at once, and again after a pull to refresh.
        assertEquals("10 points", text(main, R.id.points_value_textview));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        pullToRefresh(swipe);
        // Waits for both the points and the spinner turning off, which shows the refresh listener
        // finished its reload.
        AppTestSupport.await(() -> text(main, R.id.points_value_textview).equals("10 points") && !swipe.isRefreshing());
        // Still 8 after the reload, so a refresh replaces the strip's items instead of appending
        // to them.
        assertEquals(8, items(upcoming));

        // A card and the hero header open their event.
        upcoming.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(EventDetailActivity.LIKE_EXTRA, false));
        main.findViewById(R.id.header_fragment).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra(EventDetailActivity.EVENT_EXTRA).contains("Festival of Lights"));

        // The points open the Challenges tab, the upcoming strip's button the Schedule tab.
        main.findViewById(R.id.challenge_points_container).performClick();
        assertTrue(shown(main, R.id.challenges_fragment_container));
        // Back returns from the Challenges tab to Discover before the schedule button is tried.
        main.onBackPressed();
        main.findViewById(R.id.goto_schedule).performClick();
        assertTrue(shown(main, R.id.schedule_fragment_container));

        // An account that has theme tags never gets the tag card (it is offered 10 s after opening).
        awaitLong(() -> System.currentTimeMillis() - opened > 12000, 20);
        assertFalse(shown(main, R.id.profiling_container));
    }

    @Test
    public void themeTagsArePostedAndTheRecommendedStripFollowsThem() throws Exception {
        // Added before sign-in so the first Twitter load finds it; setUp and tearDown clear it.
        LocalTweets.add(new Tweet(7, "375mtl", "Bonne fête Montréal"));
        MainActivity main = signInAndOpenMain(null);
        RecyclerView recommended = strip(main, R.id.recommended_events_fragment, R.id.recycler_view);
        // A guest without tags gets 8 recommended events; after the Music tag is saved the strip
        // drops to 2.
        AppTestSupport.await(() -> items(recommended) == 8);
        ViewGroup tweets = main.findViewById(R.id.tweet_container);
        assertEquals("@375mtl\nBonne fête Montréal", ((TextView) tweets.getChildAt(0)).getText().toString());
        assertTrue(shown(main, R.id.twitter_container));

        // The tag card shows itself 10 s after Discover opens, for an account without tags.
        awaitLong(() -> shown(main, R.id.profiling_container), 20);
        ViewGroup tags = main.findViewById(R.id.flowlayout);
        assertEquals("Music", ((TextView) tags.getChildAt(0)).getText().toString());
        // Clicking the first chip selects Music before the form is sent.
        tags.getChildAt(0).performClick();
        // A post that fails tells so and gives the form back; once the server is reached again
        // the tags are saved, the card goes and the strip follows them.
        ApiServer.offline();
        main.findViewById(R.id.done_button).performClick();
        AppTestSupport.await(() -> main.getString(R.string.error_posting_data).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed post both the form's inner container and the card stay visible, so the
        // user can send again.
        assertTrue(shown(main, R.id.inner_container) && shown(main, R.id.profiling_container));
        ApiServer.online();
        main.findViewById(R.id.done_button).performClick();
        AppTestSupport.await(() -> !shown(main, R.id.profiling_container) && items(recommended) == 2);
        // The saved theme is also logged as an analytics attribute keyed "Theme name".
        assertTrue(Localytics.taggedEventAttributes.contains(Collections.singletonMap("Theme name", "Music")));
    }

    @Test
    public void failuresAfterTheAppClosedEndQuietly() throws Exception {
        signInAndOpenMain(null);
        // A second MainActivity is built through a controller so it can be destroyed later; the
        // one from sign-in is not used.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        awaitLong(() -> shown(main, R.id.profiling_container), 20);
        // Lets every load from opening finish while online, so only the tags post and the strip
        // reload below fail.
        AppTestSupport.awaitRequestsDone();
        // The tags post and a reload of the recommended strip fail once the app has closed.
        ((ViewGroup) main.findViewById(R.id.flowlayout)).getChildAt(0).performClick();
        ApiServer.offline();
        main.findViewById(R.id.done_button).performClick();
        ((RecommendedEventsFragment) main.getSupportFragmentManager().findFragmentById(R.id.discover_fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.recommended_events_fragment)).refresh();
        controller.pause().stop().destroy();
        // The failing calls return after destroy; the test passes when their handling throws
        // nothing.
        AppTestSupport.awaitRequestsDone();
    }

    @Test
    public void nearestChallengeCardChecksInAtThePlaceOnly() throws Exception {
        // North of La Fontaine park: its visit is the nearest challenge, too far for a check-in.
        MainActivity main = openMainWithChallengesAt(45.540, -73.570);
        View card = main.findViewById(R.id.visit_challenge_container);
        // Waits for the name too, because the card can turn visible before its challenge text is
        // bound.
        AppTestSupport.await(() -> card.getVisibility() == View.VISIBLE && text(card, R.id.challenge_name_textview).length() > 0);
        assertEquals("La Fontaine Park", text(card, R.id.challenge_name_textview));
        assertFalse(card.findViewById(R.id.checkin_button).isEnabled());
        assertEquals(View.GONE, card.findViewById(R.id.checkin_button_container).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.directions_button).getVisibility());

        // Its detail sheet: map stand-in with marker and area, distance, check-in off, directions.
        card.findViewById(R.id.view_challenge_button).performClick();
        // Settling lets the bottom sheet dialog show so getLatestDialog returns it.
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("1.4 km away", text(sheet.getWindow().getDecorView(), R.id.distance_textview));
        assertFalse(sheet.findViewById(R.id.checkin_button).isEnabled());
        Fragment visitFragment = main.getSupportFragmentManager().findFragmentById(R.id.discover_fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.visit_challenge_fragment);
        // The detail sheet is the first and only child of the visit fragment when it opens.
        ChallengeDetailBottomSheetFragment detail = (ChallengeDetailBottomSheetFragment) visitFragment.getChildFragmentManager().getFragments().get(0);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        settle();
        assertEquals("Walk around La Fontaine Park", map[0].getMarkers().get(0).getTitle());
        assertEquals(1, map[0].getPolygons().size());
        sheet.findViewById(R.id.directions_button).performClick();
        settle();
        // The directions sheet is added after the map fragment, as the second child of the detail
        // sheet.
        assertTrue(detail.getChildFragmentManager().getFragments().get(1) instanceof DirectionsBottomSheetFragment);
        detail.dismiss();

        // At the concert's venue in the park, the event of the day comes first; it can be checked
        // in, also after another fix a few metres away, and its points reach the toolbar.
        AppTestSupport.moveTo(45.5272, -73.5699);
        View eventCard = main.findViewById(R.id.event_challenge_container);
        AppTestSupport.await(() -> eventCard.getVisibility() == View.VISIBLE && eventCard.findViewById(R.id.checkin_button).isEnabled());
        // A second fix a few metres away keeps the check-in enabled, so small moves near the venue
        // do not reset it.
        AppTestSupport.moveTo(45.5271, -73.5697);
        assertTrue(eventCard.findViewById(R.id.checkin_button).isEnabled());
        eventCard.findViewById(R.id.checkin_button).performClick();
        AppTestSupport.await(() -> text(main, R.id.points_value_textview).equals("30 points"));
        settle();
        Dialog completed = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, completed.findViewById(R.id.challenge_completed_container).getVisibility());
        assertEquals(View.GONE, completed.findViewById(R.id.checkin_container).getVisibility());

        // Inside the park's area its visit comes next; a check-in that cannot reach the server
        // silently puts the button back.
        TextView checkin = card.findViewById(R.id.checkin_button);
        AppTestSupport.await(() -> card.getVisibility() == View.VISIBLE && checkin.isEnabled());
        String label = checkin.getText().toString();
        ApiServer.stop();
        checkin.performClick();
        // The label is cleared at once as the progress bar takes its place, before any reply.
        assertEquals("", checkin.getText().toString());
        // Once the failed call ends the progress bar goes, and the same label and enabled state
        // come back with no message.
        AppTestSupport.await(() -> card.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(label, checkin.getText().toString());
        assertTrue(checkin.isEnabled());
    }

    @Test
    public void aChallengeShowsAgainAfterAPlaceWithoutOne() throws Exception {
        MainActivity main = openMainWithChallengesAt(45.540, -73.570);
        View card = main.findViewById(R.id.visit_challenge_container);
        AppTestSupport.await(() -> card.getVisibility() == View.VISIBLE);
        // With both quizzes dismissed, the server has no challenge far from the places.
        final int[] dismissed = new int[1];
        for (String code : new String[] { "quiz-histoire", "quiz-fleuve" }) {
            MLProxy.getInstance().dismissQuiz(code, new AGProxy.AGProxyCallback<Void>() {
                public void onSuccess(Void response) { dismissed[0]++; }
                public void onError(ServiceError error) { }
            });
        }
        AppTestSupport.await(() -> dismissed[0] == 2);
        AppTestSupport.moveTo(45.30, -73.90);
        // Each move is followed by a wait for requests, so the card's state reflects the finished
        // challenge lookup for that place.
        AppTestSupport.awaitRequestsDone();
        assertEquals(View.GONE, card.getVisibility());
        AppTestSupport.moveTo(45.540, -73.570);
        AppTestSupport.awaitRequestsDone();
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void checkInsEndQuietlyWhenTheirSheetOrScreenIsClosed() throws Exception {
        // At the concert's venue the event card checks in, and the app closes at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MLApplication.getInstance().setChallengeOnboardingDone(true);
        // The same setup as openMainWithChallengesAt, but placed at the venue so the event
        // challenge is offered first.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, AppTestSupport.fix(45.5272, -73.5699));
        signInAndOpenMain(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View eventCard = controller.get().findViewById(R.id.event_challenge_container);
        AppTestSupport.await(() -> eventCard.getVisibility() == View.VISIBLE && eventCard.findViewById(R.id.checkin_button).isEnabled());
        eventCard.findViewById(R.id.checkin_button).performClick();
        // The screen is destroyed right after the click, while the check-in request is still in
        // flight.
        controller.pause().stop().destroy();
        AppTestSupport.awaitRequestsDone();

        // Inside the park its visit comes next; its sheet checks in and is closed at once, the
        // points still reach the toolbar.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        DiscoverFragment discover = (DiscoverFragment) main.getSupportFragmentManager().findFragmentById(R.id.discover_fragment_container);
        View card = main.findViewById(R.id.visit_challenge_container);
        AppTestSupport.await(() -> card.getVisibility() == View.VISIBLE && card.findViewById(R.id.checkin_button).isEnabled());
        card.findViewById(R.id.view_challenge_button).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.checkin_button).performClick();
        sheet.findViewById(R.id.close_button).performClick();
        // Runs the sheet's pending dismissal now, so the check-in completes with its sheet already
        // gone.
        discover.getChildFragmentManager().findFragmentById(R.id.visit_challenge_fragment).getChildFragmentManager().executePendingTransactions();
        AppTestSupport.await(() -> text(main, R.id.points_value_textview).equals("110 points"));

        // The account asked for after a completion comes back once the app is closed.
        discover.onChallengeCompleted();
        controller.pause().stop().destroy();
        AppTestSupport.awaitRequestsDone();
    }

    @Test
    public void quizCardCloseDismissesItOnTheServer() throws Exception {
        MainActivity main = signInAndOpenMain(null);
        View quiz = main.findViewById(R.id.quiz_container);
        // Until the challenges' onboarding is done, the get-started card stands in for the quiz.
        AppTestSupport.await(() -> shown(main, R.id.get_started_container));
        // The get-started button leads away from Discover and back returns to it, after which the
        // quiz replaces the get-started card.
        main.findViewById(R.id.get_started_button).performClick();
        main.onBackPressed();
        AppTestSupport.await(() -> quiz.getVisibility() == View.VISIBLE);

        quiz.findViewById(R.id.close_button).performClick();
        // Closing hides the card at once, before the server has answered.
        assertEquals(View.GONE, quiz.getVisibility());
        final Challenge[] next = new Challenge[1];
        // Each poll sends a fresh challenge request with no location, and it stops once the server
        // offers quiz-fleuve, which shows the closed quiz was dismissed there. Replies can land in
        // later rounds.
        AppTestSupport.await(() -> {
            MLProxy.getInstance().getDiscoverChallenge(null, null, new AGProxy.AGProxyCallback<Challenge>() {
                public void onSuccess(Challenge response) { next[0] = response; }
                public void onError(ServiceError error) { }
            });
            return next[0] != null && next[0].code.equals("quiz-fleuve");
        });
    }

    @Test
    public void openedEventsFillTheRecentlyViewedStripNewestLast() throws Exception {
        MainActivity main = signInAndOpenMain(null);
        RecyclerView upcoming = strip(main, R.id.upcoming_events_fragment, R.id.upcoming_events_recyclerview);
        AppTestSupport.await(() -> items(upcoming) > 1);
        // The titles of the first two upcoming cards, in strip order, are the expected recent
        // list.
        List<String> opened = titles(upcoming).subList(0, 2);
        openAndComeBack(main, upcoming.getChildAt(0));
        openAndComeBack(main, upcoming.getChildAt(1));
        RecyclerView recent = strip(main, R.id.recently_viewed_events_fragment, R.id.recently_viewed_recyclerview);
        assertTrue(shown(main, R.id.recently_viewed_events_container));
        // Events are listed in the order they were opened, oldest first.
        assertEquals(opened, titles(recent));

        // Opening the older one again moves it to the end.
        openAndComeBack(main, recent.getChildAt(0));
        assertEquals(Arrays.asList(opened.get(1), opened.get(0)), titles(recent));
    }
}
