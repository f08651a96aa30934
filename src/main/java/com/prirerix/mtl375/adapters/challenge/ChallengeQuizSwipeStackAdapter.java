/*
 * Shows one true-or-false quiz card per Challenge for a stacked, swipeable card view that reads
 * cards through this BaseAdapter. getView inflates or reuses a card, hides both answer labels and
 * fills in the question text and its formatted points. The activity passed in supplies both the
 * layout inflater and the string resources.
 */
package com.prirerix.mtl375.adapters.challenge;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.views.MLBoldTextView;
import com.prirerix.mtl375.views.MLRobotoBoldTextView;

import java.util.ArrayList;
import java.util.List;

public class ChallengeQuizSwipeStackAdapter extends BaseAdapter {
    private List<Challenge> quizzes = new ArrayList<>();
    private AppCompatActivity context;
    private Challenge quiz;

    public ChallengeQuizSwipeStackAdapter(List<Challenge> quizzes, AppCompatActivity ctx) {
        // The adapter keeps its own copy, so later changes to the caller's list do not change the
        // count or the items it reports.
        this.quizzes = new ArrayList<>(quizzes);
        this.context = ctx;
    }

    @Override
    public int getCount() {
        return quizzes.size();
    }

    @Override
    public Challenge getItem(int position) {
        return quizzes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is an earlier card being reused, so every view below must be
        // reset rather than assumed blank.
        if(convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.adapter_challenges_quiz_swipe_stack, parent, false);
        }

        AppCompatTextView quizTextTextview = convertView.findViewById(R.id.quiz_text_textview);
        MLRobotoBoldTextView quizPointsTextview = convertView.findViewById(R.id.quiz_points_textview);
        MLBoldTextView quizAnswerFalseTextView = convertView.findViewById(R.id.quiz_answer_false_textview);
        MLBoldTextView quizAnswerTrueTextView = convertView.findViewById(R.id.quiz_answer_true_textview);

        // Both answer labels start fully transparent on every bind, because a reused card may
        // still carry the alpha left on it while it showed an earlier item.
        quizAnswerFalseTextView.setAlpha(0);
        quizAnswerTrueTextView.setAlpha(0);

        // The field is overwritten on each call, so it only ever holds the item bound most
        // recently.
        quiz = quizzes.get(position);

        // When the item or its question is null, the text views are left as they were.
        if(quiz != null && quiz.question != null) {
            quizTextTextview.setText(quiz.question.text);
            quizPointsTextview.setText(String.format(context.getResources().getString(R.string.points_string), quiz.question.points));
        }

        return convertView;
    }
}
