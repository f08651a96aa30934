package com.prirerix.mtl375.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ca.belnonia.aglib.utils.LocationHelper;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.fragments.challenge.onboarding.ChallengeOnboardingPhoneFragment;
import com.prirerix.mtl375.fragments.permissions.CheckinLocationPermissionFragment;
import com.prirerix.mtl375.fragments.permissions.PermissionFragmentListener;

/**
 * Shown once, the first time the challenges tab opens: asks for location access (needed to check
 * in; skipped when already granted), then for a phone number, then closes over the challenges tab.
 */
public class ChallengeOnboardingActivity extends AppCompatActivity implements ChallengeOnboardingPhoneFragment.PhoneFragmentListener, PermissionFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_onboarding);

        if (savedInstanceState == null) {
            if (LocationHelper.hasPermission()) {
                showPhoneFragment();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, new CheckinLocationPermissionFragment())
                        .commit();
            }
        }
    }

    private void showPhoneFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new ChallengeOnboardingPhoneFragment())
                .commit();
    }

    /**
     * Granted or not, the onboarding moves on to the phone step; a grant starts the location
     * updates.
     */
    @Override
    public void onPermissionFragmentDone(boolean granted) {
        if (granted) {
            LocationHelper.init(this);
        }
        showPhoneFragment();
    }

    @Override
    public void onPhoneFragmentFinished() {
        finish();
    }
}
