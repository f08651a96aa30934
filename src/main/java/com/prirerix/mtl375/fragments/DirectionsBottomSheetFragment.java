package com.prirerix.mtl375.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.Fidem;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.Event;

/**
 * Bottom sheet offering ways to reach a destination: walking or driving navigation, or any maps
 * app. Each choice opens an ACTION_VIEW intent with the destination coordinates and closes the
 * sheet. setDestination and one of setEvent or setChallenge are called before show().
 */
public class DirectionsBottomSheetFragment extends BottomSheetDialogFragment {

    private double latitude;
    private double longitude;
    private Event event;
    private Challenge challenge;

    private AppCompatTextView titleTextView;
    private AppCompatButton walkingButton;
    private AppCompatButton drivingButton;
    private AppCompatButton mapsButton;
    private View view;

    public void setDestination(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_directions_bottom_sheet, container, false);
        titleTextView = view.findViewById(R.id.destination_title_textview);
        walkingButton = view.findViewById(R.id.walking_button);
        drivingButton = view.findViewById(R.id.driving_button);
        mapsButton = view.findViewById(R.id.maps_button);

        titleTextView.setText(getDestinationName());

        walkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirections("google.navigation:q=" + getCoordinates() + "&mode=w", "Walking");
            }
        });
        drivingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirections("google.navigation:q=" + getCoordinates() + "&mode=d", "Driving");
            }
        });
        mapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label after the coordinates names the pin in the maps app.
                openDirections("geo:" + getCoordinates() + "?q=" + getCoordinates() + "(" + Uri.encode(getDestinationName()) + ")", "Maps");
            }
        });
        return view;
    }

    /**
     * Double.toString always writes a dot, whatever the locale, as the URIs require.
     */
    private String getCoordinates() {
        return latitude + "," + longitude;
    }

    private String getDestinationName() {
        if (event != null && event.title != null) {
            return event.title;
        } else if (challenge != null && challenge.title != null) {
            return challenge.title;
        }
        return "";
    }

    /**
     * A missing app for the URI is only logged by openURL; the sheet closes in every case.
     */
    private void openDirections(String uri, String mode) {
        if (event != null) {
            Analytics.onEvent(Analytics.Event.ACTIONS_EVENT, Analytics.PieChart.GOTO_EVENT, mode);
            Fidem.directionsEvent(event);
        }
        AGUtils.openURL(uri, this);
        dismiss();
    }
}
