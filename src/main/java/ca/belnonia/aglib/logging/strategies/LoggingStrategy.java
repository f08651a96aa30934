/*
 * Fans each log call out to three loggers: logcat always, then Crashlytics and Rollbar only when
 * the subclass's shouldLogCloud accepts the level. The constructor builds all three, so Rollbar is
 * initialized even for a subclass that never sends to it. create picks the subclass from a single
 * flag.
 */
package ca.belnonia.aglib.logging.strategies;

import android.content.Context;

import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.logging.loggers.BasicLogger;
import ca.belnonia.aglib.logging.loggers.CrashlyticsLogger;
import ca.belnonia.aglib.logging.loggers.Logger;
import ca.belnonia.aglib.logging.loggers.RollbarLogger;

public abstract class LoggingStrategy implements Logger {

    BasicLogger basicLogger;
    CrashlyticsLogger crashlyticsLogger;
    RollbarLogger rollbarLogger;

    public LoggingStrategy(Context context, String rollbarKey, String env)
    {
        basicLogger = new BasicLogger();
        crashlyticsLogger = new CrashlyticsLogger();
        rollbarLogger = new RollbarLogger(context, rollbarKey, env);
    }

    public void log(String TAG, String message, AGLog.Level level)  {
        basicLogger.log(TAG, message, level);
        // The check runs separately before each cloud logger, so shouldLogCloud is called twice
        // per message and must give the same answer both times for the two services to stay in
        // step.
        if (shouldLogCloud(level)) {
            crashlyticsLogger.log(TAG, message, level);
        }
        if (shouldLogCloud(level)) {
            rollbarLogger.log(TAG, message, level);
        }
    }

    public void log(String TAG, Exception ex, AGLog.Level level) {
        // Logcat receives every exception first, whatever the level.
        basicLogger.log(TAG, ex, level);
        if (shouldLogCloud(level)) {
            crashlyticsLogger.log(TAG, ex, level);
        }
        if (shouldLogCloud(level)) {
            rollbarLogger.log(TAG, ex, level);
        }
    }

    protected abstract boolean shouldLogCloud(AGLog.Level level);

    public static LoggingStrategy create(Context context, String rollbarKey, boolean isProd) {
        // Only the flag decides; e.g. isProd false gives DevStrategy, whose cloud check is always
        // false.
        return isProd ? new ProdStrategy(context, rollbarKey) : new DevStrategy(context, rollbarKey);
    }
}
