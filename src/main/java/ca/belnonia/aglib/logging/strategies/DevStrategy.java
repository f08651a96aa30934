/*
 * Development setup: Rollbar is initialized with the "Dev" environment, but nothing is ever sent
 * to the cloud loggers, so only logcat receives output.
 */
package ca.belnonia.aglib.logging.strategies;

import android.content.Context;

import ca.belnonia.aglib.logging.AGLog;

public class DevStrategy extends LoggingStrategy  {

    public DevStrategy(Context context, String rollbarKey)
    {
        super(context, rollbarKey, "Dev");
    }


    @Override
    protected boolean shouldLogCloud(AGLog.Level level) {
        return false;
    }
}
