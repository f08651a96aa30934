/*
 * Builds a simple dialog with a text, an image and an OK button. The factory methods store the
 * text, as a string resource id or a plain string, and the image resource id in the fragment
 * arguments. onCreate reads them back into fields, and onCreateDialog builds the dialog from the
 * custom layout. When inflating that layout fails, it builds a standard alert instead, with
 * message, icon and an Ok button. In both forms the button only dismisses the dialog.
 */
package com.prirerix.mtl375.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.InflateException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirerix.mtl375.R;

public class MLDialogFragment extends AppCompatDialogFragment {

    @StringRes
    private int textResId;

    private String textString;

    @DrawableRes
    private int drawableResId;

    //region Constructors

    public MLDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Instances must come from one of these factories: onCreate reads getArguments() without a
     * null check, so a fragment built with the bare constructor fails there.
     */
    public static MLDialogFragment newInstance(@StringRes int textResId, @DrawableRes int drawableRes) {
        MLDialogFragment fragment = new MLDialogFragment();

        Bundle args = new Bundle();
        args.putInt("text", textResId);
        args.putInt("drawable", drawableRes);

        fragment.setArguments(args);

        return fragment;
    }

    public static MLDialogFragment newInstance(String text, @DrawableRes int drawableRes) {
        MLDialogFragment fragment = new MLDialogFragment();

        Bundle args = new Bundle();
        args.putString("textString", text);
        args.putInt("drawable", drawableRes);

        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region Lifecycle events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys absent from the bundle read as 0 or null. A fragment made from a resource id
        // therefore gets a null textString, and one made from a string gets textResId 0.
        textResId = getArguments().getInt("text");
        textString = getArguments().getString("textString");
        drawableResId = getArguments().getInt("drawable");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view;

        try {
            // Inflated with no parent because the dialog's window does not exist yet; the view is
            // handed to the builder below.
            view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_generic, null);
            AppCompatButton btnOk = view.findViewById(R.id.dialog_btn_ok);
            TextView textView = view.findViewById(R.id.dialog_text);

            // A plain string wins over the resource id; if the string is null and the id is 0, no
            // text is set.
            if (textString != null) {
                textView.setText(textString);
            } else if (textResId != 0) {
                textView.setText(textResId);
            }

            ImageView imageView = view.findViewById(R.id.dialog_imageview);
            imageView.setImageResource(drawableResId);

            btnOk.setOnClickListener(btnOkClickListener);
            builder.setView(view);
        } catch (InflateException e) {
            // Fallback uses the same text rule as the custom layout.
            if (textString != null) {
                builder.setMessage(textString);
            } else if (textResId != 0) {
                builder.setMessage(textResId);
            }

            builder.setIcon(drawableResId);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
        }

        return builder.create();
    }

    /**
     * Created with the fragment, so it already exists when onCreateDialog attaches it to the
     * custom button.
     */
    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
    //endregion

    //region Static convenience methods
    public static void showApiError(String errorDescription, AppCompatActivity activity){

    }

}
