/*
 * Inflates a card with one button and wires its click: the click logs a discover action to
 * Analytics, then calls the listener if one has been set. The listener is read only when the
 * button is clicked, so setListener may come before or after onCreateView.
 */
package com.prirerix.mtl375.fragments.discover.challenges;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;

/**
 * Discover card that introduces the challenges until their onboarding is done; its button hands
 * over to the listener.
 */
public class GetStartedFragment extends Fragment {

    private AppCompatButton getStartedButton;
    private View view;
    private GetStartedFragmentListener mListener;

    public interface GetStartedFragmentListener {
        void onGetStartedButtonClicked();
    }

    /**
     * Replaces any earlier listener; passing null turns the button into a log-only action.
     */
    public void setListener(GetStartedFragmentListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_get_started, container, false);
        getStartedButton = view.findViewById(R.id.get_started_button);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged on every click, even when no listener is set.
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.CHALLENGE, "Get started");
                if (mListener != null) mListener.onGetStartedButtonClicked();
            }
        });
        return view;
    }
}
