/*
 * Runs a two-page splash screen inside a vertical ScrollView: the first page shows the title, and
 * the second shows the login, register, guest, Facebook and legal-link buttons. Scrolling
 * cross-fades the title against the buttons, and lifting the finger snaps to the nearer page.
 * Login opens LoginActivity for a result. Register is handed to the host through SplashListener.
 * Guest and Facebook sign-in call MLProxy and, on success, open MainActivity and finish the host.
 * onAttach requires a SplashListener host, and onActivityResult first passes every result to the
 * Facebook CallbackManager created in setupFacebookButton.
 */
package com.prirerix.mtl375.fragments.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.LoginActivity;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.interfaces.SplashListener;
import com.prirerix.mtl375.models.dto.LoginResponse;
import com.prirerix.mtl375.models.dto.MLAccount;

public class SplashFragment extends Fragment {
    private final static String TAG = SplashFragment.class.getSimpleName();
    /**
     * Request code that onActivityResult uses to recognise the result coming back from
     * LoginActivity, as opposed to results handled by the Facebook callback manager.
     */
    public static final int LOGIN_REQUEST_CODE = 66;


    private ScrollView scrollView;
    private RelativeLayout upperContainer;
    private RelativeLayout titleContainer;
    private LinearLayout buttonsContainer;
    private AppCompatImageView gotoSecondSplashImageView;
    private AppCompatButton loginButton, subscribeButton, skipSubscribeButton, conditionsButton, privacyPolicyButton;
    private RelativeLayout loadingContainer;

    private ProgressBar progressBar;


    private LoginButton fbButton;
    private CallbackManager callbackManager;

    private int videoPosition;

    private View view;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so it holds a value only while the
     * fragment is attached.
     */
    private SplashListener mListener;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_first_splash, container, false);
        scrollView = view.findViewById(R.id.scrollview);
        upperContainer = view.findViewById(R.id.upper_container);
        titleContainer = view.findViewById(R.id.splash_title_container);
        buttonsContainer = view.findViewById(R.id.splash_buttons_container);
        privacyPolicyButton = view.findViewById(R.id.privacy_policy_button);
        conditionsButton = view.findViewById(R.id.conditions_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.privacy_policy_url);
                AGUtils.openURL(url, SplashFragment.this);
            }
        });
        conditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.conditions_url);
                AGUtils.openURL(url, SplashFragment.this);
            }
        });
        loadingContainer = view.findViewById(R.id.loading_container);
        // Registering any click listener makes the overlay clickable, so it consumes taps that
        // would otherwise reach the buttons underneath while a login request is running.
        loadingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Trick to prevent anything from happening when the loading container is displayed
            }
        });
        progressBar = view.findViewById(R.id.progress_bar);
        // SRC_IN keeps the spinner drawable's shape and alpha but replaces its colour with white.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.white),
                PorterDuff.Mode.SRC_IN);
        gotoSecondSplashImageView = view.findViewById(R.id.goto_second_splash_imageview);
        gotoSecondSplashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMaxScroll is the scroll offset of the second page, so this arrow scrolls
                // straight to the buttons.
                scrollView.smoothScrollTo(0, getMaxScroll());
            }
        });

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.ACTION_ON_FIRST_SCREEN, "Open login");
                startLoginActivity();
            }
        });
        subscribeButton = view.findViewById(R.id.register_button);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.ACTION_ON_FIRST_SCREEN, "Start register");
                mListener.startOnboardingActivity();
            }
        });

        skipSubscribeButton = view.findViewById(R.id.skip_button);
        skipSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest access sends an account holding only device information; MainActivity
                // opens only after the server accepts it.
                MLAccount login = new MLAccount();
                login.setDevice(getContext());

                MLProxy.getInstance().registerAsGuest(login, new AGProxy.AGProxyCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.ACTION_ON_FIRST_SCREEN, "Continue as guest");
                        startMainActivity();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.ACTION_ON_FIRST_SCREEN, error.errorDescription);
                        // The error dialog is shown through the child fragment manager, so it is
                        // tied to this fragment and skipped once the fragment has left.
                        if (!isAdded()) return;
                        DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
                    }
                });
            }
        });


        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY(); // For ScrollView
                // maxScroll is a float so the ratios below use float division; with maxScroll 600
                // and scrollY 150, the buttons get alpha 0.25 and the title 0.75.
                float maxScroll = getMaxScroll();
                buttonsContainer.setAlpha(scrollY / maxScroll);
                titleContainer.setAlpha(1 - (scrollY / maxScroll));
                // A fully transparent container is made INVISIBLE so it stops receiving touches,
                // which keeps the faded-out buttons from being tapped on the first page.
                if (buttonsContainer.getAlpha() == 0) {
                    buttonsContainer.setVisibility(View.INVISIBLE);
                } else {
                    buttonsContainer.setVisibility(View.VISIBLE);
                }
                if (titleContainer.getAlpha() == 0) {
                    titleContainer.setVisibility(View.INVISIBLE);
                } else {
                    titleContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Snapping happens only when the gesture ends, so dragging still follows the
                // finger freely.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollY = scrollView.getScrollY(); // For ScrollView
                    v.getMeasuredWidth();

                    // Snap to the nearest page
                    int pageNb = (scrollY + (getMaxScroll() / 2)) / getMaxScroll();
                    // Integer division rounds to the nearer page; with maxScroll 600, scrollY 350
                    // gives (350+300)/600 = 1 and snaps to 600, while scrollY 250 gives 550/600 =
                    // 0 and snaps back to 0.
                    int scrollTo = pageNb * getMaxScroll();
                    scrollView.smoothScrollTo(0, scrollTo);
                    // Returning true skips the ScrollView's own handling of this up or cancel
                    // event, so its fling does not compete with the snap scroll; all other events
                    // return false and scroll normally.
                    handled = true;
                }
                return handled;
            }
        });

        Analytics.onScreen(SplashFragment.class.getSimpleName());

        setupFacebookButton();
        return view;
    }

    /**
     * Must run before any Facebook login, because onActivityResult calls callbackManager, which is
     * created here. setFragment(this) routes the login result to this fragment's onActivityResult,
     * which then forwards it to the callback registered below.
     */
    private void setupFacebookButton() {
        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        fbButton = view.findViewById(R.id.facebook_button);
        fbButton.setReadPermissions("public_profile", "email", "user_friends");
        fbButton.setFragment(this);
        fbButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AGLog.d(TAG, "Facebook callback onSuccess");
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.REGISTER_FACEBOOK, "Success");

                // The Facebook access token is sent to the server as facebookCode, and the server
                // login decides whether the user gets in.
                String facebookToken = loginResult.getAccessToken().getToken();
                MLAccount login = new MLAccount();
                login.setDevice(getContext());
                // Facebook login
                login.facebookCode = facebookToken;
                Log.i(TAG, "Facebookcode received");
                // The overlay blocks input while the server login runs; it is hidden again only on
                // error, because on success the host activity is replaced.
                showLoadingOverlay();
                MLProxy.getInstance().login(login, new AGProxy.AGProxyCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        AGLog.d(TAG, "Facebook login success");
                        Analytics.onEvent(Analytics.Event.APPLICATION_START,
                                Analytics.PieChart.ACTION_ON_FIRST_SCREEN, "Login with facebook");
                        startMainActivity();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AGLog.e(TAG, error.toString());
                        Analytics.onEvent(Analytics.Event.APPLICATION_START,
                                Analytics.PieChart.ACTION_ON_FIRST_SCREEN, error.errorDescription);
                        hideLoadingOverlay();
                    }
                });
            }

            @Override
            public void onCancel() {
                AGLog.d(TAG, "Facebook callback onCancel");
                Analytics.onEvent(Analytics.Event.APPLICATION_START,
                        Analytics.PieChart.REGISTER_FACEBOOK, "Cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                AGLog.d(TAG, "Facebook callback onError " + exception.toString());
                Analytics.onEvent(Analytics.Event.APPLICATION_START,
                        Analytics.PieChart.REGISTER_FACEBOOK, "Error");
            }
        });
    }

    /**
     * GONE removes the overlay from layout and stops it from consuming taps.
     */
    private void hideLoadingOverlay() {
        loadingContainer.setVisibility(View.GONE);
    }

    private void showLoadingOverlay() {
        loadingContainer.setVisibility(View.VISIBLE);
    }


    /**
     * The second page's offset is the buttons container's height minus 120dp converted to pixels.
     * For example, a 900px container at density 2.0 gives 900 - 240 = 660. The value depends on
     * layout, so it is only meaningful after the container has been measured.
     */
    public int getMaxScroll() {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        return buttonsContainer.getHeight() - ((int) px);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once after the first layout and sets the upper container's height to the
        // ScrollView's height, so the first page fills the visible area and the buttons start
        // exactly one screen below.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = scrollView.getHeight();
                upperContainer.setLayoutParams(new RelativeLayout.LayoutParams(upperContainer.getWidth(),
                        height));
                // Removing the listener stops the height from being reset on every later layout
                // pass, including the pass triggered by the new layout params.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host cannot receive the register request, instead of failing later
        // on a button tap.
        if (context instanceof SplashListener) {
            mListener = (SplashListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SplashListener");
        }
    }


    private void startLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        // Starting the activity from the fragment, not the activity, delivers the result to this
        // fragment's onActivityResult with LOGIN_REQUEST_CODE.
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private void startMainActivity() {
        // Network callbacks can arrive after the fragment has detached; without an activity there
        // is nothing to start from or finish, so the call does nothing.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager reports whether the result belonged to a Facebook login.
        // MainActivity opens from here only for a non-Facebook result that carries
        // LOGIN_REQUEST_CODE and RESULT_OK.
        boolean facebook = callbackManager.onActivityResult(requestCode, resultCode, data); // Facebook callback
        if (!facebook && requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            startMainActivity();
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference avoids keeping the detached activity alive through this fragment.
        mListener = null;
    }

}
