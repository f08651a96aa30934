package com.prirerix.mtl375.models.dto;

import ca.belnonia.aglib.models.Account;

/**
 * Extends the library Account with a profile, points, contact details and login and debug flags.
 */
public class MLAccount extends Account
{
    public enum AccountProfile
    {
        citizen, tourist, visitor
    }

    public AccountProfile profile;
    public Integer pinNumber;
    public String firstName;
    public Preference preference;
    public String phoneNumber;
    public String imageUrl;
    public String facebookCode;

    public boolean isFacebookLogin;
    public boolean themesTags = false;
    public boolean isLiveDebugging;

    public Integer points;
    public Integer monthPoints;
    /**
     * These getters turn a null point count into 0, so callers can do arithmetic without null
     * checks.
     */
    public Integer getMonthPointsSafe()     {return this.monthPoints == null ? 0 : this.monthPoints;}
    public Integer getPointsSafe()     {return this.points == null ? 0 : this.points;}

    public MLAccount()
    {
    }

    public MLAccount(String email, String password)
    {
        // Sets the inherited email and password fields; all other fields keep their defaults.
        super.email = email;
        super.password = password;
    }

    /**
     * An account counts as a guest only when there is no email and isFacebookLogin is false.
     */
    public boolean isGuest()
    {
        return this.email == null && !this.isFacebookLogin;
    }

    /**
     * Debugging is tied to the isLiveDebugging flag.
     */
    @Override
    public boolean isDebuggingEnabled()
    {
        return this.isLiveDebugging;
    }

}
