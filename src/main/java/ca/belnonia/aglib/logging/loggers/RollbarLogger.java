/*
 * Reports to Rollbar, which the constructor initializes with the given key and environment name.
 * Messages are sent as "tag : message"; exceptions drop the tag and pass their own message as the
 * description. The level is sent as the enum name, e.g. "Warning", not its priority number.
 */
package ca.belnonia.aglib.logging.loggers;

import android.content.Context;

import ca.belnonia.aglib.logging.AGLog;

import com.rollbar.android.Rollbar;

public class RollbarLogger implements Logger {

    public RollbarLogger(Context context, String rollbarKey, String env)
    {
        Rollbar.init(context, rollbarKey, env);
    }

    public static void updatePersonData(AGLog.PersonData data)
    {
        Rollbar.setPersonData(data.getID(), data.getEmail(), data.getEmail());
    }

    @Override
    public void log(String TAG, String message, AGLog.Level level) {
        Rollbar.reportMessage(TAG + " : " + message, level.toString());
    }

    @Override
    public void log(String TAG, Exception ex, AGLog.Level level) {
        Rollbar.reportException(ex, level.toString(), ex.getMessage());
    }
}
