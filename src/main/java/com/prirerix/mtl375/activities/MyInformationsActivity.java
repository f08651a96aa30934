/*
 * Shows the signed-in account's first name, email, phone and profile so the user can edit and save
 * them, log out, or delete the account. onCreate binds the views and calls refresh, which fills
 * them from the account cached in AGAccountManager, and profile radio changes are copied into
 * putAccount as they happen. The Done item validates the fields, completes putAccount and sends it
 * with MLProxy.putAccount, after which refreshAccount fetches the server copy, caches it and
 * closes the screen. Each network call shows a blocking progress dialog first and hides it in both
 * callbacks. The caller gets RESULT_CANCELED after a close or a save, and RESULT_LOGOUT after a
 * logout or deletion.
 */
package com.prirerix.mtl375.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.utils.FieldsValidator;
import com.prirerix.mtl375.views.MLBoldTextView;

public class MyInformationsActivity extends AppCompatActivity {
    /**
     * Result code set after a successful logout and also after a successful account deletion,
     * since both end with the local account and token removed.
     */
    public static final int RESULT_LOGOUT = 77;
    private static final String TAG = MyInformationsActivity.class.getSimpleName();

    private AppCompatButton logoutButton;
    private AppCompatButton removeAccount;
    private AppCompatEditText firstnameEditText;
    private AppCompatEditText emailEditText;
    private AppCompatEditText phoneEditText;
    private AppCompatRadioButton citizenRadioButton;
    private AppCompatRadioButton touristRadioButton;
    private AppCompatRadioButton visitorRadioButton;
    private RadioGroup rdoAll;
    private ProgressBar progressBar;
    private Dialog progressDialog;
    /**
     * Account read from AGAccountManager in refresh. It may be null, in which case the fields stay
     * empty and no radio button is checked.
     */
    private MLAccount account;
    /**
     * Request body for the save. Its profile is filled in by the radio listener as the selection
     * changes, and its other fields only when Done is pressed.
     */
    private MLAccount putAccount = new MLAccount();
    private Toolbar toolbar;
    private MLBoldTextView toolbarTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_my_information);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitleTextView = findViewById(R.id.toolbar_title_textview);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.icon_close_white);
        // The close icon leaves without saving, so any edits, including a changed profile, are
        // dropped and the caller sees RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        toolbarTitleTextView.setText(getResources().getString(R.string.title_my_information));
        toolbarTitleTextView.setVisibility(View.VISIBLE);

        firstnameEditText = findViewById(R.id.firstname_edittext);
        emailEditText = findViewById(R.id.email_edittext);
        phoneEditText = findViewById(R.id.phone_edittext);
        citizenRadioButton = findViewById(R.id.radio_citizen);
        touristRadioButton = findViewById(R.id.radio_tourist);
        visitorRadioButton = findViewById(R.id.radio_visitor);
        rdoAll = findViewById(R.id.profil_radio_group);
        // Registered before refresh runs, so the setChecked call there fires this listener and
        // seeds putAccount.profile with the cached profile. Without that, a save that never
        // touched the radios would send no profile. If no button is checked, the profile is left
        // as it was.
        rdoAll.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (citizenRadioButton.isChecked()) {
                    putAccount.profile = MLAccount.AccountProfile.citizen;
                }
                else if (touristRadioButton.isChecked()) {
                    putAccount.profile = MLAccount.AccountProfile.tourist;
                }
                else if (visitorRadioButton.isChecked()) {
                    putAccount.profile = MLAccount.AccountProfile.visitor;
                }
            }
        });
        // Formats the phone number as the user types, following the device locale's conventions.
        phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        logoutButton = findViewById(R.id.logout_button);
        removeAccount = findViewById(R.id.remove_account_button);
        logoutButton.setOnClickListener(logoutClickListener);
        removeAccount.setOnClickListener(deleteAccountClickListener);

        Analytics.onScreen(MyInformationsActivity.class.getSimpleName());

        refresh();
    }

    /**
     * Calls the server logout first. The local account and token are deleted only in onSuccess, so
     * a failed request leaves the user signed in and on this screen with an error dialog.
     */
    View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgressPanel();
            MLProxy.getInstance().logout(new AGProxy.AGProxyCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideProgressPanel();
                    // The result is set before finish so that the caller receives RESULT_LOGOUT.
                    setResult(RESULT_LOGOUT);
                    AGAccountManager.getInstance().deleteAccount();
                    AGAccountManager.getInstance().deleteToken();
                    finish();
                }

                @Override
                public void onError(ServiceError error) {
                    hideProgressPanel();
                    DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
                }
            });
        }
    };

    View.OnClickListener deleteAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = getString(R.string.remove_account_confirmation_message);
            // Asks for confirmation first. "No" only dismisses the dialog, and only "yes" sends
            // the delete request.
            new AlertDialog.Builder(MyInformationsActivity.this).setTitle(R.string.remove_dialog_title).setMessage(message)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressPanel();
                    // Same handling as logout: local credentials are cleared only after the server
                    // confirms the deletion.
                    MLProxy.getInstance().deleteAccount(new AGProxy.AGProxyCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            hideProgressPanel();
                            setResult(RESULT_LOGOUT);
                            AGAccountManager.getInstance().deleteAccount();
                            AGAccountManager.getInstance().deleteToken();
                            finish();
                        }

                        @Override
                        public void onError(ServiceError error) {
                            hideProgressPanel();
                            DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
                        }
                    });
                }
            }).show();
        }
    };

    /**
     * Fills the form from the cached account without a network call. Only the first name is set as
     * editable text, while email and phone are shown as hints. Those fields therefore start empty,
     * and their values are restored at save time by the defaults in onOptionsItemSelected.
     */
    private void refresh() {
        account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            firstnameEditText.setText(account.firstName);
            emailEditText.setHint(account.email);
            phoneEditText.setHint(account.phoneNumber);
            if (MLAccount.AccountProfile.citizen.equals(account.profile)) {
                citizenRadioButton.setChecked(true);
            }
            else if (MLAccount.AccountProfile.tourist.equals(account.profile)) {
                touristRadioButton.setChecked(true);
            }
            else {
                visitorRadioButton.setChecked(true);
            }
        }
    }

    /**
     * Called only after a successful save. It reloads the account from the server so the cache
     * matches what was stored, then closes the screen. The progress dialog opened for the save
     * stays up until this request ends.
     */
    private void refreshAccount() {
        MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount account) {
                AGLog.d(TAG, "Account " + new Gson().toJson(account));

                hideProgressPanel();
                AGAccountManager.getInstance().setCurrentAccount(account);
                // A save also reports RESULT_CANCELED, so the caller cannot tell it apart from a
                // plain close by the result code alone.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(ServiceError error) {
                hideProgressPanel();
                DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
            }
        });
    }

    /**
     * Builds a new non-cancelable dialog holding a horizontal progress bar tinted with
     * colorAccent. Because it cannot be cancelled, back presses are blocked until
     * hideProgressPanel dismisses it.
     */
    private void showProgressPanel() {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        progressDialog = new Dialog(this, R.style.ProgressBarStyle);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(progressBar);
        progressDialog.show();
    }

    /**
     * Dismisses the dialog most recently created by showProgressPanel, and does nothing if none
     * has been shown yet.
     */
    private void hideProgressPanel() {
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.validate_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false whenever validation fails, so the item is reported as not handled and no
        // request is sent.
        boolean result = false;
        if (item.getItemId() == R.id.menu_item_done) {
            // The first name is required. Email and phone are checked for format only when
            // non-empty, since empty fields fall back to the cached values.
            if (FieldsValidator.isEmpty(firstnameEditText, getString(R.string.firstname_label), this) == false) {
                if (FieldsValidator.isEmpty(emailEditText) == false && FieldsValidator.isValidEmail(emailEditText, this) == false) {
                    return result;
                }
                if (FieldsValidator.isEmpty(phoneEditText) == false && FieldsValidator.isValidPhone(phoneEditText, this) == false) {
                    return result;
                }
                // Example: with a cached email E and the email field left empty, putAccount.email
                // becomes E. If the user typed text T, it becomes T.
                putAccount.firstName = firstnameEditText.getText().toString();
                // These default to the cached values, so an untouched email or phone field is sent
                // as the existing value rather than blank. With no cached account they stay unset.
                putAccount.email = account != null ? account.email : null;
                putAccount.phoneNumber = account != null ? account.phoneNumber : null;
                // A field cleared to empty text keeps the cached value, so email and phone cannot
                // be blanked from this screen.
                Editable emailEdit = emailEditText.getText();
                if (emailEdit != null && !emailEdit.toString().equals("")){
                    putAccount.email = emailEdit.toString();
                }
                Editable phoneEdit = phoneEditText.getText();
                if (phoneEdit != null && !phoneEdit.toString().equals("")){
                    putAccount.phoneNumber = phoneEdit.toString();
                }
                AGLog.d(TAG, "Put Account " + new Gson().toJson(putAccount));

                // Hidden in onError, or on success later by refreshAccount once the follow-up
                // fetch ends.
                showProgressPanel();
                MLProxy.getInstance().putAccount(putAccount, new AGProxy.AGProxyCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        refreshAccount();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        hideProgressPanel();
                        DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
                    }
                });
            }
            else {
                return result;
            }
        }
        // Reached after a valid save request has started and for every other menu item. The return
        // value comes from the superclass.
        result = super.onOptionsItemSelected(item);
        return result;
    }
}
