/*
 * Robolectric UI tests for the Challenges tab of MainActivity and for ChallengeOnboardingActivity,
 * run against the local ApiServer. Each test first signs in through MLProxy with signIn(), which
 * runs login, PIN validation and the account fetch in order. It then sets the fetched account as
 * current. The tests open the tab and use AppTestSupport.await until the views show server data,
 * or advance the main looper clock to let delayed steps run. The server is started with both
 * location permissions granted before each test and stopped after it.
 */
package com.prirerix.mtl375.fragments.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.ChallengeInfoActivity;
import com.prirerix.mtl375.activities.ChallengeOnboardingActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.discover.challenges.ChallengeDetailBottomSheetFragment;
import com.prirerix.mtl375.models.dto.MLAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import link.fls.swipestack.SwipeStack;

import server.ApiServer;

/** The Challenges tab (J24-J26) and its onboarding (J27), reached from the main screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        // Both location permissions are granted before any activity starts; the onboarding test
        // denies them again to reach its permission step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /** E-mail login, the PIN sent, then the account, as LoginActivity and LoginValidationActivity do. */
    public static void signIn(String email) throws Exception {
        // Each step clears the shared result before its call, so the await waits for that call's
        // answer and not for the previous one.
        AtomicReference<Object> result = new AtomicReference<>();
        MLAccount login = new MLAccount();
        login.email = email;
        MLProxy.getInstance().login(login, callback(result));
        AppTestSupport.await(() -> result.get() != null);
        MLAccount pin = new MLAccount();
        pin.pinNumber = ApiServer.pinFor(email);
        result.set(null);
        MLProxy.getInstance().validatePin(pin, callback(result));
        AppTestSupport.await(() -> result.get() != null);
        result.set(null);
        MLProxy.getInstance().getAccount(callback(result));
        AppTestSupport.await(() -> result.get() != null);
        // Setting the current account makes the activities opened next see a signed-in user; the
        // cast expects the account object stored by the last callback.
        AGAccountManager.getInstance().setCurrentAccount((MLAccount) result.get());
    }

    static <T> AGProxy.AGProxyCallback<T> callback(final AtomicReference<Object> result) {
        return new AGProxy.AGProxyCallback<T>() {
            @Override
            public void onSuccess(T response) {
                // A null success is stored as "ok" because a null in the reference means no answer
                // yet, and await would otherwise never end.
                result.set(response == null ? "ok" : response);
            }

            @Override
            public void onError(ServiceError error) {
                // Errors are stored too, so a failed step still ends its await.
                result.set(error);
            }
        };
    }

    private MainActivity openChallengesTab() {
        // setup() takes the activity through its full start so its views exist before the menu
        // button is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_button_challenge).performClick();
        AppTestSupport.idle();
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A text of the Challenges tab (the Discover tab uses some of the same ids). */
    private static String text(Activity main, int id) {
        return text(main.findViewById(R.id.challenges_fragment_container), id);
    }

    @Test
    public void challengesTabShowsRewardPointsCountdownAndInfo() throws Exception {
        signIn("alice@example.org");
        MainActivity main = openChallengesTab();
        View reward = main.findViewById(R.id.reward_container);
        // Waits until the reward shows the server's name; the network notice stays hidden while
        // online.
        AppTestSupport.await(() -> text(reward, R.id.name_textview).equals("Two fireworks tickets"));
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.network_status_container).getVisibility());

        // Alice has 60 points, 10 of them this month.
        AppTestSupport.await(() -> text(main, R.id.year_points_textview).equals("60"));
        assertEquals("10", text(main, R.id.points_value_textview));
        assertEquals("chances to win this month", text(main, R.id.participations_textview));
        // The month name comes from AGUtils with the activity as context, and the section title
        // uses it in lower case.
        String month = AGUtils.getCurrentMonthString(main);
        assertEquals(month, text(main, R.id.this_month_textview));
        assertEquals("Points for " + month.toLowerCase(), text(main, R.id.month_title_textview));
        // The countdown is expected in the form like "3d 04h 05m 06s": days, then two-digit hours,
        // minutes and seconds.
        AppTestSupport.await(() -> text(main, R.id.countdown_textview).matches("\\d+d \\d\\dh \\d\\dm \\d\\ds"));

        // The reward's close button collapses it behind the expand button.
        reward.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, reward.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.expand_button).getVisibility());

        // The first visit of a signed-in user opens the challenge onboarding; the info item opens the rules.
        ShadowActivity shadow = shadowOf(main);
        // Opening the tab is expected to start the onboarding first; the next started activity
        // after the menu click is the rules screen.
        assertEquals(ChallengeOnboardingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.more_info);
        assertEquals(ChallengeInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheTabShowsOnlyTheNoNetworkNotice() throws Exception {
        signIn("alice@example.org");
        // Clearing the active network before the tab opens makes the tab start offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = openChallengesTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.network_status_container).getVisibility());
        // startsWith leaves room for text after the no-network description.
        assertTrue(text(main, R.id.network_status_description).startsWith(app.getString(R.string.no_network_description)));
        // None of the three content sections may show while offline.
        for (int id : new int[] { R.id.quiz_fragment_container, R.id.challenges_list_fragment_container, R.id.challenges_information_container }) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void quizAnswersGoToTheServerAndThePanelShowsRightOrWrong() throws Exception {
        // A 700dp tall screen: with the reward closed, the visit list's space on screen is less than its rows.
        RuntimeEnvironment.setQualifiers("+h700dp");
        signIn("alice@example.org");
        MainActivity main = openChallengesTab();
        View quiz = main.findViewById(R.id.quiz_fragment_container);
        // The true button is enabled and the count reads "2 questions" only once the quiz has
        // loaded.
        AppTestSupport.await(() -> main.findViewById(R.id.button_true).isEnabled()
                && text(quiz, R.id.quiz_number_textview).equals("2 questions"));
        AppTestSupport.await(() -> text(main, R.id.year_points_textview).equals("60"));
        SwipeStack stack = main.findViewById(R.id.quiz_swipe_stack);
        assertEquals("Montreal was founded in 1642.", text(stack.getTopView(), R.id.quiz_text_textview));

        // True is right for the founding year: +10 and the explanation.
        main.findViewById(R.id.button_true).performClick();
        View answer = main.findViewById(R.id.quiz_answer_detail_container);
        AppTestSupport.await(() -> main.findViewById(R.id.true_answer_detail_container).getVisibility() == View.VISIBLE);
        assertEquals("+10 points", text(answer, R.id.true_points_textview));
        assertEquals("Right! Ville-Marie was founded on May 17, 1642.", text(answer, R.id.true_description_textview));
        // Advancing the looper by six seconds lets delayed steps after an answer run; the points
        // then rise from 60 to 70, and this month's from 10 to 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppTestSupport.await(() -> text(main, R.id.year_points_textview).equals("70"));
        assertEquals("20", text(main, R.id.points_value_textview));

        // The tab is selected again (the account reloads), then a right swipe on the river card is wrong.
        main.findViewById(R.id.menu_button_challenge).performClick();
        AppTestSupport.await(() -> main.findViewById(R.id.button_true).isEnabled()
                && text(stack.getTopView(), R.id.quiz_text_textview).equals("Montreal lies on the Fraser River."));
        // A right swipe gives true, which is expected to be the wrong answer for the river card.
        stack.swipeTopViewToRight();
        AppTestSupport.await(() -> main.findViewById(R.id.false_answer_detail_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.true_answer_detail_container).getVisibility());
        assertEquals("Not quite. It is the St. Lawrence River.", text(answer, R.id.false_description_textview));
        // The answer panel is a child fragment of the fragment in the challenges container, so it
        // is looked up through that fragment's child manager.
        ChallengesQuizAnswerDetailFragment detail = (ChallengesQuizAnswerDetailFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.challenges_fragment_container).getChildFragmentManager().findFragmentById(R.id.quiz_answer_detail_fragment);
        // hideSection() is called directly, and the false panel is expected to close at once.
        detail.hideSection();
        assertEquals(View.GONE, main.findViewById(R.id.false_answer_detail_container).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppTestSupport.await(() -> main.findViewById(R.id.quiz_completed_container).getVisibility() == View.VISIBLE);
        // Only the right answer counted, once.
        AppTestSupport.await(() -> text(main, R.id.year_points_textview).equals("70"));
        assertEquals("20", text(main, R.id.points_value_textview));
        // With the quiz done and the reward closed, the visit list still draws both of its rows.
        main.findViewById(R.id.reward_container).findViewById(R.id.close_button).performClick();
        // The one-second idle lets the list lay out again after the reward closes.
        RecyclerView list = main.findViewById(R.id.challenges_list_fragment_container).findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getChildCount());
        // The second row's bottom within the list's height means both rows fit in the space left
        // on a 700dp screen.
        assertTrue(list.getChildAt(1).getBottom() <= list.getHeight());
    }

    @Test
    public void twoQuickSwipesAreEachScoredWithTheirOwnAnswer() throws Exception {
        signIn("alice@example.org");
        MainActivity main = openChallengesTab();
        SwipeStack stack = main.findViewById(R.id.quiz_swipe_stack);
        AppTestSupport.await(() -> text(main, R.id.year_points_textview).equals("60") && stack.getTopView() != null);
        // Waiting for the tab's own requests first keeps the two answer posts from mixing with the
        // initial loads.
        AppTestSupport.awaitRequestsDone();
        // True on the founding year, then at once false on the river: both right, +10 and +15.
        stack.swipeTopViewToRight();
        stack.swipeTopViewToLeft();
        AppTestSupport.awaitRequestsDone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 60 + 10 + 15 = 85 only if each swipe sent the answer of its own card and both were
        // right.
        assertEquals("85", text(main, R.id.year_points_textview));
    }

    @Test
    public void closingThePhoneStepBeforeTheServerAnswersEndsQuietly() throws Exception {
        signIn("alice@example.org");
        // The activity is destroyed right after submit, before the reply arrives; the test passes
        // if that late reply lands without an exception.
        ActivityController<ChallengeOnboardingActivity> onboarding = Robolectric.buildActivity(ChallengeOnboardingActivity.class).setup();
        ((TextView) onboarding.get().findViewById(R.id.phone_edittext)).setText("5145550123");
        onboarding.get().findViewById(R.id.submit_button).performClick();
        onboarding.pause().stop().destroy();
        AppTestSupport.awaitRequestsDone();
    }

    @Test
    public void visitListShowsDistancesAndOpensTheDetailSheet() throws Exception {
        signIn("alice@example.org");
        MainActivity main = openChallengesTab();
        RecyclerView list = main.findViewById(R.id.challenges_list_fragment_container).findViewById(R.id.recycler_view);
        // The list is expected to hold two visit challenges, with the empty-state container
        // hidden.
        AppTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.no_challenge_container).getVisibility());
        // Opening the tab fetches the list twice; the position goes to the list the last fetch left.
        AppTestSupport.awaitRequestsDone();

        // A position at Place des Festivals: the Old Port is about 1.3 km away.
        AppTestSupport.moveTo(45.5081, -73.5665);
        // An explicit measure and layout, 1080 wide and at most 4000 high, make the list create
        // and bind its rows so getChildAt can read them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View first = list.getChildAt(0);
        assertEquals("Visit the Old Port", text(first, R.id.name_textview));
        assertEquals(View.VISIBLE, first.findViewById(R.id.distance_textview).getVisibility());
        // The actual text is the failure message; the pattern accepts a dot or a comma decimal, as
        // in "1.3 km" or "1,3 km".
        assertTrue(text(first, R.id.distance_textview), text(first, R.id.distance_textview).matches("1[.,]\\d km"));

        first.findViewById(R.id.overlay_button).performClick();
        AppTestSupport.idle();
        Fragment listFragment = main.getSupportFragmentManager().findFragmentById(R.id.challenges_fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.challenges_list_fragment);
        ChallengeDetailBottomSheetFragment sheet = null;
        // The bottom sheet is added to the list fragment's child manager, so it is searched there
        // by type.
        for (Fragment f : listFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ChallengeDetailBottomSheetFragment) sheet = (ChallengeDetailBottomSheetFragment) f;
        }
        assertNotNull(sheet);
        assertEquals("Visit the Old Port", text(sheet.getDialog().findViewById(android.R.id.content), R.id.title_textview));
    }

    @Test
    public void onboardingOpensOnceAndSavesThePhoneAfterTheLocationStep() throws Exception {
        signIn("alice@example.org");
        MainActivity main = openChallengesTab();
        // The intent from the first opening is kept to start the onboarding by hand below.
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.menu_button_discover).performClick();
        main.findViewById(R.id.menu_button_challenge).performClick();
        // Leaving the tab and coming back starts nothing, and the application records the
        // onboarding as done.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(MLApplication.getInstance().challengeOnboardingDone());

        // Without the location permission the first step asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ChallengeOnboardingActivity activity = Robolectric.buildActivity(ChallengeOnboardingActivity.class, onboarding).setup().get();
        activity.findViewById(R.id.request_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The result callback is called directly with 0, the granted value, for both requested
        // permissions; the shadow app itself still has them denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0, 0 });
        AppTestSupport.idle();

        // The phone step: an empty field cannot be submitted; a number is saved on the server.
        TextView phone = activity.findViewById(R.id.phone_edittext);
        View submit = activity.findViewById(R.id.submit_button);
        // Submit follows the field: it is disabled when empty, enabled with digits, and disabled
        // again when cleared.
        assertFalse(submit.isEnabled());
        phone.setText("5145550123");
        assertTrue(submit.isEnabled());
        phone.setText("");
        assertFalse(submit.isEnabled());
        phone.setText("5145550123");
        submit.performClick();
        // The activity finishes once the phone number is saved.
        AppTestSupport.await(activity::isFinishing);
        AtomicReference<Object> account = new AtomicReference<>();
        MLProxy.getInstance().getAccount(callback(account));
        AppTestSupport.await(() -> account.get() != null);
        // The ten digits entered come back from the server formatted as "(514) 555-0123".
        assertEquals("(514) 555-0123", ((MLAccount) account.get()).phoneNumber);
    }
}
