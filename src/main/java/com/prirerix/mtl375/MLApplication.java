package com.prirerix.mtl375;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import ca.belnonia.aglib.bootstrap.AGAppConfiguration;
import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.logging.strategies.LoggingStrategy;

import com.facebook.FacebookSdk;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.activities.SplashActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.receiver.ConnectivityReceiver;

import java.lang.ref.WeakReference;

/**
 * Starts aglib (account manager, API cache, location, logging, Fabric kits) before any screen runs
 * and keeps the app-wide flags. The instance is set first in onCreate, so managers that read
 * preferences through getInstance() work from then on.
 */
public class MLApplication extends Application implements AGAppController.AGAppControllerListener {

    private static final String TAG = MLApplication.class.getSimpleName();

    private static final String LOCAL_STORAGE_FILE = "com.prirerix.mtl375";
    private static final String CHALLENGE_ONBOARDING_DONE_KEY = "CHALLENGE_ONBOARDING_DONE_KEY";

    private static MLApplication instance;

    /**
     * The main screen currently alive, if any; a weak reference so a destroyed activity is not
     * kept.
     */
    private WeakReference<MainActivity> mainActivity = new WeakReference<>(null);

    public static MLApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The Facebook SDK must be initialised before the splash reads its application context.
        FacebookSdk.sdkInitialize(getApplicationContext());
        Analytics.init();

        AGAppController.bootstrap(this, new AGAppConfiguration()
                .withBaseURL(getString(R.string.api_base_url))
                .withAccountManager(MLAccount.class)
                .withAPICache()
                .enableLocationManager()
                // Crashlytics and Twitter start together: the Twitter section needs TwitterCore.
                .withCrashlytics()
                .withTwitter(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret))
                .withLogger(LoggingStrategy.create(getApplicationContext(), getString(R.string.rollbar_access_token),
                        getResources().getBoolean(R.bool.logging_is_prod))), this);

        // The system no longer delivers CONNECTIVITY_ACTION to receivers declared in the manifest,
        // so the receiver is registered here for the life of the process.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onMainActivityCreate(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    /**
     * False until the challenge onboarding has been shown once; kept in shared preferences so it
     * survives restarts.
     */
    public boolean challengeOnboardingDone() {
        return getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE).getBoolean(CHALLENGE_ONBOARDING_DONE_KEY, false);
    }

    public void setChallengeOnboardingDone(boolean done) {
        SharedPreferences.Editor editor = getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(CHALLENGE_ONBOARDING_DONE_KEY, done);
        editor.apply();
    }

    /**
     * aglib has already dropped the account and token; the user starts again at the splash screen
     * in a fresh task, which also closes the main screen and anything above it.
     */
    @Override
    public void onRefreshTokenFailed() {
        AGLog.w(TAG, "Refresh token failed, back to splash");
        MainActivity activity = mainActivity.get();
        Context context = activity != null ? activity : this;
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
