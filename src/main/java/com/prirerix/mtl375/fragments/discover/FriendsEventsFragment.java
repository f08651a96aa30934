/*
 * Shows a horizontal list of events that friends attend, above a header with up to three friend
 * avatars and a line of names. refresh waits for the database to be ready, reads the friend events
 * and deduplicates them through the events manager. When any events remain, it gathers the unique
 * friends, binds the header and list, and asks the listener to show the container; otherwise it
 * asks the listener to hide it. refresh runs from onViewCreated and can be called again by the
 * host. The events and friends fields are shared, so getFriends must run before bindHeader.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.DiscoverEventAdapter;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.Friend;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FriendsEventsFragment extends Fragment {
    private static final String TAG = FriendsEventsFragment.class.getSimpleName();

    /**
     * Optional host callback; show and hide check it for null.
     */
    private FriendsFragmentListener mListener;

    private DiscoverEventAdapter mAdapter;
    /**
     * Reloaded from the database on every refresh.
     */
    private List<Event> parentsEvents=new ArrayList<>();
    /**
     * Deduplicated friend events; both the adapter and the friend list are built from it.
     */
    private List<Event> events=new ArrayList<>();
    /**
     * Unique friends, cleared and rebuilt on each refresh. Their order follows first appearance
     * across events, which decides the three avatars and names shown.
     */
    private List<Friend> friends=new ArrayList<>();
    private RecyclerView mRecyclerView;

    private LinearLayout facebookHeaderContainer;
    private RoundedImageView facebookIcon1st;
    private RoundedImageView facebookIcon2nd;
    private RoundedImageView facebookIcon3rd;
    private AppCompatTextView facebookNames;

    public interface FriendsFragmentListener {
        void onShowFriendsContainer();
        void onHideFriendsContainer();
    }

    public FriendsEventsFragment() {}

    public void setListener(FriendsFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_friends_participate, container, false);

        facebookHeaderContainer = view.findViewById(R.id.facebook_header_container);
        facebookIcon1st = view.findViewById(R.id.facebook_icon_1st);
        facebookIcon2nd = view.findViewById(R.id.facebook_icon_2nd);
        facebookIcon3rd = view.findViewById(R.id.facebook_icon_3rd);
        facebookNames = view.findViewById(R.id.facebook_names);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // Tells the RecyclerView that adapter content changes do not alter its own size.
        mRecyclerView.setHasFixedSize(true);
        // Events scroll sideways, in list order and not reversed.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }


    public void refresh() {
        // All reads happen inside the ready callback, so the database is not touched before it is
        // ready. The log line below can therefore print before the callback runs.
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback() {
            @Override
            public void onReadyCallback(MLDatabase database) {
                parentsEvents = MLDatabase.getInstance().getParentEvents();
                List<Event> friendEvents = MLDatabase.getInstance().getFriendEvents();

                // Get the events uniques
                events = new ArrayList<>(MLEventsManager.getInstance().getUniqEvents(friendEvents));

                // getFriends must come before bind because bindHeader reads friends.
                if (events.size() > 0) {
                    getFriends();
                    bind();

                    show();
                }
                else {
                    // The header and list keep whatever an earlier refresh bound; only the
                    // listener is told to hide.
                    hide();

                }
            }
        });
        Log.i(TAG, "refresh");
    }

    private void bind() {
        bindHeader();
        bindList();
    }


    /**
     * Picks a layout by friend count. With zero friends the header is hidden. One, two or three
     * friends each get an icon and a names string. More than three shows three icons plus the
     * count of the rest.
     */
    private void bindHeader() {
        if (friends.size() == 0) {
            facebookHeaderContainer.setVisibility(View.GONE);

        }
        else {
            facebookHeaderContainer.setVisibility(View.VISIBLE);

            if (friends.size() == 1) {
                // A friend with no image URL has the icon slot hidden rather than shown empty.
                if (friends.get(0).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(0).imageUrl, facebookIcon1st);
                    facebookIcon1st.setVisibility(View.VISIBLE);
                }
                else {
                    facebookIcon1st.setVisibility(View.GONE);
                }
                facebookIcon2nd.setVisibility(View.GONE);
                facebookIcon3rd.setVisibility(View.GONE);

                facebookNames.setText(String.format(getResources().getString(R.string.event_detail_facebook_singlelike), friends.get(0).firstName));
            }
            else if (friends.size() == 2) {
                // Slots are made visible first and then hidden one by one where there is no image
                // URL. This resets any slot hidden on an earlier refresh.
                facebookIcon1st.setVisibility(View.VISIBLE);
                facebookIcon2nd.setVisibility(View.VISIBLE);

                if (friends.get(0).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(0).imageUrl, facebookIcon1st);
                }
                else {
                    facebookIcon1st.setVisibility(View.GONE);
                }

                if (friends.get(1).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(1).imageUrl, facebookIcon2nd);
                }
                else {
                    facebookIcon2nd.setVisibility(View.GONE);
                }
                facebookIcon3rd.setVisibility(View.GONE);

                facebookNames.setText(String.format(getResources().getString(R.string.event_detail_facebook_twolike), friends.get(0).firstName, friends.get(1).firstName));
            }
            else if (friends.size() >= 3) {
                facebookIcon1st.setVisibility(View.VISIBLE);
                facebookIcon2nd.setVisibility(View.VISIBLE);
                facebookIcon3rd.setVisibility(View.VISIBLE);

                if (friends.get(0).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(0).imageUrl, facebookIcon1st);
                }
                else {
                    facebookIcon1st.setVisibility(View.GONE);
                }

                if (friends.get(1).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(1).imageUrl, facebookIcon2nd);
                }
                else {
                    facebookIcon2nd.setVisibility(View.GONE);
                }

                if (friends.get(2).imageUrl != null) {
                    ImageLoader.getInstance().displayImage(friends.get(2).imageUrl, facebookIcon3rd);
                }
                else {
                    facebookIcon3rd.setVisibility(View.GONE);
                }

                // Exactly three friends use the three-name string; more use the string that also
                // takes a count.
                if (friends.size() == 3) {
                    facebookNames.setText(String.format(
                            getResources().getString(R.string.discover_facebook_friend_three),
                            friends.get(0).firstName,
                            friends.get(1).firstName,
                            friends.get(2).firstName
                    ));
                }
                else {
                    // With five friends, othersCount is 5 - 3 = 2, passed as the fourth format
                    // argument.
                    int othersCount = friends.size() - 3;
                    facebookNames.setText(String.format(
                            getResources().getString(R.string.discover_facebook_friend_more),
                            friends.get(0).firstName,
                            friends.get(1).firstName,
                            friends.get(2).firstName,
                            othersCount
                    ));
                }
            }
        }
    }

    private void bindList() {
        // A new adapter is built over the current events on every bind. The host activity must be
        // an AppCompatActivity, or the cast throws.
        mAdapter = new DiscoverEventAdapter(events, (AppCompatActivity) getActivity());
        mAdapter.setFragment(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Friends across all events are added only when isInList reports them absent, so one friend at
     * several events appears once. The list is rebuilt from the current events on each refresh.
     */
    private void getFriends() {
        friends.clear();
        // Every event must carry a non-null friends list. isInList decides duplicates, so the
        // first copy of a friend wins.
        for(Event event : events) {
            for (Friend friend : event.friends) {
                if (!friend.isInList(friends)) {
                    friends.add(friend);
                }
            }
        }

        // Logs the count and the JSON form of the deduplicated friends.
        Log.i(TAG, "Friends size " + friends.size() + " " + new Gson().toJson(friends));
    }

    public void show() {
        if (mListener != null) {
            mListener.onShowFriendsContainer();
        }

        // Posted to the view's queue so it runs after the current work. It then requests layout
        // and reattaches mAdapter, so the list redraws with the newest adapter.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.requestLayout();
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    public void hide() {
        if (mListener != null) {
            mListener.onHideFriendsContainer();
        }
    }

}
