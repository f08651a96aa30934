/*
 * A general location permission screen that behaves the same as the check-in one: skip reports
 * false, and request asks for fine and coarse location. It differs only in inflating
 * fragment_location_permission and logging the screen under its own class name. The host activity
 * must implement PermissionFragmentListener, checked in onAttach. It receives the result through
 * onPermissionFragmentDone, and Analytics records Skip, Granted or Denied.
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

public class LocationPermissionFragment extends Fragment {
    private View view;
    private AppCompatButton laterButton;
    private AppCompatButton requestPermissionButton;

    private PermissionFragmentListener mListener;

    /**
     * Passed with the request but not compared when the result arrives, so every result reaching
     * this fragment is treated as the location answer.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 84;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_location_permission, container, false);
        laterButton = view.findViewById(R.id.later_button);
        requestPermissionButton = view.findViewById(R.id.request_button);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A skip logs the choice and tells the host false, with no system prompt.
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

        Analytics.onScreen(LocationPermissionFragment.class.getSimpleName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast in this branch is what lets both click handlers and the result callback call
        // mListener directly.
        if (context instanceof PermissionFragmentListener) {
            mListener = (PermissionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PermissionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void request() {
        // The fragment's requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult. Fine location comes first, which the result check relies on.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        // Only grantResults[0], the fine location answer, decides the result. An empty array
        // counts as denied, so a coarse-only grant reports false.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (granted) {
            Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.USER_LOCATION, "Granted");
        } else {
            Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.USER_LOCATION, "Denied");
        }

        // The host is told the same boolean that was just logged.
        mListener.onPermissionFragmentDone(granted);
    }
}
