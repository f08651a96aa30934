/*
 * Production setup under the "Prod" environment: Error and Critical always go to the cloud
 * loggers, while Info, Debug and Warning go there only when a current account exists and has
 * debugging enabled, and otherwise stay in logcat.
 */
package ca.belnonia.aglib.logging.strategies;

import android.content.Context;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.logging.AGLog;

public class ProdStrategy extends LoggingStrategy {

    public ProdStrategy(Context context, String rollbarKey)
    {
        super(context,rollbarKey, "Prod");
    }

    @Override
    protected boolean shouldLogCloud(AGLog.Level level) {
        return (level == AGLog.Level.Critical || level == AGLog.Level.Error) ? true :
        AGAccountManager.getInstance().getCurrentAccount() != null
                && AGAccountManager.getInstance().getCurrentAccount().isDebuggingEnabled() ? true : false;
    }
}
