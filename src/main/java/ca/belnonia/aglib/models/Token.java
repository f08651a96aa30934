/*
 * Holds an access and refresh token pair with its lifetime. computeExpiry turns expiresIn seconds
 * into an absolute time from the current clock, and it must run before isValid, which rejects a
 * token with any required field missing, no expiry, or an expiry already past.
 */
package ca.belnonia.aglib.models;

import ca.belnonia.aglib.logging.AGLog;

import java.util.Calendar;
import java.util.Date;

public class Token {

    private static final String TAG = Token.class.getSimpleName();

    public String accessToken;
    public Integer expiresIn;
    public String refreshToken;
    public Integer issuedAt;
    public Date expiry;

    public void computeExpiry()
    {
        if(expiresIn != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Example: expiresIn 3600 computed at 10:00 gives an expiry of 11:00, counted from now
            // rather than from issuedAt.
            cal.add(Calendar.SECOND, expiresIn);
            this.expiry = cal.getTime();
        }
    }

    public boolean isValid() {
        boolean valid = true;
        if(accessToken == null || refreshToken == null || expiresIn == null || issuedAt == null) {
            AGLog.d(TAG, "IsValid == false, required field is null");
            valid = false;
        }
        else if(expiry == null) {
            AGLog.d(TAG, "IsValid == false, expiry is null");
            valid = false;
        }
        else if(expiry.before(new Date())) {
            AGLog.d(TAG, "IsValid == false, token is expired");
            valid = false;
        }
        return valid;
    }
}
