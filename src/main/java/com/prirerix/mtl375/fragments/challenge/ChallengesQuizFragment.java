/*
 * Runs a true/false quiz as a stack of swipeable cards. onViewCreated calls refresh, which loads
 * challenges from MLProxy, keeps only Survey ones without repeats, drops those whose question was
 * already posted, and feeds the rest to the swipe stack. A right swipe or the true button means
 * Vrai; a left swipe or the false button means Faux. The answer is posted with the device
 * location. On success it is checked against the question's answers, correct points are added to a
 * running total, and the listener is told the result. A failed post forgets the question code so
 * the next refresh offers it again.
 */
package com.prirerix.mtl375.fragments.challenge;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.challenge.ChallengeQuizSwipeStackAdapter;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.ChallengeQuiz;
import com.prirerix.mtl375.models.dto.ChallengeQuizAnswer;
import com.prirerix.mtl375.models.dto.UserAnswer;
import com.prirerix.mtl375.views.MLBoldTextView;
import com.prirerix.mtl375.views.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import link.fls.swipestack.SwipeStack;

public class ChallengesQuizFragment extends Fragment {

	private static final String TAG = ChallengesQuizFragment.class.getSimpleName();

	private View view;

	/**
	 * May be null; every call on it is guarded, so without a listener results are simply not
	 * shown.
	 */
	private ChallengesQuizFragmentListener mListener;

	private FrameLayout progressOverlay;
	private SwipeStack swipeStack;
	private ChallengeQuizSwipeStackAdapter swipeStackAdapter;
	private MLBoldTextView quizNumberTextView;
	private RelativeLayout quizCompletedContainer;
	private RelativeLayout quizContainer;
	private AppCompatButton trueButton;
	private AppCompatButton falseButton;

	private List<Challenge> challenges = new ArrayList<>();
	/**
	 * Set from the list size on the first successful load only, then lowered by one on each swipe.
	 */
	private int challengesCount = 0;
	/**
	 * Running total of the points won since the parent last reloaded the account, which already
	 * counts the earlier ones.
	 */
	private int pointsCount = 0;
	/**
	 * The value of the last swipe.
	 */
	private UserAnswer.AnswerValue userAnswerValue;
	/**
	 * Makes sure only the first non-empty load sets the question counter; later refreshes return
	 * fewer cards but keep the running count.
	 */
	private boolean firstLoading = true;
	/**
	 * Question codes whose answer has been sent or is in flight, matched by
	 * filterRemainingChallenges against question.code, not the challenge code.
	 */
	private List<String> postedChallengesCodes = new ArrayList<>();


	public interface ChallengesQuizFragmentListener {
		void onHideQuizAnswerContainer();

		void onShowQuizAnswerContainer(Challenge challenge, boolean isCorrect, int pointsCount);
	}

	public ChallengesQuizFragment() {

	}

	public void setListener(ChallengesQuizFragmentListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Clears only the total; posted codes and the question counter are kept.
	 */
	public void resetPointsCount() {
		pointsCount = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_challenges_quiz, container, false);
		progressOverlay = view.findViewById(R.id.progress_overlay);

		quizContainer = view.findViewById(R.id.quiz_container);
		quizCompletedContainer = view.findViewById(R.id.quiz_completed_container);
		quizNumberTextView = view.findViewById(R.id.quiz_number_textview);
		falseButton = view.findViewById(R.id.button_false);
		trueButton = view.findViewById(R.id.button_true);

		swipeStack = view.findViewById(R.id.quiz_swipe_stack);

		trueButton.setOnClickListener(quizAnswerChoiceListener);
		falseButton.setOnClickListener(quizAnswerChoiceListener);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs here rather than in onCreateView's caller because every view field is assigned by
		// the time onViewCreated fires.
		refresh();
	}

	/**
	 * Reads the label from whichever card is on top now, so the stack must have a top view when
	 * called.
	 */
	private TextView getTrueTextView() {
		return swipeStack.getTopView().findViewById(R.id.quiz_answer_true_textview);
	}

	private TextView getFalseTextView() {
		return swipeStack.getTopView().findViewById(R.id.quiz_answer_false_textview);
	}

	/**
	 * The decrement runs inside the posted Runnable, so it happens when the UI queue runs it, not
	 * at swipe time. Example: with 3 left, a swipe sets 2 and formats the plural pattern for 2.
	 */
	private void updateQuestionsNumberTextView() {
		quizNumberTextView.post(new Runnable() {
			@Override
			public void run() {
				challengesCount--;
				String quizNumbers = "%1$d question";
				// These English patterns are used only when the fragment has no activity;
				// otherwise the plural resource replaces them.
				if (challengesCount > 1) quizNumbers = "%1$d questions";
				if (getActivity() != null) {
					quizNumbers = getActivity().getResources().getQuantityString(R.plurals.quizzes_number, challengesCount);
				}
				quizNumberTextView.setText(String.format(quizNumbers, challengesCount));
			}
		});
	}

	private void show() {
		ViewHelper.expandSection(quizContainer);
		ViewHelper.collapseSection(quizCompletedContainer);
	}

	private void hide() {
		ViewHelper.collapseSection(quizContainer);
		ViewHelper.collapseSection(quizCompletedContainer);
	}

	/**
	 * Disables both buttons so no second answer can be triggered while challenges load or an
	 * answer is posted.
	 */
	private void showProgress() {
		ViewHelper.expandSection(progressOverlay);
		trueButton.setEnabled(false);
		falseButton.setEnabled(false);
	}

	private void hideProgress() {
		ViewHelper.collapseSection(progressOverlay);
		trueButton.setEnabled(true);
		falseButton.setEnabled(true);
	}

	private void completed() {
		ViewHelper.collapseSection(quizContainer);
		ViewHelper.expandSection(quizCompletedContainer);
	}

	private void hideAnswerContainer() {
		if (mListener != null) {
			mListener.onHideQuizAnswerContainer();
		}
	}

	/**
	 * Does nothing when detached, since the adapter needs the activity and the callbacks touch
	 * views.
	 */
	public void refresh() {
		if (getActivity() != null) {
			showProgress();
			MLProxy.getInstance().getChallenges(new AGProxy.AGProxyCallback<List<Challenge>>() {
				@Override
				public void onSuccess(List<Challenge> response) {
					AGLog.i(TAG, "get all challenges " + response.size());
					hideProgress();
					// getting Quiz Challenges
					challenges = new ArrayList<>(getQuizChallenges(response));
					// filter the already posted quizzes
					challenges = new ArrayList<>(filterRemainingChallenges());
					// The stack is reset before a new adapter is set, so no card from the previous
					// list stays.
					if (swipeStack != null)
						swipeStack.resetStack();


					// An empty result, whether from no Survey challenges or all posted, shows the
					// completed container instead of the quiz.
					if (challenges.size() > 0) {
						swipeStackAdapter = new ChallengeQuizSwipeStackAdapter(challenges, (AppCompatActivity) getActivity());
						swipeStack.setAdapter(swipeStackAdapter);
						swipeStack.setListener(swipeStackListener);
						swipeStack.setSwipeProgressListener(swipeProgressListener);
						// store quizzes number
						if (firstLoading && (getActivity() != null)) {
							challengesCount = challenges.size();
							String quizNumbers = getActivity().getResources().getQuantityString(R.plurals.quizzes_number, challenges.size());
							quizNumberTextView.setText(String.format(quizNumbers, challenges.size()));
							firstLoading = false;
						}
						show();
					} else {
						completed();
					}
				}

				@Override
				public void onError(ServiceError error) {
					AGLog.cr(TAG, "Error on getChallenges " + error.toString());
					// On a load error both containers are collapsed, leaving neither the quiz nor
					// the completed view.
					hideProgress();
					hide();
				}
			});
		}
	}

	/**
	 * The sign of progress picks the label. For example, -0.4 (toward the left) sets the false
	 * label to 0.4 and hides the true one, while +0.7 sets the true label to 0.7. Exactly 0 leaves
	 * both as they were.
	 */
	private SwipeStack.SwipeProgressListener swipeProgressListener = new SwipeStack.SwipeProgressListener() {
		@Override
		public void onSwipeStart(int position) {
			Log.i(TAG, "swipe start " + position);
		}

		@Override
		public void onSwipeProgress(int position, float progress) {
			Log.i(TAG, "swipe progress " + progress);
			float absoluteProgress = Math.abs(progress);
			if (progress < 0.0) {
				if (swipeStackAdapter != null) {
					getFalseTextView().setAlpha(absoluteProgress);
					getTrueTextView().setAlpha(0.0f);
				}
			} else if (progress > 0.0) {
				if (swipeStackAdapter != null) {
					getFalseTextView().setAlpha(0.0f);
					getTrueTextView().setAlpha(absoluteProgress);
				}
			}
		}

		// Each label fades from the alpha it had at release to 0 over 300 ms, and fillAfter keeps
		// it at 0. The view alpha is set to 1 first because an AlphaAnimation combines with the
		// view's own alpha, and without the reset the start value would be scaled twice.
		@Override
		public void onSwipeEnd(int position) {
			// fade out both answer labels
			Float falseTextViewAlpha = getFalseTextView().getAlpha();
			Float trueTextViewAlpha = getTrueTextView().getAlpha();

			AlphaAnimation mAnimationFalsetv = new AlphaAnimation(falseTextViewAlpha, 0.0f);
			mAnimationFalsetv.setDuration(300);
			mAnimationFalsetv.setStartOffset(0);
			mAnimationFalsetv.setFillAfter(true);
			getFalseTextView().setAlpha(1.0f);
			getFalseTextView().startAnimation(mAnimationFalsetv);

			AlphaAnimation mAnimationTruetv = new AlphaAnimation(trueTextViewAlpha, 0.0f);
			mAnimationTruetv.setDuration(300);
			mAnimationTruetv.setStartOffset(0);
			mAnimationTruetv.setFillAfter(true);
			getTrueTextView().setAlpha(1.0f);
			getTrueTextView().startAnimation(mAnimationTruetv);
		}
	};

	/**
	 * position is an index into challenges, the same list the adapter was built from, so it maps
	 * each card to its challenge.
	 */
	private SwipeStack.SwipeStackListener swipeStackListener = new SwipeStack.SwipeStackListener() {

		@Override
		public void onViewSwipedToLeft(int position) {
			AGLog.d(TAG, "Swipe Left " + position);
			updateQuestionsNumberTextView();
			userAnswerValue = UserAnswer.AnswerValue.Faux;
			viewSwiped(position, userAnswerValue);
		}

		@Override
		public void onViewSwipedToRight(int position) {
			AGLog.d(TAG, "Swipe Right " + position);
			updateQuestionsNumberTextView();
			userAnswerValue = UserAnswer.AnswerValue.Vrai;
			viewSwiped(position, userAnswerValue);
		}

		@Override
		public void onStackEmpty() {

		}
	};

	/**
	 * The buttons do not post directly. They trigger the same swipe animation, so the answer goes
	 * through swipeStackListener exactly as a hand swipe does.
	 */
	private View.OnClickListener quizAnswerChoiceListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (swipeStack != null && swipeStackAdapter.getCount() != 0) {
				if (view.getId() == R.id.button_false) {
					swipeStack.swipeTopViewToLeft();
				} else if (view.getId() == R.id.button_true) {
					swipeStack.swipeTopViewToRight();
				}
			} else {
				Log.d(TAG, "Swipestack adapter is empty");
			}
		}
	};

	/**
	 * Progress is shown before posting, which disables the buttons until the outcome is handled.
	 * The single answer is wrapped in a list because postAnswer and UserAnswer take several
	 * values.
	 */
	private void viewSwiped(int position, UserAnswer.AnswerValue answerValue) {
		showProgress();
		List<UserAnswer.AnswerValue> userAnswers = new ArrayList<>();
		userAnswers.add(answerValue);
		postAnswer(challenges.get(position), userAnswers);
	}

	/**
	 * Nothing is sent when the challenge has no question. The code is recorded before the request,
	 * so a refresh during the request already skips this question.
	 */
	private void postAnswer(final Challenge challenge, final List<UserAnswer.AnswerValue> answerValues) {
		if (challenge.question != null) {
			// store code of posted challenges
			postedChallengesCodes.add(challenge.question.code);

			UserAnswer userAnswer = new UserAnswer();
			// The payload carries the challenge code, its question code and the current location.
			userAnswer.code = challenge.code;
			userAnswer.question = challenge.question.code;
			userAnswer.latitude = LocationHelper.getLatitude();
			userAnswer.longitude = LocationHelper.getLongitude();
			for (UserAnswer.AnswerValue answerValue : answerValues)
				userAnswer.answer.add(answerValue);

			AGLog.d(TAG, "Quiz: " + new Gson().toJson(challenge) + " Answer: " + new Gson().toJson(userAnswer));

			MLProxy.getInstance().postSurveyAnswer(userAnswer, new AGProxy.AGProxyCallback<Void>() {
				@Override
				public void onSuccess(Void response) {
					AGLog.d(TAG, "postSurveyAnswer success ");
					boolean correct;
					// A question with no answers is treated as having no right answer; the
					// listener only hides its panel and no points are added.
					if (challenge.question.answers.size() > 0) {
						if (mListener != null) {
							// Only the first answer value is checked. Points build up across
							// questions: a correct 2-point answer and then a correct 3-point one
							// report 2 and then 5.
							correct = isAnswerCorrect(challenge, answerValues.get(0));

							if (correct) {
								pointsCount += challenge.question.points;
							}
							mListener.onShowQuizAnswerContainer(challenge, correct, pointsCount);
						}
					} else {
						hideAnswerContainer();
					}
				}

				@Override
				public void onError(ServiceError error) {
					AGLog.cr(TAG, "postSurveyAnswer error " + error.errorDescription);
					// not posted after all, so a later refresh offers the question again
					postedChallengesCodes.remove(challenge.question.code);
					hideAnswerContainer();
					hideProgress();
					DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
				}
			});
		}
	}

	/**
	 * Returns the correct flag of the first answer whose code equals the string form of
	 * answerValue. It returns false when no code matches, so unmatched answers never earn points.
	 */
	private boolean isAnswerCorrect(Challenge challenge, UserAnswer.AnswerValue answerValue) {
		for (ChallengeQuizAnswer answer : challenge.question.answers) {
			if (answer.code.equals(answerValue.toString()))
				return answer.correct;
		}

		return false;
	}

	/**
	 * Keeps input order and the first of any challenges that isInList reports as already kept.
	 */
	public List<Challenge> getQuizChallenges(List<Challenge> challenges) {
		List<Challenge> quizChallenges = new ArrayList<>();
		for (Challenge challenge : challenges) {
			if (challenge.type == Challenge.ChallengeType.Survey && !challenge.isInList(quizChallenges)) {
				quizChallenges.add(challenge);
			}
		}
		return quizChallenges;
	}

	/**
	 * Filters the challenges field, not an argument. With nothing posted it returns that same
	 * list, and refresh copies the result into a new ArrayList.
	 */
	public List<Challenge> filterRemainingChallenges() {
		List<Challenge> result;
		if (postedChallengesCodes.size() == 0) {
			result = challenges;
		} else {
			result = new ArrayList<>();
			for (Challenge challenge : challenges) {
				if (!postedChallengesCodes.contains(challenge.question.code)) {
					result.add(challenge);
				}
			}
		}
		return result;
	}

	/**
	 * Appends five challenges built in code to challenges, all sharing one true and one false
	 * answer object. Four share the question code quiz-hebdo-question-6, so posting any of them
	 * makes filterRemainingChallenges drop all four.
	 */
	private void fillFakeQuizzes() {
		// fake true and false answer response
		ChallengeQuizAnswer trueAnswer = new ChallengeQuizAnswer();
		trueAnswer.code = "vrai";
		trueAnswer.text = "Frai";
		trueAnswer.correct = true;
		ChallengeQuizAnswer falseAnswer = new ChallengeQuizAnswer();
		falseAnswer.code = "faux";
		falseAnswer.text = "Faux";
		falseAnswer.correct = false;
		// quiz
		ChallengeQuiz question = new ChallengeQuiz();
		question.code = "quiz-hebdo-question-4";
		question.text = "Jacques Cartier est le fondateur de Montréal.";
		question.points = 2;
		question.explanation = "C'est paul de Chomeday, sieur de Maisonneuve, qui a fondé Montréal";
		question.answers.add(trueAnswer);
		question.answers.add(falseAnswer);
		// challenge quiz
		Challenge challenge1 = new Challenge();
		challenge1.code = "defi-quiz-hebdo-question-4";
		challenge1.question = question;
		challenges.add(challenge1);

		ChallengeQuiz question1 = new ChallengeQuiz();
		question1.code = "quiz-hebdo-question-5";
		question1.text = "Jeanne Mance est considérée comme cofondatrice de Montréal.";
		question1.points = 3;
		question1.explanation = "C'est paul de Chomeday, sieur de Maisonneuve, qui a fondé Montréal";
		question1.answers.add(trueAnswer);
		question1.answers.add(falseAnswer);
		// challenge quiz
		Challenge challenge_1 = new Challenge();
		challenge_1.code = "defi-quiz-hebdo-question-5";
		challenge_1.question = question1;
		challenges.add(challenge_1);

		ChallengeQuiz question2 = new ChallengeQuiz();
		question2.code = "quiz-hebdo-question-6";
		question2.text = "Question numéro 6";
		question2.points = 2;
		question2.explanation = "C'est paul de Chomeday, sieur de Maisonneuve, qui a fondé Montréal";
		question2.answers.add(trueAnswer);
		question2.answers.add(falseAnswer);
		// challenge quiz
		Challenge challenge_2 = new Challenge();
		challenge_2.code = "defi-quiz-hebdo-question-55";
		challenge_2.question = question2;
		challenges.add(challenge_2);

		ChallengeQuiz question3 = new ChallengeQuiz();
		question3.code = "quiz-hebdo-question-6";
		question3.text = "Question numéro 7";
		question3.points = 2;
		question3.explanation = "C'est paul de Chomeday, sieur de Maisonneuve, qui a fondé Montréal";
		question3.answers.add(trueAnswer);
		question3.answers.add(falseAnswer);
		// challenge quiz
		Challenge challenge_3 = new Challenge();
		challenge_3.code = "defi-quiz-hebdo-question-55";
		challenge_3.question = question3;
		challenges.add(challenge_3);

		ChallengeQuiz question4 = new ChallengeQuiz();
		question4.code = "quiz-hebdo-question-6";
		question4.text = "Question numéro 8";
		question4.points = 2;
		question4.explanation = "C'est paul de Chomeday, sieur de Maisonneuve, qui a fondé Montréal";
		question4.answers.add(trueAnswer);
		question4.answers.add(falseAnswer);
		// challenge quiz
		Challenge challenge_4 = new Challenge();
		challenge_4.code = "defi-quiz-hebdo-question-55";
		challenge_4.question = question4;
		challenges.add(challenge_4);

		ChallengeQuiz question5 = new ChallengeQuiz();
		question5.code = "quiz-hebdo-question-6";
		question5.text = "Question numéro 9";
		question5.points = 2;
		question5.explanation = "C'est paul de Chomeday, sieur de Maisonneuve, qui a fondé Montréal";
		question5.answers.add(trueAnswer);
		question5.answers.add(falseAnswer);
		// challenge quiz
		Challenge challenge_5 = new Challenge();
		challenge_5.code = "defi-quiz-hebdo-question-55";
		challenge_5.question = question5;
		challenges.add(challenge_5);
	}
}
