/*
 * Forwards messages and exceptions to Crashlytics as log lines, passing the Level's priority
 * number (1 to 5) with the tag; an exception is sent only as its toString text.
 */
package ca.belnonia.aglib.logging.loggers;

import ca.belnonia.aglib.logging.AGLog;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsLogger implements Logger {

    @Override
    public void log(String TAG, String message, AGLog.Level level) {
        Crashlytics.log(level.getPriority(),TAG, message);
    }

    @Override
    public void log(String TAG, Exception ex, AGLog.Level level) {
        Crashlytics.log(level.getPriority(),TAG, ex.toString());
    }
}
