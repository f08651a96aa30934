/*
 * Shows a static onboarding screen: the class only inflates its layout and has no listener, state
 * or input handling of its own.
 */
package com.prirerix.mtl375.fragments.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;

public class FirstOnboardingFragment extends Fragment {
    public FirstOnboardingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first_onboarding, container, false);
    }
}
