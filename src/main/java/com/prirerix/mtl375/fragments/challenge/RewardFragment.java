/*
 * Fetches the current reward through MLProxy once the view exists and uses a host-supplied
 * listener to show or hide this fragment. onCreateView inflates the layout and blanks the texts.
 * It wires the close button to hide the fragment, and wires a tap anywhere else on the view to log
 * an analytics event and open the rewards URL. onViewCreated starts checkForReward. Its success or
 * error callback stores the reward (null on error) and calls refresh, which either shows and fills
 * the views or hides the fragment. setListener must be called before the fetch answers or close is
 * tapped, because show and hide call the listener directly.
 */
package com.prirerix.mtl375.fragments.challenge;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.Reward;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Fragment showing current month Reward, if it exists
 */
public class RewardFragment extends Fragment {

    // widgets
    private AppCompatImageView imageView;
    private AppCompatTextView hintTextView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView nameTextView;
    private AppCompatImageButton closeButton;

    private View view;

    /**
     * Last fetched reward; a failed fetch leaves it null, which refresh treats the same as no
     * reward for the month.
     */
    private Reward reward;

    /**
     * Supplied only through setListener; the fragment never looks up its host itself.
     */
    private RewardFragmentListener listener;

    public void setListener(RewardFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reward, container, false);

        imageView = view.findViewById(R.id.background_imageview);
        hintTextView = view.findViewById(R.id.hint_textview);
        titleTextView = view.findViewById(R.id.title_textview);
        nameTextView = view.findViewById(R.id.name_textview);
        closeButton = view.findViewById(R.id.close_button);

        // clear data
        hintTextView.setText("");
        titleTextView.setText("");
        nameTextView.setText("");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.OPEN_MONTH_REWARD, "Open");

                String url = getString(R.string.rewards_url);
                AGUtils.openURL(url, RewardFragment.this);

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkForReward();
    }

    /**
     * Public so the host can fetch again; each answer overwrites reward and reruns refresh.
     */
    public void checkForReward() {

        MLProxy.getInstance().getReward(new AGProxy.AGProxyCallback<Reward>() {
            @Override
            public void onSuccess(Reward response) {
                reward = response;
                refresh();

            }

            @Override
            public void onError(ServiceError error) {
                // An error is handled as "no reward": refresh then hides the fragment instead of
                // showing any error.
                reward = null;
                refresh();
            }
        });

    }

    private void refresh() {
        if (reward != null) {
            show();

            nameTextView.setText(reward.name);
            hintTextView.setText(reward.hint);
            // Formats reward_title with the current month name from AGUtils, then lowercases the
            // whole result, including the template's own text.
            titleTextView.setText(getString(R.string.reward_title, AGUtils.getCurrentMonthString(getContext())).toLowerCase());

            // Universal Image Loader fetches the image asynchronously and sets it on the
            // background view when it arrives.
            ImageLoader.getInstance().displayImage(reward.imageUrl, imageView);
        } else {
            // The name is set to the "no" string before the fragment is hidden, so stale reward
            // text does not remain in the view.
            nameTextView.setText(R.string.no);
            hide();
        }
    }

    private void hide() {
        listener.hideRewardFragment();
    }

    private void show() {
        listener.showRewardFragment();
    }

    public interface RewardFragmentListener {
        void hideRewardFragment();
        void showRewardFragment();
    }
}
