/*
 * Drives the Schedule tab end to end under Robolectric. Each scenario test switches the default
 * time zone, starts the test API server and enters MainActivity through the splash's guest button.
 * It then taps views, or calls the picker callbacks directly, and reads the event list back as
 * text. The helpers share the `main` field set by openSchedule, so schedule(), list(), menu() and
 * the others work only after openSchedule has run. Analytics are checked through Localytics'
 * recorded tag lists, and detail screens through the shadow's recorded started intents. The
 * smaller tests mount a single fragment or a row binder on a bare AppCompatActivity.
 */
package com.prirerix.mtl375.fragments.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import ca.belnonia.aglib.utils.AGUtils;

import com.localytics.android.Localytics;
import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.activities.SplashActivity;
import com.prirerix.mtl375.adapters.schedule.EventListAdapter;
import com.prirerix.mtl375.fragments.schedule.calendarhelper.SimpleMonthAdapter.CalendarDay;
import com.prirerix.mtl375.fragments.schedule.calendarhelper.SimpleMonthAdapter.SelectedDays;
import com.prirerix.mtl375.fragments.schedule.datespinner.DateSpinnerFragment;
import com.prirerix.mtl375.fragments.schedule.filter.FilterFragment;
import com.prirerix.mtl375.fragments.schedule.filter.MoreFilterFragment;
import com.prirerix.mtl375.fragments.schedule.filter.PlacesFragment;
import com.prirerix.mtl375.fragments.schedule.filter.ThemesFragment;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.views.FilterThemeViewBinder;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import server.ApiServer;

/**
 * J20-J23 from the Schedule tab of MainActivity after a guest sign-in, on a device set to Montreal
 * time like the events. The spinner (2016-2017) and the calendar (to 2018) keep the first commit's
 * bounds, so neither shows this year's days: a day is picked through the callbacks their views call
 * (DaysAdapterListener.onDateClicked, CalendarFragment's DatePickerController).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can put
     * back the zone the JVM had. JUnit builds a new instance for each test, so each test restores
     * its own copy.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set only by openSchedule. It stays null in the tests that use a bare host activity, so the
     * helpers that read it must not be called there.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // day() and new Date() use the default zone, while header() formats in Event.timeZone().
        // Matching the two keeps an offset from today on the same calendar day as the header the
        // app draws for it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Montreal"));
        // Started before each test and stopped in tearDown.
        // filterPagesLeftBeforeTheirRequestsFailStayQuiet also stops it early so that its requests
        // fail.
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        // Restores the captured zone so later tests in the same JVM are not shifted.
        TimeZone.setDefault(zone);
    }

    @Test
    public void listGroupsFutureEventsByDayAndFollowsTheDaySpinner() throws Exception {
        openSchedule();
        List<EventGroupBy> groups = MLDatabase.getInstance().getFutureEvents();
        // The fixture's future events fall into fourteen groups. The sectioned adapter counts
        // header rows as items too, as rows() shows headers mixed in with titles.
        assertEquals(14, groups.size());
        assertEquals(28, list().getAdapter().getItemCount());
        // The list opens on today's header, then today's first event, then tomorrow's header. The
        // message argument prints the actual rows when the prefix check fails.
        assertTrue(rows(), rows().startsWith(header(new Date()) + "Concert in the park | " + header(day(1))));

        DateSpinnerFragment spinner = (DateSpinnerFragment) schedule().getChildFragmentManager().findFragmentById(R.id.date_spinner_fragment);
        RecyclerView days = main.findViewById(R.id.day_recyclerview);
        // One cell per day over the spinner's two years: 366 + 365 = 731, the leap year first.
        assertEquals(731, days.getAdapter().getItemCount());
        // 1 January 2016 has no event: dimmed, and a tap does not move the list.
        assertEquals(0.4f, days.getChildAt(0).findViewById(R.id.day_textview).getAlpha(), 0.01f);
        days.getChildAt(0).performClick();
        AppTestSupport.idle();
        // A tap on a day with no events leaves the list still starting at today's header.
        assertTrue(rows().startsWith(header(new Date())));

        // Scrolling the list by 600 px must move the spinner's selection to the day whose section
        // is now on top, so the spinner follows the list as well as driving it.
        list().scrollBy(0, 600);
        AppTestSupport.idle();
        int top = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // The first fully visible row may be a header or an event. getSectionForPosition maps
        // either one to its EventListAdapter section, whose date is the day that should be
        // selected.
        Date shown = ((EventListAdapter) ((SectionedRecyclerViewAdapter) list().getAdapter()).getSectionForPosition(top)).getDate();
        assertTrue(spinner.isDateSelected(shown));
        // Today is no longer selected, which shows the spinner really moved and is not matching
        // every date.
        assertFalse(spinner.isDateSelected(new Date()));

        // Jumps forward, then far ahead, then back (groups 1, 9, 2). A spinner that only moved one
        // way, or kept an old offset, would put the wrong header first.
        for (int i : new int[] { 1, 9, 2 }) {
            // Called on the spinner itself, as a tapped day cell would call it.
            spinner.onDateClicked(groups.get(i).start);
            AppTestSupport.idle();
            assertTrue(rows(), rows().startsWith(header(groups.get(i).start)));
        }

        // After the last jump, child 1 is the first event row under group 2's header. Its detail
        // intent's extra carries that event, here the market.
        list().getChildAt(1).performClick();
        Intent detail = openedDetail();
        assertTrue(detail.getStringExtra(EventDetailActivity.EVENT_EXTRA).contains("Market of flavours"));
        // The analytics attribute records that the detail was opened straight from the list, with
        // no filter or range.
        assertTrue(tagged("Direct open"));
    }

    @Test
    public void filtersFromTheServerNarrowTheListUntilCleared() throws Exception {
        openSchedule();
        View label = main.findViewById(R.id.filter_button_textview);
        View clear = main.findViewById(R.id.clear_filter_button);
        main.findViewById(R.id.filter_button).performClick();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, filterPanel().getVisibility());
        // Done with nothing selected keeps every event.
        filterPanel().findViewById(R.id.done_button).performClick();
        AppTestSupport.idle();
        // An empty filter shows the default label and hides the clear button.
        assertEquals("All events", ((TextView) label).getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(28, list().getAdapter().getItemCount());

        main.findViewById(R.id.filter_button).performClick();
        // Each page of the filter pager loads its names from the test server, so tab() waits for
        // that page's lists before they are read.
        tab(0);
        assertEquals("Music, History, Family", names(R.id.schedule_themes_recyclerview));
        // toggle() taps whichever checkbox is showing, so the same call selects here and deselects
        // later.
        toggle("Music");
        tab(2);
        assertEquals("Free, Paid, Indoors, Outdoors", names(R.id.filter_events_types_recyclerview));
        assertEquals("French, English, Bilingual", names(R.id.filter_languages_recyclerview));
        assertEquals("Parking, Wheelchair access", names(R.id.filter_services_recyclerview));
        toggle("Paid");
        toggle("English");
        toggle("Wheelchair access");
        filterPanel().findViewById(R.id.done_button).performClick();
        AppTestSupport.idle();
        // The label lists the choices in the app's own order, not in tap order: English and Paid
        // come before Music.
        assertEquals("English, Paid, Music, Wheelchair access", ((TextView) label).getText().toString());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Four items are left, header rows included.
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(rows(), rows().contains("Children's show"));
        // Child 1 is the first event row below the top header.
        list().getChildAt(1).performClick();
        openedDetail();
        // Opening a detail under an active filter is tagged differently from the unfiltered case
        // above.
        assertTrue(tagged("With feature filters"));

        // Back to the Schedule tab from Discover: the list still matches the label.
        main.findViewById(R.id.menu_button_discover).performClick();
        main.findViewById(R.id.menu_button_schedule).performClick();
        AppTestSupport.idle();
        // Re-read after the tab switch, so a list reloaded without the active filter would show 28
        // again and fail.
        assertEquals(4, list().getAdapter().getItemCount());

        // The Themes and More pages reload their lists; their selected rows still deselect.
        main.findViewById(R.id.filter_button).performClick();
        tab(0);
        toggle("Music");
        tab(1);
        assertEquals("Ville-Marie, Le Plateau-Mont-Royal, Le Sud-Ouest", names(R.id.filter_districts_recyclerview));
        toggle("Ville-Marie");
        tab(2);
        // Deselects the three earlier choices and selects French and Parking. Music was deselected
        // and Ville-Marie selected on the other pages just above.
        for (String name : new String[] { "Paid", "English", "Wheelchair access", "French", "Parking" }) {
            toggle(name);
        }
        filterPanel().findViewById(R.id.done_button).performClick();
        AppTestSupport.idle();
        // Only the three choices still selected remain in the label, which shows the deselections
        // really removed the earlier ones.
        assertEquals("French, Ville-Marie, Parking", ((TextView) label).getText().toString());
        // The whole screen is one header and one event: six days ahead is the only match for
        // French, Ville-Marie and Parking together.
        assertEquals(header(day(6)) + "Lantern workshop | ", rows());

        // One tap resets every filter at once.
        clear.performClick();
        AppTestSupport.idle();
        assertEquals("All events", ((TextView) label).getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(28, list().getAdapter().getItemCount());
    }

    @Test
    public void calendarDayOrRangeFiltersTheListUntilClearedOrReset() throws Exception {
        openSchedule();
        // menu() first asserts the item is visible, as a user could only tap it then.
        menu(R.id.calendar_menu_item);
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendar_fragment_container).getVisibility());
        // Months run from this month to December of MAX_YEAR (2018): none.
        assertEquals(0, ((RecyclerView) calendar().getView().findViewById(R.id.calendar_view)).getAdapter().getItemCount());
        // Done with nothing chosen only closes.
        calendar().getView().findViewById(R.id.done_button).performClick();
        AppTestSupport.idle();
        assertEquals(View.GONE, main.findViewById(R.id.calendar_fragment_container).getVisibility());
        assertEquals(28, list().getAdapter().getItemCount());

        menu(R.id.calendar_menu_item);
        // The range is given later day first. The label check below expects day 2 to day 4,
        // earliest first.
        calendar().calendarController.onDateRangeSelected(range(day(4), day(2)));
        // A second call with no last day follows the complete range. The checks below expect the
        // complete day 2 to day 4 range to be the one applied.
        calendar().calendarController.onDateRangeSelected(range(day(7), null));
        calendar().getView().findViewById(R.id.done_button).performClick();
        AppTestSupport.idle();
        // The range label uses the short date format in the event zone, earliest day first.
        assertEquals(AGUtils.toShortRangeDateString(day(2), Event.timeZone()) + " to " + AGUtils.toShortRangeDateString(day(4), Event.timeZone()),
                ((TextView) main.findViewById(R.id.date_range_textview)).getText().toString());
        // While a range is active, the day spinner is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.date_spinner_container).getVisibility());
        // Six items, header rows included, starting with day 2's header.
        assertEquals(6, list().getAdapter().getItemCount());
        assertTrue(rows(), rows().startsWith(header(day(2))));
        // The analytics filter string carries the start date while the range applies.
        assertTrue(lastFilters().contains("startDate"));
        list().getChildAt(1).performClick();
        openedDetail();
        assertTrue(tagged("With calendar filter"));

        // Clearing the range brings back the spinner and every event, and forgets the dates.
        main.findViewById(R.id.clear_range_button).performClick();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.date_spinner_container).getVisibility());
        assertEquals(28, list().getAdapter().getItemCount());
        main.findViewById(R.id.filter_button).performClick();
        // Done sends a new filter tag, which must no longer hold the cleared start date.
        filterPanel().findViewById(R.id.done_button).performClick();
        assertFalse(lastFilters(), lastFilters().contains("startDate"));

        menu(R.id.calendar_menu_item);
        Calendar c = Calendar.getInstance();
        c.setTime(day(3));
        // A single day is passed as separate fields, with Calendar's zero-based month as
        // CalendarDay takes it.
        calendar().calendarController.onDayOfMonthSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        calendar().getView().findViewById(R.id.done_button).performClick();
        AppTestSupport.idle();
        // Only day 3's header and its one concert remain on screen.
        assertEquals(header(day(3)) + "Concert in the park | ", rows());

        menu(R.id.calendar_menu_item);
        // Kept so the reset can be seen to put a new instance in its place.
        CalendarFragment used = calendar();
        used.getView().findViewById(R.id.reset_calendar_button).performClick();
        AppTestSupport.idle();
        // Reset swaps in a new CalendarFragment under the same tag instead of clearing the old
        // one.
        assertTrue(calendar() != used);
        assertEquals(View.GONE, main.findViewById(R.id.date_range_container).getVisibility());
        assertEquals(28, list().getAdapter().getItemCount());
    }

    @Test
    public void searchMatchesWordsOverTitlesAndVenuesWithoutAccentsOrCase() throws Exception {
        openSchedule();
        menu(R.id.search_menu_item);
        View panel = main.findViewById(R.id.search_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The search panel comes with a dark overlay behind it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.black_overlay).getVisibility());

        // "Marché Atwater" is the venue of the market.
        assertEquals("Market of flavours | Market of flavours | ", search("MARCHE atwater", 2));
        // A doubled space and mixed case must not change the matching, which gives three concert
        // results.
        assertEquals("Concert in the park | Concert in the park | Concert in the park | ", search("concert  FONTAINE", 3));
        // A search result opens the detail screen too, with the same request code that
        // openedDetail checks.
        results().getChildAt(0).performClick();
        openedDetail();

        search("zzz", 0);
        assertEquals(View.GONE, results().getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.no_result_container).getVisibility());

        // Shows results again so the first X tap has a query to clear.
        search("atwater", 2);
        // The X first clears the query: a blank query shows neither results nor "no result".
        panel.findViewById(R.id.close_search_button).performClick();
        // The adapter empties only after the cleared query is processed, so it is polled rather
        // than read at once.
        AppTestSupport.await(() -> results().getAdapter().getItemCount() == 0);
        assertEquals("", ((TextView) panel.findViewById(R.id.search_edittext)).getText().toString());
        assertEquals(View.GONE, results().getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.no_result_container).getVisibility());
        // The second X tap closes the panel. Panel and overlay become INVISIBLE, not GONE.
        panel.findViewById(R.id.close_search_button).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.black_overlay).getVisibility());
    }

    @Test
    public void aSpinnerStartingInNovemberListsItsMonthsInTheirYears() throws Exception {
        // A bare host, so the spinner is tested alone, without MainActivity or the server.
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        DateSpinnerFragment spinner = new DateSpinnerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, spinner).commitNow();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        // Starts mid-November and ends on the first of March.
        spinner.init(format.parse("15-11-2016"), format.parse("01-03-2017"));
        final List<Date> told = new ArrayList<>();
        // Records every date the spinner reports through its listener. Only the last one is
        // checked.
        spinner.setListener(told::add);
        AppTestSupport.idle();
        // November to February: the exclusive end adds no March.
        assertEquals(4, ((RecyclerView) host.findViewById(R.id.month_recyclerview)).getAdapter().getItemCount());

        // Going to a January day sets the private currentMonth to January's index in the month
        // list: November 0, December 1, January 2.
        spinner.goTo(format.parse("10-01-2017"));
        Field month = DateSpinnerFragment.class.getDeclaredField("currentMonth");
        month.setAccessible(true);
        assertEquals(2, month.get(spinner));
        // The month list locks on January, its third month.
        Method lock = DateSpinnerFragment.class.getDeclaredMethod("onMonthChanged", int.class, Integer.class);
        lock.setAccessible(true);
        lock.invoke(spinner, 2, 1);
        // The listener must get the first day of the locked month, parsed in the default zone that
        // setUp set.
        assertEquals(format.parse("01-01-2017"), told.get(told.size() - 1));
    }

    @Test
    public void aRecreatedFilterPanelShowsTheChosenThemes() throws Exception {
        // buildActivity keeps the controller so the activity can be recreated below.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Tagged so the fragment restored after recreation can be found again.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FilterFragment(), "filter").commitNow();
        // themeRows draws a frame on each poll, so the pager builds its pages while the themes
        // load.
        AppTestSupport.await(() -> themeRows(host.get()) > 0);
        // Recreation rebuilds the views. The restored panel must bind its theme rows again using
        // the filter set after it.
        host.recreate();
        // As the schedule opens the panel: the filter with Music (id 1), then a redraw.
        FilterFragment panel = (FilterFragment) host.get().getSupportFragmentManager().findFragmentByTag("filter");
        panel.setListener(null);
        Filter chosen = new Filter();
        // A bare Theme with only id 1, a different object from the Music the list loads from the
        // server.
        chosen.themes.add(new Theme());
        chosen.themes.get(0).id = 1;
        panel.setFilter(chosen);
        panel.refresh();
        // Advances the main looper 100 ms so the work queued by refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Music is expected to be the first row.
        View music = ((RecyclerView) host.get().findViewById(R.id.schedule_themes_recyclerview)).getChildAt(0);
        assertEquals("Music", ((TextView) music.findViewById(R.id.filter_textview)).getText().toString());
        assertEquals(View.VISIBLE, music.findViewById(R.id.filter_checkbox_selected).getVisibility());
    }

    @Test
    public void filterPagesLeftBeforeTheirRequestsFailStayQuiet() throws Exception {
        // Stopped first so that each page's request fails.
        ApiServer.stop();
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        for (Fragment page : new Fragment[] { new ThemesFragment(), new PlacesFragment(), new MoreFilterFragment() }) {
            // Each page is added and then removed at once, so its failure comes back after its
            // views are gone. The test passes if nothing throws while the failures are handled.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        }
        AppTestSupport.awaitRequestsDone();
        // Runs the main looper after the requests end so their callbacks reach the removed pages.
        AppTestSupport.idle();
    }

    @Test
    public void aThemeRowShowsAndReportsItsOwnChoice() {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        // Inflated with no parent, since the row is used only through its binder.
        View row = host.getLayoutInflater().inflate(R.layout.adapter_schedule_filter, null);
        FilterThemeViewBinder binder = new FilterThemeViewBinder(row, host);
        final List<Theme> told = new ArrayList<>();
        binder.setListener(new ThemesFragment.ThemeFragmentListener() {
            public void onThemeItemSelected(Theme item) { told.add(item); }
            public void onThemeItemUnSelected(Theme item) { }
        });
        Filter chosen = new Filter();
        Theme music = new Theme();
        music.id = 1;
        chosen.themes.add(music);
        binder.setFilter(chosen);
        binder.bind(music);
        // Music's id is in the filter, so the binder shows the selected mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.filter_checkbox_selected).getVisibility());
        Theme history = new Theme();
        history.id = 2;
        // Rebinds the same row to History, which is not in the filter. The selected mark left over
        // from Music must go.
        binder.bind(history);
        assertEquals(View.GONE, row.findViewById(R.id.filter_checkbox_selected).getVisibility());
        row.findViewById(R.id.filter_checkbox_unselected).performClick();
        // The tap must report History, the theme now bound, not the row's earlier Music.
        assertEquals(Arrays.asList(history), told);
    }

    /** Draws a frame, as the pager needs to add its pages, and counts the rows of the themes page. */
    private static int themeRows(AppCompatActivity host) {
        // Drawing the decor view into a 320x470 ARGB bitmap runs the layout and draw pass.
        host.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        RecyclerView themes = host.findViewById(R.id.schedule_themes_recyclerview);
        // Null until the page exists. It counts as zero so the caller keeps waiting.
        return themes == null ? 0 : themes.getChildCount();
    }

    /** Guest sign-in on the splash, MainActivity as the splash starts it, then the drawer's Schedule. */
    private void openSchedule() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.skip_button).performClick();
        // The splash starts MainActivity after the skip tap, not at once. The started intent is
        // only peeked at until it appears.
        AppTestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // MainActivity is built from the exact intent the splash started, so anything the splash
        // put on it is kept.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.menu_button_schedule).performClick();
        // The list exists only once the Schedule fragment is shown, and has rows only once the
        // events load.
        AppTestSupport.await(() -> list() != null && list().getChildCount() > 0);
    }

    private ScheduleFragment schedule() {
        // Scans the attached fragments for the first ScheduleFragment and fails the test if none
        // is attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleFragment) {
                return (ScheduleFragment) f;
            }
        }
        throw new AssertionError("no schedule");
    }

    private CalendarFragment calendar() {
        // Null until a calendar has been opened. The reset test relies on the new instance reusing
        // this tag.
        return (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("CalendarFragment");
    }

    private RecyclerView list() {
        return main.findViewById(R.id.schedule_events_recyclerview);
    }

    private RecyclerView results() {
        return main.findViewById(R.id.search_recyclerview);
    }

    private View filterPanel() {
        return main.findViewById(R.id.filter_fragment_container);
    }

    /** The rows on screen: "[day] " for a header, "title | " for an event. */
    private String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            // A row with a name view is an event. Any other row is read as a header.
            TextView name = list().getChildAt(i).findViewById(R.id.name_textview);
            TextView day = list().getChildAt(i).findViewById(R.id.header_event_date_textview);
            b.append(name != null ? name.getText() + " | " : "[" + day.getText() + "] ");
        }
        return b.toString();
    }

    private static String header(Date date) {
        // Formats in Event.timeZone(), as the headers do, so it matches only when the date falls
        // on the same day there.
        return "[" + AGUtils.toDayMonthYearString(date, Event.timeZone()) + "] ";
    }

    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        // Now plus an offset in days, in the default zone, keeping the current time of day. Only
        // the date part matters to the callers.
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    private static SelectedDays<CalendarDay> range(Date first, Date last) {
        SelectedDays<CalendarDay> days = new SelectedDays<>();
        days.setFirst(calendarDay(first));
        // A null last day gives a selection with only a first day, like the open-ended pick in the
        // calendar test.
        days.setLast(last == null ? null : calendarDay(last));
        return days;
    }

    private static CalendarDay calendarDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // CalendarDay takes Calendar's zero-based month.
        return new CalendarDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void menu(int id) {
        // Looks inside the schedule container so the schedule's own toolbar is the one used.
        Toolbar toolbar = main.findViewById(R.id.schedule_fragment_container).findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        AppTestSupport.idle();
    }

    /** Selects a filter tab, lets the pager settle as frames would, and waits for the page's lists. */
    private void tab(int index) throws Exception {
        ((TabLayout) filterPanel().findViewById(R.id.tabs)).getTabAt(index).select();
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // Twenty steps of 50 ms, one second of looper time in all, each followed by a drawn frame,
        // so the pager's move to the tab and its page creation can finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(new Canvas(frame));
        }
        // The lists each page must fill, indexed by tab: themes on page 0, districts on page 1,
        // three lists on page 2.
        final int[][] pages = { { R.id.schedule_themes_recyclerview }, { R.id.filter_districts_recyclerview },
                { R.id.filter_events_types_recyclerview, R.id.filter_languages_recyclerview, R.id.filter_services_recyclerview } };
        AppTestSupport.await(() -> {
            for (int id : pages[index]) {
                RecyclerView l = filterPanel().findViewById(id);
                // A missing or empty list means that page's request has not come back yet.
                if (l == null || l.getChildCount() == 0) {
                    return false;
                }
            }
            return true;
        });
        // One more 100 ms so the rows bound after the last check can settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The filter names shown in one of the filter lists. */
    private String names(int listId) {
        RecyclerView l = filterPanel().findViewById(listId);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.filter_textview);
            // Rows without a filter name view are skipped.
            if (t != null) {
                // Joins the names with commas in row order, the order the tests compare against.
                b.append(b.length() > 0 ? ", " : "").append(t.getText());
            }
        }
        return b.toString();
    }

    /** Taps the shown toggle of the filter row with that name, on the current page. */
    private void toggle(String name) {
        // Tries each of the five lists. Lists not found in the panel are null and skipped, and the
        // first row whose name matches exactly is toggled.
        for (int id : new int[] { R.id.schedule_themes_recyclerview, R.id.filter_districts_recyclerview, R.id.filter_events_types_recyclerview,
                R.id.filter_languages_recyclerview, R.id.filter_services_recyclerview }) {
            RecyclerView l = filterPanel().findViewById(id);
            for (int i = 0; l != null && i < l.getChildCount(); i++) {
                View row = l.getChildAt(i);
                TextView t = row.findViewById(R.id.filter_textview);
                if (t != null && name.contentEquals(t.getText())) {
                    // The selected mark deselects when it is showing; otherwise the unselected box
                    // selects.
                    View selected = row.findViewById(R.id.filter_checkbox_selected);
                    (selected.getVisibility() == View.VISIBLE ? selected : row.findViewById(R.id.filter_checkbox_unselected)).performClick();
                    return;
                }
            }
        }
        // Fails the test when no row has that name.
        throw new AssertionError("no filter row " + name);
    }

    /** Types a query and waits for the given number of results; returns their titles. */
    private String search(String query, final int count) throws Exception {
        ((TextView) main.findViewById(R.id.search_edittext)).setText(query);
        View noResult = main.findViewById(R.id.no_result_container);
        // Waits until the count and the no-result panel agree: the panel is visible exactly when
        // the count is zero, so a panel left from an earlier query cannot pass.
        AppTestSupport.await(() -> results().getAdapter().getItemCount() == count
                && (count == 0) == (noResult.getVisibility() == View.VISIBLE));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < results().getChildCount(); i++) {
            b.append(((TextView) results().getChildAt(i).findViewById(R.id.name_textview)).getText()).append(" | ");
        }
        return b.toString();
    }

    private Intent openedDetail() {
        // Takes the next recorded start-for-result, so each call checks the next detail opening.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EventDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        // Each detail opening must use request code 10.
        assertEquals(10, started.requestCode);
        return started.intent;
    }

    private static boolean tagged(String value) {
        for (Map<String, String> attributes : Localytics.taggedEventAttributes) {
            // Any tagged event whose attributes hold the value among their values counts. Null
            // attribute maps are skipped.
            if (attributes != null && attributes.containsValue(value)) {
                return true;
            }
        }
        return false;
    }

    /** The filters of the last Fidem filterEvents, as tagged. */
    private static String lastFilters() {
        // lastIndexOf finds the latest FILTRER_EVENEMENTS tag, and its attributes are read at the
        // same index, so the two lists must stay parallel. With no such tag, the index is -1 and
        // get throws.
        return Localytics.taggedEventAttributes.get(Localytics.taggedEvents.lastIndexOf("FILTRER_EVENEMENTS")).get("filters");
    }
}
