/*
 * Covers the event detail screen and favorites under Robolectric against the local API server:
 * setUp signs in through the proxy with a Facebook code, opens main and waits for the local
 * database. Each test reaches a detail screen by tapping a Discover card with a given title and
 * building the activity that the tap requested. Favorites are toggled through the detail screen's
 * options menu, and `serverFavorites` reads the server's list back as "eventId:programId" keys, so
 * assertions check what the server stores as well as the icons. The offline test switches the
 * server and Robolectric's connectivity off and on, then sends the connectivity broadcast so the
 * queued favorite is sent.
 */
package com.prirerix.mtl375.activities;

import static com.prirerix.mtl375.AppTestSupport.await;
import static com.prirerix.mtl375.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.LoginResponse;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLFavoritesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

/** J17-J19 and J30: event detail, favorite toggle, favorites tab and the offline favorites queue. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private Application app;
    /**
     * The main screen opened in setUp; cards are tapped on it and results are passed back to it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted and a position is set, so detail screens can show a distance.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestSupport.moveTo(45.5017, -73.5673);
        // Alice signs in as the splash's Facebook button does; then the main screen opens.
        MLAccount account = new MLAccount();
        account.facebookCode = "fb-alice";
        // A one-element array lets the anonymous callback mark success.
        final boolean[] signedIn = {false};
        MLProxy.getInstance().login(account, new AGProxy.AGProxyCallback<LoginResponse>() {
            public void onSuccess(LoginResponse response) { signedIn[0] = true; }
            public void onError(ServiceError error) { }
        });
        await(() -> signedIn[0]);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cards and favorites need the local database, so the tests wait until it reports ready.
        await(() -> MLDatabase.getInstance().isReady());
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void detailShowsEveryBlockAndSendsLinksOut() throws Exception {
        // A start without an event closes the screen.
        assertTrue(Robolectric.buildActivity(EventDetailActivity.class).setup().get().isFinishing());

        // Checks each block of a detail screen, then the ticket link and the parent event it
        // opens.
        EventDetailActivity detail = openCard(R.id.upcoming_events_container, "Lantern workshop");
        assertEquals("Workshop", text(detail, R.id.category_textview));
        assertEquals("$12.00", text(detail, R.id.ticket_price_textview));
        assertEquals("Make your own lantern with the family.", text(detail, R.id.description_textview));
        assertFalse(detail.findViewById(R.id.read_more_button).isShown());
        assertEquals("Place des Festivals", text(detail, R.id.location_title_textview));
        assertEquals("1499 rue Jeanne-Mance, Montréal", text(detail, R.id.address_textview));
        // The distance runs from the position set in setUp to the venue, shown in metres.
        assertEquals("714 m", text(detail, R.id.distance_textview));
        assertTrue(detail.findViewById(R.id.directions_button).isShown());
        // The map field is private, so it is read through reflection; its first marker must sit at
        // the venue.
        assertEquals(45.5081, map(detail).getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("French", text(detail, R.id.language_value_textview));
        assertEquals("Families", text(detail, R.id.audience_value_textview));
        assertEquals("1 hour 30 minutes", text(detail, R.id.duration_value_textview));
        assertFalse(detail.findViewById(R.id.website_container).isShown());
        for (int tag : new int[] {R.id.event_tag_parking, R.id.event_tag_interior, R.id.event_tag_paid}) {
            assertTrue(detail.findViewById(tag).isShown());
        }
        assertFalse(detail.findViewById(R.id.event_tag_free).isShown());
        assertFalse(detail.findViewById(R.id.other_dates_container).isShown());
        assertFalse(detail.findViewById(R.id.facebook_container).isShown());

        detail.findViewById(R.id.buy_tickets_button).performClick();
        // Buying tickets opens the event's ticket URL and tracks the purchase tap.
        assertEquals("https://tickets.example.org/102", shadowOf(detail).getNextStartedActivity().getDataString());
        assertTrue(Localytics.taggedEvents.contains("ACHETER_BILLETS"));

        // The parent's logo opens the parent: its programs, no venue, category nor favorite.
        await(() -> ((ImageView) detail.findViewById(R.id.goto_parent_button)).getDrawable() != null);
        // The logo must load before the parent button is clicked.
        detail.findViewById(R.id.goto_parent_button).performClick();
        EventDetailActivity parent = open(shadowOf(detail).getNextStartedActivityForResult().intent);
        assertEquals("Festival of Lights", text(parent, R.id.event_title_textview));
        // The parent event lists its two child programs.
        assertEquals(2, ((RecyclerView) parent.findViewById(R.id.child_events_recyclerview)).getAdapter().getItemCount());
        assertFalse(parent.findViewById(R.id.location_container).isShown());
        assertFalse(parent.findViewById(R.id.category_textview).isShown());
        assertFalse(shadowOf(parent).getOptionsMenu().findItem(R.id.menu_item_add_favorite).isVisible());

        // A friend's favorite: friends attending, website, the other dates and a long description.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        // A chat app that handles text/plain SEND is registered, so the share submenu has exactly
        // one target.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, send);
        EventDetailActivity concert = openCard(R.id.friends_events_participate_container, "Concert in the park");
        assertEquals("Bruno is interested", text(concert, R.id.facebook_names));
        assertEquals(3, ((RecyclerView) concert.findViewById(R.id.other_dates_recyclerview)).getAdapter().getItemCount());
        TextView description = concert.findViewById(R.id.description_textview);
        TextView readMore = concert.findViewById(R.id.read_more_button);
        // The description starts collapsed at four lines, and the read-more button toggles between
        // collapsed and expanded.
        assertEquals(4, description.getMaxLines());
        readMore.performClick();
        assertEquals("Show less", readMore.getText().toString());
        assertTrue(description.getMaxLines() > 4);
        readMore.performClick();
        assertEquals(4, description.getMaxLines());

        // The website button shows the host only, while the tap opens the full https address.
        assertEquals("orchestre.example.org", text(concert, R.id.website_button));
        concert.findViewById(R.id.website_button).performClick();
        assertEquals("https://orchestre.example.org", shadowOf(concert).getNextStartedActivity().getDataString());

        // Share: the chosen app gets the event's link, and is named to the action tracking.
        MenuBuilder menu = (MenuBuilder) shadowOf(concert).getOptionsMenu();
        // Opening the share item fills its submenu with the matching apps; tapping the first one
        // starts it with the event's link.
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        SubMenu targets = menu.findItem(R.id.menu_item_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(concert).getNextStartedActivity();
        assertEquals(chat, shared.getComponent());
        assertEquals("https://events.example.org/e/1", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The share event's attributes record the chosen app's package name.
        assertEquals("org.example.chat", lastTag("PARTAGER_EVENEMENT").get("share"));
    }

    @Test
    public void favoriteAsksForTheDateAndRemovesOnlyThatDate() throws Exception {
        EventDetailActivity first = openCard(R.id.upcoming_events_container, "Night projection");
        // The shown event is decoded from the intent extra, giving the start date the dialog must
        // mention.
        Event shown = new Gson().fromJson(first.getIntent().getStringExtra(EventDetailActivity.EVENT_EXTRA), Event.class);
        tapFavorite(first);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString()
                .contains(AGUtils.toLongDateString(shown.start, Event.timeZone())));
        // "Another date" lists the one other date; picking it favorites it and opens it instead.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button opens a list of the event's other dates.
        idle();
        android.app.AlertDialog dates = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dates.getListView().getCount());
        shadowOf(dates).clickOnItem(0);
        assertTrue(first.isFinishing());
        // Picking a date finishes this screen and opens that date's screen instead.
        Intent otherIntent = shadowOf(first).getNextStartedActivityForResult().intent;
        Event other = new Gson().fromJson(otherIntent.getStringExtra(EventDetailActivity.EVENT_EXTRA), Event.class);
        assertEquals(Integer.valueOf(1012), other.programId);
        // The server then holds the existing favorite plus event 101 at program 1012.
        await(() -> serverFavorites().equals(List.of("3:31", "101:1012")) && Localytics.taggedEvents.contains("AJOUTER_FAVORI"));

        // The first date again: OK favorites it; a second tap removes it, and only it.
        EventDetailActivity again = openCard(R.id.upcoming_events_container, "Night projection");
        tapFavorite(again);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After OK the icon switches to active at once.
        assertEquals(R.drawable.icon_favorite_active, iconOf(again));
        await(() -> serverFavorites().equals(List.of("3:31", "101:1011", "101:1012")));
        tapFavorite(again);
        assertEquals(R.drawable.icon_favorite_inactive, iconOf(again));
        // A second tap removes program 1011 only; the other date of the same event stays a
        // favorite.
        await(() -> serverFavorites().equals(List.of("3:31", "101:1012")));
        // The other date's screen still shows its favorite as active.
        assertEquals(R.drawable.icon_favorite_active, iconOf(open(otherIntent)));
    }

    @Test
    public void favoritesTabListsTheServerFavoritesByDay() throws Exception {
        main.findViewById(R.id.menu_button_favorites).performClick();
        await(() -> main.findViewById(R.id.favorites_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.favorites_recyclerview);
        await(() -> row(list, "Market of flavours") != null);
        // The list's header shows the day of the first favorite.
        assertEquals(AGUtils.toDayMonthYearString(MLFavoritesManager.getInstance().getFavorites().get(0).start, Event.timeZone()),
                ((TextView) list.findViewById(R.id.header_event_date_textview)).getText().toString());

        // Its row opens the detail, where the favorite is removed; back on the tab, the placeholder.
        row(list, "Market of flavours").performClick();
        // The row starts the detail screen for a result, so main can refresh once the detail
        // screen returns.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        EventDetailActivity detail = open(request);
        tapFavorite(detail);
        // Removing the only favorite leaves the server list empty.
        await(() -> serverFavorites().isEmpty());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        // With no favorites left, the tab shows its placeholder instead of the list.
        await(() -> main.findViewById(R.id.favorites_holder_container).isShown());
        assertFalse(main.findViewById(R.id.favorites_list_container).isShown());
        main.findViewById(R.id.favorites_discover_button).performClick();
        // The placeholder's button switches to the schedule tab.
        assertTrue(main.findViewById(R.id.schedule_fragment_container).isShown());
    }

    @Test
    public void favoriteChangedOfflineIsSentWhenTheConnectionReturns() throws Exception {
        EventDetailActivity detail = openCard(R.id.upcoming_events_container, "Lantern workshop");
        // Both the server and the device network are down, so the tap is only queued.
        ApiServer.offline();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapFavorite(detail);
        // The change waits in the favorites queue as one entry.
        await(() -> MLFavoritesManager.getInstance().getFavoritesQueue().size() == 1);

        // Offline, the tab shows the local favorites.
        main.findViewById(R.id.menu_button_favorites).performClick();
        idle();
        // The tab lists the favorite kept on the device even though it never reached the server.
        assertTrue(row(main.findViewById(R.id.favorites_recyclerview), "Lantern workshop") != null);

        // The server and the network come back, and the connectivity broadcast tells the app to
        // send the queue.
        ApiServer.online();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> MLFavoritesManager.getInstance().getFavoritesQueue().isEmpty());
        // The server now holds the queued favorite next to the one it already had.
        assertEquals(List.of("3:31", "102:1021"), serverFavorites());
        // The stored queue is emptied too, so a restart sends nothing again.
        assertEquals("[]", app.getSharedPreferences("com.prirerix.mtl375", 0).getString("com.prirerix.mtl375.FAVORITES_QUEUE", null));
    }

    /** Taps the Discover card with that title and opens the detail screen the tap asks for. */
    private EventDetailActivity openCard(int stripId, String title) throws Exception {
        // Waits for the strip's recycler and its adapter, which arrive after the Discover data has
        // loaded.
        await(() -> recycler(main.findViewById(stripId)) != null && recycler(main.findViewById(stripId)).getAdapter() != null);
        RecyclerView strip = recycler(main.findViewById(stripId));
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            // Robolectric runs no layout pass, so each position is scrolled to, and the strip is
            // measured and laid out at 2000x400 so the view holder for that position exists.
            strip.scrollToPosition(i);
            strip.measure(0, 0);
            strip.layout(0, 0, 2000, 400);
            View card = strip.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) card.findViewById(R.id.event_title)).getText().toString())) {
                card.performClick();
                return open(shadowOf(main).getNextStartedActivityForResult().intent);
            }
        }
        // No card in the strip has that title.
        throw new AssertionError("No card " + title);
    }

    private static EventDetailActivity open(Intent intent) {
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    private static void tapFavorite(Activity detail) {
        // Runs the favorite menu item as a tap would; the idle lets its dialog or request start.
        shadowOf(detail).getOptionsMenu().performIdentifierAction(R.id.menu_item_add_favorite, 0);
        idle();
    }

    private static int iconOf(Activity detail) {
        MenuItem item = shadowOf(detail).getOptionsMenu().findItem(R.id.menu_item_add_favorite);
        // The shadow records which drawable resource the icon was created from, so active and
        // inactive can be told apart.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static GoogleMap map(EventDetailActivity detail) throws Exception {
        Field map = EventDetailActivity.class.getDeclaredField("map");
        map.setAccessible(true);
        return (GoogleMap) map.get(detail);
    }

    /** The favorites the server holds for the signed-in account, as "eventId:programId". */
    private static List<String> serverFavorites() {
        final List<String> keys = new ArrayList<>();
        final boolean[] done = {false};
        // Each group's events are flattened into keys in server order; the callers compare whole
        // lists, so the order matters.
        MLProxy.getInstance().getFavoritesEvents(new AGProxy.AGProxyCallback<List<EventGroupBy>>() {
            public void onSuccess(List<EventGroupBy> groups) {
                for (EventGroupBy group : groups) {
                    for (Event e : group.events) keys.add(e.id + ":" + e.programId);
                }
                done[0] = true;
            }
            // On an error the list stays empty.
            public void onError(ServiceError error) { done[0] = true; }
        });
        // Polls for at most 200 rounds of idle plus 20 ms sleep; after that it returns whatever it
        // has collected.
        for (int i = 0; i < 200 && !done[0]; i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return keys;
    }

    private static java.util.Map<String, String> lastTag(String event) {
        // Takes the latest event with that name; null when it was never tagged.
        int i = Localytics.taggedEvents.lastIndexOf(event);
        return i < 0 ? null : Localytics.taggedEventAttributes.get(i);
    }

    private static View row(RecyclerView list, String title) {
        list.measure(0, 0);
        // A tall layout binds enough rows to find one; only the children that are attached are
        // searched.
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name_textview);
            if (name != null && title.equals(name.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static RecyclerView recycler(View v) {
        // Depth-first search that returns the first RecyclerView inside the view, or null.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
