/*
 * Lists the visit challenges returned by the server and keeps their distances current as the
 * device moves. refresh fetches all challenges, keeps the visit ones and builds a new adapter each
 * time. Tapping a row opens a detail bottom sheet, and completing the challenge there calls
 * refresh again. The fragment registers for location updates in onViewCreated and unregisters in
 * onDetach. Each update recomputes the distance of the current list and redraws it.
 */
package com.prirerix.mtl375.fragments.challenge;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.android.gms.maps.model.LatLng;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.challenge.ChallengesAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.discover.challenges.ChallengeDetailBottomSheetFragment;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.views.WrappingLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class ChallengesListFragment extends Fragment implements LocationHelper.OnLocationChangedListener {

    private static final String TAG = ChallengesListFragment.class.getSimpleName();
    private View view;
    private RecyclerView recyclerView;
    private RelativeLayout visitChallengesContainer;
    private RelativeLayout completedContainer;
    private ChallengesAdapter adapter;
    /**
     * Starts empty so location updates that arrive before the first load have nothing to update.
     * Each successful refresh replaces it.
     */
    private List<Challenge> visitChallenges = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_challenges_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));
        visitChallengesContainer = view.findViewById(R.id.visit_challenges_container);
        completedContainer = view.findViewById(R.id.no_challenge_container);

        // Called here and also by the parent's refresh, so the list can be fetched twice when the
        // screen opens.
        refresh();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LocationHelper.getInstance().addOnLocationChangedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocationHelper.getInstance().removeListener(this);
    }

    public void refresh() {
        MLProxy.getInstance().getChallenges(new AGProxy.AGProxyCallback<List<Challenge>>() {
            @Override
            public void onSuccess(List<Challenge> response) {
                // A new adapter and listener are built on every successful fetch and replace the
                // previous adapter on the recycler view.
                visitChallenges = MLDatabase.getInstance().filterVisitChallenges(response);
                adapter = new ChallengesAdapter(getContext(), new ChallengesAdapter.ChallengesAdapterListener() {
                    @Override
                    public void onChallengeClicked(Challenge challenge) {
                        ChallengeDetailBottomSheetFragment fragment = new ChallengeDetailBottomSheetFragment();
                        fragment.setListener(new ChallengeDetailBottomSheetFragment.ChallengeDetailListener() {
                            @Override
                            public void onChallengeCompleted() {
                                // Completing a challenge in the sheet fetches the list again, so
                                // the completed challenge's row reflects the new state.
                                refresh();
                            }
                        });
                        fragment.setChallenge(challenge);
                        fragment.show(getChildFragmentManager(), fragment.getTag());
                        Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.OPEN_CHALLENGE_VISIT, "Open");
                    }
                });
                adapter.setChallenges(visitChallenges);
                recyclerView.setAdapter(adapter);

                // An empty visit list shows the no-challenge container in place of the list. A
                // fetch error below does the same.
                if (visitChallenges.size() == 0) {
                    visitChallengesContainer.setVisibility(View.GONE);
                    completedContainer.setVisibility(View.VISIBLE);
                } else {
                    visitChallengesContainer.setVisibility(View.VISIBLE);
                    completedContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.e(TAG,"getChallenges error " + error);
                visitChallengesContainer.setVisibility(View.GONE);
                completedContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onLocationChanged(LatLng coord) {
        // Updates the Challenge objects held by the adapter. The adapter stays null until the
        // first successful fetch, so before that only the loop runs.
        for (Challenge c : visitChallenges) {
            c.updateDistance(coord);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
