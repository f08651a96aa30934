package com.prirerix.mtl375.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.fragments.permissions.LocationPermissionFragment;
import com.prirerix.mtl375.fragments.permissions.PermissionFragmentListener;

/**
 * This activity is launched when some permissions must be granted.
 */
public class PermissionsActivity extends AppCompatActivity implements PermissionFragmentListener {

    private LocationPermissionFragment locationPermissionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // add rather than replace: the container is empty when this activity is first created.
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            locationPermissionsFragment = new LocationPermissionFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, locationPermissionsFragment)
                    .commit();
        }

        Analytics.onScreen(PermissionsActivity.class.getSimpleName());
    }

    @Override
    public void onPermissionFragmentDone(boolean granted) {
        finish();
    }
}
