/*
 * Robolectric tests that pin down how event lists behave: the recently viewed history, the
 * collapsible list of other dates, the rows of a parent's programme, date-range filtering and
 * short price text. Each test builds its events from JSON with the app's own Gson setup, so only
 * the fields written in the JSON are set. The tests then compare id lists or view states. Two row
 * tests bind one view holder to two events in turn, the way a recycled row is reused. The
 * programme test first places its parent event into the MLDatabase instance by reflection, so the
 * adapter can find it.
 */
package com.prirerix.mtl375.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ca.belnonia.aglib.api.GsonRequest;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.DateFilter;
import com.prirerix.mtl375.models.SelectedDate;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;
import com.prirerix.mtl375.views.EventViewBinder;
import com.prirerix.mtl375.views.EventViewBinderWithDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The rules of the event lists: recently viewed history, other dates, and rows of a parent's programme. */
@RunWith(RobolectricTestRunner.class)
public class EventListRulesTest {

    /**
     * Parses with the Gson instance that GsonRequest creates, so field names and types follow the
     * same rules as server responses; fields missing from the JSON keep their Java defaults.
     */
    private static Event event(String json) {
        return GsonRequest.createGSONInstance().fromJson(json, Event.class);
    }

    /**
     * Keeps the order of the input, so the assertions check order as well as membership.
     */
    private static List<Integer> ids(List<Event> events) {
        List<Integer> ids = new ArrayList<>();
        for (Event e : events) {
            ids.add(e.id);
        }
        return ids;
    }

    @Test
    public void recentlyViewedKeepsTheLatestFifteenNewestLast() {
        MLEventsManager manager = MLEventsManager.getInstance();
        // Sixteen distinct ids are one more than the fifteen the history is expected to keep, so
        // id 1 should drop off.
        for (int id = 1; id <= 16; id++) {
            manager.addEvent(event("{\"id\":" + id + "}"));
        }
        // Id 5 is already in the history, so the expected result moves it to the end instead of
        // holding two copies. After sixteen adds the list is 2..16; removing 5 and appending it
        // gives 2,3,4,6,…,16,5, still fifteen long.
        manager.addEvent(event("{\"id\":5}"));
        List<Integer> ids = ids(manager.getRecentlyViewedEvents());
        assertEquals(15, ids.size());
        // Index 3 holds 6 because 5 has left its old place; indexes 13 and 14 are the last two, 16
        // and then the re-viewed 5.
        assertEquals(Arrays.asList(2, 3, 4, 6), ids.subList(0, 4));
        assertEquals(Arrays.asList(16, 5), ids.subList(13, 15));
    }

    @Test
    public void fourOtherDatesCollapseToThreeAndExpandToAll() {
        List<Event> dates = new ArrayList<>();
        // All four share id 1 but differ in programId, and their starts are one day (86400
        // seconds) apart, so each stands for another date of the same event.
        for (int day = 1; day <= 4; day++) {
            dates.add(event("{\"id\":1,\"programId\":" + day + ",\"start\":" + (1800000000L + day * 86400L) + "}"));
        }
        // The first date goes in as the third argument; with four dates the adapter is expected to
        // collapse to three rows and show all four after one toggle.
        EventDatesAdapter adapter = new EventDatesAdapter(Robolectric.setupActivity(AppCompatActivity.class), dates, dates.get(0));
        assertTrue(adapter.canCollapse());
        assertEquals(3, adapter.getItemCount());
        adapter.toggleCollapse();
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void aReusedProgrammeRowShowsItsTimeAgain() throws Exception {
        Event single = event("{\"id\":11,\"parentId\":1,\"start\":1800000000}");
        // The nested events give this programme entry two starts two days (172800 seconds) apart,
        // unlike the single-start entry above.
        Event ranged = event("{\"id\":12,\"parentId\":1,\"start\":1800000000,"
                + "\"events\":[{\"id\":12,\"start\":1800000000},{\"id\":12,\"start\":1800172800}]}");
        Event parent = event("{\"id\":1,\"isParent\":true}");
        parent.events = Arrays.asList(single, ranged);
        // Writes the private parentEvents field of the MLDatabase instance directly, so the
        // adapter can resolve parentId 1 without any data being loaded.
        Field parents = MLDatabase.class.getDeclaredField("parentEvents");
        parents.setAccessible(true);
        parents.set(MLDatabase.getInstance(), new ArrayList<>(Arrays.asList(parent)));

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ParentEventsAdapter adapter = new ParentEventsAdapter(activity);
        // The ranged entry comes first, so the shared row hides its time at position 0 and must
        // show it again when it is rebound to the single entry at position 1.
        adapter.setEvents(Arrays.asList(ranged, single));
        // A single holder is bound to both positions, as a RecyclerView does when it recycles a
        // row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder((ParentEventsAdapter.ViewHolder) row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.schedule_time_textview).getVisibility());
        adapter.onBindViewHolder((ParentEventsAdapter.ViewHolder) row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.schedule_time_textview).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.gmt_textview).getVisibility());
    }

    @Test
    public void aOneDayOrOpenEndedDateRangeKeepsOnlyItsDays() {
        List<Event> events = new ArrayList<>();
        for (int day = 1; day <= 3; day++) {
            // Three events one day apart, ids 1 to 3, all in one group.
            events.add(event("{\"id\":" + day + ",\"start\":" + (1800000000L + day * 86400L) + "}"));
        }
        // One group keyed by the first event's start with an empty label; the filter result is
        // read from the events of its first group.
        List<EventGroupBy> groups = Arrays.asList(new EventGroupBy(events.get(0).start, "", events));
        DateFilter filter = new DateFilter();
        // A range of one day on event 2's start is expected to keep only id 2; clearing firstDate
        // below leaves an open start, so days up to that date (ids 1 and 2) stay.
        filter.firstDate = filter.lastDate = new SelectedDate(events.get(1).start);
        assertEquals(Arrays.asList(2), ids(filter.filterEventsGroupBy(groups).get(0).events));
        filter.firstDate = null;
        assertEquals(Arrays.asList(1, 2), ids(filter.filterEventsGroupBy(groups).get(0).events));
    }

    @Test
    public void aThousandDollarPriceKeepsItsZerosWhenShort() {
        // The US locale fixes the currency sign and the comma grouping the expected strings rely
        // on.
        Locale.setDefault(Locale.US);
        assertEquals("$1,000", AGUtils.toPriceString(1000.0, true));
        assertEquals("$12", AGUtils.toPriceString(12.0, true));
    }

    @Test
    public void aReusedEventRowShowsNothingOfTheEarlierEvent() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // One event with a title, category and start, and one with only an id, so leftover text
        // from the first would show up after rebinding.
        Event full = event("{\"id\":1,\"title\":\"Jazz\",\"categoryName\":\"Music\",\"start\":1800000000}");
        Event bare = event("{\"id\":2}");
        ParentEventsAdapter adapter = new ParentEventsAdapter(activity);
        adapter.setEvents(Arrays.asList(full, bare));
        ParentEventsAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Two standalone rows driven by the two binders, plus the adapter's own row, all checked
        // by the same loop.
        View[] rows = { LayoutInflater.from(activity).inflate(R.layout.adapter_vertical_event_list, null),
                LayoutInflater.from(activity).inflate(R.layout.adapter_vertical_event_list, null), holder.itemView };
        EventViewBinder plain = new EventViewBinder(rows[0], activity);
        EventViewBinderWithDate dated = new EventViewBinderWithDate(rows[1], activity);
        plain.bind(full);
        dated.bind(full);
        adapter.onBindViewHolder(holder, 0);
        // A drawable is placed in each image view after the first bind, so the null check below
        // shows that binding the bare event clears the image.
        for (View row : rows) {
            ((ImageView) row.findViewById(R.id.event_imageview)).setImageDrawable(new ColorDrawable());
        }
        plain.bind(bare);
        dated.bind(bare);
        adapter.onBindViewHolder(holder, 1);
        for (View row : rows) {
            for (int id : new int[] { R.id.name_textview, R.id.theme_textview, R.id.schedule_date_textview, R.id.schedule_time_textview, R.id.gmt_textview }) {
                assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
            }
            assertEquals(null, ((ImageView) row.findViewById(R.id.event_imageview)).getDrawable());
        }
    }
}
