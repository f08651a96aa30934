/*
 * Runs the app's main screen: a drawer menu fragment plus four content sections (discover,
 * schedule, favorites, challenges), each held in its own container. onCreate loads the database
 * cache, starts analytics, may launch a location-permission primer once, builds a hidden profile
 * bottom sheet, refreshes the account from the server, registers a local connectivity receiver and
 * shows discover. Menu callbacks route into the set...Active methods, which show one container and
 * hide the other three. Results from child activities refresh fragments or the menu, or end the
 * session on logout.
 */
package com.prirerix.mtl375.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.LocationHelper;

import com.facebook.login.LoginManager;
import com.localytics.android.Localytics;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.Fidem;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.fragments.MenuFragment;
import com.prirerix.mtl375.fragments.challenge.ChallengesFragment;
import com.prirerix.mtl375.fragments.discover.DiscoverFragment;
import com.prirerix.mtl375.fragments.favorite.FavoritesFragment;
import com.prirerix.mtl375.fragments.schedule.ScheduleFragment;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.utils.MLDatabase;

public class MainActivity extends AppCompatActivity implements MenuFragment.MenuFragmentListener, FavoritesFragment.FavoritesListener, DiscoverFragment.DiscoverFragmentListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request codes let onActivityResult tell which child activity returned. They must differ from
	 * each other and from EventDetailActivity.EVENT_DETAIL_REQUEST_CODE, which is tested first and
	 * would win on a clash.
	 */
	private static final int PERMISSIONS_ACTIVITY_REQUEST_CODE = 101;
	public static final int MY_INFORMATION_REQUEST_CODE = 102;
	private static final int PHONE_NUMBER_REQUEST_CODE = 103;

	/**
	 * Set in initReceivers; the inner receiver registers through it and onDestroy unregisters
	 * through it.
	 */
	private LocalBroadcastManager broadcastManager;
	private ConnectivityReceiver connectivityReceiver;

	/**
	 * Looked up from the layout in onCreate; the set...Active methods check it for null before
	 * updating its active icon.
	 */
	private MenuFragment mainMenu;
	private Toolbar toolbar;
	/**
	 * Built in onCreate and put in the hidden state there.
	 */
	private BottomSheetDialog profileBottomSheet;
	private BottomSheetBehavior profileBottomSheetBehavior;

	private DrawerLayout drawerLayout;

	/**
	 * Each fragment gets its own container, and switching sections toggles container visibility
	 * instead of replacing fragments, so a fragment added once stays attached.
	 */
	private FrameLayout fragmentContainer;
	private RelativeLayout discoverFragmentContainer;
	private RelativeLayout scheduleFragmentContainer;
	private RelativeLayout challengesFragmentContainer;
	private RelativeLayout favoritesFragmentContainer;

	/**
	 * Created lazily on the first switch to that section; null means the section was never shown,
	 * which is why other methods test before calling into them.
	 */
	private DiscoverFragment _discoverFragment;
	private ScheduleFragment _scheduleFragment;
	private FavoritesFragment _favoritesFragment;
	private ChallengesFragment _challengesFragment;

	/**
	 * Key in this activity's private preferences, recording that the permission primer has been
	 * launched.
	 */
	private static final String PRIMERS_DONE_KEY = "PRIMERS_DONE_KEY";


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Hands intents delivered to the already running activity to Localytics.
		Localytics.onNewIntent(this, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Database fetch and cache preload run before the layout and fragments are created.
        MLDatabase.getInstance().fetchData();
        MLDatabase.getInstance().preloadCache();
        MLApplication.getInstance().onMainActivityCreate(this);
		// Initializes analytics only when no instance exists yet, so recreating the activity
		// reuses it.
		if (Analytics.getInstance() == null) {
			Analytics.init();
		}
		setContentView(R.layout.activity_main);
		// Initialized before the primer check and before discover is shown; the permissions result
		// later reads latitude and longitude from it.
		LocationHelper.init(this);

		// The primer runs at most once: the flag is saved before launching, and only when neither
		// fine nor coarse location is granted. If either is granted the flag stays false and the
		// check repeats on the next create; once set, later creates skip it even if permission is
		// still denied.
		if(!primersDone()){
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				setPrimersDone(true);
				startPermissionsActivity();
			}
		}
		discoverFragmentContainer = findViewById(R.id.discover_fragment_container);
		scheduleFragmentContainer = findViewById(R.id.schedule_fragment_container);
		favoritesFragmentContainer = findViewById(R.id.favorites_fragment_container);
		challengesFragmentContainer = findViewById(R.id.challenges_fragment_container);

		mainMenu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);

		//setup bottom sheet
		View bottomSheet = getLayoutInflater().inflate(R.layout.dialog_profilepicture_bottomsheet, null);
		profileBottomSheet = new BottomSheetDialog(this);
		profileBottomSheet.setContentView(bottomSheet);
		// getParent is only the dialog's sheet container after setContentView, and the behavior is
		// read from that container, so these lines must stay in this order.
		profileBottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheet.getParent());
		profileBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		fragmentContainer = findViewById(R.id.fragment_containerMain);

		drawerLayout = findViewById(R.id.drawer_layout);

		// Asynchronous; onCreate continues without waiting for the server.
		refreshAccount();

		Fidem.openApp();

		initReceivers();

		// Uses whatever account is stored locally now, which can be the one from before
		// refreshAccount returns.
		setupLocalyticsCustomer();
		Analytics.onScreen(MainActivity.class.getSimpleName());
		// On this first call the discover fragment is only added; configureToolbar is reached from
		// this method only on later switches.
		setDiscoverFragmentActive();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The toolbar home button behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back order: close an open drawer; otherwise return to discover from any other section;
		// otherwise default back. From schedule with the drawer closed, one back shows discover
		// and a second leaves the activity.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
		} else if(discoverFragmentContainer.getVisibility() != View.VISIBLE) {
			setDiscoverFragmentActive();
		} else {
			super.onBackPressed();
		}
	}


	private boolean primersDone(){
		// getPreferences is a file private to this activity, so the flag is not visible from other
		// activities.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean(PRIMERS_DONE_KEY, false);
	}
	private void setPrimersDone(boolean done){
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(PRIMERS_DONE_KEY, done);
		// commit writes synchronously, so the flag is persisted before the primer starts.
		editor.commit();
	}
	private void startPermissionsActivity(){
		//Start Primer activity in order to ask for location permissions
		Intent intent = new Intent(this, PermissionsActivity.class);
		startActivityForResult(intent, PERMISSIONS_ACTIVITY_REQUEST_CODE);

	}
	/**
	 * Sets the Localytics customer id and email only when an account is stored; with none, nothing
	 * is sent.
	 */
	private void setupLocalyticsCustomer() {
		MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
		if(account != null) {
			Localytics.setCustomerId(account.id);
			Localytics.setCustomerEmail(account.email);
		}
	}

	/**
	 * On success the account becomes current, is saved locally and the menu is redrawn; errors are
	 * ignored, so the previously stored account stays in use.
	 */
	private void refreshAccount() {
		MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
			@Override
			public void onSuccess(final MLAccount account) {
				AGAccountManager.getInstance().setCurrentAccount(account);
				AGAccountManager.getInstance().saveCurrentAccountInLocalStorage();
				mainMenu.refresh();
			}
			@Override
			public void onError(ServiceError error) {

			}
		});
	}

	/**
	 * First use creates and adds the fragment; later uses refresh it and rebind its toolbar. Then
	 * the drawer closes, discover's container shows, the others hide, schedule and challenge menu
	 * items hide, and icon and title update. Any exception is logged and swallowed, leaving the
	 * steps before it applied.
	 */
	private void setDiscoverFragmentActive(){
		try {
			if(_discoverFragment == null) {
				_discoverFragment = new DiscoverFragment();
				// commit schedules the add rather than running it at once, so the fragment's views
				// don't exist yet here; its toolbar is only read on later calls.
				getSupportFragmentManager().beginTransaction().add(R.id.discover_fragment_container, _discoverFragment).commit();
			}
			else
			{
				_discoverFragment.refresh();
				configureToolbar(_discoverFragment.getToolbar());
			}
			drawerLayout.closeDrawers();
			discoverFragmentContainer.setVisibility(View.VISIBLE);
			scheduleFragmentContainer.setVisibility(View.GONE);
			challengesFragmentContainer.setVisibility(View.GONE);
			favoritesFragmentContainer.setVisibility(View.GONE);
			if (_scheduleFragment != null) _scheduleFragment.hideMenuItems();
			if (_challengesFragment != null) _challengesFragment.hideMenuItems();
			//TODO: hide all other menuItems

			if(mainMenu != null) mainMenu.setDiscoverActiveIcon();
			setTitle(R.string.title_discover);
		} catch (Exception e) {
			AGLog.d(TAG, e.toString());
		}
	}
	/**
	 * Same pattern as discover, plus showMenuItems on reuse; on the creating call no showMenuItems
	 * is made here. Only the challenge menu items are hidden.
	 */
	private void setScheduleFragmentActive(){
		try {
			if(_scheduleFragment == null) {
				_scheduleFragment = new ScheduleFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.schedule_fragment_container, _scheduleFragment).commit();
			}
			else {
				_scheduleFragment.refresh();
				configureToolbar(_scheduleFragment.getToolbar());
				_scheduleFragment.showMenuItems();
			}

			drawerLayout.closeDrawers();
			scheduleFragmentContainer.setVisibility(View.VISIBLE);
			discoverFragmentContainer.setVisibility(View.GONE);
			favoritesFragmentContainer.setVisibility(View.GONE);
			challengesFragmentContainer.setVisibility(View.GONE);
			if (_challengesFragment != null) _challengesFragment.hideMenuItems();
			//TODO: hide all other menuItems
			setTitle(R.string.title_schedule);

			if(mainMenu != null) mainMenu.setScheduleActiveIcon();
		} catch (Exception e) {
			AGLog.d(TAG, e.toString());
		}
	}
	/**
	 * Same pattern as discover; hides schedule and challenge menu items.
	 */
	private void setFavoritesFragmentActive(){
		try {
			if(_favoritesFragment == null) {
				_favoritesFragment = new FavoritesFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.favorites_fragment_container, _favoritesFragment).commit();
			}
			else
			{
				_favoritesFragment.refresh();
				configureToolbar(_favoritesFragment.getToolbar());
			}

			drawerLayout.closeDrawers();
			favoritesFragmentContainer.setVisibility(View.VISIBLE);
			challengesFragmentContainer.setVisibility(View.GONE);
			scheduleFragmentContainer.setVisibility(View.GONE);
			discoverFragmentContainer.setVisibility(View.GONE);
			if (_scheduleFragment != null) _scheduleFragment.hideMenuItems();
			if (_challengesFragment != null) _challengesFragment.hideMenuItems();
			//TODO: hide all other menuItems

			setTitle(R.string.title_favorites);

			if(mainMenu != null) mainMenu.setFavoritesActiveIcon();
		} catch (Exception e) {
			AGLog.d(TAG, e.toString());
		}
	}
	/**
	 * Same pattern, and also opens the onboarding screen once, only when an account is current;
	 * the flag is set before launching so it shows at most once.
	 */
	private void setChallengesFragmentActive(){
		try {
			if(_challengesFragment == null) {
				_challengesFragment = new ChallengesFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.challenges_fragment_container, _challengesFragment).commit();
			}
			else
			{
				_challengesFragment.refresh();
				configureToolbar(_challengesFragment.getToolbar());
			}
			drawerLayout.closeDrawers();
			if (!MLApplication.getInstance().challengeOnboardingDone() && AGAccountManager.getInstance().getCurrentAccount() != null) {
				MLApplication.getInstance().setChallengeOnboardingDone(true);
				showChallengeOnboarding();
			}
			challengesFragmentContainer.setVisibility(View.VISIBLE);
			scheduleFragmentContainer.setVisibility(View.GONE);
			discoverFragmentContainer.setVisibility(View.GONE);
			favoritesFragmentContainer.setVisibility(View.GONE);
			if (_scheduleFragment != null) _scheduleFragment.hideMenuItems();
			// Called on both paths, including right after creation, so it relies on the field
			// being set in the branch above.
			_challengesFragment.showMenuItems();

			setTitle(R.string.title_challenges);

			if(mainMenu != null) mainMenu.setChallengesActiveIcon();
		} catch (Exception e) {
			AGLog.d(TAG, e.toString());
		}
	}

	private void showChallengeOnboarding() {
		Intent intent = new Intent(this, ChallengeOnboardingActivity.class);
		startActivity(intent);
	}
	/**
	 * Its result is handled in the MY_INFORMATION_REQUEST_CODE branch of onActivityResult.
	 */
	private void showMyInformationsActivity(){
		Intent intent = new Intent(this, MyInformationsActivity.class);
		startActivityForResult(intent, MY_INFORMATION_REQUEST_CODE);
	}
	private void startPhoneNumberActivity(){
		Intent intent = new Intent(this, PhoneNumberActivity.class);
		startActivityForResult(intent, PHONE_NUMBER_REQUEST_CODE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate preloaded the cache.
		if (MLDatabase.getInstance() != null) {
			MLDatabase.getInstance().resetCache();
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when initReceivers ran and set the manager.
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(connectivityReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Makes a fragment's toolbar the action bar, hides its title, sets the menu icon and ties a
	 * new drawer toggle to it. A null toolbar is only logged, leaving the previous action bar in
	 * place.
	 */
	public void configureToolbar(Toolbar toolbar)
	{
		if(toolbar == null) {
			Log.d(TAG, "Configure toolbar, TOOLBAR == NULL");
		}
		else {
			setSupportActionBar(toolbar);

			// getSupportActionBar returns the toolbar just installed, so it is not null here.
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			toolbar.setNavigationIcon(R.drawable.navbar_icon_menu_shadow);
			ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
					this,
					drawerLayout,
					toolbar,
					R.string.drawer_open,
					R.string.drawer_close
			)
			{
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}
			};
			// setDrawerListener replaces the previous listener, so only the toggle of the latest
			// configured toolbar follows the drawer.
			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	/**
	 * Menu callbacks: each logs, then opens a child activity or switches the visible section.
	 */
	@Override
	public void onMyInfoButtonClicked() {
		Log.d(TAG, "onMyInfoButtonClicked");
		showMyInformationsActivity();
	}
	@Override
	public void onPhoneNumberButtonClicked() {
		Log.d(TAG, "onPhoneNumberButtonClicked");
		startPhoneNumberActivity();
	}

	@Override
	public void onDiscoverButtonClicked() {
		Log.d(TAG, "onDiscoverButtonClicked");
		setDiscoverFragmentActive();
	}

	@Override
	public void onScheduleButtonClicked() {
		Log.d(TAG, "onScheduleButtonClicked");
		setScheduleFragmentActive();
	}

	@Override
	public void onFavoritesButtonClicked() {
		Log.d(TAG, "onFavoritesButtonClicked");
		setFavoritesFragmentActive();
	}

	@Override
	public void onChallengesButtonClicked() {
		Log.d(TAG, "onChallengesButtonClicked");
		setChallengesFragmentActive();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The event lists start the detail screen from this activity. Coming back refreshes the
		// recent list in discover and the favorites.
		if(requestCode == EventDetailActivity.EVENT_DETAIL_REQUEST_CODE){
			Log.i(TAG, "onActivity result : "+ requestCode + " " + resultCode);
			// Only fragments already created are refreshed; sections never shown are skipped.
			if (_discoverFragment != null) _discoverFragment.refreshRecently();
			if (_favoritesFragment != null) _favoritesFragment.refresh();
		}
		else if (requestCode == PERMISSIONS_ACTIVITY_REQUEST_CODE ){
			// Discover is added later in the same onCreate that launched the primer, so by this
			// result it normally exists; it re-reads permissions and checks for a challenge at the
			// current location.
			if(_discoverFragment != null) {
				_discoverFragment.onPermissionsChanged();
				_discoverFragment.checkForChallenge(LocationHelper.getLatitude(), LocationHelper.getLongitude());
			}
		}
		else if(requestCode == MY_INFORMATION_REQUEST_CODE) {
			// A logout result from the information screen ends the session. It logs out of
			// Facebook, restarts at the splash screen and finishes this activity.
			if(resultCode == MyInformationsActivity.RESULT_LOGOUT) {
				LoginManager.getInstance().logOut();
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
				finish();
			}
			else {
				// Any other result, including a cancel, refreshes the account and, if created, the
				// challenges.
				refreshAccount();
				if(_challengesFragment != null)
					_challengesFragment.refresh();
			}
		}
		else if(requestCode == PHONE_NUMBER_REQUEST_CODE ){
			// Runs for every result code from the phone number screen.
			mainMenu.refresh();
		}
	}

	/**
	 * broadcastManager must be set before registerIntents, which registers through it.
	 */
	private void initReceivers() {
		broadcastManager = LocalBroadcastManager.getInstance(this);
		connectivityReceiver = new ConnectivityReceiver();
		connectivityReceiver.registerIntents();
	}

	////////////
	// INNER CLASS
	////////////

	private class ConnectivityReceiver extends BroadcastReceiver {
		/**
		 * Registered with the local broadcast manager for one action, so only in-app local
		 * broadcasts of that action reach it.
		 */
		public void registerIntents() {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.prirerix.mtl375.action.ACTION_WIFI_STATE_CHANGE");
			broadcastManager.registerReceiver(this, filter);
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Log.d(TAG, "on connectivity receive ");
				// On that action, the challenges and favorites fragments refresh if they have been
				// created.
				if (intent.getAction().equals("com.prirerix.mtl375.action.ACTION_WIFI_STATE_CHANGE")) {
					if(_challengesFragment != null) _challengesFragment.refresh();
					if(_favoritesFragment != null)_favoritesFragment.refresh();
				}
			}
		}
	}

    /**
     * Public way to relaunch the primer; it does not read or change the primers-done flag.
     */
    public void onStartPermissionsActivity() {
        startPermissionsActivity();
    }
}
