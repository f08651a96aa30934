/*
 * Robolectric tests that run the app's screens against a local ApiServer, started in setUp and
 * stopped in tearDown around each test. Most tests sign in through ChallengeJobsTest.signIn and
 * then call startMain, which imitates a fresh process by clearing the MLDatabase singleton and
 * waiting until the new database reports ready. They check where events come from (the server or
 * the "ML_DATABASE" SharedPreferences cache), that readiness waits for the points config, and
 * which action codes the server logs and which tags Localytics records. The last test goes through
 * onboarding without signing in and checks the text of the server-error dialog.
 */
package com.prirerix.mtl375.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.localytics.android.Localytics;
import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.activities.OnBoardingActivity;
import com.prirerix.mtl375.activities.SplashActivity;
import com.prirerix.mtl375.fragments.challenge.ChallengeJobsTest;
import com.prirerix.mtl375.models.dto.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

/** Event sync (J28), action tracking (J31) and the service-error dialog (J32). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        // Grants fine location before any activity is built, so the main screen's code finds it
        // already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Pairs with startServer in setUp, so each test gets its own server run.
        ApiServer.stop();
    }

    /** A new app process: a new database, filled by a new main screen. */
    private static MainActivity startMain() throws Exception {
        // Clearing the static "instance" field makes the next getInstance build a new database;
        // otherwise the one already loaded would be reused and neither the server path nor the
        // cache path would run again.
        Field instance = MLDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array, because the lambda cannot assign a local variable.
        final boolean[] ready = new boolean[1];
        // Registered only after the activity is built, so it lands on the database that the new
        // main screen created.
        MLDatabase.getInstance().addOnReadyCallback(database -> ready[0] = true);
        AppTestSupport.await(() -> ready[0]);
        return main;
    }

    @Test
    public void eventsComeFromTheServerThenFromTheCacheUntilTheServerHasNewerOnes() throws Exception {
        ChallengeJobsTest.signIn("alice@example.org");
        startMain();
        MLDatabase database = MLDatabase.getInstance();
        int all = database.getEvents().size();
        assertTrue(all > 0);
        // Two parent events and 50 visit points are what the test server's data is expected to
        // give.
        assertEquals(2, database.getParentEvents().size());
        assertEquals(Integer.valueOf(50), database.getPointsConfig().visit);
        SharedPreferences prefs = app.getSharedPreferences("ML_DATABASE", 0);
        // The cache and the refresh date are written after the events are loaded, so the test
        // waits for them before reading them.
        AppTestSupport.await(() -> prefs.getString("CACHED_EVENTS", null) != null);
        assertTrue(prefs.getLong("LAST_REFRESH_DATE", -1) > 0);

        // Nothing new on the server: the next start reads the cache (here cut to its first day).
        JsonArray firstDay = new JsonArray();
        firstDay.add(new JsonParser().parse(prefs.getString("CACHED_EVENTS", null)).getAsJsonArray().get(0));
        // commit() rather than apply() writes synchronously, so the next start already reads the
        // cut cache.
        prefs.edit().putString("CACHED_EVENTS", firstDay.toString()).commit();
        startMain();
        int firstDayCount = MLDatabase.getInstance().getEvents().size();
        // The server is unchanged, so a smaller count can only come from the cut cache.
        assertTrue(firstDayCount < all);
        assertEquals(firstDayCount, MLDatabase.getInstance().getEventsInCache().get(0).events.size());

        // Newer events on the server: downloaded again.
        ApiServer.reloadEvents();
        startMain();
        assertEquals(all, MLDatabase.getInstance().getEvents().size());
    }

    @Test
    public void withTheServerDownTheNextStartShowsTheCachedEventsInTheSchedule() throws Exception {
        ChallengeJobsTest.signIn("alice@example.org");
        startMain();
        int all = MLDatabase.getInstance().getEvents().size();
        SharedPreferences prefs = app.getSharedPreferences("ML_DATABASE", 0);
        AppTestSupport.await(() -> prefs.getString("CACHED_EVENTS", null) != null);

        // Here the cache still holds every event, so with the server offline the same count must
        // come back.
        ApiServer.offline();
        MainActivity main = startMain();
        assertEquals(all, MLDatabase.getInstance().getEvents().size());
        main.findViewById(R.id.menu_button_schedule).performClick();
        // The schedule list is filled later, so the test waits for the view and at least one row.
        AppTestSupport.await(() -> main.findViewById(R.id.schedule_events_recyclerview) != null
                && ((RecyclerView) main.findViewById(R.id.schedule_events_recyclerview)).getChildCount() > 0);
    }

    @Test
    public void aFriendReloadWaitsForThePointsConfigBeforeReady() throws Exception {
        ChallengeJobsTest.signIn("alice@example.org");
        startMain();
        MLDatabase database = MLDatabase.getInstance();
        Field pointsLoaded = MLDatabase.class.getDeclaredField("pointsConfigLoaded");
        pointsLoaded.setAccessible(true);
        // Marks the points config as not loaded, so readiness after the friend reload must depend
        // on it.
        pointsLoaded.set(database, false);
        final boolean[] ready = new boolean[1];
        database.addOnReadyCallback(d -> ready[0] = true);
        database.reloadFriend();
        AppTestSupport.awaitRequestsDone();
        // All requests are finished, yet the callback has not run, because the points config is
        // still marked as not loaded.
        assertFalse(ready[0]);
        // fetchData is expected to load the points config again, after which the callback runs.
        database.fetchData();
        AppTestSupport.await(() -> ready[0]);
    }

    /**
     * The "code" of every action the server has logged, in the order the server returns them.
     */
    private static List<String> actionCodes() {
        List<String> codes = new ArrayList<>();
        for (JsonObject action : ApiServer.actions()) {
            codes.add(action.get("code").getAsString());
        }
        return codes;
    }

    private static Event event(int id) {
        for (Event e : MLDatabase.getInstance().getEvents()) {
            if (e.id == id) return e;
        }
        // Fails the test with the missing id instead of passing null on.
        throw new AssertionError("no event " + id);
    }

    @Test
    public void actionsReachTheServerLogAndAnalyticsReachLocalytics() throws Exception {
        ChallengeJobsTest.signIn("alice@example.org");
        MainActivity main = startMain();
        // Actions reach the server asynchronously, so the test waits for the start action.
        AppTestSupport.await(() -> actionCodes().contains("ouvrir-app"));
        assertTrue(Localytics.taggedScreens.contains("Main page"));

        // The schedule's filter panel, done.
        main.findViewById(R.id.menu_button_schedule).performClick();
        // Lets the schedule screen attach before its filter button is looked up.
        AppTestSupport.idle();
        main.findViewById(R.id.filter_button).performClick();
        AppTestSupport.idle();
        main.findViewById(R.id.filter_fragment_container).findViewById(R.id.done_button).performClick();

        // One app on the device takes shared text.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        // Registers one activity that accepts text/plain ACTION_SEND, so the share submenu has
        // exactly one target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, text);
        // An event with a website: shown, website opened, added to favorites.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event(1)))).setup().get();
        detail.findViewById(R.id.website_button).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_item_add_favorite);
        // Shared with the one app that takes text.
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        // Opening the share item fills its submenu with the targets found for the share intent.
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        SubMenu targets = menu.findItem(R.id.menu_item_share).getSubMenu();
        // Item 0 is the only target, the chat activity registered above.
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        // An event with tickets: buy.
        EventDetailActivity tickets = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event(2)))).setup().get();
        tickets.findViewById(R.id.buy_tickets_button).performClick();
        // containsAll ignores order and extra codes, so the test passes whatever order the
        // asynchronous requests arrive in.
        AppTestSupport.await(() -> actionCodes().containsAll(List.of("filtrer-evenements", "afficher-evenement", "visiter-site-web-evenement",
                "ajouter-favori", "partager-evenement", "acheter-billets")));
        for (JsonObject action : ApiServer.actions()) {
            // Every logged action must carry the account of the signed-in user.
            assertEquals("acc-alice", action.get("accountId").getAsString());
        }
        assertTrue(Localytics.taggedEvents.containsAll(List.of("OUVRIR_APP", "ACHETER_BILLETS", "Actions Event : Open website")));
        assertTrue(Localytics.taggedScreens.contains("Event detail"));
    }

    @Test
    public void aServerErrorCodeShowsItsMessage() throws Exception {
        // No sign-in here: the flow starts at the splash screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.register_button).performClick();
        // The intent started by the register button is used to build the onboarding screen.
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ((TextView) onboarding.findViewById(R.id.name_edittext)).setText("Alice");
        onboarding.findViewById(R.id.next_button).performClick();
        // Lets the next onboarding step appear before the e-mail field is looked up.
        AppTestSupport.idle();
        ((TextView) onboarding.findViewById(R.id.email_edittext)).setText("alice@example.org");
        onboarding.findViewById(R.id.next_button).performClick();
        // The e-mail is taken: code 105.
        AppTestSupport.await(() -> onboarding.getSupportFragmentManager().findFragmentByTag("EVDialog") != null);
        DialogFragment dialog = (DialogFragment) onboarding.getSupportFragmentManager().findFragmentByTag("EVDialog");
        // Runs pending main-looper work so the dialog's view exists before getDialog is read.
        AppTestSupport.idle();
        TextView message = dialog.getDialog().findViewById(R.id.dialog_text);
        // Server error code 105 must map to the user_already_exists string.
        assertEquals(app.getString(R.string.user_already_exists), message.getText().toString());
    }
}
