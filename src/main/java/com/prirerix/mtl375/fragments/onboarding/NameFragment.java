/*
 * Collects a name in an onboarding step and passes it to the hosting activity through a listener
 * interface. A name and token can be preset before the view is built. onCreateView copies the name
 * into the field, disables the field when a token is set, and enables the next button for
 * non-empty text. The name is sent either by pressing Enter in the field, which checks for
 * non-empty text, or by the button, which also logs an analytics event. The host must implement
 * the listener, which is held only between onAttach and onDetach.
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

public class NameFragment extends Fragment {
    private NameFragmentListener mListener;
    private AppCompatEditText nameEditText;
    private AppCompatButton nextButton;
    private String name = "";
    /**
     * Empty string by default, so the field is disabled unless setToken(null) is called before
     * onCreateView.
     */
    private String accessToken = "";

    private View view;

    /**
     * Reads the field itself rather than the preset name, so it requires onCreateView to have run
     * first.
     */
    public String getName() {
        return nameEditText.getText().toString();
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public NameFragment() {
    }

    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nextButton.setEnabled(true);
        }
        public void afterTextChanged(Editable s) {
            // Runs after onTextChanged has enabled the button and turns it back off when the text
            // is now empty.
            if (s.length() == 0) {

                nextButton.setEnabled(false);
            } else {

                nextButton.setEnabled(true);
                // getActivity returns null while the fragment is not attached, so the keyboard is
                // only hidden when an activity is present.
                if(getActivity() != null)
                {
                    //On cache le clavier
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_name, container, false);

        nameEditText = view.findViewById(R.id.name_edittext);
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean bEventHandled = false;

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){

                        // Clearing focus before the callback keeps the field from holding focus
                        // while the host moves on. An empty name is not sent, as with the button.
                        nameEditText.clearFocus();
                        if (nameEditText.getText().length() > 0)
                            mListener.onNameFragmentNext(nameEditText.getText().toString());

                        // The Enter key-down is consumed whether or not a name was sent.
                        bEventHandled = true;
                    }
                }

                return bEventHandled;
            }
        });
        // setText runs before the watcher is added, so the preset name does not reach the watcher;
        // the button is enabled for it further down.
        nameEditText.setText(name);
        nameEditText.addTextChangedListener(nameWatcher);

        if(accessToken != null) {
            nameEditText.setEnabled(false);
            //On cache le clavier
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The event is logged before the text is handed on; unlike the Enter path, the
                // text is sent without an emptiness check, so this path depends on the watcher
                // having disabled the button for empty text.
                Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER, Analytics.PieChart.REGISTER_STEP_1, "Continue");
                mListener.onNameFragmentNext(nameEditText.getText().toString());
            }
        });

        // Needed because setText ran before the watcher was added, so nothing else has enabled the
        // button for a preset name.
        if(name != null && !name.isEmpty())
            nextButton.setEnabled(true);

        Analytics.onScreen(NameFragment.class.getSimpleName());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof NameFragmentListener) {
            mListener = (NameFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host so the fragment no longer references the activity after detach.
        mListener = null;
    }


    public interface NameFragmentListener
    {
        void onNameFragmentNext(String firstname);
    }
}
