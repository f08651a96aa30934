/*
 * Shows EmailFragment first. Its next callback hides the keyboard, shows a layer that blocks taps,
 * and sends an MLAccount holding only the e-mail and device details through MLProxy.login. A
 * successful answer opens LoginValidationActivity with the e-mail for the PIN step, and only its
 * RESULT_VALIDATED result ends this screen. A failed login shows a service error dialog and leaves
 * the form in place. Analytics get the screen name and the outcome of each login attempt.
 */
package com.prirerix.mtl375.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.fragments.onboarding.EmailFragment;
import com.prirerix.mtl375.models.dto.LoginResponse;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.views.MLBoldTextView;

/**
 * E-mail login: the e-mail step (EmailFragment) sends a login request, then LoginValidationActivity
 * checks the PIN. A validated PIN returns RESULT_OK to the caller.
 */
public class LoginActivity extends AppCompatActivity implements EmailFragment.EmailFragmentListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Boolean extra, true when absent. False means the caller only wants the result.
     */
    public static final String SHOULD_START_MAIN_ACTIVITY = "SHOULD_START_MAIN_ACTIVITY";

    /**
     * Any value works, as long as onActivityResult tests the same one.
     */
    private static final int LOGIN_VALIDATION_REQUEST_CODE = 67;

    private Toolbar toolbar;
    private MLBoldTextView toolbarTitleTextView;
    private FrameLayout fragmentContainer;
    private View progressContainer;

    /**
     * Read once in onCreate from the launching intent.
     */
    private boolean shouldStartMainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitleTextView = findViewById(R.id.toolbar_title_textview);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.arrow_back_red);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow reports RESULT_CANCELED, so a caller waiting for a result can
                // tell the user gave up.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        toolbarTitleTextView.setText(getResources().getString(R.string.login_title));
        toolbarTitleTextView.setVisibility(View.VISIBLE);

        fragmentContainer = findViewById(R.id.fragment_container);
        progressContainer = findViewById(R.id.progress_container);
        // Swallows taps while the login request runs.
        progressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        shouldStartMainActivity = getIntent().getBooleanExtra(SHOULD_START_MAIN_ACTIVITY, true);

        // On recreation the fragment manager restores the e-mail fragment itself. Adding another
        // here would stack a second one in the container.
        if (savedInstanceState == null) {
            EmailFragment emailFragment = new EmailFragment();
            // A null token keeps the e-mail field enabled.
            emailFragment.setToken(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, emailFragment)
                    .commit();
        }

        Analytics.onScreen(LoginActivity.class.getSimpleName());
    }

    @Override
    public void onEmailFragmentNext(final String email) {
        AGUtils.hideKeyboard(this, fragmentContainer);
        showProgress();

        // A fresh account with only the e-mail and device set. postLogin copies its first name,
        // here null, into the temporary stored account.
        MLAccount login = new MLAccount();
        login.email = email;
        login.setDevice(getApplicationContext());

        MLProxy.getInstance().login(login, new AGProxy.AGProxyCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                // By the time this runs, MLProxy has kept the token and tried to load the account.
                // The response itself is not read here; the flow simply moves to the PIN step.
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.LOGIN_RESPONSE, "Success");
                hideProgress();
                startLoginValidationActivity(email);
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.e(TAG, "Login error : " + error.toString());
                // The progress layer is removed so the user can correct the e-mail and try again.
                // The error description becomes the analytics label.
                hideProgress();
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.LOGIN_RESPONSE, error.errorDescription);
                DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
            }
        });
    }

    private void startLoginValidationActivity(String email) {
        Intent intent = new Intent(this, LoginValidationActivity.class);
        intent.putExtra(LoginValidationActivity.EMAIL_EXTRA, email);
        // Started for a result, so onActivityResult learns whether the PIN was validated.
        startActivityForResult(intent, LOGIN_VALIDATION_REQUEST_CODE);
    }

    /**
     * A validated PIN ends the login. A cancelled PIN step leaves the user on the e-mail form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The test is on LoginValidationActivity's own RESULT_VALIDATED code, not RESULT_OK. A
        // result for any other request code is ignored as well.
        if (requestCode == LOGIN_VALIDATION_REQUEST_CODE && resultCode == LoginValidationActivity.RESULT_VALIDATED) {
            // A caller waiting for the result opens the next screen itself (the splash starts
            // MainActivity on RESULT_OK), so MainActivity is started here only when nobody waits.
            if (shouldStartMainActivity && getCallingActivity() == null) {
                startActivity(new Intent(this, MainActivity.class));
            }
            // Set whichever way the branch above went, so a caller that started this screen for a
            // result always receives RESULT_OK after a validated PIN.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }
}
