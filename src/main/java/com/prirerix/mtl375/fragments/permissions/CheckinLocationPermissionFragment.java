/*
 * A check-in screen that asks for location access. It inflates a layout with a skip button and a
 * request button; the request button asks the system for fine and coarse location. The hosting
 * activity must implement PermissionFragmentListener, which onAttach enforces. That activity
 * learns the outcome through onPermissionFragmentDone, either straight from a skip tap or after
 * the system answers. Each outcome is also logged to Analytics as Skip, Granted or Denied.
 */
package com.prirerix.mtl375.fragments.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;

public class CheckinLocationPermissionFragment extends Fragment {
    private View view;
    private AppCompatButton laterButton;
    private AppCompatButton requestPermissionButton;

    private PermissionFragmentListener mListener;

    /**
     * Request code sent with the permission request; onRequestPermissionsResult does not read
     * requestCode, so any result delivered to this fragment is handled as the location answer.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 84;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_checkin_location_permission, container, false);
        laterButton = view.findViewById(R.id.later_button);
        requestPermissionButton = view.findViewById(R.id.request_button);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skipping reports false to the host without showing any system dialog.
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.USER_LOCATION, "Skip");
                mListener.onPermissionFragmentDone(false);
            }
        });
        requestPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                request();
            }
        });

        Analytics.onScreen(CheckinLocationPermissionFragment.class.getSimpleName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here means a host that does not implement the interface fails as soon as the
        // fragment is attached, not on a later button tap.
        if (context instanceof PermissionFragmentListener) {
            mListener = (PermissionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PermissionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is no longer attached to it.
        mListener = null;
    }

    private void request() {
        // Calling the fragment's own requestPermissions routes the system answer back to this
        // fragment's onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        // Only the first entry is read, which is fine location because it is listed first in
        // request. An empty array, as when the request is interrupted, counts as denied. For
        // example, fine denied with coarse granted gives false.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (granted) {
            Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.USER_LOCATION, "Granted");
        } else {
            Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.USER_LOCATION, "Denied");
        }

        mListener.onPermissionFragmentDone(granted);
    }
}
