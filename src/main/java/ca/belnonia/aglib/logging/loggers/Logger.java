/*
 * Contract for the loggers and strategies: log a text message or an exception at a Level.
 */
package ca.belnonia.aglib.logging.loggers;

import ca.belnonia.aglib.logging.AGLog;

public interface Logger {
    void log(String TAG, String message, AGLog.Level level);
    void log(String TAG, Exception ex, AGLog.Level level);
}
