/*
 * Collects a phone number during challenge onboarding and saves it on the current account.
 * onCreateView formats the input as a phone number and prefills it from the account. It enables
 * submit only while the field is not empty. onViewCreated focuses the field and asks for the soft
 * keyboard. submit locks the controls, writes the number into the current MLAccount and sends it
 * with MLProxy.putAccount. On success it stores the account as current and ends the step; on error
 * it unlocks the controls and shows a dialog. Both "later" and success end the step through
 * PhoneFragmentListener, which onAttach requires the host activity to implement.
 */
package com.prirerix.mtl375.fragments.challenge.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.MLAccount;

/**
 * Fragment asking for user phone
 */
public class ChallengeOnboardingPhoneFragment extends Fragment {

    private AppCompatEditText editText;
    private AppCompatButton laterButton;
    private ProgressBar progressBar;
    private AppCompatButton submitButton;

    private View view;

    /**
     * Holds the attaching context cast in onAttach; onDetach sets it back to null.
     */
    private PhoneFragmentListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_challenge_onboarding_phone, container, false);

        laterButton = view.findViewById(R.id.later_button);
        submitButton = view.findViewById(R.id.submit_button);
        editText = view.findViewById(R.id.phone_edittext);
        progressBar = view.findViewById(R.id.progress_bar);

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard opened in onViewCreated is closed before the host moves on, so it
                // does not stay up over the next screen.
                AGUtils.hideKeyboard(getContext(), editText);
                mListener.onPhoneFragmentFinished();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // set formatting
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // prefill
        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        // The formatting watcher is already attached, so the prefilled number is formatted like
        // typed input.
        if (account != null && account.phoneNumber != null) {
            editText.setText(account.phoneNumber);
        }

        // This watcher is added after the prefill, so the prefill does not run it; submit starts
        // in whatever enabled state the layout gives it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the field itself rather than the Editable argument; any non-empty text,
                // even only formatting characters, enables submit.
                if (editText.getText().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        // Logged each time the view is created, not once per fragment instance.
        Analytics.onScreen(ChallengeOnboardingPhoneFragment.class.getSimpleName());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set keyboard and focus
        editText.requestFocus();
        // Focus is requested first so the keyboard opens for this field; SHOW_IMPLICIT marks the
        // request as not made directly by the user.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void submit() {

        // Both buttons stay locked while the request is in flight, which blocks a second submit or
        // leaving midway; only onError unlocks them.
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        laterButton.setEnabled(false);

        // send request
        final MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();

        // With no current account, no request is made.
        if (account != null) {
            // set account attributes

            account.phoneNumber = editText.getText().toString();

            // The account object is changed in place before the request. Editable.toString keeps
            // the formatter's characters, so the number is sent exactly as it appears in the
            // field.
            MLProxy.getInstance().putAccount(account, new AGProxy.AGProxyCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    // Runs only after the server accepts the update, so the account manager holds
                    // the new number only when the save succeeded.
                    AGAccountManager.getInstance().setCurrentAccount(account);

                    Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.ENTER_PHONE, "Success");

                    // The null check covers a success that arrives after onDetach has cleared the
                    // listener.
                    if (mListener != null) mListener.onPhoneFragmentFinished();
                }

                @Override
                public void onError(ServiceError error) {
                    // re-enable button
                    submitButton.setEnabled(true);
                    laterButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    // The service's error description is sent as the analytics event label.
                    Analytics.onEvent(Analytics.Event.ACTIONS_CHALLENGE, Analytics.PieChart.ENTER_PHONE_ERRORS, error.errorDescription);
                    DialogUtils.serviceError(getContext(), ChallengeOnboardingPhoneFragment.this.getChildFragmentManager(), error);
                }
            });
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a
        // RuntimeException, rather than later when a button is pressed.
        if (context instanceof PhoneFragmentListener) {
            mListener = (PhoneFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ChallengeOnboardingOutlineListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached context; a callback arriving
        // after detach checks for this null.
        mListener = null;
    }


    public interface PhoneFragmentListener {
        void onPhoneFragmentFinished();
    }

}
