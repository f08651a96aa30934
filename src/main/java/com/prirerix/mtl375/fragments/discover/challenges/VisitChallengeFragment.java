/*
 * Shows a visit challenge card with its points, title and image, plus either the distance to the
 * place or a check-in button. refresh redraws the card when a challenge is set, when the view is
 * created, and when LocationHelper reports a new position, which first updates the challenge's
 * distance. Checking in sends a request through MLProxy, then marks the challenge completed,
 * notifies the owning DiscoverFragment and opens the challenge detail sheet. The other buttons
 * open the detail or directions sheets. setDiscoverFragment must be called before a check-in
 * succeeds or the detail sheet reports completion.
 */
package com.prirerix.mtl375.fragments.discover.challenges;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.android.gms.maps.model.LatLng;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.DirectionsBottomSheetFragment;
import com.prirerix.mtl375.fragments.discover.DiscoverFragment;
import com.prirerix.mtl375.models.dto.Challenge;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VisitChallengeFragment extends Fragment implements LocationHelper.OnLocationChangedListener {

    private Challenge challenge;
    private View view;
    private DiscoverFragment discoverFragment;

    private AppCompatButton checkinButton;
    private AppCompatButton viewButton;
    private AppCompatButton directionsButton;
    private AppCompatTextView titleTextView;
    private AppCompatTextView distanceTextView;
    private AppCompatTextView pointsTextView;
    private ProgressBar progressBar;
    private View checkinButtonContainer;
    private ImageView imageView;
    /**
     * True while a check-in request is pending, so further taps on the button are ignored until it
     * succeeds or fails.
     */
    private boolean checkinInProgress = false;

    /**
     * May be called before the view exists; refresh() then waits for onViewCreated.
     */
    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
        refresh();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_visit_challenge, container, false);
        pointsTextView = view.findViewById(R.id.points_textview);
        titleTextView = view.findViewById(R.id.challenge_name_textview);
        distanceTextView = view.findViewById(R.id.distance_textview);
        imageView = view.findViewById(R.id.imageView);
        checkinButton = view.findViewById(R.id.checkin_button);
        viewButton = view.findViewById(R.id.view_challenge_button);
        directionsButton = view.findViewById(R.id.directions_button);
        progressBar = view.findViewById(R.id.progress_bar);
        checkinButtonContainer = view.findViewById(R.id.checkin_button_container);


        // Only these two clicks are wired here; the check-in listener is set in onViewCreated.
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.CHALLENGE, "Show more");
                showChallengeDetailBottomSheet();
            }
        });

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectionsBottomSheet();
            }
        });
        return view;
    }

    private void showDirectionsBottomSheet() {
        // The directions sheet opens only when the challenge has coordinates; without them a tap
        // does nothing. It is shown on the child fragment manager, so it belongs to this card.
        if (this.challenge.getLatLng() != null) {
            DirectionsBottomSheetFragment bottomSheetDialogFragment = new DirectionsBottomSheetFragment();
            bottomSheetDialogFragment.setDestination(challenge.getLatLng().latitude, challenge.getLatLng().longitude);
            bottomSheetDialogFragment.setChallenge(challenge);
            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
        // The listener is registered on every view creation and removed in onDestroyView. Each
        // update recomputes the distance and redraws the card.
        LocationHelper.getInstance().addOnLocationChangedListener(this);

        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a second request while one is pending. The button's label is kept
                // in text and blanked so the progress bar shows in its place, and both callbacks
                // put it back.
                if (!checkinInProgress) {
                    checkinInProgress = true;
                    progressBar.setVisibility(View.VISIBLE);
                    final CharSequence text = checkinButton.getText();
                    checkinButton.setText("");
                    MLProxy.getInstance().checkInVisit(challenge, new AGProxy.AGProxyCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            // A success that arrives after the fragment is detached is dropped
                            // here, before any view or the activity is used.
                            if (!isAdded()) return;
                            onCheckInCompleted();
                            checkinInProgress = false;
                            checkinButton.setText(text);
                            progressBar.setVisibility(View.GONE);
                            Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.CHALLENGE, "I'm here");
                        }

                        @Override
                        public void onError(ServiceError error) {
                            // On failure the card only returns to its state before the tap, so the
                            // user can try again, and the challenge stays uncompleted.
                            checkinInProgress = false;
                            checkinButton.setText(text);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

    }

    private void onCheckInCompleted() {
        // The flag is set on the object passed to setChallenge, so other code holding that same
        // object sees the challenge as completed.
        challenge.completed = true;
        discoverFragment.onChallengeCompleted();

        ChallengeDetailBottomSheetFragment bottomSheetFragment = new ChallengeDetailBottomSheetFragment();
        bottomSheetFragment.setChallenge(challenge);
        // Unlike the other sheets, this one is shown on the activity's fragment manager rather
        // than this fragment's child manager.
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * Redraws the card from the challenge. It does nothing until a challenge is set and the view
     * exists.
     */
    private void refresh() {
        if (challenge != null && view != null) {
            pointsTextView.setText(challenge.getPointsString(getContext()));
            titleTextView.setText(challenge.visit.title);
            // checkInAvailable decides the layout. When it is true, the check-in container shows,
            // the distance line reads the "here" string and directions are hidden. When it is
            // false, directions replace the check-in container, and the distance line shows the
            // formatted distance or is hidden when none is known.
            checkinButton.setEnabled(challenge.checkInAvailable());
            if (challenge.checkInAvailable()) {
                distanceTextView.setVisibility(View.VISIBLE);
                distanceTextView.setText(R.string.ici);
                directionsButton.setVisibility(View.GONE);
                checkinButtonContainer.setVisibility(View.VISIBLE);

            } else {
                distanceTextView.setVisibility(View.VISIBLE);
                directionsButton.setVisibility(View.VISIBLE);
                checkinButtonContainer.setVisibility(View.GONE);
                if (challenge.distance != null) {
                    distanceTextView.setVisibility(View.VISIBLE);
                    distanceTextView.setText(AGUtils.toDistanceString(challenge.distance, true, getContext()));
                } else {
                    distanceTextView.setVisibility(View.GONE);
                }
            }


            // The placeholder is set first so it shows while the image loads, and it stays when
            // the visit has no image URL.
            imageView.setImageResource(R.drawable.event_placeholder);
            if (challenge.visit.imageUrl != null) {
                ImageLoader.getInstance().displayImage(challenge.visit.imageUrl, imageView);
            }

        }

    }

    private void showChallengeDetailBottomSheet() {
        ChallengeDetailBottomSheetFragment bottomSheetDialogFragment = new ChallengeDetailBottomSheetFragment();
        // Completion reported by the detail sheet is passed on to the owner.
        bottomSheetDialogFragment.setListener(new ChallengeDetailBottomSheetFragment.ChallengeDetailListener() {
            @Override
            public void onChallengeCompleted() {
                discoverFragment.onChallengeCompleted();
            }
        });
        bottomSheetDialogFragment.setChallenge(challenge);
        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    public void setDiscoverFragment(DiscoverFragment discoverFragment) {
        this.discoverFragment = discoverFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so a destroyed view stops receiving
        // location updates.
        LocationHelper.getInstance().removeListener(this);
    }

    @Override
    public void onLocationChanged(LatLng coord) {
        // The distance is updated before refresh so the card shows the new value. With no
        // challenge set yet, refresh returns without drawing.
        if (challenge != null) {
            challenge.updateDistance(coord);
        }
        refresh();
    }
}
