/*
 * Runs the profile-picture step of onboarding around a PictureFragment placed in the layout, and
 * acts as that fragment's listener. The action bar shows only a skip item. Skipping closes the
 * activity without setting a result, so the caller sees RESULT_CANCELED. When the fragment reports
 * it is done, the activity sets RESULT_OK before finishing, which lets a caller that used
 * startActivityForResult tell the two outcomes apart.
 */
package com.prirerix.mtl375.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.fragments.onboarding.PictureFragment;

public class ProfilePictureActivity extends AppCompatActivity implements PictureFragment.PictureFragmentListener {
    private static final String TAG = ProfilePictureActivity.class.getSimpleName();

    private Menu menu;

    /* Fragments */
    private PictureFragment pictureFragment;

    /* Layouts */
    private RelativeLayout profilePictureFragmentContainer;

    /* Menu items */
    private MenuItem finishMenuItem, nextMenuItem, skipMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the layout
        setContentView(R.layout.activity_profile_picture);

        // Get the layouts
        profilePictureFragmentContainer = findViewById(R.id.profile_picture_fragment_container);

        // Get the fragments
        pictureFragment = (PictureFragment) getSupportFragmentManager().findFragmentById(R.id.profile_picture_fragment);

        // This runs on every creation, including a recreation after a configuration change, so the
        // screen can be reported more than once per visit.
        Analytics.onScreen(ProfilePictureActivity.class.getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.onboarding_menu, menu);
        this.menu = menu;

        finishMenuItem = menu.findItem(R.id.menu_item_done);
        nextMenuItem = menu.findItem(R.id.menu_item_next);
        skipMenuItem = menu.findItem(R.id.menu_item_skip);

        // All three onboarding items are inflated, but only skip is shown here. Done and next stay
        // hidden because completion comes from the fragment's callback, not from the menu.
        finishMenuItem.setVisible(false);
        skipMenuItem.setVisible(true);
        nextMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skip finishes with no setResult call, so the caller receives RESULT_CANCELED. The item
        // is still passed on to super for default handling.
        if (item.getItemId() == R.id.menu_item_skip) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPictureFragmentDone() {
        // RESULT_OK is set only on this path, so it marks a completed picture step as opposed to a
        // skip.
        setResult(RESULT_OK);
        finish();
    }
}
