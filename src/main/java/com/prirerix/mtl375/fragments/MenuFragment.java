/*
 * Drives a side menu that shows one of three account states (no account, guest, full account),
 * taken from the account manager's current account. Navigation clicks go to the host activity
 * through MenuFragmentListener, and other buttons open web pages and social apps. onCreateView
 * binds the views, wires the listeners, builds two bottom sheets and then calls refresh. Sign-up,
 * login, picture and Facebook flows each end in refreshAccount, which fetches the account, stores
 * it as current and calls refresh again. onActivityResult forwards every result to
 * callbackManager, so that manager must be created in onCreateView before any result arrives.
 */
package com.prirerix.mtl375.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.LoginActivity;
import com.prirerix.mtl375.activities.OnBoardingActivity;
import com.prirerix.mtl375.activities.ProfilePictureActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.models.dto.SignUpResponse;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The host activity must implement MenuFragmentListener, because onAttach throws otherwise and
 * every navigation click calls the listener.
 */
public class MenuFragment extends Fragment {
    private static String TAG = MenuFragment.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. onActivityResult matches all three, and each of
     * them leads to refreshAccount.
     */
    private static final int PICTURE_ACTIVITY_REQUEST_CODE = 41;
    private static final int SIGNUP_REQUEST_CODE = 42;
    private static final int LOGIN_REQUEST_CODE = 43;

    //region views
    private AppCompatTextView nameTextview;
    private AppCompatTextView emailTextview;
    private RoundedImageView profilePicture;
    /**
     * refresh makes exactly one of connectedContainer and notConnectedContainer visible, depending
     * on whether the account is full or is null or a guest.
     */
    private LinearLayout connectedContainer;
    private RelativeLayout notConnectedContainer;
    private AppCompatImageButton profilePictureButton;
    private AppCompatButton faqButton;
    private AppCompatButton contactUsButton;
    private AppCompatImageButton facebookButton;
    private AppCompatImageButton twitterButton;
    private AppCompatImageButton youtubeButton;
    private AppCompatImageButton instagramButton;
    /**
     * Wraps the round profile picture; refresh shows it only when the full account has an image
     * URL.
     */
    private View cardView;
    //endregion

    //region Bottom sheet
    private BottomSheetDialog profileBottomSheet;
    /**
     * Taken from the dialog's container in setupProfileBottomSheetLayout; the click handlers set
     * its state before showing or hiding the sheet.
     */
    private BottomSheetBehavior<View> profileBottomSheetBehavior;

    private BottomSheetDialog signinBottomSheet;
    private BottomSheetBehavior<View> signinBottomSheetBehavior;
    private View view;
    private AppCompatButton btnAddPhoneNumber;
    private AppCompatButton btnMyInfo;
    private AppCompatButton btnDiscover;
    private AppCompatButton btnSchedule;
    private AppCompatButton btnFavorites;
    private AppCompatButton btnChallenges;
    private AppCompatButton btnSignin;
    private AppCompatButton btnLogin;
    /**
     * Kept as a field, unlike the other sheet buttons, because refresh toggles its visibility
     * after the sheet is built.
     */
    private AppCompatButton btnDeletePicture;
    /**
     * Created in setupSigninBottomSheetLayout and fed every activity result in onActivityResult,
     * so the Facebook login result reaches the registered callback.
     */
    private CallbackManager callbackManager;
    //endregion


    public interface MenuFragmentListener {
        void onPhoneNumberButtonClicked();

        void onMyInfoButtonClicked();

        void onDiscoverButtonClicked();

        void onScheduleButtonClicked();

        void onFavoritesButtonClicked();

        void onChallengesButtonClicked();
    }

    /**
     * Set in onAttach and cleared in onDetach; the navigation listeners call it without a null
     * check.
     */
    private MenuFragmentListener mListener;

    //region constructors
    public MenuFragment() {
    }
    //endregion

    //region listeners
    private View.OnClickListener btnSigninListerner = new View.OnClickListener() {
        // The state is reset to collapsed before each show because the sheet starts hidden and is
        // only hidden, not dismissed, after use.
        @Override
        public void onClick(View view) {
            signinBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            signinBottomSheet.show();
        }
    };

    private View.OnClickListener btnLoginListerner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes false under SHOULD_START_MAIN_ACTIVITY and waits on LOGIN_REQUEST_CODE; the
            // returning result triggers refreshAccount.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra(LoginActivity.SHOULD_START_MAIN_ACTIVITY, false);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    };

    private View.OnClickListener btnProfilePicListerner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "onProfilePicClicked");
            // hasPicture is tested first, so an account with an image URL always gets the sheet.
            // Without a picture, a null or guest account goes to sign-up and a full account opens
            // ProfilePictureActivity. Example: a full account with no imageUrl goes straight to
            // ProfilePictureActivity.
            if (hasPicture()) {
                profileBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                profileBottomSheet.show();
            } else if (isAnonymous()) {
                startSignup();
            } else {
                showPictureActivity();
            }
        }
    };

    /**
     * The four listeners below only forward to the host. The navigation ones also update the icons
     * first, so the highlight changes before the host acts.
     */
    private View.OnClickListener btnAddPhoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btnPhoneNumberListener");
            mListener.onPhoneNumberButtonClicked();
        }
    };

    private View.OnClickListener btnMyInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btnMyInfoListener");
            mListener.onMyInfoButtonClicked();
        }
    };

    private View.OnClickListener btnDiscoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btnDiscoverListener");
            setDiscoverActiveIcon();
            mListener.onDiscoverButtonClicked();
        }
    };

    private View.OnClickListener btnScheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setScheduleActiveIcon();
            Log.d(TAG, "btnScheduleListener");
            mListener.onScheduleButtonClicked();
        }
    };

    private View.OnClickListener btnFavoritesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFavoritesActiveIcon();
            Log.d(TAG, "btnFavoritesListener");
            mListener.onFavoritesButtonClicked();
        }
    };

    private View.OnClickListener btnChallengesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setChallengesActiveIcon();
            Log.d(TAG, "btnChallengesListener");
            mListener.onChallengesButtonClicked();
        }
    };
    //endregion

    //region init sutffs
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_menu, container, false);

        // Views are looked up once here. refresh and the icon setters use these fields, so they
        // work only after onCreateView has run.
        btnDiscover = view.findViewById(R.id.menu_button_discover);
        btnSchedule = view.findViewById(R.id.menu_button_schedule);
        btnFavorites = view.findViewById(R.id.menu_button_favorites);
        btnChallenges = view.findViewById(R.id.menu_button_challenge);

        //non connected
        btnMyInfo = view.findViewById(R.id.menu_myinformations_button);
        btnAddPhoneNumber = view.findViewById(R.id.menu_add_phonenumber_button);
        btnSignin = view.findViewById(R.id.menu_signin);
        btnLogin = view.findViewById(R.id.menu_login);

        //Account connected
        nameTextview = view.findViewById(R.id.name_label);
        emailTextview = view.findViewById(R.id.email_label);
        profilePicture = view.findViewById(R.id.accout_image);
        connectedContainer = view.findViewById(R.id.connected_container);
        notConnectedContainer = view.findViewById(R.id.not_connected_container);
        profilePictureButton = view.findViewById(R.id.profile_picture_button);

        //bottom
        contactUsButton = view.findViewById(R.id.menu_contact_button);
        faqButton = view.findViewById(R.id.menu_faq_button);
        facebookButton = view.findViewById(R.id.menu_facebook_button);
        twitterButton = view.findViewById(R.id.menu_twitter_button);
        youtubeButton = view.findViewById(R.id.menu_youtube_button);
        instagramButton = view.findViewById(R.id.menu_instagram_button);
        cardView = view.findViewById(R.id.profile_picture_cardview);

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The FAQ and contact buttons open a URL from string resources through
                // AGUtils.openURL, passing this fragment.
                String url = getString(R.string.faq_url);
                AGUtils.openURL(url, MenuFragment.this);
            }
        });
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.contact_url);
                AGUtils.openURL(url, MenuFragment.this);
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String facebookWebSiteUrl = getString(R.string.facebook_website_url);
                String facebookUrl = null;
                try {
                    // The web-site URL is URL-encoded and substituted into the facebook_url format
                    // string, so the app link carries the site address as an argument. UTF-8 is a
                    // charset every Java platform must support, so the catch is not expected to
                    // run.
                    facebookUrl = getString(R.string.facebook_url, URLEncoder.encode(facebookWebSiteUrl, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                startSocialActivity(facebookUrl, facebookWebSiteUrl);
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Twitter, YouTube and Instagram pass an app URI and a web-site URL from resources
                // without any encoding.
                String twitterUrl = getString(R.string.twitter_url);
                String twitterWebSiteUrl = getString(R.string.twitter_website_url);
                startSocialActivity(twitterUrl, twitterWebSiteUrl);
            }
        });
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String youtubeUrl = getString(R.string.youtube_url);
                String youtubeWebSiteUrl = getString(R.string.youtube_website_url);
                startSocialActivity(youtubeUrl, youtubeWebSiteUrl);

            }
        });
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String instagramUrl = getString(R.string.instagram_url);
                String instagramWebSiteUrl = getString(R.string.instagram_website_url);
                startSocialActivity(instagramUrl, instagramWebSiteUrl);
            }
        });


        // Buttons share the listener fields, so the same logic runs from every place that uses
        // them.
        btnDiscover.setOnClickListener(btnDiscoverListener);
        btnSchedule.setOnClickListener(btnScheduleListener);
        btnFavorites.setOnClickListener(btnFavoritesListener);
        btnChallenges.setOnClickListener(btnChallengesListener);

        btnMyInfo.setOnClickListener(btnMyInfoListener);
        btnAddPhoneNumber.setOnClickListener(btnAddPhoneNumberListener);
        btnSignin.setOnClickListener(btnSigninListerner);
        btnLogin.setOnClickListener(btnLoginListerner);

        profilePictureButton.setOnClickListener(btnProfilePicListerner);
        // Tapping the name and email area acts like the My Info button.
        connectedContainer.setOnClickListener(btnMyInfoListener);

        //region setup bottomSheet
        setupProfileBottomSheetLayout();
        setupSigninBottomSheetLayout();
        //endregion

        refresh();

        // Reports a screen view each time the view is created, not once per fragment instance.
        Analytics.onScreen(MenuFragment.class.getSimpleName());

        return view;
    }

    /**
     * Tries the app URI first, with FLAG_ACTIVITY_NEW_TASK. If no activity can handle it,
     * ActivityNotFoundException switches to a plain VIEW intent on the web-site URL, which usually
     * opens a browser.
     */
    private void startSocialActivity(String url, String websiteUrl) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Uri uri = Uri.parse(websiteUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void setupProfileBottomSheetLayout() {

        // Inflated with a null parent, so after setContentView the view's parent is the dialog's
        // sheet container, which is what BottomSheetBehavior.from needs.
        View bottomSheet = getActivity().getLayoutInflater().inflate(R.layout.dialog_profilepicture_bottomsheet, null);
        profileBottomSheet = new BottomSheetDialog(getContext());
        profileBottomSheet.setContentView(bottomSheet);

        profileBottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheet.getParent());
        profileBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        AppCompatButton btnTakePicture = bottomSheet.findViewById(R.id.take_picture);
        AppCompatButton btnChosePicture = bottomSheet.findViewById(R.id.choose_picture);
        btnDeletePicture = bottomSheet.findViewById(R.id.delete_picture);

        // Label and delete visibility come from the account at build time. Later refresh calls
        // update the delete button but never change the take-picture text back.
        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        if (account != null && account.imageUrl != null) {
            btnTakePicture.setText(getString(R.string.menu_change_picture));

        } else {
            btnDeletePicture.setVisibility(View.GONE);
        }

        btnChosePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is hidden before the picture activity starts. The refresh here redraws
                // at once, and refreshAccount runs again when the activity returns.
                profileBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                profileBottomSheet.hide();
                showPictureActivity();
                refresh();
            }
        });
        btnDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileBottomSheet.hide();
                // On success the account is fetched again so refresh can redraw without the
                // picture. On error it is only logged and the menu keeps its current state.
                MLProxy.getInstance().deleteProfilePicture(new AGProxy.AGProxyCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        refreshAccount();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        Log.e(TAG, "Error on delete profile picture : " + error.toString());
                    }
                });
            }
        });
    }

    private void refreshAccount() {
        // The one place the current account is replaced. On success the response is stored in
        // AGAccountManager and refresh redraws from it. Errors are only logged, so the menu keeps
        // showing the old account.
        MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount response) {
                AGAccountManager.getInstance().setCurrentAccount(response);
                refresh();
            }

            @Override
            public void onError(ServiceError error) {
                Log.e(TAG, "Error on getAccount : " + error.toString());
            }
        });
    }

    private void showPictureActivity() {
        // Uses PICTURE_ACTIVITY_REQUEST_CODE so the return is caught in onActivityResult and
        // refreshAccount follows.
        Intent intent = new Intent(getActivity(), ProfilePictureActivity.class);
        startActivityForResult(intent, PICTURE_ACTIVITY_REQUEST_CODE);
    }

    private void setupSigninBottomSheetLayout() {

        // Follows the same inflate, wrap and from-parent steps as the profile sheet. The local
        // btnSignin here is the sheet's own button and hides the field of the same name.
        View bottomSheet = getActivity().getLayoutInflater().inflate(R.layout.dialog_signin_bottomsheet, null);
        signinBottomSheet = new BottomSheetDialog(getContext());
        signinBottomSheet.setContentView(bottomSheet);

        signinBottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheet.getParent());
        signinBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        AppCompatButton btnFacebookLogin = bottomSheet.findViewById(R.id.facebook_login_button);
        AppCompatButton btnSignin = bottomSheet.findViewById(R.id.signin_button);

        btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is started with this fragment, so the result comes back to this fragment's
                // onActivityResult, which forwards it to callbackManager. It asks for the
                // public_profile, email and user_friends read permissions.
                LoginManager.getInstance().logInWithReadPermissions(MenuFragment.this, Arrays.asList("public_profile", "email", "user_friends"));
                signinBottomSheet.hide();
            }
        });

        //region facebook
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AGLog.d(TAG, "Facebook callback onSuccess");
                // The Facebook access token is sent to postSignupFb, and a successful reply leads
                // to refreshAccount. Cancel and errors are only logged and leave the menu
                // unchanged.
                String fbCode = loginResult.getAccessToken().getToken();
                MLProxy.getInstance().postSignupFb(fbCode, new AGProxy.AGProxyCallback<SignUpResponse>() {
                    @Override
                    public void onSuccess(SignUpResponse response) {
                        AGLog.d(TAG, "Facebook login success");
                        refreshAccount();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AGLog.e(TAG, error.toString());
                    }
                });
            }

            @Override
            public void onCancel() {
                AGLog.d(TAG, "Facebook callback onCancel");

            }

            @Override
            public void onError(FacebookException exception) {
                AGLog.d(TAG, "Facebook callback onError " + exception.toString());
            }
        });

        //endregion

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the sign-up activity first and then hides the sheet, so its result is
                // handled like the profile button's sign-up path.
                startSignup();
                signinBottomSheet.hide();
            }
        });
    }

    //endregion

    public void refresh() {
        // Chooses one of three layouts. A null account hides My Info, phone, the connected area
        // and the picture, and shows the not-connected area with a blank avatar. A guest gets the
        // same view but shows the phone button. A full account shows My Info, name and email, plus
        // the picture when imageUrl is set. IllegalStateException is caught because getResources
        // throws it when the fragment is detached, which can happen when a network callback
        // arrives late.
        try {
            MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
            if (account == null) {
                AGLog.d(TAG, "MLAccount is null");
                this.btnMyInfo.setVisibility(View.GONE);
                this.btnAddPhoneNumber.setVisibility(View.GONE);
                connectedContainer.setVisibility(View.GONE);
                notConnectedContainer.setVisibility(View.VISIBLE);
                this.cardView.setVisibility(View.GONE);
                this.profilePicture.setVisibility(View.GONE);
                profilePictureButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_avatar_blank));
            } else {
                if (account.isGuest()) {
                    this.btnMyInfo.setVisibility(View.GONE);
                    this.btnAddPhoneNumber.setVisibility(View.VISIBLE);
                    // The edit label is set only when a phone number exists. Nothing resets the
                    // text to the add label while this view lives.
                    if (account.phoneNumber != null) {
                        btnAddPhoneNumber.setText(getResources().getString(R.string.menu_edit_phonenumber));
                    }
                    connectedContainer.setVisibility(View.GONE);
                    notConnectedContainer.setVisibility(View.VISIBLE);
                    this.cardView.setVisibility(View.GONE);
                    this.profilePicture.setVisibility(View.GONE);
                    profilePictureButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_avatar_blank));

                } else {
                    this.btnMyInfo.setVisibility(View.VISIBLE);
                    this.btnAddPhoneNumber.setVisibility(View.GONE);
                    this.nameTextview.setText(account.firstName);
                    this.emailTextview.setText(account.email);

                    connectedContainer.setVisibility(View.VISIBLE);
                    notConnectedContainer.setVisibility(View.GONE);

                    // ImageLoader loads the URL into the round view asynchronously. The button's
                    // drawable is cleared so it does not hide the picture, and the delete option
                    // in the sheet is shown.
                    if (account.imageUrl != null) {
                        String url = account.imageUrl;
                        ImageLoader.getInstance().displayImage(url, profilePicture);
                        this.profilePicture.setVisibility(View.VISIBLE);
                        this.cardView.setVisibility(View.VISIBLE);
                        profilePictureButton.setImageDrawable(null);
                        btnDeletePicture.setVisibility(View.VISIBLE);

                    } else {
                        btnDeletePicture.setVisibility(View.GONE);
                        this.profilePicture.setVisibility(View.GONE);
                        this.cardView.setVisibility(View.GONE);
                        profilePictureButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_avatar_blank));

                    }
                }
            }
        } catch (IllegalStateException ex) {
            Log.d(TAG, ex.toString());
        }
    }

    private void startSignup() {
        Intent intent = new Intent(getActivity(), OnBoardingActivity.class);
        // Passes true under SHOULD_SIGN_UP and waits on SIGNUP_REQUEST_CODE, so the returning
        // result triggers refreshAccount.
        intent.putExtra(OnBoardingActivity.SHOULD_SIGN_UP, true);
        startActivityForResult(intent, SIGNUP_REQUEST_CODE);
    }

    /**
     * True for a null account or a guest, the same two cases in which refresh shows the
     * not-connected area.
     */
    private boolean isAnonymous() {
        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        return account == null || account.isGuest();
    }

    /**
     * True only for a non-null account with a non-null imageUrl, even for a guest, since isGuest
     * is not checked here.
     */
    private boolean hasPicture() {
        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        return account != null && account.imageUrl != null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the context does not implement the listener, so a wrong host fails on attach
        // rather than on the first click.
        if (context instanceof MenuFragmentListener) {
            mListener = (MenuFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MenuFragmentListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches callbackManager first, whatever its code, so the Facebook callback
        // fires regardless of the branches below. Any other request code gets nothing beyond that.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICTURE_ACTIVITY_REQUEST_CODE) {
            refreshAccount();

        } else if (requestCode == SIGNUP_REQUEST_CODE) {
            refreshAccount();
        } else if (requestCode == LOGIN_REQUEST_CODE) {
            refreshAccount();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sheets are only hidden after use; their windows go with the view that built them.
        profileBottomSheet.dismiss();
        signinBottomSheet.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    public void setNearActiveIcon() {
        // Sets all four navigation buttons to their inactive icons, so none is highlighted.
        btnDiscover.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_discover_inactive, 0, 0, 0);
        btnSchedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_schedule_inactive, 0, 0, 0);
        btnFavorites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favorites_inactive, 0, 0, 0);
        btnChallenges.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_defi375_inactive, 0, 0, 0);
    }

    public void setDiscoverActiveIcon() {
        // Each of these setters puts one button's active icon on its left and the other three
        // inactive ones, so exactly one button stays highlighted.
        btnDiscover.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_discover_active, 0, 0, 0);
        btnSchedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_schedule_inactive, 0, 0, 0);
        btnFavorites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favorites_inactive, 0, 0, 0);
        btnChallenges.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_defi375_inactive, 0, 0, 0);
    }

    public void setScheduleActiveIcon() {
        btnSchedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_schedule_active, 0, 0, 0);
        btnDiscover.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_discover_inactive, 0, 0, 0);
        btnFavorites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favorites_inactive, 0, 0, 0);
        btnChallenges.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_defi375_inactive, 0, 0, 0);
    }

    public void setFavoritesActiveIcon() {
        btnSchedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_schedule_inactive, 0, 0, 0);
        btnDiscover.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_discover_inactive, 0, 0, 0);
        btnFavorites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favorites_active, 0, 0, 0);
        btnChallenges.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_defi375_inactive, 0, 0, 0);
    }

    public void setChallengesActiveIcon() {
        btnSchedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_schedule_inactive, 0, 0, 0);
        btnDiscover.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_discover_inactive, 0, 0, 0);
        btnFavorites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favorites_inactive, 0, 0, 0);
        btnChallenges.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_defi375_active, 0, 0, 0);
    }
}
