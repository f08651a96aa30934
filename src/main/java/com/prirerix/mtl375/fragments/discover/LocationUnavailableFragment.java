/*
 * Shows a message screen with a button that asks the host to start the location permissions flow.
 * The click goes through startPermissionsActivity, which casts the hosting activity to
 * MainActivity, so this fragment must be attached to a MainActivity.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.MainActivity;

public class LocationUnavailableFragment extends Fragment {
    private AppCompatButton button;
    private View view;

    public LocationUnavailableFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_location_unavailable, container, false);
        button = view.findViewById(R.id.turn_on_location_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPermissionsActivity();
            }
        });
        return view;
    }

    /**
     * The cast is needed because onStartPermissionsActivity is declared on MainActivity, not on
     * the base activity type.
     */
    private void startPermissionsActivity () {
        ((MainActivity)getActivity()).onStartPermissionsActivity();
    }
}
