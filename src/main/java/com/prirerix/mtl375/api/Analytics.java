/*
 * Sends app analytics to Localytics through one shared instance created by init(). onEvent turns
 * an Event category, a PieChart attribute and a value into one tagged event. onScreen turns a
 * screen identifier, normally a simple class name, into a readable screen name before tagging it.
 * Both static entry points do nothing until init() has run, and they log rather than rethrow any
 * exception from tagging, so such exceptions do not reach the caller. The name table is built once
 * in the private constructor and read on every onScreen call.
 */
package com.prirerix.mtl375.api;

import ca.belnonia.aglib.logging.AGLog;

import com.localytics.android.Localytics;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.activities.LoginActivity;
import com.prirerix.mtl375.activities.LoginValidationActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.activities.MyInformationsActivity;
import com.prirerix.mtl375.activities.OnBoardingActivity;
import com.prirerix.mtl375.activities.PhoneNumberActivity;
import com.prirerix.mtl375.activities.ProfilePictureActivity;
import com.prirerix.mtl375.fragments.challenge.ChallengesFragment;
import com.prirerix.mtl375.fragments.discover.DiscoverFragment;
import com.prirerix.mtl375.fragments.favorite.FavoritesFragment;
import com.prirerix.mtl375.fragments.onboarding.EmailFragment;
import com.prirerix.mtl375.fragments.onboarding.NameFragment;
import com.prirerix.mtl375.fragments.onboarding.PictureFragment;
import com.prirerix.mtl375.fragments.onboarding.ProfilingFragment;
import com.prirerix.mtl375.fragments.onboarding.SplashFragment;
import com.prirerix.mtl375.fragments.schedule.ScheduleFragment;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private final static String TAG = Analytics.class.getSimpleName();

    /**
     * Maps a simple class name to the screen name sent to Localytics. Keys come from
     * getSimpleName(), so they follow the class if it is renamed. A name not in the map is sent
     * unchanged. The map is public and mutable, so entries added elsewhere also take effect.
     */
    public Map<String, String> screenNameMap;

    /**
     * Null until init() is called; onEvent and onScreen check for this and skip tagging while it
     * is null.
     */
    private static Analytics instance;

    /**
     * Attribute names for tagged events; toString() returns the label, which becomes both the
     * attribute key and the part of the event name after the colon.
     */
    public enum PieChart {
        //general
        ACTIONS("Actions"),
        ACCOUNT_STATUS_AT_START("Account status at start"),
        ACTION_ON_FIRST_SCREEN("Action on first screen"),
        REGISTER_FACEBOOK("Register Facebook"),

        //register pie chart
        REGISTER_STEP_1("Register step 1"),
        REGISTER_STEP_2("Register Step 2"),
        REGISTER_STEP_3("Register Step 3"),
        REGISTER_STEP_4("Register Step 4"),

        //errors pie chart
        REGISTER_STEP_2_ERRORS("Register Step 2 Errors"),

        //profile
        CAMERA("Camera"),
        CAMERA_ROLL("Camera roll"),
        COMPLETED("Completed"),

        //login
        LOGIN_RESPONSE("Login response"),
        LOGIN_PIN("Login PIN"),

        //schedule
        PUSH_NOTIFICATIONS("Push notifications"),
        USER_LOCATION("User location"),

        //discover
        THEME_NAME("Theme name"),

        //discover, schedule
        OPEN_EVENT("Open event"),

        //social content
        INSTAGRAM("Instagram"),
        TWITTER("Twitter"),

        //challenge
        CHALLENGE("Challenge"),
        QUIZ("Quiz"),
        ENTER_PHONE("Enter phone"),
        ENTER_PHONE_ERRORS("Enter Phone Errors"),
        SEE_CHALLENGE("See challenge"),

        SEARCH("Search"),
        CALENDAR("Calendar"),

        //filters
        FILTER_THEMES("Filter Theme"),
        FILTER_DISTRICTS("Filter Districts"),
        FILTER_EVENT_TYPES("Filter Event Type"),
        FILTER_LANGUAGES("Filter Languages"),
        FILTER_SERVICES("Filter Services"),

        OPEN_CHALLENGE_INFO("Open challenge info"),
        OPEN_MONTH_REWARD("Open month reward"),
        ANSWER_QUIZ("Answer quiz"),
        OPEN_CHALLENGE_VISIT("Open challenge visit"),
        OPEN_SCHEDULE("Open schedule"),

        //profile
        OPEN_PROFILE("Open profile"),

        FAVORITE("Favorite"),
        ABOUT_READ_MORE("About read more"),
        OPEN_WEBSITE("Open website"),
        GOTO_EVENT("Go to event"),
        SHARE("Share")
        ;

        private String value;

        PieChart(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Event categories; toString() gives the label that starts each tagged event name.
     */
    public enum Event {
        APPLICATION_START("Application start"),
        PHONE_ACCESS("Phone Access"),

        ACTIONS_REGISTER("Actions Register"),
        ACTIONS_DISCOVER("Actions Discover"),
        ACTIONS_SCHEDULE("Actions Schedule"),
        ACTIONS_FAVORITE("Actions Favorite"),
        ACTIONS_EVENT("Actions Event"),
        ACTIONS_CHALLENGE("Actions Challenge");

        private String value;

        Event(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Private so that instances come only from init(); each key is the simple class name that
     * callers pass to onScreen.
     */
    private Analytics() {
        screenNameMap =  new HashMap<>();

        screenNameMap.put(OnBoardingActivity.class.getSimpleName(), "Register");
        screenNameMap.put(MainActivity.class.getSimpleName(), "Main page");
        screenNameMap.put(LoginActivity.class.getSimpleName(), "Login form");
        screenNameMap.put(LoginValidationActivity.class.getSimpleName(), "Validate pin");
        screenNameMap.put(EventDetailActivity.class.getSimpleName(), "Event detail");
        screenNameMap.put(MyInformationsActivity.class.getSimpleName(), "Profile information");
        screenNameMap.put(ProfilePictureActivity.class.getSimpleName(), "Change Picture");
        screenNameMap.put(PhoneNumberActivity.class.getSimpleName(), "Change Phone Number");



        screenNameMap.put(SplashFragment.class.getSimpleName(), "Home page");
        screenNameMap.put(NameFragment.class.getSimpleName(), "Register First Name");
        screenNameMap.put(EmailFragment.class.getSimpleName(), "Register Email");
        screenNameMap.put(ProfilingFragment.class.getSimpleName(), "Register Profile Type");
        screenNameMap.put(PictureFragment.class.getSimpleName(), "Register Profile Picture");
        screenNameMap.put(ScheduleFragment.class.getSimpleName(), "Schedule");
        screenNameMap.put(DiscoverFragment.class.getSimpleName(), "Discover");
        screenNameMap.put(ChallengesFragment.class.getSimpleName(), "Challenges");
        screenNameMap.put(FavoritesFragment.class.getSimpleName(), "Favorites");
    }

    /**
     * Calling it again replaces the instance and rebuilds the name map. It must run before any
     * event or screen is tagged, or those calls are dropped.
     */
    public static void init() {
        instance = new Analytics();
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Drops the call when init() has not run. It catches any exception, such as a null pieChart
     * failing inside onTagEvent, and passes its message to AGLog.e instead of propagating it.
     */
    public static void onEvent(Event event, PieChart pieChart, String value) {
        if (getInstance() != null) {
            try {
                getInstance().onTagEvent(event, pieChart, value);
            } catch (Exception e) {
                AGLog.e(TAG, "Exception " + e.getMessage());
            }
        }
    }

    public static void onScreen(String screen) {
        if (getInstance() != null) {
            try {
                getInstance().onTagScreen(screen);
            } catch (Exception e) {
                AGLog.e(TAG, "Exception " + e.getMessage());
            }
        }
    }

    /**
     * Example: ACTIONS_DISCOVER with THEME_NAME and value "Art" is tagged as "Actions Discover :
     * Theme name" with attributes {"Theme name": "Art"}, so each event carries exactly one
     * attribute.
     */
    private void onTagEvent(Event event, PieChart pieChart, String value) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(pieChart.toString(), value);


        String eventFullName = event.toString() + " : " + pieChart.toString();
        Localytics.tagEvent(eventFullName, attributes);
    }

    /**
     * Looks up the readable name through the shared instance: "DiscoverFragment" is tagged as
     * "Discover", while a string not in the map is tagged exactly as given.
     */
    private void onTagScreen(String screen) {
        if (getInstance().screenNameMap.containsKey(screen)) {
            Localytics.tagScreen(getInstance().screenNameMap.get(screen));
        } else {
            Localytics.tagScreen(screen);
        }
    }
}
