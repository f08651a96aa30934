/*
 * Collects the options AGAppController.bootstrap reads when starting the library. Fluent
 * with-methods set a flag or value and return the same object so calls can be chained, and getters
 * expose the values. Several features count as enabled purely because a value is non-null, with no
 * separate flag.
 */
package ca.belnonia.aglib.bootstrap;

import android.graphics.drawable.Drawable;

import ca.belnonia.aglib.logging.loggers.Logger;

@SuppressWarnings({"unused"})
public class AGAppConfiguration {

    // Fields stay at Java defaults (false or null) unless the matching with-method is called,
    // which leaves that feature off.
    private boolean withCrashlytics;
    private String hokoKey;
    private String twitterKey;
    private String twitterSecret;
    private boolean withAPICache;
    private String baseURL;
    private boolean locationEnabled;
    private Class accountClass;
    private Logger logger;
    private Drawable imageLoaderPlaceholder;

    public AGAppConfiguration withCrashlytics() {
        withCrashlytics = true;
        return this;
    }

    public AGAppConfiguration withHoko(String hokoKey) {
        this.hokoKey = hokoKey;
        return this;
    }

    public AGAppConfiguration withAPICache() {
        withAPICache = true;
        return this;
    }

    public AGAppConfiguration withBaseURL(String baseURL) {
        this.baseURL = baseURL;
        return this;
    }

    public AGAppConfiguration enableLocationManager() {
        this.locationEnabled = true;
        return this;
    }

    // The controller passes this class unchanged to AGAccountManager.init; a null argument
    // switches the account manager back off.
    public AGAppConfiguration withAccountManager(Class clazz) {
        this.accountClass = clazz;
        return this;
    }

    // Leaving this null makes the controller fall back to a DevStrategy logger.
    public AGAppConfiguration withLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    // The image loader shows this drawable when an image load fails.
    public AGAppConfiguration withImageLoaderPlaceholder(Drawable placeholder) {
        this.imageLoaderPlaceholder = placeholder;
        return this;
    }

    public AGAppConfiguration withTwitter(String twitterKey, String twitterSecret) {
        this.twitterKey = twitterKey;
        this.twitterSecret = twitterSecret;
        return this;
    }

    public String getTwitterKey() {
        return twitterKey;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    // Both key and secret must be set; the controller also needs this to be true before it sets up
    // Crashlytics.
    public boolean isWithTwitter() {
        return twitterKey != null && twitterSecret != null;
    }

    public boolean isWithCrashlytics() {
        return withCrashlytics;
    }

    public boolean isHokoEnabled() {
        return this.hokoKey != null;
    }

    public String getHokoKey() {
        return hokoKey;
    }

    public boolean isWithAPICache() {
        return withAPICache;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isAccountManagerEnabled() {
        return accountClass != null;
    }

    public Class getAccountClass() {
        return this.accountClass;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public Drawable getImageLoaderPlaceholder() {
        return this.imageLoaderPlaceholder;
    }
}
