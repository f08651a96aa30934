/*
 * Static helpers for an Android app, grouped by concern: locale-aware text for distances, prices,
 * durations, countdowns, dates and times; string splicing by index; calendar-day comparison and
 * truncation; fade animations; resource, network and keyboard access; and opening links. Every
 * method is stateless and independent; the only shared state is the logging tag and the two
 * seconds-per-unit constants used by the countdown. Several date formatters choose a pattern by
 * checking whether the default locale's language is French or English. Almost all methods run in
 * the default time zone unless one is passed in.
 */
package ca.belnonia.aglib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import ca.belnonia.aglib.R;
import ca.belnonia.aglib.logging.AGLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class AGUtils {
    private static final String TAG = AGUtils.class.getSimpleName();

    private AGUtils() {
    }

    /**
     * Creates a string of a distance
     *
     * @param distance
     * @return Metric distance string
     */
    public static String toDistanceString(Double distance, boolean withSpace, Context context) {
        // Returned unchanged when distance is null, so callers always get a non-null string.
        String ret = "?m";
        if (withSpace) {
            ret = "? m";
        }

        if (distance != null) {
            // Distances are taken as meters: values of 1000 and above switch to kilometers, over
            // 50 show whole meters, and 50 or below (including zero and negatives) count as being
            // at the spot.
            if (distance < 1000) {
                if (distance > 50) {
                    String format = "%.0fm";
                    if (withSpace) {
                        format = "%.0f m";
                    }

                    // Rounds to whole meters, for example 75.4 becomes "75m" or "75 m".
                    ret = String.format(format, distance);
                } else if (context != null) {
                    // With a context, the localized R.string.ici text replaces any number; without
                    // one, the literal "0 m" is used regardless of withSpace.
                    ret = context.getString(R.string.ici);
                } else {
                    ret = "0 m";
                }
            } else {
                Double distanceInKM = distance / 1000d;
                String format = "%.1fkm";
                if (withSpace) {
                    format = "%.1f km";
                }

                // One decimal of kilometers, for example 1234.5 becomes 1.2345 and prints as
                // "1.2km"; String.format uses the default locale, so the decimal separator may be
                // a comma.
                ret = String.format(format, distanceInKM);
            }
        }

        return ret;
    }

    public static String toPriceString(Double price, boolean shortOutput) {
        String ret = "?$";
        if (price != null) {
            // Uses the default locale's currency symbol and decimal style, which is why both ",00"
            // and ".00" are stripped below.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            ret = formatter.format(price);
            if (shortOutput) {
                // Drops a zero cents part, so 12.0 formatted as "$12.00" becomes "$12"; grouping
                // zeros, as in "$1,000", are kept.
                ret = ret.replaceAll("[.,]00(?!\\d)", "");
            }
        }

        return ret;
    }

    public static String toDurationString(Context context, Double seconds) {
        String ret = null;
        if (seconds == null) {
            // A null input yields null, unlike the other formatters here, which return a
            // placeholder or empty string.
            return ret;
        }

        Double minutes = seconds / 60d;

        // Stays "?" when the duration has neither a whole hour nor a whole minute, that is, under
        // 60 seconds.
        ret = "?";
        int hours = (int) (minutes / 60d);
        if (hours > 0) {
            ret = context.getResources().getQuantityString(R.plurals.hours, hours, hours);
        }

        // Leftover seconds are truncated, not rounded. For example, 5400 seconds gives 90 minutes,
        // 1 hour and 30 remaining minutes, so the output is the hours plural for 1, a space and
        // the minutes plural for 30.
        int remainingMinutes = (int) (minutes % 60d);
        if (hours > 0 && remainingMinutes > 0) {
            ret += " ";
        }

        if (remainingMinutes > 0) {
            // Without hours, the "?" placeholder is replaced rather than prefixed
            ret = (hours > 0 ? ret : "")
                    + context.getResources().getQuantityString(R.plurals.minutes, remainingMinutes, remainingMinutes);
        }

        return ret;
    }

    public static String toCountdownString(Context context, double totalSeconds) {
        // Splits the total into whole days, hours, minutes and seconds by repeated remainder. For
        // example, 90061 seconds gives 1 day, a remainder of 3661, then 1 hour, 1 minute and 1
        // second, all passed as format arguments to R.string.countdown.
        int days = (int) (totalSeconds / SECONDS_IN_A_DAY);
        int hours = (int) ((totalSeconds % SECONDS_IN_A_DAY) / SECONDS_IN_HOUR);
        int minutes = (int) (((totalSeconds % SECONDS_IN_A_DAY) % SECONDS_IN_HOUR) / 60d);
        int seconds = (int) (((totalSeconds % SECONDS_IN_A_DAY) % SECONDS_IN_HOUR) % 60d);
        return context.getString(R.string.countdown, days, hours, minutes, seconds);
    }

    public static String toFullDateString(Date date, TimeZone timezone) {
        // Full date with a short time, in the default locale's style and the given zone; date must
        // be non-null.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
        dateFormat.setTimeZone(timezone);
        return dateFormat.format(date);
    }

    public static String toLongDateString(Date date, TimeZone timezone) {
        // Same as the full variant, but with the long date style.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        dateFormat.setTimeZone(timezone);
        return dateFormat.format(date);
    }

    public static String toTimeString(Date date, TimeZone timezone) {
        String ret = "";
        if (date != null) {
            SimpleDateFormat dateFormat;

            // French uses a 24-hour clock; every other language gets a 12-hour clock with an AM/PM
            // marker.
            boolean isFrench = Locale.getDefault().getLanguage().equals("fr");
            if (isFrench) {
                dateFormat = new SimpleDateFormat("HH:mm");
            } else {
                dateFormat = new SimpleDateFormat("h:mm aa");
            }
            dateFormat.setTimeZone(timezone);
            ret = dateFormat.format(date);
        }

        return ret;
    }

    public static String toShortDayNameDayMonth(Date date, TimeZone timezone) {
        String ret = "";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            dateFormat.setTimeZone(timezone);
            ret = dateFormat.format(date);
            if (ret != null) {
                // Capitalizes only the first letter of the abbreviated day name, since some
                // locales return it in lowercase.
                ret = ret.substring(0, 1).toUpperCase() + ret.substring(1);
            }

            boolean isEnglish = Locale.getDefault().getLanguage().equals("en");
            if (isEnglish) {
                // English adds a comma after the day name, for example "Mon, Jan 5"; other
                // languages join the day name and the day-month part with a single space.
                ret += ",";
            }

            ret += " " + toDayMonthString(date, timezone);
        }

        return ret;
    }

    public static String toDayNameString(Date date, TimeZone timezone) {
        String ret = "";

        Locale locale = Locale.getDefault();
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", locale);
            dateFormat.setTimeZone(timezone);
            ret = dateFormat.format(date);
            if (ret != null) {
                // Same capitalization rule as the short day name; an empty string is returned for
                // a null date.
                ret = ret.substring(0, 1).toUpperCase() + ret.substring(1);
            }

            final boolean isEnglish = locale.getLanguage().equals("en");
            if (isEnglish) {
                ret += ",";
            }
        }

        return ret;
    }

    public static String toDayMonthYearString(Date date, TimeZone timezone) {
        String ret = "";
        if (date != null) {
            SimpleDateFormat dateFormat;

            boolean isFrench = Locale.getDefault().getLanguage().equals("fr");
            if (isFrench) {
                // French puts the day before the month ("5 janvier 2015"); all other languages use
                // "MMMM d, yyyy".
                dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            } else {
                dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
            }
            dateFormat.setTimeZone(timezone);
            ret = dateFormat.format(date);
        }

        return ret;
    }

    public static String toDayMonthString(Date date, TimeZone timeZone) {
        String ret = "";
        if (date != null) {
            SimpleDateFormat dateFormat;

            boolean isFrench = Locale.getDefault().getLanguage().equals("fr");
            if (isFrench) {
                dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
            } else {
                dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
            }
            dateFormat.setTimeZone(timeZone);
            ret = dateFormat.format(date);
        }

        return ret;
    }

    public static Date toDateTimeZone(Date date, TimeZone timeZone) {
        // The pattern includes the zone offset (Z), so parsing the text back yields a Date for the
        // same instant; null is returned only if parsing fails.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        String dateString = dateFormat.format(date);

        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.i(TAG, "Parse date exception " + e.getMessage());
        }

        return parsedDate;
    }

    public static String toShortRangeDateString(Date date, TimeZone timezone) {
        String ret = "";
        String language = Locale.getDefault().getLanguage();
        if (date != null) {
            SimpleDateFormat simpleDateFormat;

            boolean isFrench = language.equals("fr");
            if (isFrench) {
                // French puts the day first with an abbreviated month; the SimpleDateFormat
                // without a locale argument still uses the default locale for month names.
                simpleDateFormat = new SimpleDateFormat("d MMM");
            } else {
                simpleDateFormat = new SimpleDateFormat("MMM d");
            }
            simpleDateFormat.setTimeZone(timezone);
            ret = simpleDateFormat.format(date);
        }

        return ret;
    }

    public static String toLongRangeDateString(Date date, TimeZone timezone) {
        String ret = "";
        String language = Locale.getDefault().getLanguage();
        if (date != null) {
            SimpleDateFormat simpleDateFormat;

            boolean isFrench = language.equals("fr");
            if (isFrench) {
                // Same as the short range variant, but with the full month name.
                simpleDateFormat = new SimpleDateFormat("d MMMM");
            } else {
                simpleDateFormat = new SimpleDateFormat("MMMM d");
            }
            simpleDateFormat.setTimeZone(timezone);
            ret = simpleDateFormat.format(date);
        }

        return ret;
    }

    public static String toGMTDateString(Date date, TimeZone timezone) {
        String ret = "";
        if (date == null) {
            return ret;
        }

        SimpleDateFormat simpleDateFormat;

        boolean isFrench = Locale.getDefault().getLanguage().equals("fr");
        if (isFrench) {
            simpleDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
        } else {
            simpleDateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault());
        }

        // Formatted first in the default zone, because setTimeZone is only applied after this
        // line; the two results are then compared.
        String localeDate = simpleDateFormat.format(date);
        simpleDateFormat.setTimeZone(timezone);
        String mtlDate = simpleDateFormat.format(date);

        boolean sameDate = localeDate.equals(mtlDate);
        // Returns the zone's short display name only when the calendar day differs between the
        // default zone and the given zone; otherwise the result stays empty.
        if (!sameDate) {
            ret = timezone.getDisplayName(false, TimeZone.SHORT);
        }

        // A display name of exactly 9 characters is cut to its first 6.
        if (ret.length() == 9) {
            ret = ret.substring(0, 6);
        }

        return ret;
    }

    public static String toGMTTimeString(Date date, TimeZone timezone) {
        String ret = "";
        if (date == null) {
            return ret;
        }

        SimpleDateFormat simpleDateFormat;

        boolean isFrench = Locale.getDefault().getLanguage().equals("fr");
        if (isFrench) {
            simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        } else {
            simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        }

        // Same comparison as the date variant, but at second precision, so any offset between the
        // default zone and the given zone yields the zone name.
        String localeTime = simpleDateFormat.format(date);
        simpleDateFormat.setTimeZone(timezone);
        String mtlTime = simpleDateFormat.format(date);

        boolean sameTime = localeTime.equals(mtlTime);
        if (!sameTime) {
            ret = timezone.getDisplayName(false, TimeZone.SHORT);
        }

        if (ret.length() == 9) {
            ret = ret.substring(0, 6);
        }

        return ret;
    }

    public static String clearComma(String string) {
        // Removes every comma; a null argument throws NullPointerException.
        return string.contains(",") ? string.replace(",", "") : string;
    }

    public static int getRandomDrawable(int images[]) {
        Random rand = new Random();
        // Picks a uniformly random element; an empty array makes nextInt throw
        // IllegalArgumentException.
        int rndInt = rand.nextInt(images.length);
        return images[rndInt];
    }

    public static Bitmap parseImage(String url) {
        Bitmap bitmap = null;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        try {
            URL newurl = new URL(url);
            // Blocks the calling thread while downloading. A null is returned when the URL is
            // malformed, the connection fails, or BitmapFactory cannot decode the stream.
            InputStream stream = newurl.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (MalformedURLException e) {
            Log.i(TAG, "MalformedURLException " + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "IOException " + e.getMessage());
        }

        return bitmap;
    }

    public static Drawable getDrawable(String resName, Context context) {
        // Resolves a drawable by its resource name within this app's package.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            // Sets the bounds to the intrinsic size so the drawable can be drawn by callers that
            // do not set bounds themselves, such as setCompoundDrawables.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        return drawable;
    }

    public static void fadeOut(final View view, final int durationInMilli, final Runnable callback) {
        Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setInterpolator(new AccelerateInterpolator());
        animation1.setDuration(durationInMilli);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view only once the fade ends; without GONE the view would snap back to
                // full opacity, because the animation does not keep its final alpha.
                view.setVisibility(View.GONE);
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // The callback, if any, runs after the view is hidden, so it sees the final visibility.
        view.startAnimation(animation1);
    }

    public static void fadeIn(final View view, final int durationInMilli, final Runnable callback) {

        Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
        // Made visible before the animation starts so the fade from transparent can be seen.
        view.setVisibility(View.VISIBLE);
        animation1.setInterpolator(new AccelerateInterpolator());
        animation1.setDuration(durationInMilli);
        animation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.run();
                }
            }

        });
        // The callback runs when the fade completes; a null callback is ignored.
        view.startAnimation(animation1);

    }

    public static String insert(String stringToModify, int index, String stringToInsert) {
        // Index must be between 0 and the length, or substring throws. For example, insert("abcd",
        // 2, "X") gives "abXcd".
        String preStr = stringToModify.substring(0, index);
        String postStr = stringToModify.substring(index, stringToModify.length());
        return preStr + stringToInsert + postStr;
    }

    public static String replaceAt(String stringToModify, int indexOfCharToReplace, char charReplacing) {
        String preStr = stringToModify.substring(0, indexOfCharToReplace);
        // Replaces exactly one character. For example, replaceAt("abcd", 1, 'Z') gives "aZcd"; the
        // index must be below the length.
        String postStr = stringToModify.substring(indexOfCharToReplace + 1, stringToModify.length());
        return preStr + charReplacing + postStr;
    }

    public static String removeAt(String stringToModify, int index, int lengthToRemove) {
        String preStr = stringToModify.substring(0, index);
        // Cuts lengthToRemove characters starting at index. For example, removeAt("abcdef", 1, 2)
        // gives "adef"; the range must lie within the string.
        String postStr = stringToModify.substring(index + lengthToRemove, stringToModify.length());
        return preStr + postStr;
    }

    public static String fillWithChar(String stringToModify, int lengthExpected, char charToFillWith) {
        String stringFilledWithChar = stringToModify;
        // Pads on the right only. For example, fillWithChar("7", 3, '0') gives "700", while
        // strings already at or beyond lengthExpected come back unchanged.
        for (int i = 0; i < (lengthExpected - stringToModify.length()); i++) {
            stringFilledWithChar += charToFillWith;
        }
        return stringFilledWithChar;
    }

    public static float toPixels(Context c, int dp) {
        Resources r = c.getResources();
        // Scales by the display density. For example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static boolean getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Reports false when there is no active network at all.
        return (activeNetwork != null) ? activeNetwork.isAvailable() : false;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        boolean same = true;

        // Any null argument yields false. Both dates are read in the default time zone, so whether
        // they fall on the same day depends on that zone.
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date1);
            cal2.setTime(date2);
            same = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            same = false;
        }

        return same;
    }

    public static boolean isSameDate(Date date1, Date date2) {
        boolean same = true;

        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date1);
            cal2.setTime(date2);
            // Compares year, month and day of month; the result matches isSameDay's year and
            // day-of-year check.
            same = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                    cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        } else {
            same = false;
        }

        return same;
    }


    public static Date truncate(Date date)
    {
        // Returns midnight of the same day in the default time zone; a null date throws when set
        // on the calendar.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Locale getCurrentLocale(Context context) {
        if (context == null) {
            // Falls back to Locale.CANADA when no context is given.
            return Locale.CANADA;
        }
        return context.getResources().getConfiguration().locale;
    }

    public static String getCurrentMonthString(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Month name of the current date, in the context's locale.
        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, getCurrentLocale(context));
    }

    public static Date startOfDay(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Same result as truncate: the date fields are kept, and the time is reset to 00:00:00.000
        // in the default zone.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public static void hideKeyboard(Context context, View input) {

        // A null context is ignored, but input must be non-null to supply its window token.
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }

    }

    public static String getStackTraceString() {
        // The new Exception is never thrown; it only captures the current call stack as text.
        return Log.getStackTraceString(new Exception());
    }

    /**
     * Used by toCountdownString: 3600 seconds per hour and 86400 per day.
     */
    private static final double SECONDS_IN_HOUR = 60 * 60;
    private static final double SECONDS_IN_A_DAY = 24 * SECONDS_IN_HOUR;

    public static void openURL(String url, Fragment fragment) {
        // A null URL does nothing; any failure to start the intent, such as no app able to view
        // it, is logged instead of thrown.
        if (url != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                fragment.startActivity(intent);
            } catch (Exception ex) {
                AGLog.d(TAG, ex.toString());
            }
        }
    }

    public static void openURL(String url, Activity activity) {
        // Same as the Fragment variant, but started from an Activity.
        if (url != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception ex) {
                AGLog.d(TAG, ex.toString());
            }
        }
    }
}
