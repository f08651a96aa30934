package com.prirerix.mtl375.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.prirerix.mtl375.R;

/**
 * Form checks. Failures are shown on the field itself with setError, so any Context, the
 * application one included, is enough for the message.
 */
public class FieldsValidator {

    /**
     * Silent check: true when the field holds no text at all.
     */
    public static boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText());
    }

    /**
     * Same check, but an empty field is marked as required, naming it with fieldName.
     */
    public static boolean isEmpty(EditText editText, String fieldName, Context context) {
        boolean empty = isEmpty(editText);
        if (empty) {
            editText.setError(context.getString(R.string.error_field_required, fieldName));
        }
        return empty;
    }

    public static boolean isValidEmail(EditText editText, Context context) {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches();
        if (!valid) {
            editText.setError(context.getString(R.string.error_invalid_email));
        }
        return valid;
    }

    /**
     * The field is formatted as the user types, e.g. "(514) 555-1234" or "+1 514-555-1234", so
     * only the digits count: ten, or eleven starting with the country code 1.
     */
    public static boolean isValidPhone(EditText editText, Context context) {
        String digits = editText.getText().toString().replaceAll("[^0-9]", "");
        boolean valid = digits.length() == 10 || (digits.length() == 11 && digits.startsWith("1"));
        if (!valid) {
            editText.setError(context.getString(R.string.error_invalid_phone));
        }
        return valid;
    }
}
