/*
 * Runs a four-step sign-up wizard (name, email, profile type, picture) by swapping fragments in
 * one container, with a looping background video behind the first three steps. Each fragment
 * reports back through a listener callback; the activity keeps the entered name, email and profile
 * in fields and moves to the next step. The email step registers or signs up through MLProxy, the
 * profile step updates the account, and the picture step ends the flow. currentStep drives both
 * the toolbar back arrow and the Skip item. The menu items are only assigned in
 * onCreateOptionsMenu, and every step after the name step shows or hides them, so those steps
 * depend on the menu existing.
 */
package com.prirerix.mtl375.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.models.Token;
import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.fragments.onboarding.EmailFragment;
import com.prirerix.mtl375.fragments.onboarding.NameFragment;
import com.prirerix.mtl375.fragments.onboarding.PictureFragment;
import com.prirerix.mtl375.fragments.onboarding.ProfilingFragment;
import com.prirerix.mtl375.models.dto.LoginResponse;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.models.dto.SignUpResponse;

/**
 * Implements one listener per wizard step, so each fragment hands its result straight back to this
 * activity.
 */
public class OnBoardingActivity extends AppCompatActivity implements EmailFragment.EmailFragmentListener, NameFragment.NameFragmentListener, ProfilingFragment.ProfilingFragmentListener, PictureFragment.PictureFragmentListener {
    private static final String TAG = OnBoardingActivity.class.getSimpleName();
    /**
     * Intent extra that selects postSignup instead of register at the email step. When true,
     * finishing the wizard only closes this activity instead of routing to another screen.
     */
    public static final String SHOULD_SIGN_UP = "SHOULD_SIGN_UP";

    /**
     * Kept across steps so that going back recreates the name fragment with the earlier input
     * filled in.
     */
    private String nameInputed;

    /**
     * Refilled into a new email fragment each time that step is shown again.
     */
    private String emailInputed;

    private Toolbar toolbar;

    /**
     * These three items stay null until onCreateOptionsMenu runs.
     */
    private MenuItem finishMenuItem;
    private MenuItem skipMenuItem;
    private MenuItem nextMenuItem;
    private Menu menu;

    private EmailFragment emailFragment;
    private NameFragment nameFragment;
    private ProfilingFragment profilingFragment;
    private PictureFragment pictureFragment;

    private MLAccount.AccountProfile selectedProfile;

    /**
     * Stays null until register or sign-up returns a token. Once it is set, leaving the email step
     * again skips the server call.
     */
    private String accessToken;

    private VideoView videoView;
    private MediaController mediaController;
    private String urlPath;
    /**
     * Playback offset in milliseconds. It starts from an intent extra, is saved in onPause and is
     * reapplied in onResume and startVideo.
     */
    private int videoPosition = 0;

    private FrameLayout fragmentContainer;

    private View videoContainer;
    private View containerView;

    private boolean shouldSignup;

    /**
     * Drives the back arrow and the Skip item. It is set only after a fragment swap has been
     * committed.
     */
    private OnboardingStep currentStep;

    @Override
    public void onPictureFragmentDone() {
        // Labels the analytics event by which optional steps were filled, using the cached current
        // account, which must be set. For example, a profile with no imageUrl logs "Skip photo
        // only".
        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        if (account.imageUrl != null && account.profile != null) {
            Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.COMPLETED, "Full profile");
        } else if (account.imageUrl == null && account.profile != null){
            Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.COMPLETED, "Skip photo only");
        } else if (account.profile == null && account.imageUrl != null) {
            Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.COMPLETED, "Skip profile type only");
        } else {
            Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.COMPLETED, "Skip photo and profile type");
        }

        startMainActivity();
    }

    private enum OnboardingStep {
        NAME,
        EMAIL,
        PROFILING,
        PROFILEPICTURE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Defaults to 0, so playback starts at the beginning unless the launcher passed an offset.
        videoPosition = getIntent().getIntExtra("com.prirerix.mtl375.onboarding.video", 0);
        containerView = findViewById(R.id.container_view);

        videoContainer = findViewById(R.id.video_container);
        // Must come after the two container lookups, because startVideo changes the visibility of
        // both.
        startVideo();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.arrow_back_red);
        fragmentContainer = findViewById(R.id.fragment_container);

        shouldSignup = getIntent().getBooleanExtra(SHOULD_SIGN_UP, false);

        // Steps back one screen, and each step logs its own back event. At the name step it
        // cancels and closes the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep == OnboardingStep.NAME) {
                    Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_1, "Back button");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else if (currentStep == OnboardingStep.EMAIL) {
                    Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_2, "Back button");
                    showNameFragment();
                } else if (currentStep == OnboardingStep.PROFILING) {
                    Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_3, "Back button");
                    showEmailFragment();
                } else if (currentStep == OnboardingStep.PROFILEPICTURE) {
                    Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_4, "back button");
                    showProfilingFragment();
                }
            }
        });

        // The first step is shown directly, without the fade used by later steps.
        showNameFragment();
        Analytics.onScreen(OnBoardingActivity.class.getSimpleName());
    }

    /**
     * Swaps in a new name fragment, prefilled with the kept name and token. It touches no menu
     * items, so it is safe to call from onCreate before the menu exists.
     */
    private void showNameFragment() {
        nameFragment = new NameFragment();
        nameFragment.setName(nameInputed);
        nameFragment.setToken(accessToken);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, nameFragment)
                .commit();

        currentStep = OnboardingStep.NAME;
    }

    private void showEmailFragment() {
        // Fades the container out over 500 ms, swaps the fragment inside the callback, then fades
        // it back in. The user never sees the swap happen.
        AGUtils.fadeOut(fragmentContainer, 500, new Runnable() {
            @Override
            public void run() {

                emailFragment = new EmailFragment();

                emailFragment.setEmail(emailInputed);
                emailFragment.setToken(accessToken);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, emailFragment)
                        .commit();

                // The email step shows none of the three menu items. The fragment moves forward
                // through onEmailFragmentNext.
                finishMenuItem.setVisible(false);
                skipMenuItem.setVisible(false);
                nextMenuItem.setVisible(false);
                currentStep = OnboardingStep.EMAIL;

                AGUtils.fadeIn(fragmentContainer, 500, null);
            }
        });
    }

    private void showProfilingFragment() {

        // Restarts the video, which is needed when coming back from the picture step because
        // stopVideo cleared videoView. It also hides containerView again.
        startVideo();

        AGUtils.fadeOut(fragmentContainer, 500, new Runnable() {
            @Override
            public void run() {

                profilingFragment = new ProfilingFragment();

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, profilingFragment)
                        .commit();

                finishMenuItem.setVisible(false);
                // Skip lets the user leave this step without sending a profile. See
                // onOptionsItemSelected.
                skipMenuItem.setVisible(true);
                nextMenuItem.setVisible(false);
                currentStep = OnboardingStep.PROFILING;

                AGUtils.fadeIn(fragmentContainer, 500, null);
            }
        });
    }

    /**
     * In sign-up mode this only finishes and returns to the caller. Otherwise it opens
     * MainActivity when a valid token is stored, and SplashActivity when not.
     */
    private void startMainActivity() {
        if (shouldSignup) {
            finish();
        } else {
            Token token = AGAccountManager.getInstance().getToken();
            if (token != null && token.isValid()) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void completeSubscription() {
        // A token means the account was already created on an earlier pass through this step. In
        // that case the flow goes straight to profiling, with no second server call.
        if (accessToken == null) {
            MLAccount account = new MLAccount();
            account.firstName = nameInputed;
            account.email = emailInputed;
            // Fills device details from the application context, not from the activity.
            account.setDevice(getApplicationContext());
            account.password = "PASSWORD_PLACEHOLDER";

            if (!shouldSignup) {
                MLProxy.getInstance().register(account, new AGProxy.AGProxyCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse token) {
                        // If the response carries no token, accessToken stays null, and returning
                        // to this step later will register again.
                        if (token.token != null) {
                            accessToken = token.token.accessToken;
                        }
                        Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_2, "Continue");
                        showProfilingFragment();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AGLog.e(TAG, "Register error : " + error.toString());
                        Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_2_ERRORS, error.errorDescription);
                        // On failure the wizard stays on the email step, so the user can correct
                        // the input and try again.
                        DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
                    }
                });
            } else {
                MLProxy.getInstance().postSignup(account, new AGProxy.AGProxyCallback<SignUpResponse>() {
                    @Override
                    public void onSuccess(SignUpResponse response) {
                        // The sign-up path checks for a null response as well as a null token, and
                        // it logs no step analytics.
                        if (response != null && response.token != null) {
                            accessToken = response.token.accessToken;
                        }
                        showProfilingFragment();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AGLog.e(TAG, "Sign up error : " + error.toString());
                        DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
                    }
                });
            }
        } else {
            Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_2, "Continue");
            showProfilingFragment();
        }
    }

    /**
     * Sends the name, email and chosen profile. The picture step opens only after the server
     * accepts them; on error the user stays on the profiling step.
     */
    private void updateProfile() {
        MLAccount account = new MLAccount();

        account.firstName = nameInputed;
        account.email = emailInputed;
        account.profile = selectedProfile;

        // Logs the whole request body as JSON.
        AGLog.i(TAG, "account to update " + new Gson().toJson(account));

        MLProxy.getInstance().putAccount(account, new AGProxy.AGProxyCallback<Void>() {

            @Override
            public void onSuccess(Void response) {
                showPictureFragment();
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.e(TAG, "Update profile error : " + error.toString());
                DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showPictureFragment() {
        AGUtils.fadeOut(fragmentContainer, 500, new Runnable() {
            @Override
            public void run() {

                // Stopping the video here also makes containerView visible.
                stopVideo();

                pictureFragment = new PictureFragment();

                // commit throws IllegalStateException once the activity state has been saved. If
                // that happens, the menu and currentStep keep their earlier values, but the
                // container still fades back in.
                try {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, pictureFragment)
                            .commit();

                    finishMenuItem.setVisible(false);
                    nextMenuItem.setVisible(false);
                    skipMenuItem.setVisible(true);
                    // Keeps the back arrow, which returns to the profiling step.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    currentStep = OnboardingStep.PROFILEPICTURE;
                } catch (IllegalStateException ex) {
                    AGLog.d(TAG, ex.toString());
                }

                AGUtils.fadeIn(fragmentContainer, 500, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    private void startVideo() {

        // The video container stays invisible until the first frame renders (see the info listener
        // below), so no empty surface shows before playback.
        containerView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.INVISIBLE);

        videoView = findViewById(R.id.video_background);
        videoView.setVisibility(View.VISIBLE);

        this.mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
        // The URI is built from two string resources around the package name.
        this.urlPath = getString(R.string.ANDROID_RESOURCE_PREFIX) + getPackageName() + getString(R.string.ONBOARDING_GRAY_VIDEO);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // This listener is replaced by the one below before playback begins, since
                // VideoView keeps only one prepared listener. Looping is therefore applied by that
                // one.
                mp.setLooping(true);

            }
        });
        this.videoView.setVideoURI(Uri.parse(this.urlPath));
        // VideoView holds a seek requested before preparation and applies it once the player is
        // prepared. This resumes at videoPosition.
        videoView.seekTo(videoPosition);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                // Returning false leaves the error to VideoView's default handling.
                return false;
            }

        });
        // The only prepared listener in effect: it loops the clip and starts playback as soon as
        // the player is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                videoView.start();
            }

        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                boolean handled = false;
                // Shows the container only when the first frame is rendered. Other info events are
                // reported as not handled.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                    videoContainer.setVisibility(View.VISIBLE);
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void stopVideo() {
        // Calling this again after videoView is cleared does nothing. onPause and onResume also
        // skip the null view.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setOnPreparedListener(null);
            mediaController = new MediaController(this);
            videoView.setVisibility(View.GONE);
            videoView = null;
            containerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View v = getCurrentFocus();
            if (v != null) {
                // Does nothing when no view has focus, since there is no window token to hide the
                // keyboard from.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onboarding_menu, menu);
        this.menu = menu;

        finishMenuItem = menu.findItem(R.id.menu_item_done);
        nextMenuItem = menu.findItem(R.id.menu_item_next);
        skipMenuItem = menu.findItem(R.id.menu_item_skip);

        // All three items start hidden, and each step turns on the ones it needs.
        finishMenuItem.setVisible(false);
        skipMenuItem.setVisible(false);
        nextMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_skip) {
            // At the profiling step, Skip goes to the picture step without calling updateProfile,
            // so no profile is sent. At any other step, Skip ends the wizard as if the picture
            // step were done.
            if (currentStep == OnboardingStep.PROFILING) {
                Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_3, "Skip");
                showPictureFragment();
            } else {
                Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_4, "Skip");
                onPictureFragmentDone();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause called");

        super.onPause();
       if (this.videoView != null) {
           // Saves the position before pausing, so onResume can seek back to it.
           videoPosition = videoView.getCurrentPosition();
           videoView.pause();
       }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.videoView != null) {
            // Playback resumes from the saved offset once the activity comes back to the
            // foreground.
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    // Name
    @Override
    public void onNameFragmentNext(String name) {
        nameInputed = name;
        showEmailFragment();
    }

    // Email
    @Override
    public void onEmailFragmentNext(String email) {
        // The email is stored before completeSubscription, because that method builds the account
        // from this field. Hiding the keyboard first clears it before the next fade.
        emailInputed = email;
        hideKeyboard();
        completeSubscription();
    }

    // Profiling
    @Override
    public void onProfilingDone(MLAccount.AccountProfile profile) {
        Log.i(TAG, "onProfiling done");
        // Stored for updateProfile, which sends it together with the kept name and email.
        selectedProfile = profile;
        updateProfile();
    }

}
