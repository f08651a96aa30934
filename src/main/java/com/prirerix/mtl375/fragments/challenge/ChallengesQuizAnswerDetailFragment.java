/*
 * Shows the outcome panel after a quiz answer. onCreateView inflates the layout and looks up each
 * view once, so showSection and hideSection only work after it has run. For a correct answer,
 * showSection fills and shows the true panel, which holds the points won and the explanation. For
 * a wrong answer it fills and shows the false panel with the explanation only. Either way it hides
 * the other panel and logs an analytics event marked Good or Bad.
 */
package com.prirerix.mtl375.fragments.challenge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.views.MLRobotoBoldTextView;
import com.prirerix.mtl375.views.ViewHelper;

public class ChallengesQuizAnswerDetailFragment extends Fragment {
	private static final String TAG = ChallengesQuizAnswerDetailFragment.class.getSimpleName();

	private View view;

	private CircularProgressView progressView;
	private RelativeLayout trueAnswerDetailContainer;
	private RelativeLayout falseAnswerDetailContainer;
	private MLRobotoBoldTextView truePointsTextview;
	private MLRobotoBoldTextView falsePointsTextview;
	private AppCompatTextView trueDescriptionTextview;
	private AppCompatTextView falseDescriptionTextview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_challenges_quiz_answer_detail, container, false);

		progressView = view.findViewById(R.id.progress_view);
		trueAnswerDetailContainer = view.findViewById(R.id.true_answer_detail_container);
		falseAnswerDetailContainer = view.findViewById(R.id.false_answer_detail_container);
		trueDescriptionTextview = view.findViewById(R.id.true_description_textview);
		falseDescriptionTextview = view.findViewById(R.id.false_description_textview);
		truePointsTextview = view.findViewById(R.id.true_points_textview);
		falsePointsTextview = view.findViewById(R.id.false_points_textview);

		return view;
	}


	/**
	 * challenge.question must be non-null. Its points value is passed both as the plural quantity
	 * and as the format argument, so 3 points gives "+" followed by the plural text for 3. A null
	 * explanation becomes an empty string before it goes into the format string, so the text never
	 * reads "null". Only the correct branch shows points, and the false panel has no points text
	 * set here.
	 */
	public void showSection(Challenge challenge, boolean answerIsCorrect) {
		// Hands progressView to ViewHelper with 0 before either panel changes.
		ViewHelper.startAnimationThreadStuff(0, progressView);
		if (answerIsCorrect) {
			// The other panel is hidden first, so a panel left visible by an earlier call never
			// stays on screen next to the new one.
			falseAnswerDetailContainer.setVisibility(View.GONE);
			trueAnswerDetailContainer.setVisibility(View.VISIBLE);
			truePointsTextview.setText("+" + getResources().getQuantityString( R.plurals.points_value, challenge.question.points, challenge.question.points));
			trueDescriptionTextview.setText(String.format(getString(R.string.quiz_answer_true_detail),
					challenge.question.explanation != null ? challenge.question.explanation : ""));
			Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.ANSWER_QUIZ, "Good");
		} else {
			trueAnswerDetailContainer.setVisibility(View.GONE);
			falseAnswerDetailContainer.setVisibility(View.VISIBLE);
			falseDescriptionTextview.setText(String.format(getString(R.string.quiz_answer_false_detail),
					challenge.question.explanation != null ? challenge.question.explanation : ""));
			Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.ANSWER_QUIZ, "Bad");
		}
	}

	/**
	 * Hides both the true and the false container.
	 */
	public void hideSection() {
		trueAnswerDetailContainer.setVisibility(View.GONE);
		falseAnswerDetailContainer.setVisibility(View.GONE);
	}
}
