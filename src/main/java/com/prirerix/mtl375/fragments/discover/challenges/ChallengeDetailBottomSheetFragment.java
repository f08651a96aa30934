/*
 * Shows one challenge in a bottom-sheet dialog: its type, points, image, title, district, distance
 * and completion state, plus a small fixed map framing the challenge point, the user's last known
 * position and, for Visit challenges with a polygon location, that polygon. The caller sets the
 * challenge, and optionally a listener, before showing the sheet. onCreateView binds the views and
 * adds a child map fragment. onViewCreated wires the buttons, renders through refresh, asks for
 * the map after the first layout, and registers for location updates; each update recomputes the
 * challenge distance and renders again until onDetach unregisters. A successful check-in marks the
 * challenge completed and replaces this sheet with a new one.
 */
package com.prirerix.mtl375.fragments.discover.challenges;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.DirectionsBottomSheetFragment;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.GeoJSON;
import com.prirerix.mtl375.utils.MLUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChallengeDetailBottomSheetFragment extends BottomSheetDialogFragment implements OnMapReadyCallback, LocationHelper.OnLocationChangedListener {
    private static final String TAG = ChallengeDetailBottomSheetFragment.class.getSimpleName();
    private ChallengeDetailListener listener;
    private AppCompatTextView challengeTypeTextView;
    private AppCompatTextView pointsTextView;
    private AppCompatImageButton closeButton;
    private ImageView imageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView districtTextView;
    private AppCompatTextView pointsTextViewLarge;
    private AppCompatButton directionsButton;
    private AppCompatButton seePointsButton;
    private AppCompatTextView distanceTextView;
    /**
     * Must be set before the sheet can be tapped: refresh and onMapReady skip a null challenge,
     * but the check-in and directions handlers read it without a check.
     */
    private Challenge challenge;
    private View challengeCompletedContainer;
    private View checkinContainer;
    private View mapContainer;
    private AppCompatButton checkinButton;
    private ProgressBar progressBar;
    private View view;
    /**
     * Set on the first check-in tap so more taps are ignored while a request is in flight. It is
     * cleared on error and for types that can't check in. It stays set on success because this
     * sheet is then dismissed.
     */
    private boolean checkinInProgress = false;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    @Override
    public void onLocationChanged(LatLng coord) {
        // Skips the update when detached, since refresh needs getContext for its strings.
        if (getActivity() != null) {
            if (challenge != null) {
                challenge.updateDistance(coord);
            }
            refresh();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onViewCreated, so the singleton LocationHelper stops
        // holding and calling this fragment.
        LocationHelper.getInstance().removeListener(this);
    }

    public void setListener(ChallengeDetailListener listener) {
        this.listener = listener;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_challenge_bottom_sheet, container, false);
        challengeTypeTextView = view.findViewById(R.id.challenge_type_textview);
        pointsTextView = view.findViewById(R.id.points_textview);
        closeButton = view.findViewById(R.id.close_button);
        imageView = view.findViewById(R.id.imageView);
        titleTextView = view.findViewById(R.id.title_textview);
        districtTextView = view.findViewById(R.id.district_textview);
        pointsTextViewLarge = view.findViewById(R.id.points_textview_large);
        directionsButton = view.findViewById(R.id.directions_button);
        seePointsButton = view.findViewById(R.id.see_points_button);
        distanceTextView = view.findViewById(R.id.distance_textview);
        challengeCompletedContainer = view.findViewById(R.id.challenge_completed_container);
        checkinContainer = view.findViewById(R.id.checkin_container);
        mapContainer = view.findViewById(R.id.map_container);
        checkinButton = view.findViewById(R.id.checkin_button);
        progressBar = view.findViewById(R.id.progress_bar);

        // The map goes into map_container through the child fragment manager, so it is created and
        // destroyed together with this sheet.
        mapFragment = new SupportMapFragment();
        FragmentTransaction transaction =  getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map_container, mapFragment).commit();
        
        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkinInProgress) {
                    return;
                } else {
                    checkinInProgress = true;
                    progressBar.setVisibility(View.VISIBLE);
                    // The label is saved so every outcome below can put it back, and it is blanked
                    // while the progress bar shows.
                    final CharSequence text = checkinButton.getText();
                    checkinButton.setText("");

                    // Only Visit and Event challenges can be checked in. Any other type resets the
                    // flag, the label and the progress bar right away.
                    if (challenge.type == Challenge.ChallengeType.Visit) {
                        MLProxy.getInstance().checkInVisit(challenge, new AGProxy.AGProxyCallback<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                checkinButton.setText(text);
                                onCheckInCompleted();
                            }

                            @Override
                            public void onError(ServiceError error) {
                                // Restores the button so the user can try again.
                                checkinInProgress = false;
                                checkinButton.setText(text);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else if (challenge.type == Challenge.ChallengeType.Event) {
                        MLProxy.getInstance().checkInEvent(challenge, new AGProxy.AGProxyCallback<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                checkinButton.setText(text);
                                onCheckInCompleted();
                            }

                            @Override
                            public void onError(ServiceError error) {
                                checkinInProgress = false;
                                checkinButton.setText(text);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        checkinInProgress = false;
                        checkinButton.setText(text);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        seePointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the sheet, then has the host open the challenges screen; the cast
                // assumes the host activity is MainActivity.
                ChallengeDetailBottomSheetFragment.this.dismiss();
                ((MainActivity) ChallengeDetailBottomSheetFragment.this.getActivity()).onChallengesButtonClicked();
            }
        });

        return view;
    }

    /**
     * Marks the challenge completed in memory, tells the listener, then, while still attached,
     * opens a new sheet for the same challenge so refresh shows the completed container. The new
     * sheet gets no listener, so later completions from it are not reported.
     */
    private void onCheckInCompleted() {
        challenge.completed = true;

        if (listener != null) {
            listener.onChallengeCompleted();
        }
        
        // Reopen the sheet so it shows the completed state
        if (getActivity() == null) return;
        // The new sheet goes on the activity's fragment manager rather than this sheet's child
        // manager, so it stays up after the dismiss below.
        ChallengeDetailBottomSheetFragment bottomSheetFragment = new ChallengeDetailBottomSheetFragment();
        bottomSheetFragment.setChallenge(challenge);
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
        dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDirectionsBottomSheet();
            }
        });

        // The first render uses whatever distance the challenge already holds; the location
        // listener registered below updates it afterwards.
        refresh();

        // Request the map only once the container has been laid out
        mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // newLatLngBounds with padding, used in onMapReady, needs a map that has been laid
                // out, which is why the request waits for layout.
                mapFragment.getMapAsync(ChallengeDetailBottomSheetFragment.this);
                // The listener removes itself after the first pass, so the map is requested only
                // once and not on every later layout.
                mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        LocationHelper.getInstance().addOnLocationChangedListener(this);
        Analytics.onScreen(ChallengeDetailBottomSheetFragment.class.getSimpleName());
    }

    /**
     * Copies the challenge into the views and sets what is visible; it does nothing when there is
     * no challenge. It runs on view creation and on every location change, so each step must be
     * safe to repeat. A null district hides its label, a distance not yet computed hides the
     * distance label, and a challenge with no coordinate hides both the directions button and the
     * map.
     */
    private void refresh() {
        if (challenge != null) {
            challengeTypeTextView.setText(challenge.type.toString(getContext()));
            pointsTextView.setText(challenge.getPointsString(getContext()));
            // Clears the old picture first, because refresh runs again on each location change and
            // the image is loaded again asynchronously each time.
            imageView.setImageDrawable(null);
            String url = challenge.getImageUrl();
            if (url != null) {
                ImageLoader.getInstance().displayImage(url, imageView);
            } else {
                imageView.setImageResource(R.drawable.event_placeholder);
            }
            titleTextView.setText(challenge.getTitle());

            String district = challenge.getDistrict();
            if (district == null) {
                districtTextView.setVisibility(View.GONE);
            } else {
                districtTextView.setVisibility(View.VISIBLE);
                districtTextView.setText(district);
            }

            // The large label is the same points string with a plus sign in front; for a points
            // string of "50", it reads "+50".
            pointsTextViewLarge.setText("+" + challenge.getPointsString(getContext()));
            if (challenge.distance != null) {
                distanceTextView.setVisibility(View.VISIBLE);
                distanceTextView.setText(challenge.getLongDistanceString(getContext()));
            } else {
                distanceTextView.setVisibility(View.GONE);
            }

            // A completed challenge swaps the check-in container for the completed container and
            // hides the small points label; the other branch reverses all three.
            if (challenge.completed) {
                challengeCompletedContainer.setVisibility(View.VISIBLE);
                checkinContainer.setVisibility(View.GONE);
                pointsTextView.setVisibility(View.GONE);
            } else {
                pointsTextView.setVisibility(View.VISIBLE);
                challengeCompletedContainer.setVisibility(View.GONE);
                checkinContainer.setVisibility(View.VISIBLE);
            }

            if (challenge.getLatLng() == null) {
                directionsButton.setVisibility(View.GONE);
                mapContainer.setVisibility(View.GONE);
            } else {
                directionsButton.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.VISIBLE);
            }
            
            // The button can be shown but disabled; checkInAvailable alone decides whether it can
            // be tapped.
            if (challenge.checkInAvailable()) {
                checkinButton.setEnabled(true);
            } else {
                checkinButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        
        if (challenge != null) {
            LatLng coord = challenge.getLatLng();
            if (coord != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(coord);
                if (LocationHelper.getInstance().getLastKnownCoordinate() != null) {
                    builder.include(LocationHelper.getInstance().getLastKnownCoordinate());
                }

                if (challenge.type == Challenge.ChallengeType.Visit && challenge.visit != null) {
                    // Only polygon locations are drawn. Their vertices are added to the bounds so
                    // the whole shape fits on screen, not just the marker point.
                    if (challenge.visit.location.type == GeoJSON.LocationType.Polygon) {
                        googleMap.addPolygon(new PolygonOptions()
                                .addAll(challenge.visit.location.getUnBonMachouillageDeGEOJson())
                                .strokeColor(getResources().getColor(R.color.green_discover_for_you))
                                .fillColor(getResources().getColor(R.color.green_discover_transparent)));

                        for (LatLng c: challenge.visit.location.getUnBonMachouillageDeGEOJson()) {
                            builder.include(c);
                        }
                        builder.build();
                    }
                }

                LatLngBounds bounds = builder.build();
                // The padding value 15 is passed through AGUtils.toPixels before it reaches the
                // camera update.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) AGUtils.toPixels(getContext(), 15)));

                // Gestures, the my-location button and the compass are turned off, so the map
                // works only as a picture inside the sheet.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);

                int resId = MLUtils.randomMarker(getContext());
                googleMap.addMarker(new MarkerOptions()
                        .position(coord)
                        .icon(BitmapDescriptorFactory.fromResource(resId))
                        .title(challenge.getTitle()));

                // setMyLocationEnabled throws a SecurityException without location permission, so
                // the blue dot is turned on only when fine or coarse location is granted.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        }
    }

    /**
     * Does nothing when the challenge has no coordinate; refresh also hides the button in that
     * case. The directions sheet goes on the child fragment manager.
     */
    private void showDirectionsBottomSheet() {
        if (challenge.getLatLng() != null) {
            DirectionsBottomSheetFragment bottomSheetDialogFragment = new DirectionsBottomSheetFragment();
            bottomSheetDialogFragment.setDestination(challenge.getLatLng().latitude, challenge.getLatLng().longitude);
            bottomSheetDialogFragment.setChallenge(challenge);
            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
        }
    }

    /**
     * Tells the host that a check-in made from this sheet succeeded; onCheckInCompleted calls it
     * before the sheet is replaced.
     */
    public interface ChallengeDetailListener {
        void onChallengeCompleted();
    }
}
