/*
 * Builds the screen in onCreate, then waits for MLDatabase to report ready before filling the
 * points block, so the layout appears first and the numbers follow. The database hands over its
 * PointsConfig, and showPoints writes one line each for visits, events and surveys, or hides the
 * whole block when that config is null.
 */
package com.prirerix.mtl375.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.PointsConfig;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.views.MLBoldTextView;

/**
 * Static "how the challenges work" screen, with the points each challenge type earns taken from
 * the server's points configuration. The close icon ends it.
 */
public class ChallengeInfoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private MLBoldTextView toolbarTitleTextView;
    private View pointsContainer;
    private AppCompatTextView visitPointsTextView;
    private AppCompatTextView eventPointsTextView;
    private AppCompatTextView quizPointsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_info);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitleTextView = findViewById(R.id.toolbar_title_textview);
        setSupportActionBar(toolbar);
        // The action bar shows no up arrow and no title. The custom title view and a close icon
        // take their place, and tapping the icon only finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.icon_close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitleTextView.setText(getResources().getString(R.string.challenge_info_title));
        toolbarTitleTextView.setVisibility(View.VISIBLE);

        pointsContainer = findViewById(R.id.points_container);
        visitPointsTextView = findViewById(R.id.visit_points_textview);
        eventPointsTextView = findViewById(R.id.event_points_textview);
        quizPointsTextView = findViewById(R.id.quiz_points_textview);

        // The views are looked up above before this is registered, because the ready callback
        // calls showPoints, which writes into them.
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback() {
            @Override
            public void onReadyCallback(MLDatabase database) {
                showPoints(database.getPointsConfig());
            }
        });
    }

    /**
     * The points block stays hidden when the configuration could not be loaded.
     */
    private void showPoints(PointsConfig config) {
        if (config != null) {
            visitPointsTextView.setText(pointsLine(Challenge.ChallengeType.Visit, config.visit));
            eventPointsTextView.setText(pointsLine(Challenge.ChallengeType.Event, config.event));
            // The quiz line is filled from the Survey type and its survey points.
            quizPointsTextView.setText(pointsLine(Challenge.ChallengeType.Survey, config.survey));
            pointsContainer.setVisibility(View.VISIBLE);
        } else {
            pointsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the type's label and a plural points phrase. For Visit worth 5 points this gives the
     * Visit label, then " : ", then the points_value form chosen for 5, with 5 as its argument.
     */
    private String pointsLine(Challenge.ChallengeType type, int points) {
        return type.toString(this) + " : " + getResources().getQuantityString(R.plurals.points_value, points, points);
    }
}
