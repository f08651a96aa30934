/*
 * Routes log calls from anywhere in the app to one Logger kept in a static field, which init must
 * set first. The e, d, i, w and cr helpers each pair a Level with a String or Exception overload
 * and funnel into two private log methods. Those methods catch any exception the Logger throws,
 * including the not-initialized one from getInstance, and write it to Android's log instead of
 * passing it to the caller.
 */
package ca.belnonia.aglib.logging;

import android.util.Log;

import ca.belnonia.aglib.logging.loggers.Logger;
import ca.belnonia.aglib.logging.loggers.RollbarLogger;

public class AGLog {

    /**
     * Null until init runs; a later init call replaces it for every call that follows.
     */
    private static Logger instance = null;
    private static final String TAG = AGLog.class.getSimpleName();

    public static void updatePersonData(PersonData response) {
        // Calls the Rollbar logger's static method directly, so it works without init and whatever
        // Logger is set.
        RollbarLogger.updatePersonData(response);
    }

    public static void init(Logger strategy)
    {
        instance = strategy;
    }

    public static Logger getInstance() {
        if (instance == null) {
            throw new RuntimeException("Logger not initialized");
        }
        return instance;
    }

    public static void e(String TAG, String message)
    {
        log(TAG, message, Level.Error);
    }

    public static void e(String TAG, Exception ex)
    {
        log(TAG, ex, Level.Error);
    }

    public static void d(String TAG, String message)
    {
        log(TAG, message, Level.Debug);
    }

    public static void d(String TAG, Exception ex) { log(TAG, ex, Level.Debug); }

    public static void i(String TAG, String message)
    {
        log(TAG, message, Level.Info);
    }

    public static void i(String TAG, Exception ex)
    {
        log(TAG, ex, Level.Info);
    }

    public static void w(String TAG, String message)
    {
        log(TAG, message, Level.Warning);
    }

    public static void w(String TAG, Exception ex) {
        log(TAG, ex, Level.Warning);
    }

    public static void cr(String TAG, String message)
    {
        log(TAG, message, Level.Critical);
    }

    public static void cr(String TAG, Exception ex) { log(TAG, ex, Level.Critical); }

    private static void log(String TAG, String message, Level level)
    {
        try
        {
            getInstance().log(TAG, message, level);
        }
        catch(Exception e)
        {
            // AGLog.TAG is qualified because the TAG parameter shadows the field inside this
            // method.
            Log.e(AGLog.TAG, e.toString());
        }
    }

    private  static void log(String TAG, Exception ex, Level level)
    {
        try
        {
            getInstance().log(TAG, ex, level);
        }
        catch(Exception e)
        {
            Log.e(AGLog.TAG, e.toString());
        }
    }

    public interface PersonData
    {
        String getEmail();
        String getID();
    }

    public enum Level {

        /**
         * Priorities run 1 to 5 in this order, so Info ranks below Debug; CrashlyticsLogger sends
         * this number.
         */
        Info(1),
        Debug(2),
        Warning(3),
        Error(4),
        Critical(5);

        private int priority;

        Level(int priority)
        {
            this.priority = priority;
        }

        public int getPriority()
        {
            return priority;
        }
    }
}
