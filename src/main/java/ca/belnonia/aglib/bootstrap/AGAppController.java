/*
 * Holds the single application-wide controller that starts the library's services and owns the
 * shared Volley request queue. bootstrap creates the instance once and runs start, which
 * initializes each optional service according to an AGAppConfiguration; getInstance and the static
 * getSharedPreferences rely on that instance afterwards. Requests go through addToRequestQueue
 * into a lazily created queue. On a failed token refresh, every request is cancelled and the
 * credentials are cleared before the app is notified.
 */
package ca.belnonia.aglib.bootstrap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.APICache;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.logging.loggers.Logger;
import ca.belnonia.aglib.logging.strategies.DevStrategy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.LocationHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.hokolinks.Hoko;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetui.TweetUi;

import io.fabric.sdk.android.Fabric;

@SuppressWarnings("unused")
public class AGAppController {

    public interface AGAppControllerListener {
        void onRefreshTokenFailed();
    }

    private static final String TAG = AGAppController.class.getSimpleName();
    private static AGAppController instance;
    private final Application application;
    private final AGAppControllerListener listener;
    /**
     * Created on first use by getRequestQueue, not during start.
     */
    private RequestQueue mRequestQueue;

    private AGAppController(Application application, AGAppControllerListener listener) {
        this.application = application;
        this.listener = listener;
    }

    /**
     * Only the first call builds and starts the controller; every later call returns null and
     * leaves the existing instance and its configuration unchanged, so callers should keep the
     * first result or use getInstance.
     */
    public static AGAppController bootstrap(Application application, AGAppConfiguration configuration, AGAppControllerListener listener) {
        if (instance == null) {
            instance = new AGAppController(application, listener);
            instance.start(configuration);
            return instance;
        }
        return null;
    }

    private void start(AGAppConfiguration configuration) {

        final Context context = this.application.getApplicationContext();

        //Crashlytics
        if (configuration.isWithCrashlytics() && configuration.isWithTwitter()) {
            // Fabric is started only when both Crashlytics and Twitter credentials are configured,
            // because the Twitter kits are built from the key and secret; Crashlytics alone is not
            // initialized.
            Fabric.with(context, new Crashlytics(), new TwitterCore(new TwitterAuthConfig(configuration.getTwitterKey(), configuration.getTwitterSecret())), new TweetUi());
        }

        //APICache
        if (configuration.isWithAPICache()) {
            APICache.init(context);
        }

        //Log
        Logger logger = configuration.getLogger();
        if (logger == null) {
            // Default used when no logger is configured, so AGLog always receives a logger during
            // start.
            logger = new DevStrategy(this.application.getApplicationContext(), null);
        }
        AGLog.init(logger);

        //ImageLoader
        initImageLoader(context, configuration.getImageLoaderPlaceholder());

        //Location
        if (configuration.isLocationEnabled()) {
            LocationHelper.init(context);
        }

        //Hoko
        if (configuration.isHokoEnabled()) {
            Hoko.setup(context, configuration.getHokoKey());
        }

        //AccountManager
        if (configuration.isAccountManagerEnabled()) {
            AGAccountManager.init(configuration.getAccountClass());
        }
    }

    public static AGAppController getInstance() {
        return instance;
    }

    /**
     * Configures the global ImageLoader with RGB_565 bitmaps, memory and disk caching, a
     * one-second fade-in, and the placeholder shown on failure; loads run one at a time in FIFO
     * order on a single thread with a weak-reference memory cache.
     */
    private void initImageLoader(Context context, Drawable placeholder) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer (new FadeInBitmapDisplayer(1000, true, true,true))
                .showImageOnFail(placeholder)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .threadPoolSize(1).tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().handleSlowNetwork(true);
    }

    /**
     * Lazily creates the Volley queue from the application context on the first call and returns
     * that same queue afterwards.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this.application.getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to the class TAG, so every request carries a tag that
        // cancellation by tag can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Returns true when a network is connected or connecting; otherwise it reports a ServiceError
     * built from a VolleyError to the callback, if there is one, and returns false so the caller
     * can skip the request.
     */
    public boolean hasConnectivity(AGProxy.AGProxyCallback fCallback) {
        if (isOnline()) {
            return true;
        } else {
            if (fCallback != null) {
                fCallback.onError(ServiceError.FromVolleyError(TAG, new VolleyError("No Connection Error")));
            }
            return false;
        }
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Steps run in order: pending requests are cancelled first so none go out with the stale
     * token, then the stored account, the token and the proxy's access token are cleared, and only
     * then is the app listener told.
     */
    public void onRefreshTokenFailed() {

        //Cancel pending requests
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        AGAccountManager.getInstance().deleteAccount();
        AGAccountManager.getInstance().deleteToken();
        AGProxy.getInstance().setAccessToken(null);

        if (listener != null) {
            listener.onRefreshTokenFailed();
        }
    }

    public String getAppLanguageCode() {
        return this.application.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
    }

    public SharedPreferences _getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this.application.getApplicationContext());
    }

    /**
     * Static shortcut that requires bootstrap to have run, since getInstance returns null before
     * that.
     */
    public static SharedPreferences getSharedPreferences() {
        return getInstance()._getSharedPreferences();
    }

    /**
     * Unlike onRefreshTokenFailed, this does not create the queue when none exists yet, and it
     * leaves credentials untouched.
     */
    public void clearAllRequests() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }


}
