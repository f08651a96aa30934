/*
 * Collects an email address in an onboarding step and hands it to the hosting activity only once
 * it passes validation. A preset email and token can be given through the setters before the view
 * is built. onCreateView copies the preset email into the field, disables the field when a token
 * is set, and adds a watcher that enables the next button only for non-empty text. The host must
 * implement the listener interface, which is held between onAttach and onDetach. The button click
 * is the only path that forwards the address.
 */
package com.prirerix.mtl375.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.utils.FieldsValidator;

public class EmailFragment extends Fragment {

    private EmailFragmentListener mListener;
    private AppCompatEditText emailEditText;
    private AppCompatButton nextButton;
    /**
     * Preset value that onCreateView copies into the field; calling setEmail after the view is
     * built does not change the field.
     */
    private String email = "";
    /**
     * Defaults to an empty string, not null, so the field is disabled unless setToken(null) is
     * called before onCreateView.
     */
    private String accessToken = "";

    private View view;
    /**
     * Reads the live field rather than the preset value, so it works only after onCreateView has
     * assigned the field.
     */
    public String getEmail() {
        return emailEditText.getText().toString();
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public EmailFragment() {
        // Required empty public constructor
    }

    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nextButton.setEnabled(true);
        }
        public void afterTextChanged(Editable s) {
            // onTextChanged has already enabled the button; this check disables it again when the
            // edit leaves the text empty.
            if (s.length() == 0) {

                nextButton.setEnabled(false);
            } else {

                nextButton.setEnabled(true);

                //On cache le clavier
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_email, container, false);

        emailEditText = view.findViewById(R.id.email_edittext);
        emailEditText.setText(email);
        // The watcher is added after setText, so the preset email never passes through it and the
        // button state has to be set separately below.
        emailEditText.addTextChangedListener(emailWatcher);

        if(accessToken != null) {
            emailEditText.setEnabled(false);
            //On cache le clavier
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        nextButton = view.findViewById(R.id.next_button);
        if(email != null && !email.isEmpty())
            nextButton.setEnabled(true);

        emailEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean bEventHandled = false;

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    // Enter key-down is consumed and nothing else happens, so the field does not
                    // act on the key and only the button moves on.
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        bEventHandled = true;
                    }
                }

                return bEventHandled;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //On valide le email
                if(FieldsValidator.isValidEmail(emailEditText, getActivity().getApplicationContext()))
                    mListener.onEmailFragmentNext(emailEditText.getText().toString());
            }
        });

        Analytics.onScreen(EmailFragment.class.getSimpleName());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the field already exists and takes focus when the step is
        // shown.
        emailEditText.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EmailFragmentListener) {
            mListener = (EmailFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EmailFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface EmailFragmentListener {
        public void onEmailFragmentNext(String email);
    }
}
