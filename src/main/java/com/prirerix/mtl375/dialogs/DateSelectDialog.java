/*
 * Shows a cancelable list dialog of strings and reports the chosen string to a listener. Callers
 * set the items and the listener, then call show(fragmentManager). onCreateDialog copies the list
 * into an array when the dialog is built, so items set afterwards do not change a dialog already
 * open.
 */
package com.prirerix.mtl375.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;

import com.prirerix.mtl375.R;

import java.util.ArrayList;
import java.util.List;

public class DateSelectDialog extends AppCompatDialogFragment {

    private static final String TAG = "Types Fragment Dialog";

    private List<String> data = new ArrayList<>();

    public void setItems(List<String> data) {
        // Copies the list, so later changes to the caller's list do not reach the dialog; passing
        // null throws here.
        this.data = new ArrayList<>(data);
    }

    private EventDetailSelectDateListener mListener;

    private DialogInterface.OnClickListener okClickListener;
    private DialogInterface.OnDismissListener dismissListener;

    public void setListener(EventDetailSelectDateListener listener) {
        mListener  = listener;
    }

    public interface EventDetailSelectDateListener {
        void onSelectedDate(String value);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        final CharSequence[] dataArray = data.toArray(new String[data.size()]);

        alertDialogBuilder.setItems(dataArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The listener gets the item text, not its index. With no listener the click only
                // closes the dialog, since clicking an AlertDialog list item dismisses it.
                String selectedDate = dataArray[item].toString();
                if (mListener != null) {
                    mListener.onSelectedDate(selectedDate);
                }
            }
        });
        alertDialogBuilder.setTitle(getString(R.string.select_dialog_title));


        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {}
        });

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * Commits with state loss allowed, so showing after the activity has saved its state does not
     * throw. The dialog may then not come back when the activity is recreated.
     */
    public void show(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Dismisses with state loss allowed, for the same reason as show().
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
