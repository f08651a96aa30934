/*
 * Shows one Event challenge as a card: points, title, either a check-in button or a distance with
 * a directions button, and the linked event's image. setChallenge stores the challenge and, once
 * MLDatabase is ready, loads the event named by challenge.eventId and renders again. refresh draws
 * nothing until both the challenge and the event are set. Location updates, registered in
 * onViewCreated and removed in onDetach, recompute the distance and render again. A check-in, or a
 * completion in the detail sheet opened by the view button, is reported to the DiscoverFragment
 * given through setDiscoverFragment.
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
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.DirectionsBottomSheetFragment;
import com.prirerix.mtl375.fragments.discover.DiscoverFragment;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.utils.MLDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EventChallengeFragment extends Fragment implements LocationHelper.OnLocationChangedListener {
    /**
     * Used without a null check on check-in success and in the detail sheet's listener, so it must
     * be set before either can happen.
     */
    private DiscoverFragment discoverFragment;
    private AppCompatTextView pointsTextView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView distanceTextView;
    private Event event;
    private ImageView imageView;
    private Challenge challenge;
    private AppCompatButton checkinButton;
    private View checkinContainer;
    private AppCompatButton viewButton;
    private AppCompatButton directionsButton;
    private ProgressBar progressBar;
    private View view;
    /**
     * Blocks repeated taps while a check-in request is pending. Unlike the detail sheet, this card
     * stays on screen, so the flag is cleared on success as well as on error.
     */
    private boolean checkinInProgress = false;

    public void setDiscoverFragment(DiscoverFragment f) {
        this.discoverFragment = f;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;

        // The lookup waits for the database to be ready. When no event matches eventId, event is
        // cleared and refresh is not called, so nothing is drawn again for that challenge.
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback() {
            @Override
            public void onReadyCallback(MLDatabase database) {
                Event e = database.getEvent(challenge.eventId);
                if (e == null) {
                    event = null;
                } else {
                    // For a plain event, show its next scheduled program instead
                    if (e.getEventType() == Event.EventType.Event) {
                        e = database.getNextProgram(e);
                    }
                    event = e;
                    refresh();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_event_challenge, container, false);
        pointsTextView = view.findViewById(R.id.points_textview);
        titleTextView = view.findViewById(R.id.challenge_name_textview);
        distanceTextView = view.findViewById(R.id.distance_textview);
        imageView = view.findViewById(R.id.imageView);
        checkinButton = view.findViewById(R.id.checkin_button);
        viewButton = view.findViewById(R.id.view_challenge_button);
        checkinContainer = view.findViewById(R.id.checkin_container);
        directionsButton = view.findViewById(R.id.directions_button);
        progressBar = view.findViewById(R.id.progress_bar);

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChallengeDetailBottomSheet();
            }
        });
        
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDirectionsBottomSheet();
            }
        });

        return view;
    }

    private void showDirectionsBottomSheet() {
        if (challenge.getLatLng() != null) {
            DirectionsBottomSheetFragment bottomSheetDialogFragment = new DirectionsBottomSheetFragment();
            bottomSheetDialogFragment.setDestination(challenge.getLatLng().latitude, challenge.getLatLng().longitude);
            bottomSheetDialogFragment.setChallenge(challenge);
            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On the first pass this draws nothing if the database callback has not yet set event.
        refresh();
        LocationHelper.getInstance().addOnLocationChangedListener(this);

        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkinInProgress) {
                    return;
                } else {
                    checkinInProgress = true;
                    progressBar.setVisibility(View.VISIBLE);
                    final CharSequence text = checkinButton.getText();
                    checkinButton.setText("");
                    // Only the event check-in call is made here, whatever the challenge type.
                    MLProxy.getInstance().checkInEvent(challenge, new AGProxy.AGProxyCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            // A response that arrives after the fragment was removed is dropped,
                            // since onCheckInCompleted needs getActivity and the views.
                            if (!isAdded()) return;
                            onCheckInCompleted();
                            checkinInProgress = false;
                            checkinButton.setText(text);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(ServiceError error) {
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
        challenge.completed = true;
        discoverFragment.onChallengeCompleted();

        ChallengeDetailBottomSheetFragment bottomSheetFragment = new ChallengeDetailBottomSheetFragment();
        bottomSheetFragment.setChallenge(challenge);
        // Opens the detail sheet on the activity's fragment manager to show the completed state.
        // That sheet gets no listener, because the DiscoverFragment was already told above.
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * When check-in is available, only the check-in button shows. Otherwise the distance and
     * directions button show, and the distance is hidden again while it is still null. The
     * placeholder image is set on every pass and replaced by an asynchronous load only when the
     * event has an image URL.
     */
    private void refresh() {
        if (challenge == null || event == null) {
            return;
        }

        pointsTextView.setText(challenge.getPointsString(getContext()));
        titleTextView.setText(challenge.getTitle());

        checkinButton.setEnabled(challenge.checkInAvailable());
        if (challenge.checkInAvailable()) {
            distanceTextView.setVisibility(View.GONE);
            checkinButton.setVisibility(View.VISIBLE);
            directionsButton.setVisibility(View.GONE);
        } else {
            distanceTextView.setVisibility(View.VISIBLE);
            checkinButton.setVisibility(View.GONE);
            directionsButton.setVisibility(View.VISIBLE);

            if (challenge.distance != null) {
                distanceTextView.setVisibility(View.VISIBLE);
                distanceTextView.setText(AGUtils.toDistanceString(challenge.distance, true, getContext()));
            } else {
                distanceTextView.setVisibility(View.GONE);
            }
        }
        
        imageView.setImageResource(R.drawable.event_placeholder);
        if (event.imageUrl != null) {
            ImageLoader.getInstance().displayImage(event.imageUrl, imageView);
        }
    }

    private void showChallengeDetailBottomSheet() {
        ChallengeDetailBottomSheetFragment bottomSheetDialogFragment = new ChallengeDetailBottomSheetFragment();
        // Completion inside the sheet is sent to the DiscoverFragment, the same as a check-in made
        // from this card.
        bottomSheetDialogFragment.setListener(new ChallengeDetailBottomSheetFragment.ChallengeDetailListener() {
            @Override
            public void onChallengeCompleted() {
                discoverFragment.onChallengeCompleted();
            }
        });
        bottomSheetDialogFragment.setChallenge(challenge);
        // The sheet goes on the child fragment manager, so it is tied to this fragment.
        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocationHelper.getInstance().removeListener(this);
    }

    @Override
    public void onLocationChanged(LatLng coord) {
        // The distance is updated even before the event loads; refresh then returns early and the
        // new value shows on the next render.
        if (challenge != null) {
            challenge.updateDistance(coord);
        }
        refresh();
    }
}
