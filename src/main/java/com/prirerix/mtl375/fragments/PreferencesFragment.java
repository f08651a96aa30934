/*
 * Shows the user's language preference as a pair of radio buttons inside a toolbar screen.
 * onCreateView inflates the layout, binds the buttons and attaches the radio group listener.
 * onViewCreated then calls refresh, which reads the current account's stored preference and checks
 * the matching button. The buttons must be bound before refresh runs, which the fragment lifecycle
 * guarantees because onCreateView returns before onViewCreated.
 */
package com.prirerix.mtl375.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.belnonia.aglib.account.AGAccountManager;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.models.dto.Preference;

public class PreferencesFragment extends Fragment {

    private Toolbar toolbar;
    private AppCompatEditText editPrenom;
    private AppCompatEditText editEmail;
    private RadioGroup radioGroup;
    private AppCompatRadioButton frenchRadioButton;
    private AppCompatRadioButton englishRadioButton;
    /**
     * Registered on the group in onCreateView before refresh runs, so the setChecked calls in
     * refresh also reach this listener.
     */
    private RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            if (frenchRadioButton.isChecked() || !englishRadioButton.isChecked()) {
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        TextView titleView = view.findViewById(R.id.toolbar_title_textview);
        titleView.setText(R.string.title_my_information);

        frenchRadioButton = view.findViewById(R.id.french_radio_button);
        englishRadioButton = view.findViewById(R.id.english_radio_button);

        radioGroup = view.findViewById(R.id.language_radiogroup);
        radioGroup.setOnCheckedChangeListener(radioGroupListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Only checks a button and never unchecks one. A null account leaves both buttons as the
     * layout defines them. A language other than English or French also leaves them unchanged.
     */
    private void refresh() {
        MLAccount account = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            Preference preference = account.preference;
            if (preference != null) {
                Preference.PreferenceLanguage preferenceLanguage = preference.language;
                if (preferenceLanguage == Preference.PreferenceLanguage.English) {
                    englishRadioButton.setChecked(true);
                } else if (preferenceLanguage == Preference.PreferenceLanguage.French) {
                    frenchRadioButton.setChecked(true);
                }
            } else {
                frenchRadioButton.setChecked(true);
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
