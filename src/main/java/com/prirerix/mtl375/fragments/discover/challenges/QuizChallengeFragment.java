/*
 * Shows the quiz challenge card inside the discover screen and handles its two buttons. The quiz
 * button logs an analytics event and hands navigation to the hosting MainActivity. The close
 * button asks the server to dismiss the quiz and tells the owning DiscoverFragment that the
 * challenge is done. The owner must call setChallenge, and may call setDiscoverFragment, before
 * the close button is tapped.
 */
package com.prirerix.mtl375.fragments.discover.challenges;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.discover.DiscoverFragment;
import com.prirerix.mtl375.models.dto.Challenge;

public class QuizChallengeFragment extends Fragment {

    private AppCompatButton goToQuizButton;
    private View view;
    private DiscoverFragment discoverFragment;
    private Challenge challenge;
    private AppCompatImageButton closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_discover_quiz, container, false);
        goToQuizButton = view.findViewById(R.id.go_to_quiz_button);
        goToQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.QUIZ, "See questions");
                ((MainActivity)getActivity()).onChallengesButtonClicked();
            }
        });
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dismiss request uses the code of the challenge given through setChallenge.
                // The close analytics event is recorded only once the server confirms, and a
                // failure is ignored.
                MLProxy.getInstance().dismissQuiz(challenge.code, new AGProxy.AGProxyCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.QUIZ, "Close cell");
                    }

                    @Override
                    public void onError(ServiceError error) {

                    }
                });
                // This runs right after the request is sent, without waiting for its result, so
                // the owner treats the card as completed whatever the outcome. With no owner set,
                // a tap only sends the request.
                if (discoverFragment != null) {
                    discoverFragment.onChallengeCompleted();
                }
            }
        });
        return view;
    }

    public void setDiscoverFragment(DiscoverFragment discoverFragment) {
        this.discoverFragment = discoverFragment;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }


}
