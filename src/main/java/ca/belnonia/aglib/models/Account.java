package ca.belnonia.aglib.models;

import android.content.Context;

/**
 * Signed-in user kept by AGAccountManager as JSON; apps extend it with their own fields, so none of
 * these names may be declared again in a subclass.
 */
public class Account
{
    public String id;
    public String email;
    public String password;
    public Device device;

    public Account() {}

    /**
     * Keeps only the device details, not the Context, so the account stays serializable.
     */
    public void setDevice(Context context) {
        this.device = new Device(context);
    }

    /**
     * The base account has no debugging flag, so ProdStrategy keeps lower levels local; a subclass
     * with such a flag overrides this.
     */
    public boolean isDebuggingEnabled() {
        return false;
    }
}
