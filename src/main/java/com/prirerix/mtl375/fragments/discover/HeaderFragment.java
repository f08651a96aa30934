/*
 * Shows a header banner for the first hero event fetched from the server, with its title, image
 * and a date line. An empty result or a failed request shows a default image and hides both texts.
 * For a hero with several sub-events, getNextEventDetail picks the next one, fetches its details
 * and rebinds the title, image and a date range ending at the last sub-event. Tapping the header
 * opens the detail screen for nextHeroe when it is set, and otherwise for the hero. heroe and
 * nextHeroe are shared between the async callbacks and the click handler.
 */
package com.prirerix.mtl375.fragments.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.Event;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HeaderFragment extends Fragment {
    private static final String TAG = HeaderFragment.class.getSimpleName();

    private View view;

    private AppCompatTextView eventTitleTextview;
    private AppCompatTextView eventDateTextview;
    private LinearLayout textviewsContainer;

    private AppCompatImageView imageView;
    /**
     * A copy of the fetched list; only its first entry is displayed.
     */
    private List<Event> heroes = new ArrayList<>();
    /**
     * The first hero; stays null until the fetch succeeds with a non-empty list.
     */
    private Event heroe;
    /**
     * Null for parent heroes and heroes with zero or one sub-event. Otherwise it holds the next
     * sub-event, then the fetched details, or the hero itself when that fetch fails or returns
     * null.
     */
    private Event nextHeroe;

    public HeaderFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_discover_header, container, false);
        textviewsContainer = view.findViewById(R.id.textviews_container);
        imageView = view.findViewById(R.id.header_imageview);
        eventTitleTextview = view.findViewById(R.id.event_title_textview);
        eventDateTextview = view.findViewById(R.id.event_date_textview);

        MLProxy.getInstance().getHeroes(new AGProxy.AGProxyCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> response) {
                // A null or empty list is handled like an error: default image and both texts
                // hidden.
                if (response == null || response.size() == 0) {
                    ImageLoader.getInstance().displayImage("http://api.city-events.example/images/large/default_header.jpg", imageView);
                    eventTitleTextview.setVisibility(View.GONE);
                    eventDateTextview.setVisibility(View.GONE);
                }
                else {
                    heroes = new ArrayList<>(response);

                    if (heroes.size() > 0) {
                        heroe = heroes.get(0);

                        if (heroe != null) {
                            eventTitleTextview.setVisibility(View.VISIBLE);
                            eventTitleTextview.setText(heroe.title);

                            ImageLoader.getInstance().displayImage(heroe.imageUrl, imageView);

                            // An id of 0 leaves the date line as laid out, and the click handler
                            // ignores taps for such a hero.
                            if (heroe.id != 0) {
                                eventDateTextview.setVisibility(View.VISIBLE);

                                // The date is chosen by case. A parent hero uses its parent date
                                // string. More than one sub-event defers the date to
                                // bindNextEventDetail. Zero or one sub-event uses the hero's own
                                // start as a full date.
                                if (heroe.isParent()) {
                                    nextHeroe = null;
                                    eventDateTextview.setText(heroe.getParentDateString(getContext()));
                                }
                                // more than one
                                else if (heroe.events.size() > 1) {
                                    // No date is set here; it appears only if getNext finds an
                                    // event and its fetch answers.
                                    getNextEventDetail();

                                // only one or no events
                                } else if (heroe.events.size() == 0 || heroe.events.size() == 1) {
                                    nextHeroe = null;
                                    eventDateTextview.setText(AGUtils.toFullDateString(heroe.start, Event.timeZone()));
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                ImageLoader.getInstance().displayImage("http://api.city-events.example/images/large/default_header.jpg", imageView);
                Log.e(TAG, "get heroes error " + error);
                eventTitleTextview.setVisibility(View.GONE);
                eventDateTextview.setVisibility(View.GONE);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps go through when no hero has loaded or its id is non-zero. With heroe null,
                // gotoHeroe opens nothing.
                if (heroe == null || heroe.id != 0) {
                    gotoHeroe();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*==============//
      Clicks events  //
    //==============*/
    private void gotoHeroe() {
        // No next date loaded: open the hero itself
        if (heroe != null && nextHeroe == null) {
            startEventDetailActivity(heroe);
        }

        // Test if there is a next date
        if (nextHeroe != null) {
            startEventDetailActivity(nextHeroe);
        }
    }

    private void getNextEventDetail() {
        // A null result skips the fetch and leaves nextHeroe null, so taps then open the hero
        // itself.
        nextHeroe = heroe.getNext(heroe.events);
        if (nextHeroe != null) {
            MLProxy.getInstance().getEvent(nextHeroe, new AGProxy.AGProxyCallback<Event>() {
                @Override
                public void onSuccess(Event response) {
                    if (response == null) {
                        // Falling back to the hero keeps nextHeroe non-null for binding, and a tap
                        // then opens the hero.
                        nextHeroe = heroe;
                    } else {
                        nextHeroe = response;
                    }

                    bindNextEventDetail();
                }

                @Override
                public void onError(ServiceError error) {
                    Log.e(TAG, "getEvent error " + error.errorDescription);
                    nextHeroe = heroe;
                    bindNextEventDetail();
                }
            });
        }
    }

    private void startEventDetailActivity(Event event) {
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        // The event travels to the detail screen as a JSON string extra.
        intent.putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event));
        // The request code marks the result of this detail screen for the hosting activity.
        getActivity().startActivityForResult(intent, EventDetailActivity.EVENT_DETAIL_REQUEST_CODE);

    }

    private void bindNextEventDetail() {
        // The fetch can answer after the fragment is detached; resources are read through the
        // activity, so binding is skipped then.
        if (getActivity() == null) return;
        eventTitleTextview.setText(nextHeroe.title);
        ImageLoader.getInstance().displayImage(nextHeroe.imageUrl, imageView);

        // Get last sub event
        Event lastHeroe = heroe.getLast(heroe.events);
        // The date line reads from the next event's start to the last sub-event's end, both as
        // short dates in Event.timeZone() inside the range_to string. If there is no last
        // sub-event, the line is left unchanged.
        if (lastHeroe != null) {
            eventDateTextview.setText(String.format(getActivity().getResources().getString(R.string.range_to),
                    AGUtils.toShortRangeDateString(nextHeroe.start, Event.timeZone()),
                    AGUtils.toShortRangeDateString(lastHeroe.end, Event.timeZone())
            ));
        }
    }
}
