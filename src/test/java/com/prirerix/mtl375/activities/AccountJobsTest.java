/*
 * Drives the account screens end to end under Robolectric against a local API server that setUp
 * starts and tearDown stops, clicking and typing into real views and checking the account manager,
 * the proxy and the Localytics tracking lists. Robolectric runs queued main-thread work only when
 * the main looper is idled, so every click or typing step drains the looper, and `until` polls a
 * condition while moving the looper clock forward. Activities that the app starts are not launched
 * automatically: `started` takes the matching intent from the application's queue, `open` builds
 * that activity, and results are passed back by hand with receiveResult. Some tests stop the
 * server mid-test to reach the error paths and then start it again.
 */
package com.prirerix.mtl375.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.LocationHelper;

import com.localytics.android.Localytics;
import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.discover.DiscoverFragment;
import com.prirerix.mtl375.fragments.onboarding.EmailFragment;
import com.prirerix.mtl375.fragments.onboarding.NameFragment;
import com.prirerix.mtl375.fragments.onboarding.PictureFragment;
import com.prirerix.mtl375.fragments.onboarding.ProfilingFragment;
import com.prirerix.mtl375.fragments.onboarding.SplashFragment;
import com.prirerix.mtl375.models.dto.LoginResponse;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** J1-J11: landing, guest, Facebook, e-mail and PIN, registration, picture, shell, location primer, menu, my information, phone. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The Robolectric application, used for string resources, permission grants, the content
     * resolver and the queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test begins with the server running; tests that need the failure path stop it
        // themselves.
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Pairs with the start in setUp and with any restart inside a test.
        ApiServer.stop();
    }

    /**
     * Covers the second splash page, its two external links, guest sign-in failing with no server
     * and guest sign-in succeeding once the server is back.
     */
    @Test
    public void landingLinksOpenTheirPagesAndSkipEntersAsGuest() throws Exception {
        // setup() runs create, start and resume, so the views exist and respond to clicks.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The arrow jumps to the second page.
        click(splash, R.id.goto_second_splash_imageview);
        // The arrow starts an animated scroll. Each round of the loop below advances the scroller,
        // and the loop ends when the scroll view reaches the fragment's maximum scroll, which is
        // the second page.
        SplashFragment fragment = (SplashFragment) splash.getSupportFragmentManager().findFragmentById(R.id.splash_fragment);
        until(() -> { splash.findViewById(R.id.scrollview).computeScroll(); return splash.findViewById(R.id.scrollview).getScrollY() == fragment.getMaxScroll(); });
        // Robolectric draws no frame, so the scroll listeners that a frame's draw calls are called here.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // dispatchOnScrollChanged is not public API, so it is reached through reflection.
        scrolled.setAccessible(true);
        scrolled.invoke(splash.findViewById(R.id.scrollview).getViewTreeObserver());
        // Page 2 shows the whole skip button and both links.
        for (int id : new int[] { R.id.skip_button, R.id.privacy_policy_button, R.id.conditions_button }) {
            View button = splash.findViewById(id);
            Rect shown = new Rect();
            // A button clipped by the window has a visible rect shorter than its own height, so
            // equal heights prove the whole button is on screen.
            assertTrue(button.isShown() && button.getGlobalVisibleRect(shown) && shown.height() == button.getHeight());
        }
        click(splash, R.id.privacy_policy_button);
        // started() waits for the ACTION_VIEW intent and consumes it; its data must be the URL
        // from resources.
        assertEquals(app.getString(R.string.privacy_policy_url), started(Intent.ACTION_VIEW).getDataString());
        click(splash, R.id.conditions_button);
        assertEquals(app.getString(R.string.conditions_url), started(Intent.ACTION_VIEW).getDataString());

        // Without the server the guest sign-in shows the service dialog and stays on the splash.
        ApiServer.stop();
        // A splash left while its guest sign-in runs takes the failure quietly.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // Skip is tapped, and the activity is destroyed before the request can fail, so the
        // failure arrives at a dead activity; the test would throw if that callback touched its
        // views.
        left.get().findViewById(R.id.skip_button).performClick();
        left.pause().stop().destroy();
        // Lets the pending failure from the destroyed splash finish before the live splash sends
        // its own request.
        AppTestSupport.awaitRequestsDone();
        click(splash, R.id.skip_button);
        // The error dialog lives in the splash fragment's child fragment manager under the
        // "EVDialog" tag, so it is looked up there.
        FragmentManager dialogs = fragment.getChildFragmentManager();
        until(() -> dialog(dialogs) != null);
        assertEquals(app.getString(R.string.unknown_error), dialog(dialogs));
        assertFalse(splash.isFinishing());

        // With the server back, the same skip button must finish the splash and start the main
        // screen.
        AppTestSupport.startServer();
        click(splash, R.id.skip_button);
        until(splash::isFinishing);
        // Main is built so that its startup runs with the guest account stored by the sign-in.
        open(started(MainActivity.class.getName()));
        assertTrue(account().isGuest());
        assertTrue(tagged("Continue as guest"));
        // The server's account is kept: its id is Localytics' customer id.
        assertNotNull(account().id);
        // Checked after main starts, because main's startup is where the customer id is set from
        // the account.
        assertEquals(account().id, Localytics.customerId);
    }

    @Test
    public void facebookButtonSignsInByTheFacebookCode() throws Exception {
        // The stand-in's Facebook token is "fb-" and the device id: here Alice's code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "alice");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loading overlay is shown during the sign-in and must return to GONE after a failed
        // attempt.
        View overlay = splash.findViewById(R.id.loading_container);

        // A server error only hides the overlay.
        ApiServer.stop();
        click(splash, R.id.facebook_button);
        // Even with the server down, the attempt is tracked with a "Success" attribute value, and
        // the overlay hides.
        until(() -> tagged("Success") && overlay.getVisibility() == View.GONE);
        // No error dialog follows a failed Facebook sign-in, unlike the guest path.
        assertNull(dialog(splash.getSupportFragmentManager().findFragmentById(R.id.splash_fragment).getChildFragmentManager()));

        AppTestSupport.startServer();
        click(splash, R.id.facebook_button);
        // The second attempt runs against a live server and finishes the splash.
        until(splash::isFinishing);
        started(MainActivity.class.getName());
        // The e-mail is the one the server holds for the account tied to this Facebook code.
        assertEquals("alice@example.org", account().email);
        assertTrue(tagged("Login with facebook"));
    }

    /**
     * Covers the chain from splash to e-mail screen to PIN screen, with a wrong PIN refused and
     * the right one accepted.
     */
    @Test
    public void emailLoginRefusesAWrongPinAndSignsInWithTheRightOne() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(splash, R.id.login_button);
        // This intent is kept because receiveResult matches a result to the intent that asked for
        // it.
        Intent loginIntent = started(LoginActivity.class.getName());
        LoginActivity login = open(loginIntent);
        // Activities built by hand have no caller, so the splash is set as the caller for the
        // result chain below.
        shadowOf(login).setCallingActivity(splash.getComponentName());
        type(login, R.id.email_edittext, "chloe@example.org");
        click(login, R.id.next_button);
        Intent pinIntent = started(LoginValidationActivity.class.getName());
        LoginValidationActivity pin = open(pinIntent);
        assertEquals("chloe@example.org", text(pin, R.id.txt_phone_number));

        // pinFor returns the PIN the server issued for this address.
        int right = ApiServer.pinFor("chloe@example.org");
        // Picks a PIN that is surely wrong: 1234, or 4321 when the right PIN happens to be 1234.
        type(pin, R.id.edit_txt_hidden, String.valueOf(right == 1234 ? 4321 : 1234));
        until(() -> dialog(pin.getSupportFragmentManager()) != null);
        assertEquals(app.getString(R.string.pin_error), dialog(pin.getSupportFragmentManager()));
        // A refused PIN clears both the first digit box and the hidden field, so their joined text
        // is empty.
        assertEquals("", text(pin, R.id.txt_first_digit) + text(pin, R.id.edit_txt_hidden));

        // Typing the full PIN into the hidden field submits it; no button is involved.
        type(pin, R.id.edit_txt_hidden, String.valueOf(right));
        until(pin::isFinishing);
        assertEquals(LoginValidationActivity.RESULT_VALIDATED, shadowOf(pin).getResultCode());
        assertEquals("Chloé", account().firstName);
        // Results do not travel between hand-built activities, so each result is handed to the
        // caller by hand. The validated PIN screen makes login return RESULT_OK, and that result
        // makes the splash finish and start main.
        shadowOf(login).receiveResult(pinIntent, LoginValidationActivity.RESULT_VALIDATED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(splash).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
        started(MainActivity.class.getName());
    }

    /**
     * Covers the onboarding steps: the empty name, the malformed and the taken e-mail, then a
     * profile choice and a skipped picture.
     */
    @Test
    public void registrationRefusesBadInputThenEndsInMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(splash, R.id.register_button);
        OnBoardingActivity onboarding = open(started(OnBoardingActivity.class.getName()));
        // Next starts disabled while the name is empty.
        assertFalse(onboarding.findViewById(R.id.next_button).isEnabled());
        // Enter on the empty name must not advance. settle() runs a second of looper time, so a
        // transition would have happened by then if one had been started.
        onboarding.findViewById(R.id.name_edittext).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertTrue(step(onboarding) instanceof NameFragment);

        type(onboarding, R.id.name_edittext, "Dana");
        click(onboarding, R.id.next_button);
        until(() -> step(onboarding) instanceof EmailFragment);
        // "dana@" has no domain, so the field error appears without a server round trip.
        type(onboarding, R.id.email_edittext, "dana@");
        click(onboarding, R.id.next_button);
        assertEquals(app.getString(R.string.error_invalid_email), ((EditText) onboarding.findViewById(R.id.email_edittext)).getError().toString());
        // The server already holds this address, so the answer is the user-exists dialog and the
        // e-mail step stays.
        type(onboarding, R.id.email_edittext, "alice@example.org");
        click(onboarding, R.id.next_button);
        until(() -> dialog(onboarding.getSupportFragmentManager()) != null);
        assertEquals(app.getString(R.string.user_already_exists), dialog(onboarding.getSupportFragmentManager()));
        assertTrue(step(onboarding) instanceof EmailFragment);

        type(onboarding, R.id.email_edittext, "dana@example.org");
        click(onboarding, R.id.next_button);
        until(() -> step(onboarding) instanceof ProfilingFragment);
        // Tapping the citizen card chooses that profile and moves to the picture step.
        click(onboarding, R.id.citoyen_container);
        until(() -> step(onboarding) instanceof PictureFragment);
        // Skip on the picture step completes sign-up, finishes onboarding and starts main.
        shadowOf(onboarding).clickMenuItem(R.id.menu_item_skip);
        assertTrue(onboarding.isFinishing());
        started(MainActivity.class.getName());
        assertTrue(tagged("Skip photo only"));
        // Reading the account back through the proxy checks what the server stored, not only what
        // the app keeps locally.
        MLAccount account = serverAccount();
        assertEquals("Dana dana@example.org citizen", account.firstName + " " + account.email + " " + account.profile);
    }

    /**
     * Covers deleting a picture, picking one from the gallery, surviving a trip to the background,
     * retaking with the camera and uploading.
     */
    @Test
    public void pictureFromGalleryThenCameraIsUploadedAndCanBeDeleted() throws Exception {
        // The account behind this code already has a picture, so the profile picture card is shown
        // at start.
        MainActivity main = signedInMain("fb-alice");
        until(() -> shown(main, R.id.profile_picture_cardview));
        click(main, R.id.profile_picture_button);
        // With a picture present, the button opens a dialog; its delete item clears imageUrl on
        // the server and hides the card.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_picture).performClick();
        until(() -> !shown(main, R.id.profile_picture_cardview));
        assertNull(serverAccount().imageUrl);

        // With no picture, the same button starts ProfilePictureActivity instead.
        click(main, R.id.profile_picture_button);
        Intent pictureIntent = started(ProfilePictureActivity.class.getName());
        // The controller is kept so the lifecycle can be driven later.
        ActivityController<ProfilePictureActivity> pictureScreen = Robolectric.buildActivity(ProfilePictureActivity.class, pictureIntent).setup();
        ProfilePictureActivity picture = pictureScreen.get();
        idle();
        assertTrue(Localytics.taggedScreens.contains("Change Picture"));
        // Storage permissions are granted before the gallery button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(picture, R.id.select_picture_button);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A real 40x40 PNG is served from the content URI, so the activity's decode of the picked
        // image reads valid bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // The picked image URI comes back as the result of the ACTION_PICK intent.
        shadowOf(picture).receiveResult(started(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(image));
        idle();
        assertTrue(shown(picture, R.id.picture_taken_container));
        // Two cameras are declared, id 0 facing back and id 1 facing front, both with an
        // orientation of 270, for the camera step.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Going to the background and back keeps the picture and its Done button.
        pictureScreen.pause().stop().restart().start().resume();
        idle();
        assertTrue(shown(picture, R.id.picture_taken_container) && shown(picture, R.id.done_button));

        // Retake with the front camera, then Done uploads the shot.
        click(picture, R.id.take_picture_again_button);
        // Shoots a picture, which Done then uploads.
        click(picture, R.id.take_picture_button);
        click(picture, R.id.done_button);
        until(picture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
        assertTrue(tagged("Take photo and done"));
        // The OK result makes main reload the account, so the card shows again with the new image.
        shadowOf(main).receiveResult(pictureIntent, Activity.RESULT_OK, null);
        until(() -> shown(main, R.id.profile_picture_cardview));
        // The uploaded image's URL lies under the API base URL's profile images path.
        assertTrue(account().imageUrl.startsWith(app.getString(R.string.api_base_url) + "/images/profiles/"));
    }

    /**
     * Covers the drawer opening and closing, the tab switching, and back returning to Discover
     * before it leaves the app.
     */
    @Test
    public void mainShellSwitchesTabsOpensTheDrawerAndBackReturnsToDiscover() throws Exception {
        MainActivity main = signedInMain("fb-alice");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The navigation icon is an ImageButton child of the Discover toolbar, so every
        // ImageButton child is clicked to open the drawer.
        Toolbar toolbar = ((DiscoverFragment) main.getSupportFragmentManager().findFragmentById(R.id.discover_fragment_container)).getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Robolectric draws no frames, so the drawer's slide is stepped here as a frame would.
        until(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        // Back first closes the open drawer rather than leaving the screen.
        main.onBackPressed();
        until(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(GravityCompat.START); });

        click(main, R.id.menu_button_schedule);
        assertTrue(shown(main, R.id.schedule_fragment_container) && !shown(main, R.id.discover_fragment_container));
        click(main, R.id.menu_button_favorites);
        assertTrue(shown(main, R.id.favorites_fragment_container) && !shown(main, R.id.schedule_fragment_container));
        // Back from another tab returns to Discover; a second back, pressed on Discover, finishes
        // main.
        main.onBackPressed();
        assertTrue(shown(main, R.id.discover_fragment_container) && !shown(main, R.id.favorites_fragment_container));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Covers the location primer: shown after the first sign-in, not shown again later, and
     * reached instead through the turn-on button, where granting the permission makes main read
     * the location.
     */
    @Test
    public void locationPrimerIsOfferedOnceAndGrantingReachesLocationHelper() throws Exception {
        // Sets the device position that LocationHelper reports once the permission is granted.
        AppTestSupport.moveTo(45.5017, -73.5673);
        signedInMain("fb-alice");
        // After the first sign-in, main starts the primer on its own.
        PermissionsActivity primer = open(started(PermissionsActivity.class.getName()));
        click(primer, R.id.later_button);
        assertTrue(primer.isFinishing());

        // A second main does not start the primer again; it shows a button that turns location on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(startedNow(PermissionsActivity.class.getName()));
        until(() -> shown(main, R.id.turn_on_location_button));
        click(main, R.id.turn_on_location_button);
        Intent primerIntent = started(PermissionsActivity.class.getName());
        // A recreated primer holds one permission fragment.
        primer = Robolectric.buildActivity(PermissionsActivity.class, primerIntent).setup().recreate().get();
        idle();
        assertEquals(1, primer.getSupportFragmentManager().getFragments().size());
        click(primer, R.id.request_button);
        // Robolectric records the permission request; its code and names are replayed as the
        // system's answer, with both entries granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(primer).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        primer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertTrue(primer.isFinishing() && tagged("Granted"));
        // Once the primer has closed, main reads the location and hides the turn-on button.
        shadowOf(main).receiveResult(primerIntent, Activity.RESULT_CANCELED, null);
        assertEquals(45.5017, LocationHelper.getLatitude(), 1e-6);
        assertFalse(shown(main, R.id.turn_on_location_button));
    }

    /**
     * Covers the header in each account state (no account, guest, signed up) and the guest's
     * sign-up through onboarding.
     */
    @Test
    public void menuHeaderFollowsTheAccountAndSignsAGuestUp() throws Exception {
        // With no account at all, neither the phone entry nor the information entry shows.
        MainActivity nobody = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(nobody, R.id.not_connected_container) && !shown(nobody, R.id.connected_container));
        assertFalse(shown(nobody, R.id.menu_add_phonenumber_button) || shown(nobody, R.id.menu_myinformations_button));

        // A guest still sees the not-connected block, but can add a phone number.
        MainActivity main = signedInMain(null);
        assertTrue(shown(main, R.id.not_connected_container) && shown(main, R.id.menu_add_phonenumber_button));
        click(main, R.id.menu_signin);
        // The sign-in dialog's button starts onboarding in sign-up mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.signin_button).performClick();
        Intent signUp = started(OnBoardingActivity.class.getName());
        assertTrue(signUp.getBooleanExtra(OnBoardingActivity.SHOULD_SIGN_UP, false));
        OnBoardingActivity onboarding = open(signUp);
        type(onboarding, R.id.name_edittext, "Eve");
        click(onboarding, R.id.next_button);
        until(() -> step(onboarding) instanceof EmailFragment);
        type(onboarding, R.id.email_edittext, "eve@example.org");
        click(onboarding, R.id.next_button);
        until(() -> step(onboarding) instanceof ProfilingFragment);
        shadowOf(onboarding).clickMenuItem(R.id.menu_item_skip);
        until(() -> step(onboarding) instanceof PictureFragment);
        shadowOf(onboarding).clickMenuItem(R.id.menu_item_skip);
        assertTrue(onboarding.isFinishing());
        // In sign-up mode, finishing onboarding starts no new main; the existing main refreshes
        // when the result arrives.
        assertNull(startedNow(MainActivity.class.getName()));

        // Even a canceled result makes main refresh its header from the new account.
        shadowOf(main).receiveResult(signUp, Activity.RESULT_CANCELED, null);
        until(() -> shown(main, R.id.connected_container));
        assertEquals("Eve eve@example.org", text(main, R.id.name_label) + " " + text(main, R.id.email_label));
        assertTrue(shown(main, R.id.menu_myinformations_button) && !shown(main, R.id.menu_add_phonenumber_button));
    }

    /**
     * Covers saving with no cached account, refusing an empty first name, saving a name and
     * profile, and logging out.
     */
    @Test
    public void myInformationRefusesAnEmptyNameSavesAndLogsOut() throws Exception {
        MainActivity main = signedInMain("fb-alice");
        // With no account cached, Done still saves the name.
        AGAccountManager.getInstance().deleteAccount();
        MyInformationsActivity blank = Robolectric.buildActivity(MyInformationsActivity.class).setup().get();
        type(blank, R.id.firstname_edittext, "Alice");
        shadowOf(blank).clickMenuItem(R.id.menu_item_done);
        until(blank::isFinishing);
        click(main, R.id.connected_container);
        Intent infoIntent = started(MyInformationsActivity.class.getName());
        MyInformationsActivity info = open(infoIntent);
        assertEquals("Alice", text(info, R.id.firstname_edittext));
        // An empty first name puts an error on the field and keeps the screen open.
        type(info, R.id.firstname_edittext, "");
        shadowOf(info).clickMenuItem(R.id.menu_item_done);
        assertTrue(((EditText) info.findViewById(R.id.firstname_edittext)).getError() != null && !info.isFinishing());

        type(info, R.id.firstname_edittext, "Alicia");
        // The tourist radio button sets the profile the server then holds.
        click(info, R.id.radio_tourist);
        shadowOf(info).clickMenuItem(R.id.menu_item_done);
        until(info::isFinishing);
        assertEquals(MLAccount.AccountProfile.tourist, serverAccount().profile);
        shadowOf(main).receiveResult(infoIntent, Activity.RESULT_CANCELED, null);
        until(() -> "Alicia".equals(text(main, R.id.name_label)));

        click(main, R.id.menu_myinformations_button);
        infoIntent = started(MyInformationsActivity.class.getName());
        info = open(infoIntent);
        // Logout returns RESULT_LOGOUT and clears the token; main then finishes and starts the
        // splash.
        click(info, R.id.logout_button);
        until(info::isFinishing);
        assertEquals(MyInformationsActivity.RESULT_LOGOUT, shadowOf(info).getResultCode());
        assertNull(AGAccountManager.getInstance().getToken());
        shadowOf(main).receiveResult(infoIntent, MyInformationsActivity.RESULT_LOGOUT, null);
        assertTrue(main.isFinishing());
        started(SplashActivity.class.getName());
    }

    /**
     * Covers the confirmation before deleting an account: cancel keeps everything, confirm logs
     * out.
     */
    @Test
    public void deletingTheAccountAsksFirst() throws Exception {
        MainActivity main = signedInMain("fb-alice");
        click(main, R.id.menu_myinformations_button);
        Intent infoIntent = started(MyInformationsActivity.class.getName());
        MyInformationsActivity info = open(infoIntent);
        click(info, R.id.remove_account_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // After the negative button, nothing is deleted and the screen stays.
        idle();
        assertFalse(info.isFinishing());
        click(info, R.id.remove_account_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the positive button, the account is deleted and the screen finishes with
        // RESULT_LOGOUT.
        until(info::isFinishing);
        assertEquals(MyInformationsActivity.RESULT_LOGOUT, shadowOf(info).getResultCode());
        shadowOf(main).receiveResult(infoIntent, MyInformationsActivity.RESULT_LOGOUT, null);
        started(SplashActivity.class.getName());

        // Alice's Facebook code now makes a new account.
        signedInMain("fb-alice");
        // Signing in with the same code afterwards creates a fresh account, so the server has no
        // first name.
        assertNull(serverAccount().firstName);
    }

    /**
     * Covers refusing a malformed phone number, saving a valid one, and the menu label that
     * changes afterwards.
     */
    @Test
    public void phoneNumberRefusesAnInvalidNumberAndSavesAValidOne() throws Exception {
        MainActivity main = signedInMain(null);
        click(main, R.id.menu_add_phonenumber_button);
        Intent phoneIntent = started(PhoneNumberActivity.class.getName());
        PhoneNumberActivity phone = open(phoneIntent);
        // "555-12" is refused with the invalid-phone error, and the screen stays open.
        type(phone, R.id.phone_edittext, "555-12");
        shadowOf(phone).clickMenuItem(R.id.menu_item_done);
        assertEquals(app.getString(R.string.error_invalid_phone), ((EditText) phone.findViewById(R.id.phone_edittext)).getError().toString());
        assertFalse(phone.isFinishing());

        type(phone, R.id.phone_edittext, "5145551234");
        shadowOf(phone).clickMenuItem(R.id.menu_item_done);
        until(phone::isFinishing);
        // Only the digits are compared, since the stored number may carry formatting characters.
        assertEquals("5145551234", serverAccount().phoneNumber.replaceAll("[^0-9]", ""));
        shadowOf(main).receiveResult(phoneIntent, Activity.RESULT_CANCELED, null);
        // Once a number is saved, the menu entry reads as editing it instead of adding one.
        assertEquals(app.getString(R.string.menu_edit_phonenumber), text(main, R.id.menu_add_phonenumber_button));
    }

    // Helpers

    static class Answer<T> implements AGProxy.AGProxyCallback<T> {
        /**
         * Volatile, so a write made by a callback on any thread is seen by the polling lambda.
         */
        volatile boolean done;
        volatile T value;
        public void onSuccess(T response) { value = response; done = true; }
        /**
         * On an error, done is set and value stays null, so callers get null when a request fails.
         */
        public void onError(ServiceError error) { done = true; }
    }

    /** Signed in through the proxy (by a Facebook code, or as a guest when null), then the main screen. */
    private MainActivity signedInMain(String facebookCode) throws Exception {
        MLAccount login = new MLAccount();
        // Fills in the device fields from the application before the request is sent.
        login.setDevice(app);
        login.facebookCode = facebookCode;
        Answer<LoginResponse> answer = new Answer<>();
        // A null code registers a guest; any other code logs in with it.
        if (facebookCode == null) {
            MLProxy.getInstance().registerAsGuest(login, answer);
        } else {
            MLProxy.getInstance().login(login, answer);
        }
        until(() -> answer.done);
        // Main is built only after the login answer, so it starts with the stored session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until main has loaded an account that has a server id.
        until(() -> account().id != null);
        return main;
    }

    /**
     * Fetches the server's copy of the current account, or null if the request fails.
     */
    private static MLAccount serverAccount() throws Exception {
        Answer<MLAccount> answer = new Answer<>();
        MLProxy.getInstance().getAccount(answer);
        until(() -> answer.done);
        return answer.value;
    }

    private static MLAccount account() {
        return (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
    }

    private static Camera.CameraInfo camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Every declared camera gets an orientation of 270.
        info.orientation = 270;
        return info;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component name; the unchecked cast assumes
        // the caller expects that class.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The next started activity whose class name or action is what, waiting for it. */
    private static Intent started(String what) throws Exception {
        Intent[] found = new Intent[1];
        // A one-element array lets the lambda keep the match it found.
        until(() -> (found[0] = startedNow(what)) != null);
        return found[0];
    }

    private static Intent startedNow(String what) {
        Intent intent;
        // Every intent read here is taken off the queue, including those that do not match, so
        // each intent a test needs must be looked for before a later search passes it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Matches either the intent's action or its component's class name.
            if (what.equals(intent.getAction()) || intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Fragment step(OnBoardingActivity onboarding) {
        return onboarding.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String dialog(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag("EVDialog");
        // The dialog keeps its text in the "textString" argument; null means no dialog is present.
        return f == null ? null : f.getArguments().getString("textString");
    }

    private static boolean tagged(String value) {
        synchronized (Localytics.taggedEvents) {
            // Scans the attributes of every tracked event for the value; events recorded without
            // attributes are skipped.
            for (Map<String, String> attributes : Localytics.taggedEventAttributes) {
                if (attributes != null && attributes.containsValue(value)) return true;
            }
        }
        return false;
    }

    /** Visible up to the drawer, which hides its closed pane itself. */
    private static boolean shown(Activity a, int id) {
        // Walks up from the view: a non-VISIBLE ancestor gives false, and reaching a child of the
        // DrawerLayout or the top of the tree gives true. A VISIBLE tab inside a GONE container
        // therefore counts as not shown.
        for (View v = a.findViewById(id); ; v = (View) v.getParent()) {
            if (v.getParent() instanceof DrawerLayout) return true;
            if (v.getVisibility() != View.VISIBLE) return false;
            if (!(v.getParent() instanceof View)) return true;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs only the tasks due now; the looper clock does not move, so delayed tasks stay
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle() {
        // Moves the looper clock forward one second, running every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Bounded wait that lets the main looper's clock run, so fades and Volley answers arrive. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms of looper time, about 30 seconds in all. The 10 ms real
        // sleep lets the server and other background threads progress between rounds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("still waiting", i < 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
