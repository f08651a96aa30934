/*
 * Drives a four-digit PIN entry screen for the email passed in the launching intent. All typing
 * goes into a hidden edit text. A text watcher copies each of its characters, by index, into four
 * digit boxes, and a space marks an empty box. When all four boxes hold a character, the PIN is
 * sent to MLProxy.validatePin. On success the account is fetched, stored as the current account,
 * and the activity finishes with RESULT_VALIDATED; a service error shows a dialog and clears the
 * entry. Tapping a box blanks that position and moves the cursor there, so the next digit fills
 * it.
 */
package com.prirerix.mtl375.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.views.MLBoldTextView;

import java.util.ArrayList;
import java.util.List;

public class LoginValidationActivity extends AppCompatActivity {

    /**
     * Key for the email string the launcher puts in the intent; it is only displayed in the
     * txt_phone_number view.
     */
    public static final String EMAIL_EXTRA = "com.prirerix.mtl375.loginvalidation.email";

    /**
     * Set only by the toolbar back arrow; it equals Activity.RESULT_CANCELED, which is also what
     * the caller receives when the activity ends without a result being set.
     */
    public static final int CANCELLED_RESULT_CODE = 0;

    /**
     * Returned only after both the PIN check and the account refresh succeed.
     */
    public static final int RESULT_VALIDATED = 12;

    private static final String TAG = LoginValidationActivity.class.getSimpleName();
    /***************************************************************************
     * Fields
     **************************************************************************/
    private Toolbar toolbar;
    private MLBoldTextView toolbarTitleTextView;

    /**
     * Holds the boxes in entry order, so character i of the hidden text belongs to box i; its size
     * of 4 is the PIN length used by the trimming, mirroring and click logic.
     */
    private List<AppCompatTextView> txtDigitList;

    /**
     * Receives all keyboard input; its text is the single source of the PIN, and the boxes only
     * display it.
     */
    private AppCompatEditText hiddenEditTxt;

    private AppCompatTextView txtPhoneNumber;

    private AppCompatTextView txtFirstDigit;
    private AppCompatTextView txtSecondDigit;
    private AppCompatTextView txtThirdDigit;
    private AppCompatTextView txtFourthDigit;

    private RelativeLayout containerDigit;
    private RelativeLayout progressSpinner;

    private int hiddenTextLastLength;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private String email;
    /***************************************************************************
     * Activity
     **************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_validation);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitleTextView = findViewById(R.id.toolbar_title_textview);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Back via the toolbar logs an analytics event and reports the cancel code before closing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.LOGIN_PIN, "Back button");
                LoginValidationActivity.this.setResult(CANCELLED_RESULT_CODE);
                finish();
            }
        });
        toolbarTitleTextView.setText(getResources().getString(R.string.pin_validation_title));
        toolbarTitleTextView.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.drawable.arrow_back_red);

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        containerDigit = findViewById(R.id.digits_container);
        progressSpinner = findViewById(R.id.progress_spinner);
        txtFirstDigit = findViewById(R.id.txt_first_digit);
        txtSecondDigit = findViewById(R.id.txt_second_digit);
        txtThirdDigit = findViewById(R.id.txt_third_digit);
        txtFourthDigit = findViewById(R.id.edit_txt_fourth_digit);
        hiddenEditTxt = findViewById(R.id.edit_txt_hidden);

        txtDigitList = new ArrayList<>();
        txtDigitList.add(txtFirstDigit);
        txtDigitList.add(txtSecondDigit);
        txtDigitList.add(txtThirdDigit);
        txtDigitList.add(txtFourthDigit);
        // All boxes share one listener, which finds the tapped box's position with indexOf on this
        // list.
        for (AppCompatTextView txtDigit : txtDigitList) {
            txtDigit.setOnClickListener(txtDigitClickListener);
        }

        email = getIntent().getStringExtra(EMAIL_EXTRA);

        txtPhoneNumber = findViewById(R.id.txt_phone_number);
        txtPhoneNumber.setText(email);

        hiddenTextLastLength = 0;

        // Registered only after the list is built, since every text change indexes into it.
        hiddenEditTxt.addTextChangedListener(onTextChangedDigitListener);

        setFocusOn(hiddenEditTxt);

        Analytics.onScreen(LoginValidationActivity.class.getSimpleName());
    }
    /***************************************************************************
     * Methods
     **************************************************************************/

    // Shows the soft keyboard once the field has taken focus
    private void setFocusOn(AppCompatEditText editTxtToSetFocus) {
        if (editTxtToSetFocus.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Runs when the hidden text grows past four characters, as after typing a fifth digit. The
     * cursor sits just after the new character. At 4 or more, the digit went past the end: "12345"
     * with cursor 5 keeps "1234" and puts the cursor at 4. Otherwise the digit went into a blanked
     * box: "1 34" with cursor 1, typing 9, gives "19 34" with cursor 2, and AGUtils.removeAt is
     * asked to drop one character at index 2.
     */
    private void trimExceedingCharacter(String currentHiddenString) {
        int exceedingCharacterIndex = hiddenEditTxt.getSelectionStart();
        String trimmedString;
        if (exceedingCharacterIndex >= txtDigitList.size()) {
            trimmedString = currentHiddenString.substring(0, txtDigitList.size());
            exceedingCharacterIndex = txtDigitList.size();
        } else {
            trimmedString = AGUtils.removeAt(currentHiddenString, exceedingCharacterIndex, 1);
        }
        // This re-enters afterTextChanged with the shorter string, which then takes the mirroring
        // branch and may trigger validation.
        hiddenEditTxt.setText(trimmedString);
        // Restores the cursor to just after the typed digit, so the next keystroke continues from
        // there.
        hiddenEditTxt.setSelection(exceedingCharacterIndex);
    }

    private void replaceDeletedCharacterWithEmptyCharacter(String currentHiddenString) {
        int deletedCharacterIndex = hiddenEditTxt.getSelectionStart();
        Log.d(TAG, "delectedCaracterIndex " + deletedCharacterIndex);
        AGUtils.insert(currentHiddenString, deletedCharacterIndex, "");
        hiddenEditTxt.setText(currentHiddenString);
        hiddenEditTxt.setSelection(deletedCharacterIndex);
    }

    /**
     * Treats a space or a missing position as an empty box: "12" fills the first two boxes and
     * blanks the rest, and "1 34" leaves the second box blank. Only when all four positions hold a
     * non-space character is the string sent for validation.
     */
    private void updateTextInDigitBoxes(String currentHiddenString) {
        boolean pinIsCompleted = true;
        for (int i = 0; i < txtDigitList.size(); i++) {
            if (i < currentHiddenString.length() && currentHiddenString.charAt(i) != ' ') {
                txtDigitList.get(i).setText(currentHiddenString.subSequence(i, i + 1));
            } else {
                txtDigitList.get(i).setText("");
                pinIsCompleted = false;
            }
        }
        hiddenTextLastLength = currentHiddenString.length();
        if (pinIsCompleted) {
            validatePin(currentHiddenString);
        }
    }

    /**
     * Swaps the boxes for the spinner, then sends the PIN as an integer, so leading zeros are not
     * carried: "0123" is sent as 123. A passed check continues to refreshAccount with the spinner
     * still showing. An error restores the boxes, reports the error and empties the entry for
     * retyping.
     */
    private void validatePin(String pin) {
        showProgress();
        MLAccount accountPin = new MLAccount();
        accountPin.pinNumber = Integer.valueOf(pin);
        AGLog.i(TAG, "pin to validate");
        MLProxy.getInstance().validatePin(accountPin, new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount response) {
                AGLog.i(TAG, "onPinValidation Success response " + response);
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.LOGIN_PIN, "Success");
                refreshAccount();
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.e(TAG, "onError " + error);
                hideProgress();
                Analytics.onEvent(Analytics.Event.APPLICATION_START, Analytics.PieChart.LOGIN_PIN, error.errorDescription);
                DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
                clearPin();
            }
        });
    }

    /**
     * Runs only after the PIN check passes. The account is stored in AGAccountManager before
     * setResult and finish, so it is in place once the caller resumes. If the fetch fails, the PIN
     * must be typed again even though its check passed.
     */
    private void refreshAccount() {
        MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
            @Override
            public void onSuccess(MLAccount account) {
                hideProgress();
                AGAccountManager.getInstance().setCurrentAccount(account);
                setResult(RESULT_VALIDATED);
                finish();
            }

            @Override
            public void onError(ServiceError error) {
                hideProgress();
                clearPin();
                DialogUtils.serviceError(getApplicationContext(), getSupportFragmentManager(), error);
            }
        });
    }

    /**
     * Visibility is set before the animations start, so each view keeps its final state once the
     * fade ends. INVISIBLE keeps the boxes' layout space, so the screen does not shift.
     */
    private void showProgress() {
        containerDigit.setVisibility(View.INVISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);

        containerDigit.startAnimation(fadeOutAnimation);
        progressSpinner.startAnimation(fadeInAnimation);
    }

    /**
     * Reverses showProgress, reusing the same two Animation objects in swapped roles.
     */
    private void hideProgress() {
        containerDigit.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.INVISIBLE);
        containerDigit.startAnimation(fadeInAnimation);
        progressSpinner.startAnimation(fadeOutAnimation);
    }

    private void clearPin() {
        hiddenTextLastLength = 0;
        for (int i = 0; i < txtDigitList.size(); i++) {
            txtDigitList.get(i).setText("");
        }
        // Emptying the hidden text also runs the watcher, which sees an incomplete PIN and so
        // sends nothing.
        hiddenEditTxt.setText("");
    }
    /***************************************************************************
     * Listener
     **************************************************************************/
    View.OnClickListener txtDigitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Blanks the tapped box so the next typed digit goes there. If the box lies beyond the
            // current text, as with index 3 and text "12", AGUtils.fillWithChar gets a target
            // length of 4 and a space as filler. Otherwise the character at that index becomes a
            // space: "1234" tapped at 1 becomes "1 34". The new text passes through the watcher,
            // which clears the box, and the cursor then moves to the index.
            int index = txtDigitList.indexOf(v);
            String adjustedText;
            String hiddenText = hiddenEditTxt.getText().toString();
            if (index >= hiddenText.length()) {
                adjustedText = AGUtils.fillWithChar(hiddenText, index + 1, ' ');
            } else {
                adjustedText = AGUtils.replaceAt(hiddenText, index, ' ');
            }
            hiddenEditTxt.setText(adjustedText);
            setFocusOn(hiddenEditTxt);
            hiddenEditTxt.setSelection(index);
        }
    };

    /**
     * Only afterTextChanged acts: text longer than the box count is cut back, and anything else is
     * copied into the boxes.
     */
    TextWatcher onTextChangedDigitListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String currentHiddenString = s.toString();
            int textLength = currentHiddenString.length();
            Log.i(TAG, "currentStringLenght " + textLength);
            if (textLength > txtDigitList.size()) {
                trimExceedingCharacter(currentHiddenString);
            } else {
                updateTextInDigitBoxes(currentHiddenString);
            }
        }
    };
}
