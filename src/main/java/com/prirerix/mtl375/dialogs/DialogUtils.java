/*
 * Static helpers that show a one-button message dialog built by MLDialogFragment. The message
 * comes from a string resource or a plain string, with an optional image. serviceError also turns
 * a ServiceError into a localized message. Each helper catches IllegalStateException from showing
 * the fragment, as when the fragment manager has already saved its state, and only logs it at
 * debug level, so the dialog is then not shown. Every dialog is added under the one FRAGMENT_TAG.
 */
package com.prirerix.mtl375.dialogs;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;

import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;

public class DialogUtils {

    private final static String TAG = DialogUtils.class.getSimpleName();
    private static final String FRAGMENT_TAG = "EVDialog";

    public static void info(FragmentManager fm, @StringRes int title, @StringRes int message, @DrawableRes int drawable) {
        try {
            MLDialogFragment.newInstance(message, drawable).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void info(FragmentManager fm, @StringRes int title, @StringRes int message) {
        try {
            // Info variants without a drawable pass 0 as the image resource, while the matching
            // error variants use the error placeholder icon.
            MLDialogFragment.newInstance(message, 0).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void info(FragmentManager fm, String message, @DrawableRes int drawable) {
        try {
            MLDialogFragment.newInstance(message, drawable).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void info(FragmentManager fm, String message) {
        try {
            MLDialogFragment.newInstance(message, 0).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void error(FragmentManager fm, @StringRes int title, @StringRes int message, @DrawableRes int drawable) {
        try {
            MLDialogFragment.newInstance(message, drawable).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void error(FragmentManager fm, @StringRes int title, @StringRes int message) {
        try {
            MLDialogFragment.newInstance(message, R.drawable.icon_placeholder_error).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void error(FragmentManager fm, String message, @DrawableRes int drawable) {
        try {
            MLDialogFragment.newInstance(message, drawable).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    public static void error(FragmentManager fm, String message) {
        try {
            MLDialogFragment.newInstance(message, R.drawable.icon_placeholder_error).show(fm, FRAGMENT_TAG);
        } catch (IllegalStateException ex) {
            AGLog.d(TAG, ex.toString());
        }
    }

    /**
     * Maps the error to text with getErrorMessage and shows it with the error placeholder icon.
     */
    public static void serviceError(Context context, FragmentManager fm, ServiceError error) {
        String message = getErrorMessage(context, error);
        DialogUtils.error(fm, message);
    }

    private static String getErrorMessage(Context context, ServiceError error) {
        String s;

        // Without a context no resources can be read, so a fixed English text is returned.
        if (context == null) {
            s = "Unknown error";
        }
        else {
            if (error == null) {
                s = context.getString(R.string.unknown_error);
            }
            else {
                // -1 marks that no code matched and stays -1 for any code not listed, which then
                // falls back to unknown_error. Example: code 103 gives pin_error, while code 104
                // matches nothing and gives unknown_error.
                int res = -1;

                if (error.code == 100) {
                    res = R.string.json_invalid;
                }
                else if (error.code == 101) {
                    res = R.string.invalid_request;
                }
                else if (error.code == 103) {
                    res = R.string.pin_error;
                }
                else if ( error.code == 105) {
                    res = R.string.user_already_exists;
                }
                else if (error.code == 108) {
                    res = R.string.login_error;
                }
                else if (error.code == 112) {
                    res = R.string.account_locked;
                }
                else if (error.code == 401) {
                    res = R.string.account_locked;
                }
                else if (error.code == -1 && error.errorDescription != null && error.errorDescription.startsWith("java.net.UnknownHostException")) {
                    res = R.string.network_host_error;
                }

                if (res == -1) {
                    s = context.getString(R.string.unknown_error);
                } else {
                    s = context.getString(res);
                }
            }
        }

        return s;
    }

}
