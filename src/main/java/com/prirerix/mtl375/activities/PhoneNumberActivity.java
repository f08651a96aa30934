/*
 * Edits the phone number of the cached current account. The current number is shown as a hint, and
 * input is formatted as the user types. On Done, a non-empty entry must pass phone validation. A
 * copy of the account carrying the new number is then put to the server, the account is fetched
 * again into the account manager, and the screen closes. A progress dialog covers the time from
 * the put until the fetch succeeds or either call fails. Both the close button and the successful
 * save finish with RESULT_CANCELED.
 */
package com.prirerix.mtl375.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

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

public class PhoneNumberActivity extends AppCompatActivity {
    private static final String TAG = PhoneNumberActivity.class.getSimpleName();

    private AppCompatEditText phoneEditText;

    private Toolbar toolbar;
    private MLBoldTextView toolbarTitleTextView;
    private ProgressBar progressBar;
    private Dialog progressDialog;

    /**
     * The cached current account read in refresh. It may be null, in which case Done sends a blank
     * account.
     */
    private MLAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_phone_number);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitleTextView = findViewById(R.id.toolbar_title_textview);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.icon_close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        toolbarTitleTextView.setText(getResources().getString(R.string.title_phone_number));
        toolbarTitleTextView.setVisibility(View.VISIBLE);

        phoneEditText = findViewById(R.id.phone_edittext);
        // Reformats the digits in place as they are typed.
        phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        Analytics.onScreen(PhoneNumberActivity.class.getSimpleName());
        refresh();
    }

    /**
     * Puts the current number in the hint, not the text, so the field starts empty. Submitting it
     * empty keeps the existing number.
     */
    private void refresh() {
        account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            phoneEditText.setHint(account.phoneNumber);
        }
    }

    /**
     * Runs only after a successful put. It replaces the cached account with the server copy, so
     * other screens see the new number, and then closes.
     */
    private void refreshAccount() {
        MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount account) {
                AGLog.d(TAG, "Account " + new Gson().toJson(account));
                hideProgressPanel();
                AGAccountManager.getInstance().setCurrentAccount(account);
                // This screen returns RESULT_CANCELED after a successful save as well as on close.
                setResult(Activity.RESULT_CANCELED);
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
     * Builds a new bar and dialog on each call and overwrites progressDialog. The dialog cannot be
     * cancelled, so it stays until hideProgressPanel runs.
     */
    private void showProgressPanel() {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
        progressDialog = new Dialog(this, R.style.ProgressBarStyle);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(progressBar);
        progressDialog.show();
    }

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
        if (item.getItemId() == R.id.menu_item_done) {
            // Validation applies only to a non-empty field. Returning false leaves the screen as
            // it is, with no request sent.
            if (!FieldsValidator.isEmpty(phoneEditText)) {
                if (!FieldsValidator.isValidPhone(phoneEditText, this)) {
                    return false;
                }

            }

            // A copy of the cached account, so the cache takes the new number only once the
            // server has it. A blank account when no current account was found in refresh.
            final MLAccount putAccount = account != null ? new Gson().fromJson(new Gson().toJson(account), MLAccount.class) : new MLAccount();

            Editable phoneEdit = phoneEditText.getText();

            // Overwrites the number only when text was entered. For example, a blank field leaves
            // the cached number in the copy, and the put resends the existing values.
            if (phoneEdit != null && !phoneEdit.toString().equals("")){
                putAccount.phoneNumber = phoneEdit.toString();
            }



            AGLog.d(TAG, "Put Account " + new Gson().toJson(putAccount));
            showProgressPanel();
            // On success, the dialog stays up until refreshAccount finishes. On error, it is
            // hidden here and the screen stays open.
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

        return super.onOptionsItemSelected(item);
    }
}
