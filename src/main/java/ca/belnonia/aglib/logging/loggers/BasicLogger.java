/*
 * Writes each message or exception to Android's logcat under the caller's tag, picking the Log
 * method that matches the Level, with Critical and Error both going to Log.e. An exception is
 * written only as its toString text, so no stack trace appears.
 */
package ca.belnonia.aglib.logging.loggers;

import android.util.Log;

import ca.belnonia.aglib.logging.AGLog;

public class BasicLogger implements Logger {

    /**
     * A null level matches no branch, so nothing is written.
     */
    public void log(String TAG, String message, AGLog.Level level)  {
        if(level == AGLog.Level.Info) {
            Log.i(TAG, message);
        }
        else if(level == AGLog.Level.Error) {
            Log.e(TAG, message);
        }
        else if(level == AGLog.Level.Warning) {
            Log.w(TAG, message);
        }
        else if(level == AGLog.Level.Critical) {
            Log.e(TAG, message);
        }
        else if(level == AGLog.Level.Debug) {
            Log.d(TAG, message);
        }
    }

    @Override
    public void log(String TAG, Exception ex, AGLog.Level level) {
        if(level == AGLog.Level.Info) {
            Log.i(TAG, ex.toString());
        }
        else if(level == AGLog.Level.Error) {
            Log.e(TAG, ex.toString());
        }
        else if(level == AGLog.Level.Warning) {
            Log.w(TAG, ex.toString());
        }
        else if(level == AGLog.Level.Critical) {
            Log.e(TAG, ex.toString());
        }
        else if(level == AGLog.Level.Debug) {
            Log.d(TAG, ex.toString());
        }
    }
}
