/*
 * Shows the full detail screen for one event that arrives as Gson JSON in the launching intent,
 * and lets the user favorite, share, open a website or tickets, get directions and jump to related
 * events. onCreate decodes the event, binds every view, wires the click handlers, resolves the
 * parent event and asks for the map, then calls refresh to fill the screen from the event and
 * local database. The favorite toggle updates the local favorites manager first and then mirrors
 * the change to the server. When the favorite action opens the date dialog, getOtherDatesMap
 * builds a label-to-event map that onSelectedDate later reads. Opening the parent event or a
 * chosen date starts this same activity again with a new event.
 */
package com.prirerix.mtl375.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.EventDatesAdapter;
import com.prirerix.mtl375.adapters.ParentEventsAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.Fidem;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DateSelectDialog;
import com.prirerix.mtl375.fragments.DirectionsBottomSheetFragment;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.Friend;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;
import com.prirerix.mtl375.utils.MLFavoritesManager;
import com.prirerix.mtl375.utils.MLUtils;
import com.prirerix.mtl375.views.WrappingLayoutManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDetailActivity extends AppCompatActivity implements OnMapReadyCallback, DateSelectDialog.EventDetailSelectDateListener {

    private static final String TAG = EventDetailActivity.class.getSimpleName();
    /**
     * Request code used whenever this activity starts another copy of itself for a parent event or
     * a chosen date.
     */
    public static final int EVENT_DETAIL_REQUEST_CODE = 10;
    /**
     * Intent extra key holding the event serialized to JSON with Gson; onCreate reads it back into
     * an Event.
     */
    public static String EVENT_EXTRA = "EVENT_EXTRA";
    /**
     * Intent extra key for a boolean that, when true, lets the favorite action ask which date of a
     * multi-program event to favorite.
     */
    public static String LIKE_EXTRA = "LIKE_EXTRA";

    private Toolbar toolbar;
    private Event event;
    /**
     * Filled only for child events, in onCreate, before refresh reads its logo for the parent
     * button.
     */
    private Event parentEvent;
    private List<Friend> friends = new ArrayList<>();
    /**
     * Replaced in refresh by the database's other dates for this event; read again when the
     * favorite dialog lists alternative dates.
     */
    private List<Event> otherDates = new ArrayList<>();
    private DateSelectDialog selectDialog;

    /**
     * Maps each formatted long date label to its event; rebuilt by getOtherDatesMap so
     * onSelectedDate can turn the label picked in the dialog back into an Event.
     */
    private Map<String, Event> otherDatesMap = new HashMap<>();
    private EventDatesAdapter otherDatesAdapter;
    private ParentEventsAdapter parentEventsAdapter;

    private AppCompatImageView headerImageView;
    private AppCompatTextView titleTextview;
    private AppCompatTextView categoryTextview;
    private AppCompatTextView dateTextview;
    private AppCompatTextView ticketPriceTextview;
    private RoundedImageView gotoParentEventButton;
    private RecyclerView parentEventsRecyclerView;
    private RelativeLayout parentContainer;

    private RelativeLayout generalInfoContainer;
    private AppCompatImageView tagParking;
    private AppCompatImageView tagInterior;
    private AppCompatImageView tagExterior;
    private AppCompatImageView tagFree;
    private AppCompatImageView tagPaid;
    private AppCompatTextView descriptionTextview;
    private AppCompatButton readmoreDescriptionButton;
    private FrameLayout mapContainer;
    private GoogleMap map;
    private AppCompatTextView locationTitleTextview;
    private AppCompatTextView cityTextview;
    private AppCompatTextView addressTextview;
    private AppCompatButton directionsButton;
    private AppCompatTextView distanceTextview;
    private AppCompatTextView ticketInfoTextview;
    private RelativeLayout ticketsContainer;
    private AppCompatButton ticketsButton;

    private RelativeLayout facebookContainer;
    private RoundedImageView facebookIcon1st;
    private RoundedImageView facebookIcon2nd;
    private RoundedImageView facebookIcon3rd;
    private AppCompatTextView facebookNames;

    private LinearLayout languageContainer;
    private AppCompatTextView languageTextview;
    private LinearLayout audienceContainer;
    private AppCompatTextView audienceTextview;
    private LinearLayout durationContainer;
    private AppCompatTextView durationTextview;

    private LinearLayout websiteContainer;
    private AppCompatButton websiteButton;
    private RecyclerView otherDatesRecyclerView;
    private AppCompatTextView otherDatesSubtitle;
    private AppCompatButton moreDatesButton;
    private RelativeLayout otherDatesContainer;
    private RelativeLayout venueContainer;
    private ScrollView mainScrollView;

    private Menu menu;
    private ShareActionProvider mShareActionProvider;

    /**
     * Copied from LIKE_EXTRA in onCreate; false unless the caller set the extra.
     */
    private boolean multipleLike = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);


        try {
            // Any parse failure, including a missing extra, is only logged and leaves event null,
            // which the next check handles.
            event = new Gson().fromJson(getIntent().getStringExtra(EVENT_EXTRA), Event.class);
        } catch (Exception ex) {
            AGLog.d(TAG, ex.toString());
        }

        // Every later step reads event without a null check, so the activity closes before binding
        // any views when decoding failed.
        if (event == null) {
            finish();
            return;
        }

        multipleLike = getIntent().getBooleanExtra(LIKE_EXTRA, false);

        headerImageView = findViewById(R.id.event_header_imageview);
        titleTextview = findViewById(R.id.event_title_textview);
        categoryTextview = findViewById(R.id.category_textview);
        ticketsContainer = findViewById(R.id.tickets_container);
        ticketsButton = findViewById(R.id.buy_tickets_button);
        dateTextview = findViewById(R.id.event_date_textview);
        ticketInfoTextview = findViewById(R.id.ticket_info_label);
        ticketPriceTextview = findViewById(R.id.ticket_price_textview);
        gotoParentEventButton = findViewById(R.id.goto_parent_button);
        parentEventsRecyclerView = findViewById(R.id.child_events_recyclerview);

        generalInfoContainer = findViewById(R.id.general_info_container);
        tagParking = findViewById(R.id.event_tag_parking);
        tagInterior = findViewById(R.id.event_tag_interior);
        tagExterior = findViewById(R.id.event_tag_exterior);
        tagFree = findViewById(R.id.event_tag_free);
        tagPaid = findViewById(R.id.event_tag_paid);
        descriptionTextview = findViewById(R.id.description_textview);
        readmoreDescriptionButton = findViewById(R.id.read_more_button);
        mapContainer = findViewById(R.id.map_container);
        locationTitleTextview = findViewById(R.id.location_title_textview);
        cityTextview = findViewById(R.id.city_textview);
        addressTextview = findViewById(R.id.address_textview);
        directionsButton = findViewById(R.id.directions_button);
        distanceTextview = findViewById(R.id.distance_textview);

        facebookContainer = findViewById(R.id.facebook_container);
        // Hidden from the start; refreshFriends shows it only when friends are found for this
        // event's program.
        facebookContainer.setVisibility(View.GONE);
        facebookIcon1st = findViewById(R.id.facebook_icon_1st);
        facebookIcon2nd = findViewById(R.id.facebook_icon_2nd);
        facebookIcon3rd = findViewById(R.id.facebook_icon_3rd);
        facebookNames = findViewById(R.id.facebook_names);

        languageContainer = findViewById(R.id.language_container);
        languageTextview = findViewById(R.id.language_value_textview);
        audienceContainer = findViewById(R.id.audience_container);
        audienceTextview = findViewById(R.id.audience_value_textview);
        durationContainer = findViewById(R.id.duration_container);
        durationTextview = findViewById(R.id.duration_value_textview);

        websiteContainer = findViewById(R.id.website_container);
        websiteButton = findViewById(R.id.website_button);

        otherDatesRecyclerView = findViewById(R.id.other_dates_recyclerview);
        otherDatesContainer = findViewById(R.id.other_dates_container);
        otherDatesSubtitle = findViewById(R.id.other_dates_subtitle);
        moreDatesButton = findViewById(R.id.collapse_other_dates_button);

        venueContainer = findViewById(R.id.location_container);

        moreDatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter exists only when refresh found between two and ten other dates, so
                // otherwise a tap does nothing.
                if (otherDatesAdapter != null) {
                    otherDatesAdapter.toggleCollapse();

                    // The label follows the adapter's new state: collapsed offers more dates,
                    // expanded offers to show less.
                    if (otherDatesAdapter.isCollapsed()) {
                        moreDatesButton.setText(R.string.more_dates_button);
                    } else {
                        moreDatesButton.setText(R.string.read_less);
                    }
                }
            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current event field, so after the event is replaced the button opens
                // the new event's site.
                String url = event.website;
                AGUtils.openURL(url, EventDetailActivity.this);
                Fidem.visitWebsite(event);
                Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.OPEN_WEBSITE, "Yes");

            }
        });

        readmoreDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A max line count of 1000 marks the expanded state; any other value counts as
                // collapsed, so the first tap expands unless the layout already set 1000.
                if (descriptionTextview.getMaxLines() == 1000){
                    // Collapsing goes back to four lines, the height the read-more check in
                    // refresh measures against.
                    descriptionTextview.setMaxLines(4);
                    readmoreDescriptionButton.setText(R.string.read_more);
                } else {
                    descriptionTextview.setMaxLines(1000);
                    readmoreDescriptionButton.setText(R.string.read_less);
                }

                Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.ABOUT_READ_MORE, "Yes");

            }
        });

        mainScrollView = findViewById(R.id.main_scrollview);

        // Parallax effect on the header image
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Moving the header's top by half the scroll offset makes it scroll at half speed;
                // for example a scroll of 300 pixels sets the top to 150.
                headerImageView.setTop(mainScrollView.getScrollY() / 2);
            }
        });

        parentContainer = findViewById(R.id.parent_container);

        // Created here but replaced by a fresh dialog with its listener and items each time
        // likeDialog offers other dates.
        selectDialog = new DateSelectDialog();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Navigation taps finish the activity directly through the listener above rather than
        // through the options menu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.navbar_icon_back);

        // Must run before refresh, which reads parentEvent to show the parent logo on the
        // go-to-parent button.
        if (event.isChild()) {
            parentEvent = MLDatabase.getInstance().getParentEvent(event.parentId);
        }

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectionsBottomSheet();
            }
        });

        ticketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fidem.buyTicket(event);
                String url = event.ticketUrl;
                AGUtils.openURL(url, EventDetailActivity.this);
            }
        });

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously; onMapReady places the marker or hides the map later,
        // independent of refresh.
        mapFragment.getMapAsync(this);

        refresh();

        // Keep track of the event unless it is one of the parent events
        if (event != null && !event.isInList(MLDatabase.getInstance().getParentEvents())) {
            MLEventsManager.getInstance().addEvent(event);
        }

        Fidem.showEventDetail(event);
        Analytics.onScreen(EventDetailActivity.class.getSimpleName());
    }

    /**
     * Fills every view from the current event and the database, hiding any section whose data is
     * missing. Called once from onCreate; it only hides or fills views and never restores hidden
     * ones.
     */
    private void refresh() {

        ImageLoader.getInstance().displayImage(event.imageUrl, headerImageView);
        titleTextview.setText(event.title);
        dateTextview.setText(event.startLocaleStr);
        categoryTextview.setText(event.categoryName);

        // For parent events the plain start text set above is overwritten with the parent's date
        // string and the category is hidden.
        if (event.isParent) {
            dateTextview.setText(event.getParentDateString(this));
            categoryTextview.setVisibility(View.GONE);
        }

        if (event.hasTickets()) {
            // Price formatted by AGUtils.toPriceString; events without tickets lose the whole
            // tickets block, including the buy button.
            ticketPriceTextview.setText(AGUtils.toPriceString(event.getTicketPrice(), false));
        } else {
            ticketsContainer.setVisibility(View.GONE);
        }

        if (event.isChild()) {
            parentContainer.setVisibility(View.VISIBLE);

            // Without a parent record or logo the button image is cleared, but the button stays
            // clickable and would open a detail screen for the null parent.
            if (parentEvent != null && parentEvent.logoUrl != null) {
                ImageLoader.getInstance().displayImage(parentEvent.logoUrl, gotoParentEventButton);
            } else {
                gotoParentEventButton.setImageDrawable(null);
            }

            gotoParentEventButton.setOnClickListener(parentEventButtonListener);
        } else {
            parentContainer.setVisibility(View.GONE);
        }

        if (event.getDescription() != null && !event.getDescription().equals("")) {
            descriptionTextview.setText(event.getDescription());
        } else {
            descriptionTextview.setText(R.string.description_placeholder);
        }

        // With no description the placeholder text is shown and read-more is hidden straight away,
        // without waiting for layout.
        if ((event.getDescription() == null) || (event.getDescription().equals(""))) {
            readmoreDescriptionButton.setVisibility(View.GONE);
        }

        // Hide "read more" once laid out if the description is not ellipsized
        descriptionTextview.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = descriptionTextview.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines > 0) {
                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                        if (ellipsisCount == 0) {
                            readmoreDescriptionButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        locationTitleTextview.setText(event.getVenueName());
        cityTextview.setText(event.districtName);
        addressTextview.setText(event.getAddress());
        // getDistance returns null when no distance can be shown; the distance label is hidden in
        // that case.
        String distance = event.getDistance(this);
        if (distance == null) {
            distanceTextview.setVisibility(View.GONE);
        } else {
            distanceTextview.setText(distance);
        }

        // Directions need both the user's last known location and the event's coordinates; without
        // either the button is hidden.
        if ((LocationHelper.getInstance().getLastKnownLocation() == null) || (event.getCoordinates() == null)) {
            directionsButton.setVisibility(View.GONE);
        }

        // Parent events and events without a venue hide the whole venue block.
        if (event.getEventType() == Event.EventType.Parent || event.venue == null) {
            venueContainer.setVisibility(View.GONE);
        }

        if (event.getEventType() == Event.EventType.Parent) {
            facebookContainer.setVisibility(View.GONE);
        }

        if (event.language != null) {
            languageTextview.setText(event.language);
        } else {
            languageContainer.setVisibility(View.GONE);
        }

        if (event.target != null) {
            audienceTextview.setText(event.target);
        } else {
            audienceContainer.setVisibility(View.GONE);
        }

        if (event.duration != null) {
            // Only the integer part of the duration is formatted; for example a duration of 90.7
            // is shown as if it were 90.
            durationTextview.setText(AGUtils.toDurationString(this, Double.valueOf(event.duration.intValue())));
        } else {
            durationContainer.setVisibility(View.GONE);
        }

        if (event.website != null) {
            // Shows only the domain part of the URL returned by getWebsiteDomain; the click
            // handler opens the full website value.
            websiteButton.setText(event.getWebsiteDomain());
        } else {
            websiteContainer.setVisibility(View.GONE);
        }

        // Tags section
        setVisibility(tagParking, event.hasParking());
        setVisibility(tagFree, event.isFree());
        setVisibility(tagPaid, event.isPaid());
        setVisibility(tagInterior, event.isIndoors());
        setVisibility(tagExterior, event.isOutdoors());


        // Only parent events list their programs, using a wrapping layout manager so the list
        // sizes to its content inside the scroll view.
        if (event.getEventType() == Event.EventType.Parent) {
            parentEventsAdapter = new ParentEventsAdapter(this);
            parentEventsAdapter.setEvents(event.getEventsPrograms());
            parentEventsRecyclerView.setVisibility(View.VISIBLE);
            parentEventsRecyclerView.setLayoutManager(new WrappingLayoutManager(this));
            parentEventsRecyclerView.setAdapter(parentEventsAdapter);
        } else {
            parentEventsRecyclerView.setVisibility(View.GONE);
        }

        otherDatesSubtitle.setText(event.dateStr);

        // If the database instance is null, otherDates keeps its previous value, the empty list on
        // first use.
        if (MLDatabase.getInstance() != null) {
            otherDates = MLDatabase.getInstance().getOtherDates(event);
        }

        // The section needs more than one date; zero or one entry hides the whole other-dates
        // block.
        if ((otherDates != null) && (otherDates.size() > 1)) {

            // With more than ten dates only the toggle button is hidden and no adapter is
            // attached.
            if (otherDates.size() > 10) {
                moreDatesButton.setVisibility(View.GONE);
            } else {
                AGLog.d(TAG, "Other events size : " + otherDates.size());

                otherDatesRecyclerView.setLayoutManager(new WrappingLayoutManager(this));
                otherDatesAdapter = new EventDatesAdapter(this, otherDates, event);
                otherDatesRecyclerView.setAdapter(otherDatesAdapter);


                // If the adapter has nothing to collapse, the more-dates toggle is pointless and
                // is hidden.
                if (!otherDatesAdapter.canCollapse()) {
                    moreDatesButton.setVisibility(View.GONE);
                }
            }
        } else {
            otherDatesContainer.setVisibility(View.GONE);
        }

        refreshFriends();

    }

    /**
     * Maps a boolean onto VISIBLE or GONE, so hidden views take no layout space.
     */
    private void setVisibility(View v, boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Called once the map fragment's map is ready. Events without a LatLng hide the map container
     * entirely; otherwise one marker is placed at the event, the camera jumps to it at zoom 14 and
     * all gestures are disabled, so the map acts as a static preview.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        LatLng coord = event.getLatLng();
        if (coord == null) {
            mapContainer.setVisibility(View.GONE);
        } else {
            map.addMarker(new MarkerOptions()
                    .position(coord)
                    .icon(BitmapDescriptorFactory.fromResource(MLUtils.randomMarker(this)))
                    .title(event.getLocationName()));

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 14.0f));
            map.getUiSettings().setAllGesturesEnabled(false);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_detail_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_item_add_favorite);
        if (MLFavoritesManager.getInstance().containEvent(event)) {
            item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_active));
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_inactive));
        }


        // Hiding the item also keeps parent events out of onOptionsItemSelected's favorite path.
        if (event.getEventType() == Event.EventType.Parent) {
            // Parent events cannot be added to favorites
            item.setVisible(false);
        }

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);

        mShareActionProvider = (ShareActionProvider)
                MenuItemCompat.getActionProvider(shareItem);


        // On each share the chosen app's package name is logged and passed to Fidem and
        // analytics as the share source.
        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                Log.i(TAG, "Share source " + new Gson().toJson(intent.getComponent().getPackageName()));
                Fidem.shareEvent(event, intent.getComponent().getPackageName());
                Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.SHARE, intent.getComponent().getPackageName());
                return true;
            }
        });

        String url = event.shareUrl;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");
        mShareActionProvider.setShareIntent(shareIntent);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_item_add_favorite) {

            // Child event with several programs: adding asks which date to favorite
            if (MLDatabase.getInstance().eventIsChild(event) && multipleLike && event.hasMultiplePrograms()) {
                // Removing never asks about dates: the icon goes inactive and likeProcess deletes
                // the favorite.
                if (MLFavoritesManager.getInstance().containEvent(event)) {
                    item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_inactive));
                    likeProcess(event);
                    Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.FAVORITE, "Remove");
                } else {
                    Log.i(TAG, "Other dates " + new Gson().toJson(otherDates));
                    // Adding goes through the confirmation dialog, which changes the icon and
                    // favorite only once the user confirms or picks a date.
                    likeDialog(item);
                    Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.FAVORITE, "Add");
                }
            } else {
                // The icon is set from the state before the toggle, so it shows the new state; for
                // example a favorited event gets the inactive icon, then likeProcess removes it.
                if (MLFavoritesManager.getInstance().containEvent(event)) {
                    item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_inactive));
                    Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.FAVORITE, "Remove");
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_active));
                    Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.FAVORITE, "Add");
                }
                likeProcess(event);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Asks whether to favorite this event's own date, shown as a long date in the event time zone.
     * OK toggles the favorite for this event. The other-dates button opens the date picker, but
     * only when an alternative date exists; with none, the dialog just closes.
     */
    private void likeDialog(final MenuItem item) {
        //Add favorite
        String message = String.format(getString(R.string.event_detail_like_confirmation_date), AGUtils.toLongDateString(event.start, Event.timeZone()));
        new AlertDialog.Builder(EventDetailActivity.this)
                .setTitle(R.string.event_detail_like_confirmation_title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_button_other, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Must run before the picker is shown, because onSelectedDate looks the
                        // chosen label up in the map this call rebuilds.
                        List<String> datesString = getOtherDatesMap();
                        if (datesString.size() > 0) {
                            selectDialog = new DateSelectDialog();
                            selectDialog.setListener(EventDetailActivity.this);
                            selectDialog.setItems(datesString);
                            selectDialog.show(getSupportFragmentManager());
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The icon is chosen from the state before likeProcess toggles it, so it
                        // ends up showing the new state.
                        if (MLFavoritesManager.getInstance().containEvent(event)) {
                            item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_inactive));
                        } else {
                            item.setIcon(getResources().getDrawable(R.drawable.icon_favorite_active));
                        }
                        likeProcess(event);
                    }
                })
                .show();
    }

    /**
     * Rebuilds otherDatesMap from otherDates and returns the labels in list order, skipping
     * entries with the current event's programId. Two dates that format to the same label appear
     * twice in the list, but the map keeps only the later event for that label.
     */
    private List<String> getOtherDatesMap() {
        otherDatesMap = new HashMap<>();
        List<String> datesString = new ArrayList<>();
        for (Event date : otherDates) {
            // Calls equals on each date's programId, so every entry in otherDates needs a non-null
            // programId.
            if (!date.programId.equals(event.programId)) {
                otherDatesMap.put(AGUtils.toLongDateString(date.start, Event.timeZone()), date);
                datesString.add(AGUtils.toLongDateString(date.start, Event.timeZone()));
            }
        }
        return datesString;
    }

    /**
     * Toggles the given event's favorite state: the local favorites manager changes first, then
     * the matching server call is sent. A server error is only logged and the local change is
     * kept, so local and server state can differ after a failure.
     */
    private void likeProcess(final Event event) {
        if (MLFavoritesManager.getInstance().containEvent(event)) {
            MLFavoritesManager.getInstance().deleteFavorite(event);
            List<EventGroupBy> favorites = MLFavoritesManager.getInstance().getFavorites();
            Log.i(TAG, "Delete Favorite List " + new Gson().toJson(favorites));
            // Only logs the result; the local favorite was already removed.
            MLProxy.getInstance().deleteFavorite(event, new AGProxy.AGProxyCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    AGLog.i(TAG, "onSuccess Delete Favorite " + response);
                }

                @Override
                public void onError(ServiceError error) {
                    AGLog.cr(TAG, "Error on delete favorite on server " + error.toString());
                }
            });
        } else {
            MLFavoritesManager.getInstance().addFavorite(event);
            List<EventGroupBy> favorites = MLFavoritesManager.getInstance().getFavorites();
            Log.i(TAG, "Add Favorite List " + new Gson().toJson(favorites));
            MLProxy.getInstance().postFavorite(event, new AGProxy.AGProxyCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    AGLog.i(TAG, "onSuccess Post Favorite " + response);
                    // Fidem is told about the new favorite only after the server confirms it.
                    Fidem.addFavorite(event);

                }

                @Override
                public void onError(ServiceError error) {
                    AGLog.cr(TAG, "Error on post favorite on server " + error.toString());
                }
            });
        }
    }

    /**
     * Opens the directions sheet with the event's coordinates as destination; events without a
     * LatLng only log an error and show nothing.
     */
    private void showDirectionsBottomSheet() {
        if (event.getLatLng() == null) {
            AGLog.e(TAG, "No LatLng for event");
            return;
        }
        DirectionsBottomSheetFragment bottomSheetDialogFragment = new DirectionsBottomSheetFragment();
        bottomSheetDialogFragment.setDestination(event.getLatLng().latitude, event.getLatLng().longitude);
        bottomSheetDialogFragment.setEvent(event);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    /**
     * Opens a new detail screen for parentEvent, passed as JSON, and keeps this screen on the back
     * stack.
     */
    View.OnClickListener parentEventButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EventDetailActivity.this, EventDetailActivity.class);
            intent.putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(parentEvent));
            startActivityForResult(intent, EVENT_DETAIL_REQUEST_CODE);
        }
    };

    /**
     * Finds friends linked to this event and shows up to three avatars with a matching sentence.
     * Events without a programId return before the database is read, leaving the friends block
     * hidden as set in onCreate.
     */
    private void refreshFriends() {
        if (event.programId == null) {
            return;
        }
        List<Event> friendEvents = MLDatabase.getInstance().getFriendEvents();
        for (Event friendEvent : friendEvents) {
            // Matches on both event id and program id; the first match wins and its friends are
            // copied into a new list.
            if ((friendEvent.programId != null) && (event.id.equals(friendEvent.id)) && (event.programId.equals(friendEvent.programId))) {
                friends = new ArrayList<>(friendEvent.friends);
                break;
            }
        }

        // With no match, friends keeps its earlier contents, the empty list on first use, and the
        // block stays hidden.
        if (friends.size() > 0) {
            facebookContainer.setVisibility(View.VISIBLE);
            // A friend without an image URL has its avatar hidden, but their first name still
            // appears in the text.
            if (friends.size() == 1) {
                facebookIcon1st.setVisibility(View.VISIBLE);
                if (friends.get(0).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(0).imageUrl, facebookIcon1st);
                } else {
                    facebookIcon1st.setVisibility(View.GONE);
                }
                facebookIcon2nd.setVisibility(View.GONE);
                facebookIcon3rd.setVisibility(View.GONE);
                facebookNames.setText(String.format(getResources().getString(R.string.event_detail_facebook_singlelike), friends.get(0).firstName));
            } else if (friends.size() == 2) {
                facebookIcon1st.setVisibility(View.VISIBLE);
                facebookIcon2nd.setVisibility(View.VISIBLE);


                if (friends.get(0).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(0).imageUrl, facebookIcon1st);
                } else {
                    facebookIcon1st.setVisibility(View.GONE);
                }

                if(friends.get(1).imageUrl != null){
                    ImageLoader.getInstance().displayImage(friends.get(1).imageUrl, facebookIcon2nd);
                } else {
                    facebookIcon2nd.setVisibility(View.GONE);
                }

                facebookIcon3rd.setVisibility(View.GONE);


                facebookNames.setText(String.format(getResources().getString(R.string.event_detail_facebook_twolike), friends.get(0).firstName, friends.get(1).firstName));
            } else if (friends.size() >= 3) {
                facebookIcon1st.setVisibility(View.VISIBLE);
                facebookIcon2nd.setVisibility(View.VISIBLE);
                facebookIcon3rd.setVisibility(View.VISIBLE);

                if (friends.get(0).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(0).imageUrl, facebookIcon1st);
                } else {
                    facebookIcon1st.setVisibility(View.GONE);
                }

                if(friends.get(1).imageUrl != null){
                    ImageLoader.getInstance().displayImage(friends.get(1).imageUrl, facebookIcon2nd);
                } else {
                    facebookIcon2nd.setVisibility(View.GONE);
                }

                if(friends.get(2).imageUrl != null){
                    ImageLoader.getInstance().displayImage(friends.get(2).imageUrl, facebookIcon3rd);
                } else {
                    facebookIcon3rd.setVisibility(View.GONE);
                }

                facebookNames.setText(String.format(getResources().getString(R.string.event_detail_facebook_threelike), friends.get(0).firstName, friends.get(1).firstName, friends.get(2).firstName));
            }
        } else {
            facebookContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onSelectedDate(String date) {
        Log.i(TAG, "Selected Date " + date);

        // Must follow getOtherDatesMap; a label missing from the map gives null here, which
        // likeProcess and the new intent then receive.
        event = otherDatesMap.get(date);
        likeProcess(event);

        Intent intent = new Intent(this, EventDetailActivity.class);
        intent.putExtra(EVENT_EXTRA, new Gson().toJson(event));
        startActivityForResult(intent, EVENT_DETAIL_REQUEST_CODE);
        finish();
    }
}
