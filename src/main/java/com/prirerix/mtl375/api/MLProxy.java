/*
 * Builds every endpoint call on a few helpers: get for reads, send for authenticated writes with a
 * JSON body, postLogin for the Basic-auth sign-in calls, and signUp and signOut, which also change
 * the token the proxy holds. Endpoint paths are joined to the scheme and authority parsed from the
 * configured base URL, and request bodies are serialised with the proxy's Gson. keepToken links
 * sign-in and sign-up to later calls by making the new access token the proxy's own, and signOut
 * clears it. Favorite changes that fail for lack of a connection are handed to MLFavoritesManager
 * instead of being dropped.
 */
package com.prirerix.mtl375.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.GsonRequest;
import ca.belnonia.aglib.api.listeners.AGCachedErrorListener;
import ca.belnonia.aglib.api.listeners.AGCachedResponseListener;
import ca.belnonia.aglib.api.listeners.AGErrorListener;
import ca.belnonia.aglib.api.listeners.AGResponseListener;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.models.Token;
import ca.belnonia.aglib.utils.LocationHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Action;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.District;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.EventRefreshResponse;
import com.prirerix.mtl375.models.dto.EventType;
import com.prirerix.mtl375.models.dto.InstagramItem;
import com.prirerix.mtl375.models.dto.Language;
import com.prirerix.mtl375.models.dto.LoginResponse;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.models.dto.PointsConfig;
import com.prirerix.mtl375.models.dto.Reward;
import com.prirerix.mtl375.models.dto.Service;
import com.prirerix.mtl375.models.dto.SignUpResponse;
import com.prirerix.mtl375.models.dto.SponsorItem;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.models.dto.UserAnswer;
import com.prirerix.mtl375.models.dto.Venue;
import com.prirerix.mtl375.utils.FavoriteRequest;
import com.prirerix.mtl375.utils.MLFavoritesManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's API client. Every call is one request through aglib: Basic auth for sign-in calls,
 * runAuthenticatedRequest for the signed-in user's calls, and the cached listeners for the lists
 * MLDatabase preloads. The host comes from the setting R.string.api_base_url.
 */
public class MLProxy extends AGProxy {

    private static final String TAG = MLProxy.class.getSimpleName();

    /**
     * Handed to aglib through getBasicKey and getBasicSecret for the Basic-auth sign-in calls.
     */
    private static final String BASIC_KEY = "mtl375-android";
    private static final String BASIC_SECRET = "mtl375-android-client";

    /**
     * Path prefixes that url() joins to the base. The account, favorites, events and challenges
     * calls extend them with sub-paths.
     */
    private static final String ACCOUNT = "/v1/account";
    private static final String FAVORITES = "/v1/account/favorites";
    private static final String EVENTS = "/v1/events";
    private static final String CHALLENGES = "/v1/challenges";

    private final String scheme;
    private final String baseURL;

    private MLProxy(String apiBaseUrl) {
        Uri uri = Uri.parse(apiBaseUrl);
        this.scheme = uri.getScheme();
        this.baseURL = uri.getEncodedAuthority();
        // A token kept from an earlier session becomes the proxy's access token at once. With none
        // stored, the proxy starts without one until keepToken runs.
        Token token = AGAccountManager.getInstance().getToken();
        if (token != null) {
            setAccessToken(token.accessToken);
        }
    }

    /**
     * Created on first use, once AGAppController is bootstrapped, with the stored token if any.
     */
    public static MLProxy getInstance() {
        // The new proxy is not kept in a variable; the cast below relies on AGProxy.getInstance()
        // returning it once it is constructed. The instanceof test is false for null as well as
        // for a proxy of another class, so either case builds one.
        if (!(AGProxy.getInstance() instanceof MLProxy)) {
            new MLProxy(MLApplication.getInstance().getString(R.string.api_base_url));
        }
        return (MLProxy) AGProxy.getInstance();
    }

    @Override
    protected String getBaseURL() { return baseURL; }

    @Override
    protected String getBasicKey() { return BASIC_KEY; }

    @Override
    protected String getBasicSecret() { return BASIC_SECRET; }

    @Override
    protected String getScheme() { return scheme; }

    // Account

    public void login(MLAccount account, AGProxyCallback<LoginResponse> callback) {
        // login, registerAsGuest and register all go through postLogin and differ only in the
        // path.
        postLogin(ACCOUNT + "/login", account, callback);
    }

    public void registerAsGuest(MLAccount account, AGProxyCallback<LoginResponse> callback) {
        postLogin(ACCOUNT + "/guest", account, callback);
    }

    public void register(MLAccount account, AGProxyCallback<LoginResponse> callback) {
        postLogin(ACCOUNT + "/register", account, callback);
    }

    public void postSignup(MLAccount account, AGProxyCallback<SignUpResponse> callback) {
        signUp(ACCOUNT + "/signup", account, callback);
    }

    /**
     * Only the Facebook code is set on the account sent; every other field stays null.
     */
    public void postSignupFb(String facebookCode, AGProxyCallback<SignUpResponse> callback) {
        MLAccount account = new MLAccount();
        account.facebookCode = facebookCode;
        signUp(ACCOUNT + "/signupFacebook", account, callback);
    }

    public void validatePin(MLAccount account, AGProxyCallback<MLAccount> callback) {
        send(Request.Method.POST, ACCOUNT + "/validatePin", MLAccount.class, account, callback);
    }

    public void getAccount(AGProxyCallback<MLAccount> callback) {
        get(url(ACCOUNT), MLAccount.class, true, false, callback);
    }

    /**
     * Once saved, the stored account takes the fields sent, as the server does, until the app
     * reloads it: the end of registration reads the profile from it.
     */
    public void putAccount(final MLAccount account, AGProxyCallback<Void> callback) {
        // The custom listener is a Volley success listener, so it runs only when the PUT succeeds.
        // After an error the stored account is left as it was.
        runAuthenticatedRequest(request(Request.Method.PUT, ACCOUNT, Void.class, account,
                new AGResponseListener<>(callback).withCustomListener(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        MLAccount current = (MLAccount) AGAccountManager.getInstance().getCurrentAccount();
                        // When the caller passed the stored account object itself, it already
                        // holds the new values, so nothing is copied. Each field is copied only
                        // when it is non-null, so a null in the request keeps the stored value.
                        if (current != null && current != account) {
                            if (account.firstName != null) current.firstName = account.firstName;
                            if (account.email != null) current.email = account.email;
                            if (account.phoneNumber != null) current.phoneNumber = account.phoneNumber;
                            if (account.profile != null) current.profile = account.profile;
                            AGAccountManager.getInstance().setCurrentAccount(current);
                        }
                    }
                }), new AGErrorListener(callback)));
    }

    /**
     * Deleting the account and logging out differ only in method and path; both clear the proxy
     * token on success.
     */
    public void deleteAccount(AGProxyCallback<Void> callback) {
        signOut(Request.Method.DELETE, ACCOUNT, callback);
    }

    public void logout(AGProxyCallback<Void> callback) {
        signOut(Request.Method.POST, ACCOUNT + "/logout", callback);
    }

    public void uploadProfilePicture(Bitmap picture, AGProxyCallback<MLAccount> callback) {
        // Scaled down and compressed so the body stays small; the upload gets a longer timeout.
        float scale = Math.min(1f, 1024f / Math.max(picture.getWidth(), picture.getHeight()));
        // Worked case: a 4000 by 3000 picture gives a scale of 1024/4000 = 0.256 and is sent as
        // 1024 by 768, while an 800 by 600 one gives a scale of 1 and keeps its size. Math.max(1,
        // …) keeps a very thin image at least one pixel tall: for 5000 by 2, the height would
        // otherwise round to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 80. NO_WRAP keeps the Base64 text on one line, so it goes
        // into the JSON as a single string.
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        Map<String, String> body = new HashMap<>();
        body.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));

        GsonRequest<MLAccount> request = request(Request.Method.POST, ACCOUNT + "/picture", MLAccount.class, body,
                new AGResponseListener<>(callback), new AGErrorListener(callback));
        // A 30 s timeout with zero retries, so a slow upload is waited for rather than sent a
        // second time.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        runAuthenticatedRequest(request);
    }

    public void deleteProfilePicture(AGProxyCallback<Void> callback) {
        // No body: request() leaves the JSON null when the body is null.
        send(Request.Method.DELETE, ACCOUNT + "/picture", Void.class, null, callback);
    }

    public void postThemeTags(List<Theme> themes, AGProxyCallback<Void> callback) {
        send(Request.Method.POST, ACCOUNT + "/themes", Void.class, themes, callback);
    }

    // Favorites: a change that cannot reach the server is queued and sent again by MLFavoritesManager.

    public void getFavoritesEvents(AGProxyCallback<List<EventGroupBy>> callback) {
        get(url(FAVORITES), new TypeToken<List<EventGroupBy>>() {}.getType(), true, false, callback);
    }

    /**
     * Only the event id and program id are sent. On a failure with no connection, queueWhenOffline
     * queues the same event as an ADD.
     */
    public void postFavorite(Event event, AGProxyCallback<Void> callback) {
        Map<String, Integer> body = new HashMap<>();
        body.put("eventId", event.id);
        body.put("programId", event.programId);
        runAuthenticatedRequest(request(Request.Method.POST, FAVORITES, Void.class, body,
                new AGResponseListener<>(callback), queueWhenOffline(event, FavoriteRequest.FavoriteAction.ADD, callback)));
    }

    /**
     * Built directly rather than through request(), because the program id goes in the query
     * string. The (String) null cast chooses the GsonRequest overload that takes a string body,
     * here none.
     */
    public void deleteFavorite(Event event, AGProxyCallback<Void> callback) {
        Uri.Builder builder = createUriBuilderWithEndPoint(FAVORITES + "/" + event.id);
        if (event.programId != null) {
            builder.appendQueryParameter("programId", event.programId.toString());
        }
        runAuthenticatedRequest(new GsonRequest<>(Request.Method.DELETE, builder.build().toString(), Void.class, getHeaders(),
                (String) null, new AGResponseListener<>(callback), queueWhenOffline(event, FavoriteRequest.FavoriteAction.DEL, callback)));
    }

    /**
     * Only NoConnectionError queues the change; a timeout or a server error is not queued. The
     * queued FavoriteRequest holds the whole event and the action, ADD or DEL.
     */
    private AGErrorListener queueWhenOffline(final Event event, final FavoriteRequest.FavoriteAction action, AGProxyCallback<Void> callback) {
        return new AGErrorListener(callback).withCustomListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    FavoriteRequest request = new FavoriteRequest();
                    request.event = event;
                    request.action = action;
                    MLFavoritesManager.getInstance().addQueue(request);
                }
            }
        });
    }

    // Events

    public void getRefreshEvents(Date lastRefreshDate, AGProxyCallback<EventRefreshResponse> callback) {
        // The date goes as whole seconds since the epoch: getTime() / 1000 drops the milliseconds,
        // so 90 500 ms is sent as "90". A null date sends no parameter.
        Uri.Builder builder = createUriBuilderWithEndPoint(EVENTS + "/refresh");
        if (lastRefreshDate != null) {
            builder.appendQueryParameter("lastRefreshDate", Long.toString(lastRefreshDate.getTime() / 1000));
        }
        get(builder.build().toString(), EventRefreshResponse.class, false, true, callback);
    }

    /**
     * The URL is the absolute one given by the refresh answer.
     */
    public void getEventsByDate(String url, AGProxyCallback<List<EventGroupBy>> callback) {
        get(url, new TypeToken<List<EventGroupBy>>() {}.getType(), false, false, callback);
    }

    /**
     * The boolean pair in each get call is authenticated, then cached. Parent events are read
     * without the token and have a cached answer to fall back on.
     */
    public void getParentEvents(AGProxyCallback<List<Event>> callback) {
        get(url(EVENTS + "/parents"), new TypeToken<List<Event>>() {}.getType(), false, true, callback);
    }

    /**
     * Friends' events are both authenticated and cached. Recommended events below are
     * authenticated but not cached.
     */
    public void getFriendsEvents(AGProxyCallback<List<Event>> callback) {
        get(url(EVENTS + "/friends"), new TypeToken<List<Event>>() {}.getType(), true, true, callback);
    }

    public void getRecommendedEvents(AGProxyCallback<List<Event>> callback) {
        get(url(EVENTS + "/recommended"), new TypeToken<List<Event>>() {}.getType(), true, false, callback);
    }

    public void getHeroes(AGProxyCallback<List<Event>> callback) {
        get(url(EVENTS + "/heroes"), new TypeToken<List<Event>>() {}.getType(), false, true, callback);
    }

    /**
     * The program id, when the event has one, is added to the query, as deleteFavorite does.
     */
    public void getEvent(Event event, AGProxyCallback<Event> callback) {
        Uri.Builder builder = createUriBuilderWithEndPoint(EVENTS + "/" + event.id);
        if (event.programId != null) {
            builder.appendQueryParameter("programId", event.programId.toString());
        }
        get(builder.build().toString(), Event.class, false, false, callback);
    }

    // Filters

    public void getThemes(AGProxyCallback<List<Theme>> callback) {
        get(url("/v1/themes"), new TypeToken<List<Theme>>() {}.getType(), false, true, callback);
    }

    /**
     * Like the themes, each filter list is fetched without the token and has a cached fallback.
     */
    public void getDistricts(AGProxyCallback<List<District>> callback) {
        get(url("/v1/districts"), new TypeToken<List<District>>() {}.getType(), false, true, callback);
    }

    public void getVenues(AGProxyCallback<List<Venue>> callback) {
        get(url("/v1/venues"), new TypeToken<List<Venue>>() {}.getType(), false, true, callback);
    }

    public void getEventTypes(AGProxyCallback<List<EventType>> callback) {
        get(url("/v1/eventTypes"), new TypeToken<List<EventType>>() {}.getType(), false, true, callback);
    }

    public void getLanguages(AGProxyCallback<List<Language>> callback) {
        get(url("/v1/languages"), new TypeToken<List<Language>>() {}.getType(), false, true, callback);
    }

    public void getServices(AGProxyCallback<List<Service>> callback) {
        get(url("/v1/services"), new TypeToken<List<Service>>() {}.getType(), false, true, callback);
    }

    // Challenges, points and reward

    public void getChallenges(AGProxyCallback<List<Challenge>> callback) {
        get(url(CHALLENGES), new TypeToken<List<Challenge>>() {}.getType(), true, false, callback);
    }

    /**
     * Coordinates are added only when neither is null, so a missing position gives a request with
     * no coordinates rather than half a pair.
     */
    public void getDiscoverChallenge(Double latitude, Double longitude, AGProxyCallback<Challenge> callback) {
        Uri.Builder builder = createUriBuilderWithEndPoint(CHALLENGES + "/discover");
        if (latitude != null && longitude != null) {
            builder.appendQueryParameter("latitude", latitude.toString());
            builder.appendQueryParameter("longitude", longitude.toString());
        }
        get(builder.build().toString(), Challenge.class, true, false, callback);
    }

    /**
     * Sent with the device position; the server checks it against the place.
     */
    public void checkInVisit(Challenge challenge, AGProxyCallback<Void> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", challenge.code);
        // A challenge without a visit sends a null visit code instead of failing. Latitude and
        // longitude are also null while LocationHelper has no position.
        body.put("visit", challenge.visit == null ? null : challenge.visit.code);
        body.put("latitude", LocationHelper.getLatitude());
        body.put("longitude", LocationHelper.getLongitude());
        send(Request.Method.POST, CHALLENGES + "/checkin/visit", Void.class, body, callback);
    }

    /**
     * Sends the same position fields as checkInVisit, with the event and program ids in place of
     * the visit code.
     */
    public void checkInEvent(Challenge challenge, AGProxyCallback<Void> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", challenge.code);
        body.put("eventId", challenge.eventId);
        body.put("programId", challenge.programId);
        body.put("latitude", LocationHelper.getLatitude());
        body.put("longitude", LocationHelper.getLongitude());
        send(Request.Method.POST, CHALLENGES + "/checkin/event", Void.class, body, callback);
    }

    public void postSurveyAnswer(UserAnswer answer, AGProxyCallback<Void> callback) {
        send(Request.Method.POST, CHALLENGES + "/survey/answer", Void.class, answer, callback);
    }

    public void dismissQuiz(String challengeCode, AGProxyCallback<Void> callback) {
        // The challenge code is placed in the path itself, and the POST has no body.
        send(Request.Method.POST, CHALLENGES + "/" + challengeCode + "/dismiss", Void.class, null, callback);
    }

    /**
     * Read without the token and cached, unlike the reward below, which needs the token and is not
     * cached.
     */
    public void getPointsConfig(AGProxyCallback<PointsConfig> callback) {
        get(url(CHALLENGES + "/pointsConfig"), PointsConfig.class, false, true, callback);
    }

    public void getReward(AGProxyCallback<Reward> callback) {
        get(url(CHALLENGES + "/reward"), Reward.class, true, false, callback);
    }

    // Social, sponsors and actions

    public void getInstagramPhotos(AGProxyCallback<List<InstagramItem>> callback) {
        get(url("/v1/instagram"), new TypeToken<List<InstagramItem>>() {}.getType(), false, true, callback);
    }

    public void getSponsorsBanner(AGProxyCallback<List<SponsorItem>> callback) {
        getSponsors("banner", callback);
    }

    public void getSponsorsMontreal(AGProxyCallback<List<SponsorItem>> callback) {
        getSponsors("montreal", callback);
    }

    public void getSponsorsPartner(AGProxyCallback<List<SponsorItem>> callback) {
        getSponsors("partner", callback);
    }

    /**
     * The sponsor type goes in the query, so banner, montreal and partner are three different
     * URLs, and each is passed to the cache listeners on its own.
     */
    private void getSponsors(String type, AGProxyCallback<List<SponsorItem>> callback) {
        String url = createUriBuilderWithEndPoint("/v1/sponsors").appendQueryParameter("type", type).build().toString();
        get(url, new TypeToken<List<SponsorItem>>() {}.getType(), false, true, callback);
    }

    public void postAction(Action.Codes code, Action action, AGProxyCallback<Void> callback) {
        // The code's toString() becomes the last path segment.
        send(Request.Method.POST, "/v1/actions/" + code.toString(), Void.class, action, callback);
    }

    // Requests

    private String url(String endpoint) {
        // Turns a relative endpoint into a full URL with no query. The absolute URLs given to
        // getEventsByDate, and those built by createUriBuilderWithEndPoint, do not pass through
        // here.
        return getUrlWithEndPointAndNoParameter(endpoint);
    }

    /**
     * A GET with the user's headers; cached answers are replayed when there is no connection.
     */
    private <T> void get(String url, Type type, boolean authenticated, boolean cached, AGProxyCallback<T> callback) {
        // Cached reads get listeners that are handed the URL, and the error listener is handed the
        // target type as well. Plain reads use aglib's ordinary listeners.
        Response.Listener<T> listener = cached ? new AGCachedResponseListener<T>(callback, url) : new AGResponseListener<T>(callback);
        Response.ErrorListener errorListener = cached ? new AGCachedErrorListener<T>(callback, url, type) : new AGErrorListener(callback);
        // The (Map<String, String>) null cast picks the GsonRequest constructor without a string
        // body; a bare null would match both overloads.
        GsonRequest<T> request = new GsonRequest<>(Request.Method.GET, url, type, getHeaders(), (Map<String, String>) null, listener, errorListener);
        // Authenticated reads go through runAuthenticatedRequest; the others are queued directly
        // with the headers taken above.
        if (authenticated) {
            runAuthenticatedRequest(request);
        } else {
            addToRequestQueue(request);
        }
    }

    /**
     * Every write through send is authenticated, with plain listeners and no cache.
     */
    private <T> void send(int method, String endpoint, Class<T> clazz, Object body, AGProxyCallback<T> callback) {
        runAuthenticatedRequest(request(method, endpoint, clazz, body, new AGResponseListener<>(callback), new AGErrorListener(callback)));
    }

    private <T> GsonRequest<T> request(int method, String endpoint, Class<T> clazz, Object body,
                                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null body sends no JSON at all. Any other object is serialised with the proxy's Gson,
        // so a Map becomes a JSON object with its keys as names.
        return new GsonRequest<>(method, url(endpoint), clazz, getHeaders(), body == null ? null : getGson().toJson(body), listener, errorListener);
    }

    /**
     * Sign-in calls: Basic auth; a valid token is kept by the account manager and the proxy, and
     * the server's account is loaded before the callback; should that load fail, the account
     * starts as what the caller sent until the app reloads it.
     */
    private void postLogin(String endpoint, final MLAccount account, final AGProxyCallback<LoginResponse> callback) {
        // Queued directly with Basic headers, since no user token exists yet for these calls.
        addToRequestQueue(new GsonRequest<>(Request.Method.POST, url(endpoint), LoginResponse.class, getBasicHeaders(), getGson().toJson(account),
                new Response.Listener<LoginResponse>() {
                    @Override
                    public void onResponse(final LoginResponse response) {
                        if (response != null && response.token != null) {
                            // Expiry is computed before isValid is asked and before the token is
                            // kept.
                            response.token.computeExpiry();
                        }
                        if (response != null && response.isValid()) {
                            // The token is kept before getAccount, so the authenticated account
                            // request that follows goes with it. The temporary account is set
                            // first, so an account exists even if that load fails.
                            keepToken(response.token);
                            MLAccount current = new MLAccount();
                            current.firstName = account.firstName;
                            // The e-mail comes from the answer and the first name from what was
                            // sent, which is null for a plain e-mail login.
                            current.email = response.email;
                            AGAccountManager.getInstance().setCurrentAccount(current);
                            getAccount(new AGProxyCallback<MLAccount>() {
                                @Override
                                public void onSuccess(MLAccount loaded) {
                                    AGAccountManager.getInstance().setCurrentAccount(loaded);
                                    callback.onSuccess(response);
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    // A failed account load still reports success, since the
                                    // sign-in itself worked; the caller cannot tell the two apart.
                                    callback.onSuccess(response);
                                }
                            });
                        } else {
                            // A missing answer, or one that fails isValid, becomes an error with a
                            // fixed message, and no token is kept.
                            callback.onError(ServiceError.FromVolleyError(TAG, new VolleyError("Session invalide")));
                        }
                    }
                }, new AGErrorListener(callback)));
    }

    /**
     * Sign-up of the signed-in guest; a new token in the answer replaces the stored one.
     */
    private void signUp(String endpoint, MLAccount account, AGProxyCallback<SignUpResponse> callback) {
        // The custom listener runs only when the request succeeds, and keeps the new token only
        // when the answer carries one; otherwise the current token stays.
        runAuthenticatedRequest(request(Request.Method.POST, endpoint, SignUpResponse.class, account,
                new AGResponseListener<>(callback).withCustomListener(new Response.Listener<SignUpResponse>() {
                    @Override
                    public void onResponse(SignUpResponse response) {
                        if (response != null && response.token != null) {
                            response.token.computeExpiry();
                            keepToken(response.token);
                        }
                    }
                }), new AGErrorListener(callback)));
    }

    private void keepToken(Token token) {
        // Both are called: saveToken with the whole token, and setAccessToken with only its access
        // token, for this proxy.
        saveToken(token);
        setAccessToken(token.accessToken);
    }

    /**
     * The callers clear the stored account and token; the proxy forgets its access token.
     */
    private void signOut(int method, String endpoint, AGProxyCallback<Void> callback) {
        runAuthenticatedRequest(request(method, endpoint, Void.class, null,
                new AGResponseListener<>(callback).withCustomListener(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // Cleared only on success; after a failed logout or delete, the proxy
                        // keeps its access token.
                        setAccessToken(null);
                    }
                }), new AGErrorListener(callback)));
    }
}
