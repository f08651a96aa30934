package com.prirerix.mtl375.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.models.Token;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.interfaces.SplashListener;

/**
 * Launcher screen. A user with a valid stored token goes straight to MainActivity; anyone else
 * gets the SplashFragment (declared in the layout), which handles login, guest and Facebook.
 */
public class SplashActivity extends AppCompatActivity implements SplashListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same test OnBoardingActivity uses before it opens MainActivity.
        Token token = AGAccountManager.getInstance().getToken();
        if (token != null && token.isValid()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
    }

    /**
     * The splash finishes: at the end of registration OnBoardingActivity opens MainActivity, or a
     * new SplashActivity when it has no valid token.
     */
    @Override
    public void startOnboardingActivity() {
        Intent intent = new Intent(this, OnBoardingActivity.class);
        startActivity(intent);
        finish();
    }
}
