/*
 * Builds the Discover screen: it inflates a layout whose section fragments are declared inline,
 * wires each section's listener back to this fragment, and shows or hides each section's container
 * as the sections report whether they have content. A location-based challenge is fetched from the
 * server on creation, on every location update, on refresh and after a challenge ends, and at most
 * one of the three challenge panels or the get-started panel is shown for it. A sponsor banner is
 * loaded once per view, and pull-to-refresh reloads the event database before refreshing every
 * section. The field currentChallenge is shared by all challenge checks, and locationListener is
 * registered in onCreateView and must be removed in onDestroyView. The host activity must
 * implement DiscoverFragmentListener and is also cast to MainActivity.
 */
package com.prirerix.mtl375.fragments.discover;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.android.gms.maps.model.LatLng;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.discover.challenges.EventChallengeFragment;
import com.prirerix.mtl375.fragments.discover.challenges.GetStartedFragment;
import com.prirerix.mtl375.fragments.discover.challenges.QuizChallengeFragment;
import com.prirerix.mtl375.fragments.discover.challenges.VisitChallengeFragment;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.models.dto.SponsorItem;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the listener interfaces of its child sections, so each child calls back here to show
 * or hide its own container.
 */
public class DiscoverFragment extends Fragment implements UpcomingEventsFragment.UpcomingFragmentListener,
        RecommendedEventsFragment.RecommendedFragmentListener,
        FriendsEventsFragment.FriendsFragmentListener,
        RecentlyViewedEventsFragment.RecentlyViewedFragmentListener,
        GetStartedFragment.GetStartedFragmentListener {

    /**
     * Contract for the host activity; onAttach throws if the attaching context does not implement
     * it.
     */
    public interface DiscoverFragmentListener {
        void onScheduleButtonClicked();
    }

    private static final String TAG = DiscoverFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so callers must null-check it outside that window.
     */
    private DiscoverFragmentListener mListener;

    private Toolbar toolbar;

    private FrameLayout headerFragmentContainer;
    private FrameLayout upcomingEventsContainer;
    private FrameLayout recommendedEventsContainer;
    private FrameLayout friendsEventsContainer;
    private RelativeLayout recentlyViewedEventsContainer;
    private FrameLayout profilingContainer;
    private FrameLayout twitterContainer;
    private FrameLayout instagramContainer;
    private FrameLayout bannerContainer;
    private FrameLayout locationUnavailableContainer;
    private FrameLayout getStartedContainer;

    private UpcomingEventsFragment upcomingEventsFragment;
    private RecommendedEventsFragment recommendedEventsFragment;
    private FriendsEventsFragment friendsEventsFragment;
    private RecentlyViewedEventsFragment recentlyViewedEventsFragment;
    private DiscoverProfilingFragment profilingFragment;
    private TwitterFragment twitterFragment;
    private InstagramFragment instagramFragment;
    private GetStartedFragment getStartedFragment;

    private FrameLayout eventChallengeContainer;
    private EventChallengeFragment eventChallengeFragment;

    private FrameLayout visitChallengeContainer;
    private VisitChallengeFragment visitChallengeFragment;

    private FrameLayout quizContainer;
    private QuizChallengeFragment quizFragment;

    private AppCompatImageView logoPartnerBannerBell;

    private AppCompatTextView pointsValueTextView;
    private AppCompatTextView pointsTitleTextView;
    private View challengeToolbarContainer;

    private ScrollView mainScrollView;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Last challenge shown, compared with isSameAs so that repeated server answers for the same
     * challenge leave its panel untouched.
     */
    private Challenge currentChallenge;
    /**
     * Kept in a field because onDestroyView must remove the same instance that onCreateView
     * registered.
     */
    private LocationHelper.OnLocationChangedListener locationListener;

    public DiscoverFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        // Toolbar
        toolbar = view.findViewById(R.id.toolbar);


        // Header fragment
        headerFragmentContainer = view.findViewById(R.id.header_image_container);

        // Upcoming events
        upcomingEventsContainer = view.findViewById(R.id.upcoming_events_container);

        // Recommended events
        recommendedEventsContainer = view.findViewById(R.id.recommended_events_container);

        //friends Attended or participating
        friendsEventsContainer = view.findViewById(R.id.friends_events_participate_container);

        //recently viewed events
        recentlyViewedEventsContainer = view.findViewById(R.id.recently_viewed_events_container);

        // Profiling
        profilingContainer = view.findViewById(R.id.profiling_container);

        // Twitter
        twitterContainer = view.findViewById(R.id.twitter_container);

        // Instagram
        instagramContainer = view.findViewById(R.id.instagram_container);

        // partenaires
        bannerContainer = view.findViewById(R.id.banner_container);

        // Location unavailable
        locationUnavailableContainer = view.findViewById(R.id.location_container);

        // Get Started
        getStartedContainer = view.findViewById(R.id.get_started_container);

        swipeContainer = view.findViewById(R.id.swipeContainer);

        //challenges
        eventChallengeContainer = view.findViewById(R.id.event_challenge_container);
        // All three challenge panels start hidden; checkForChallenge reveals at most one of them
        // once the server answers.
        eventChallengeContainer.setVisibility(View.GONE);

        visitChallengeContainer = view.findViewById(R.id.visit_challenge_container);
        visitChallengeContainer.setVisibility(View.GONE);

        quizContainer = view.findViewById(R.id.quiz_container);
        quizContainer.setVisibility(View.GONE);

        // Fragments
        upcomingEventsFragment = (UpcomingEventsFragment) getChildFragmentManager().findFragmentById(R.id.upcoming_events_fragment);
        recommendedEventsFragment = (RecommendedEventsFragment) getChildFragmentManager().findFragmentById(R.id.recommended_events_fragment);
        friendsEventsFragment = (FriendsEventsFragment) getChildFragmentManager().findFragmentById(R.id.friends_events_participate_fragment);
        recentlyViewedEventsFragment = (RecentlyViewedEventsFragment) getChildFragmentManager().findFragmentById(R.id.recently_viewed_events_fragment);
        profilingFragment = (DiscoverProfilingFragment) getChildFragmentManager().findFragmentById(R.id.profiling_fragment);
        quizFragment = (QuizChallengeFragment) getChildFragmentManager().findFragmentById(R.id.discover_quiz_fragment);
        twitterFragment = (TwitterFragment) getChildFragmentManager().findFragmentById(R.id.twitter_fragment);
        instagramFragment = (InstagramFragment) getChildFragmentManager().findFragmentById(R.id.instagram_fragment);
        visitChallengeFragment = (VisitChallengeFragment) getChildFragmentManager().findFragmentById(R.id.visit_challenge_fragment);
        eventChallengeFragment = (EventChallengeFragment) getChildFragmentManager().findFragmentById(R.id.event_challenge_fragment);
        getStartedFragment = (GetStartedFragment) getChildFragmentManager().findFragmentById(R.id.get_started_fragment);
        // Makes this fragment receive the get-started button click, handled in
        // onGetStartedButtonClicked.
        getStartedFragment.setListener(this);

        logoPartnerBannerBell = view.findViewById(R.id.logo_parteners_banner_bell);

        // Gives each challenge panel a reference back to this fragment.
        visitChallengeFragment.setDiscoverFragment(this);
        eventChallengeFragment.setDiscoverFragment(this);
        quizFragment.setDiscoverFragment(this);

        pointsValueTextView = view.findViewById(R.id.points_value_textview);
        pointsTitleTextView = view.findViewById(R.id.challenge_title);
        // Must run after both text views above are assigned; getActivity is non-null here because
        // the view is being created for an attached fragment.
        refreshToolbarPoints();

        challengeToolbarContainer = view.findViewById(R.id.challenge_points_container);
        // Tapping the points area logs an analytics event and hands navigation to the host, which
        // must be a MainActivity or the cast fails.
        challengeToolbarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.SEE_CHALLENGE, "Open");
                MainActivity activity = (MainActivity) getActivity();
                activity.onChallengesButtonClicked();
            }
        });

        twitterFragment.setListener(new TwitterFragment.TwitterFragmentListener() {
            @Override
            public void hideTwitterFragment() {
                // Sections hide instantly through collapseSection; the animated variants below are
                // not used by these callbacks.
                collapseSection(twitterContainer);
            }
        });

        profilingFragment.setListener(new DiscoverProfilingFragment.DiscoverProfilingFragmentListener() {

            @Override
            public void onProfilingCompleted() {
                collapseSection(profilingContainer);

                //When the user finish the profile, we reprocess the recommended events fragment.
                if(recommendedEventsFragment != null){
                    recommendedEventsFragment.refresh();
                }
            }

            @Override
            public void onProfilingAvailable() {
                // The profiling section starts however the layout sets it and only appears once
                // the child reports that profiling is available.
                expandSection(profilingContainer);
            }
        });

        instagramFragment.setListener(new InstagramFragment.InstagramFragmentListener() {
            @Override
            public void hideInstagramFragment() {
                collapseSection(instagramContainer);
            }
        });

        upcomingEventsFragment.setListener(this);
        recommendedEventsFragment.setListener(this);
        friendsEventsFragment.setListener(this);
        recentlyViewedEventsFragment.setListener(this);

        // The recently viewed section is shown here only when the events manager already holds at
        // least one entry; otherwise it keeps the visibility the layout gives it until its child
        // calls back.
        if(MLEventsManager.getInstance().getRecentlyViewedEvents().size() > 0){
            recentlyViewedEventsContainer.setVisibility(View.VISIBLE);
        }

        // Scroll view
        mainScrollView = view.findViewById(R.id.main_scrollview);
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Parallax effect: the header's top edge moves half the scroll distance, so a
                // scroll of 400 px puts its top at 200 px.
                headerFragmentContainer.setTop(mainScrollView.getScrollY() / 2);
            }
        });

        // Asynchronous; the banner container is shown or hidden when the server answers.
        loadPartnersBanner();

        // Toolbar
        ((TextView)view.findViewById(R.id.toolbar_title_textview)).setText(R.string.discover_title);

        // Activity title and menu
        setHasOptionsMenu(true);

        // First check uses the last position LocationHelper knows; later checks come from the
        // listener registered below.
        checkForChallenge(LocationHelper.getLatitude(), LocationHelper.getLongitude());
        // The listener is added each time the view is created and removed in onDestroyView.
        locationListener = new LocationHelper.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(LatLng coord) {
                checkForChallenge(coord.latitude, coord.longitude);
            }
        };
        LocationHelper.getInstance().addOnLocationChangedListener(locationListener);

        // The refresh spinner stays visible until the database reports ready; only then are the
        // sections refreshed and the spinner stopped.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MLDatabase.getInstance().refreshEvents();
                MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback() {
                    @Override
                    public void onReadyCallback(MLDatabase database) {
                        refresh();
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
        });

        // On screen analytics
        Analytics.onScreen(DiscoverFragment.class.getSimpleName());
        return view;
    }

    /**
     * The title is always rewritten for the current month. The points text changes only when an
     * account is signed in; with none, it keeps its previous text. A null or zero monthly total
     * shows the start prompt instead of a count, and a positive one picks its plural form by
     * count, so 1 point and 5 points can use different wording.
     */
    private void refreshToolbarPoints() {
        pointsTitleTextView.setText(getContestTitle());

        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            if (account.monthPoints != null && account.monthPoints > 0) {
                pointsValueTextView.setText(getActivity().getResources().getQuantityString(R.plurals.points_value,
                        account.getMonthPointsSafe(), account.getMonthPointsSafe()));
            } else {
                pointsValueTextView.setText(R.string.start_challenge);
            }
        }
    }

    /**
     * The request is asynchronous, so the panels change only when the callback runs, possibly well
     * after this call returns.
     */
    public void checkForChallenge(Double latitude, Double longitude) {
        MLProxy.getInstance().getDiscoverChallenge(latitude, longitude, new AGProxy.AGProxyCallback<Challenge>() {
            @Override
            public void onSuccess(Challenge response) {
                // A null response always passes this test, so a server answer of no challenge
                // hides the sections and clears the current one each time; a non-null response
                // equal to the current one changes nothing, so a challenge already shown is not
                // reset by repeated location updates.
                if (currentChallenge == null || response == null || !response.isSameAs(currentChallenge)) {
                    // Until challenge onboarding is done, the get-started panel is shown whatever
                    // the server sent, and currentChallenge is not updated.
                    if (MLApplication.getInstance().challengeOnboardingDone() == false) {
                        showGetStarted();
                    } else {
                        if (response != null) {
                            // Stored before the panel is shown. A type other than Event, Visit or
                            // Survey is still stored but leaves every panel as it was.
                            currentChallenge = response;
                            if (response.type == Challenge.ChallengeType.Event) {
                                showEventChallenge(response);
                            } else if (response.type == Challenge.ChallengeType.Visit) {
                                showVisitChallenge(response);
                            } else if (response.type == Challenge.ChallengeType.Survey) {
                                showQuizChallenge(response);
                            }
                        } else {
                            // No challenge for this position: clear the stored one so the next
                            // non-null answer always passes the test above.
                            currentChallenge = null;
                            hideAllChallenges();
                        }
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                // Errors are only logged; the panels and currentChallenge keep their previous
                // state.
                AGLog.e(TAG, "Error on get challenge : " + error.toString());
            }
        });
    }

    /**
     * Shows the onboarding entry point and hides all three challenge panels, so only one
     * challenge-related panel is ever visible.
     */
    private void showGetStarted() {
        getStartedContainer.setVisibility(View.VISIBLE);
        eventChallengeContainer.setVisibility(View.GONE);
        visitChallengeContainer.setVisibility(View.GONE);
        quizContainer.setVisibility(View.GONE);
    }

    /**
     * Hides every challenge-related panel but leaves currentChallenge unchanged.
     */
    private void hideAllChallenges() {
        quizContainer.setVisibility(View.GONE);
        eventChallengeContainer.setVisibility(View.GONE);
        visitChallengeContainer.setVisibility(View.GONE);
        getStartedContainer.setVisibility(View.GONE);
    }

    /**
     * Each show method hides the other two challenge panels and get-started, reveals its own
     * container, then passes the challenge to its fragment.
     */
    private void showQuizChallenge(Challenge challenge) {
        eventChallengeContainer.setVisibility(View.GONE);
        visitChallengeContainer.setVisibility(View.GONE);
        getStartedContainer.setVisibility(View.GONE);
        expandSection(quizContainer);
        quizFragment.setChallenge(challenge);
    }

    private void showVisitChallenge(Challenge challenge) {
        quizContainer.setVisibility(View.GONE);
        eventChallengeContainer.setVisibility(View.GONE);
        getStartedContainer.setVisibility(View.GONE);
        expandSection(visitChallengeContainer);
        visitChallengeFragment.setChallenge(challenge);
    }

    private void showEventChallenge(Challenge challenge) {
        quizContainer.setVisibility(View.GONE);
        visitChallengeContainer.setVisibility(View.GONE);
        getStartedContainer.setVisibility(View.GONE);
        expandSection(eventChallengeContainer);
        eventChallengeFragment.setChallenge(challenge);
    }

    /**
     * Runs after onCreateView, so the location banner and the host's toolbar setup see fully
     * assigned views; the activity must be a MainActivity.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onPermissionsChanged();

        ((MainActivity) getActivity()).configureToolbar(toolbar);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so that later listener calls never need a type check.
        if (context instanceof DiscoverFragmentListener) {
            mListener = (DiscoverFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DiscoverFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal, location updates would keep calling checkForChallenge on views
        // from a destroyed layout.
        LocationHelper.getInstance().removeListener(locationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Guarded by getActivity because it is also called from the database ready callback, which can
     * arrive after the fragment is detached; refreshToolbarPoints would otherwise use a null
     * activity. It reloads friends, refreshes each section that exists, updates the points and
     * then checks for a challenge again.
     */
    public void refresh() {
        if (getActivity() != null) {
            MLDatabase.getInstance().reloadFriend();
            if (upcomingEventsFragment != null) {
                upcomingEventsFragment.refresh();
            }
            if (recommendedEventsFragment != null) {
                recommendedEventsFragment.refresh();
            }
            if (friendsEventsFragment != null) {
                friendsEventsFragment.refresh();
            }
            if (recentlyViewedEventsFragment != null) {
                recentlyViewedEventsFragment.refresh();
            }
            refreshToolbarPoints();
            checkForChallenge(LocationHelper.getLatitude(), LocationHelper.getLongitude());
        }
    }

    /**
     * Lighter variant that updates only the recently viewed section, without touching the database
     * or challenges.
     */
    public void refreshRecently(){
        if(recentlyViewedEventsFragment != null){
            recentlyViewedEventsFragment.refresh();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Hides the view at once; a view that is already gone is left alone.
     */
    private void collapseSection(final View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks the view's height linearly from its measured height to zero, then marks it GONE at
     * the last frame so it stops taking layout space. The duration is one millisecond per
     * density-independent pixel: 300 px at density 2 gives 150 ms.
     */
    private void collapseAnimated(final View view) {
        if (view.getVisibility() != View.GONE) {
            final int initialHeight = view.getMeasuredHeight();

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    // Setting GONE at the end instead of a zero height is what lets the
                    // surrounding layout reflow as if the view were absent.
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(animation);
        }
    }

    /**
     * Shows the view at once; a view that is already visible is left alone.
     */
    private void expandSection(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grows a hidden view from a height of 1 px up to its measured height, then switches to
     * WRAP_CONTENT so later changes in its content can still resize it. With a measured height of
     * 400 px at density 2, the duration is 200 ms and the height halfway through is 200 px.
     */
    private void expandAnimated(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int targetHeight = view.getMeasuredHeight();

            // Starting at 1 px keeps the view from taking its full height for one frame when it
            // becomes visible.
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(animation);
        }
    }

    /**
     * Only the first sponsor is displayed. The container is shown for any non-empty list even when
     * that sponsor has no image URL, and it is hidden for an empty list, a null list or an error.
     */
    private void loadPartnersBanner() {
        MLProxy.getInstance().getSponsorsBanner(new AGProxy.AGProxyCallback<List<SponsorItem>>() {
            @Override
            public void onSuccess(List<SponsorItem> response) {
                if (response != null && response.size() > 0) {
                    bannerContainer.setVisibility(View.VISIBLE);
                    String imageUrl = response.get(0).imageUrl;
                    if (imageUrl != null) {
                        ImageLoader.getInstance().displayImage(imageUrl, logoPartnerBannerBell);
                    }
                } else {
                    bannerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ServiceError error) {
                Log.e(TAG, "getSponsorsBanner error " + error.errorDescription);
                bannerContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides every panel, asks the server for the next challenge, and reloads the account so the
     * monthly points reflect the completed challenge. The account reply may come after the
     * fragment leaves its activity, hence the isAdded check before touching views; an account
     * error leaves the points text unchanged.
     */
    public void onChallengeCompleted() {
        hideAllChallenges();
        checkForChallenge(LocationHelper.getLatitude(), LocationHelper.getLongitude());
        MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount response) {
                AGAccountManager.getInstance().setCurrentAccount(response);
                if (isAdded()) refreshToolbarPoints();
            }

            @Override
            public void onError(ServiceError error) {

            }
        });
    }

    // Upcoming fragment listener
    @Override
    public void onShowUpcomingContainer() {
        // Upcoming events toggle visibility directly instead of through expandSection or
        // collapseSection, with the same result.
        upcomingEventsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideUpcomingContainer() {
        upcomingEventsContainer.setVisibility(View.GONE);
    }

    /**
     * Forwarded to the host; dropped when the fragment is not attached.
     */
    @Override
    public void onUpcomingScheduleButtonClicked() {
        if(mListener != null) {
            mListener.onScheduleButtonClicked();
        }
    }

    // Recommended fragment listener
    @Override
    public void onShowRecommendedContainer() {
        expandSection(recommendedEventsContainer);
    }

    @Override
    public void onHideRecommendedContainer() {
        collapseSection(recommendedEventsContainer);
    }

    // friends fragment listener
    @Override
    public void onShowFriendsContainer() {
        expandSection(friendsEventsContainer);
    }

    @Override
    public void onHideFriendsContainer() {
        collapseSection(friendsEventsContainer);
    }

    // recently viewed fragment listener
    @Override
    public void onShowRecentlyViewedContainer() {
        expandSection(recentlyViewedEventsContainer);
    }

    @Override
    public void onHideRecentlyViewedContainer() {
        collapseSection(recentlyViewedEventsContainer);
    }

    /**
     * Formats the month name in the app's current locale into the title string, then lowercases
     * the whole result using the default locale.
     */
    public String getContestTitle() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return getString(R.string.month_challenge_title, cal.getDisplayName(Calendar.MONTH,
                Calendar.LONG, AGUtils.getCurrentLocale(getActivity()))).toLowerCase();
    }

    /**
     * Public so the host can call it again after a permission answer; the location-unavailable
     * notice shows only while LocationHelper reports no permission.
     */
    public void onPermissionsChanged() {
        if (LocationHelper.hasPermission()) {
            locationUnavailableContainer.setVisibility(View.GONE);
        }else {
            locationUnavailableContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the challenges screen through MainActivity. 300 ms later, posted on the scroll view's
     * handler, it hides get-started and re-checks, so the panel matching the current position can
     * appear.
     */
    @Override
    public void onGetStartedButtonClicked() {
        MainActivity activity = (MainActivity) getActivity();
        activity.onChallengesButtonClicked();
        mainScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getStartedContainer.setVisibility(View.GONE);
                checkForChallenge(LocationHelper.getLatitude(), LocationHelper.getLongitude());
            }
        }, 300);
    }

    @Override
    public void onResume() {
        // Lifecycle hooks below only call through to the superclass.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
