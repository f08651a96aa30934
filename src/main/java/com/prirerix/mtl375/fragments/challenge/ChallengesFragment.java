/*
 * Builds the challenges screen around four child fragments declared in its layout: reward, quiz,
 * quiz answer detail and challenge list. onCreateView binds views and child fragments, wires their
 * listeners and starts a once-per-second countdown to the next month. onViewCreated then
 * configures the host toolbar and calls refresh. refresh either shows only the offline notice or
 * shows the normal sections, refreshes the children and reloads the account so the points panel
 * can be filled in. A quiz answer shows the answer panel for five seconds and then displays the
 * points with the new ones added locally.
 */
package com.prirerix.mtl375.fragments.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.ChallengeInfoActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.MLAccount;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChallengesFragment extends Fragment implements RewardFragment.RewardFragmentListener {

    private static final String TAG = ChallengesFragment.class.getSimpleName();

    private View view;
    private RewardFragment rewardFragment;
    private FrameLayout networkStatusContainer;
    private FrameLayout quizContainer;
    private FrameLayout quizAnswerContainer;
    private FrameLayout challengesListContainer;
    private FrameLayout challengesInformationContainer;
    private View rewardContainer;
    private AppCompatTextView countdownTextview;
    private Toolbar toolbar;
    private ScrollView mainScrollView;
    private ChallengesQuizFragment quizFragment;
    private ChallengesListFragment challengesListFragment;
    /**
     * Read by onCreateOptionsMenu. showMenuItems and hideMenuItems change it and ask the activity
     * to rebuild the menu.
     */
    private boolean menuVisible = false;
    private ChallengesQuizAnswerDetailFragment quizAnswerFragment;
    private AppCompatTextView titleTextView;
    private AppCompatButton gotoDiscoverButton;
    private AppCompatTextView participationsTextview;
    private AppCompatTextView totalPointsTextView;
    private AppCompatTextView thisMonthPoints;
    private AppCompatTextView thisMonthTextView;
    private AppCompatTextView monthTitleTextView;
    private AppCompatButton expandButton;
    private View pointsContainer;

    /**
     * A single worker thread runs the countdown task. It computes the text off the UI thread and
     * hands the actual setText to the UI thread.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> countdown;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Writes the visibility only when it differs, so repeated refresh calls do not disturb
     * sections that are already hidden.
     */
    private void collapseSection(View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    private void expandSection(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The challenges menu is inflated only while menuVisible is true. The menu is otherwise
        // left empty.
        if (menuVisible) {
            inflater.inflate(R.menu.challenges, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.more_info) {
            Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.OPEN_CHALLENGE_INFO, "Open");
            startChallengeInfoActivity();
        }
        // The event is logged and the activity started, but the result still comes from super
        // rather than reporting the item as handled.
        return super.onOptionsItemSelected(item);
    }

    private void startChallengeInfoActivity() {
        Intent intent = new Intent(getActivity(), ChallengeInfoActivity.class);
        startActivity(intent);
    }

    public void showMenuItems() {
        menuVisible = true;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void hideMenuItems() {
        menuVisible = false;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_challenges, container, false);
        networkStatusContainer = view.findViewById(R.id.network_status_container);
        this.quizContainer = view.findViewById(R.id.quiz_fragment_container);
        this.quizAnswerContainer = view.findViewById(R.id.quiz_answer_detail_container);
        this.challengesListContainer = view.findViewById(R.id.challenges_list_fragment_container);
        this.challengesInformationContainer = view.findViewById(R.id.challenges_information_container);
        this.countdownTextview = view.findViewById(R.id.countdown_textview);
        this.participationsTextview = view.findViewById(R.id.participations_textview);
        this.rewardContainer = view.findViewById(R.id.reward_container);

        // The child fragments are declared in the layout, so they can be looked up right after
        // inflation. Each is cast to its concrete type, and a missing or different fragment fails
        // here.
        this.rewardFragment = (RewardFragment) getChildFragmentManager().findFragmentById(R.id.reward_fragment);
        this.rewardFragment.setListener(this);

        this.quizFragment = (ChallengesQuizFragment) getChildFragmentManager().findFragmentById(R.id.quiz_fragment);
        this.quizAnswerFragment = (ChallengesQuizAnswerDetailFragment) getChildFragmentManager().findFragmentById(R.id.quiz_answer_detail_fragment);
        this.challengesListFragment = (ChallengesListFragment) getChildFragmentManager().findFragmentById(R.id.challenges_list_fragment);
        this.quizFragment.setListener(new ChallengesQuizFragment.ChallengesQuizFragmentListener() {
            @Override
            public void onShowQuizAnswerContainer(final Challenge challenge, boolean isCorrect, final int points) {
                showAnswerContainer();
                if (quizAnswerFragment != null) {
                    quizAnswerFragment.showSection(challenge, isCorrect);
                }

                // Hide the answer after a short delay and show the updated points
                quizAnswerContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        hideAnswerContainer();
                        if (quizFragment != null) {
                            quizFragment.refresh();
                        }
                        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
                        int monthPoints = points;
                        int totalPoints = points;
                        if (account != null) {
                            monthPoints += account.getMonthPointsSafe();
                            totalPoints += account.getPointsSafe();
                        }
                        pointsContainer.setVisibility(View.VISIBLE);
                        totalPointsTextView.setText(Integer.toString(totalPoints));
                        // The plural form of R.plurals.chance is chosen by the month point count.
                        participationsTextview.setText(getResources().getQuantityString(R.plurals.chance, monthPoints));

                        // Zero month points shows the R.string.aucune text instead of the digit 0.
                        if (monthPoints == 0) {
                            thisMonthPoints.setText(R.string.aucune);
                        } else {
                            thisMonthPoints.setText(Integer.toString(monthPoints));
                        }
                        monthTitleTextView.setText(getString(R.string.month_challenge_title, AGUtils.getCurrentMonthString(getContext()).toLowerCase()));
                    }
                }, 5000);

            }

            @Override
            public void onHideQuizAnswerContainer() {
                collapseSection(quizAnswerContainer);
            }
        });

        toolbar = view.findViewById(R.id.toolbar);
        titleTextView = view.findViewById(R.id.toolbar_title_textview);
        titleTextView.setText(R.string.challenges_title);

        gotoDiscoverButton = view.findViewById(R.id.goto_discover_button);
        gotoDiscoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.OPEN_SCHEDULE, "Open");
                // Assumes the host activity is a MainActivity. Any other host throws
                // ClassCastException here.
                MainActivity activity = (MainActivity) getActivity();
                activity.onScheduleButtonClicked();

            }
        });


        thisMonthTextView = view.findViewById(R.id.this_month_textview);
        thisMonthPoints = view.findViewById(R.id.points_value_textview);
        totalPointsTextView = view.findViewById(R.id.year_points_textview);
        pointsContainer = view.findViewById(R.id.points_container);
        monthTitleTextView = view.findViewById(R.id.month_title_textview);

        mainScrollView = view.findViewById(R.id.main_scrollview);

        expandButton = view.findViewById(R.id.expand_button);
        // Starts hidden. hideRewardFragment shows it, and showRewardFragment hides it again.
        expandButton.setVisibility(View.GONE);
        expandButton.setText(getString(R.string.expand_button_title, AGUtils.getCurrentMonthString(getContext()).toLowerCase()));
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardFragment();
            }
        });
        // Each view schedules its own repeating task on the executor; onDestroyView cancels it.
        // The countdown starts with the view, before refresh runs.
        startCountdown();
        Analytics.onScreen(ChallengesFragment.class.getSimpleName());

        return view;
    }

    private void startCountdown() {
        // Zero initial delay makes the text appear at once. The text is then recomputed one second
        // after each run ends. The task calls getActivity() on the worker thread and skips the
        // update once the fragment is no longer attached.
        countdown = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                final String countdownString = getCountdownString();
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownTextview.setText(countdownString);
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    // Time left until the first day of next month, Montreal time
    private String getCountdownString() {
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Montreal"));
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("America/Montreal"));

        // December has no following month in the same year, so the target moves to January and the
        // year goes up by one. Any other month just goes up by one. Example: a date in December of
        // year Y gives January 1 of year Y+1.
        if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
        } else {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        }
        // The day is set to 1 before the time is read back, so a date such as the 31st cannot
        // overflow into the month after the target.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Both calendars use the same time zone, so the difference is plain milliseconds. Dividing
        // by 1000.0 gives seconds with a fraction. Example: 1.5 days left gives 129600.0 seconds.
        final long diff = cal.getTimeInMillis() - today.getTimeInMillis();
        return AGUtils.toCountdownString(getContext(), diff / 1000.0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).configureToolbar(toolbar);
        // The menu is enabled before refresh, so the info item is offered even while offline.
        showMenuItems();

        thisMonthTextView.setText(AGUtils.getCurrentMonthString(getContext()));

        // Nothing is drawn while detached. getActivity() is checked first because the parent may
        // call this from outside.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        countdown.cancel(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
        if (getActivity() != null) {
            // Offline, only the network notice is shown and the child fragments are not refreshed.
            // Online, the notice and the answer panel are hidden and the three content sections
            // are shown before the data reloads.
            if (!AGUtils.getConnectivityStatus(getContext())) {
                setupNetworkStatusContainer();
            } else {
                collapseSection(networkStatusContainer);
                collapseSection(quizAnswerContainer);
                expandSection(quizContainer);
                expandSection(challengesListContainer);
                expandSection(challengesInformationContainer);
                if (quizFragment != null) {
                    this.quizFragment.refresh();
                }
                if (challengesListFragment != null) {
                    this.challengesListFragment.refresh();
                }
                refreshPointsContainer();
            }
        }
    }

    private void refreshPointsContainer() {
        // On success the fetched account becomes the current account, so the panel shows server
        // values. On error the panel is still drawn from the cached account and a service error
        // dialog is shown.
        MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount response) {
                AGAccountManager.getInstance().setCurrentAccount(response);
                if (quizFragment != null) {
                    quizFragment.resetPointsCount();
                }
                setupPointsContainer();
            }

            @Override
            public void onError(ServiceError error) {
                setupPointsContainer();
                DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
            }

        });
    }

    /**
     * The getActivity() guard protects against the network callback arriving after the fragment is
     * detached. A null account hides the whole points panel.
     */
    private void setupPointsContainer() {
        if (getActivity() != null) {
            MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
            if (account != null) {
                pointsContainer.setVisibility(View.VISIBLE);
                totalPointsTextView.setText(Integer.toString(account.getPointsSafe()));
                participationsTextview.setText(getResources().getQuantityString(R.plurals.chance, account.getMonthPointsSafe()));

                if (account.getMonthPointsSafe() == 0) {
                    thisMonthPoints.setText(R.string.aucune);
                } else {
                    thisMonthPoints.setText(Integer.toString(account.getMonthPointsSafe()));
                }
                monthTitleTextView.setText(getString(R.string.month_challenge_title, AGUtils.getCurrentMonthString(getContext()).toLowerCase()));
            } else {
                pointsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * All content sections collapse so that only the offline message remains. The message is the
     * generic no-network text followed by the challenge-specific one.
     */
    private void setupNetworkStatusContainer() {

        collapseSection(quizContainer);
        collapseSection(challengesListContainer);
        collapseSection(quizAnswerContainer);
        collapseSection(challengesInformationContainer);

        expandSection(networkStatusContainer);

        AppCompatTextView networkStatusTextView = view.findViewById(R.id.network_status_description);
        networkStatusTextView.setText(getString(R.string.no_network_description) + " " +
                getString(R.string.challenge_network_status_string));
    }

    /**
     * The panel becomes VISIBLE only when the bottom_up animation ends. Without a context the
     * visibility is set at once and no animation runs.
     */
    private void showAnswerContainer() {
        if (getContext() != null) {
            Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    quizAnswerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            quizAnswerContainer.startAnimation(bottomUp);
        } else {
            quizAnswerContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors showAnswerContainer with bottom_down, setting GONE when the animation finishes.
     */
    private void hideAnswerContainer() {
        if (getContext() != null) {
            Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
                    R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    quizAnswerContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            quizAnswerContainer.startAnimation(bottomDown);
        } else {
            quizAnswerContainer.setVisibility(View.GONE);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void hideRewardFragment() {
        rewardContainer.setVisibility(View.GONE);
        expandButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRewardFragment() {
        rewardContainer.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.GONE);
        // Scrolls back to the top so the reopened reward section is in view.
        mainScrollView.smoothScrollTo(0, 0);
    }
}
