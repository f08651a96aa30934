/*
 * Abstract base for API clients: subclasses give the host and basic credentials, and it builds
 * URLs, auth headers and Gson instances. `runAuthenticatedRequest` lets a request through while
 * the stored token is valid. When the token has expired, the first such request starts one refresh
 * call and every request waits in `retryQueue`. The queue is replayed when the refresh succeeds
 * and emptied when it fails. `onError` treats a 401 with an invalid token as a sign-out. The last
 * subclass instance constructed becomes the static instance.
 */
package ca.belnonia.aglib.api;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.listeners.AGErrorListener;
import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.models.Token;
import ca.belnonia.aglib.utils.AGUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AGProxy {

    private static final String POST_REFRESH_TOKEN = "/v1/account/refreshToken";
    private static final String TAG = AGProxy.class.getSimpleName();

    public interface AGProxyCallback<T> {
        void onSuccess(T response);
        void onError(ServiceError error);
    }
    /**
     * Guard so that only one refresh is in flight; requests that arrive while it is true are only
     * queued.
     */
    private boolean refreshingToken = false;
    /**
     * Holds closures that resend requests held back by an expired token; emptied by `retryAll` or
     * `clearRetryQueue`.
     */
    private Queue<Runnable> retryQueue = new LinkedBlockingQueue<>();
    private static AGProxy instance;
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    private String accessToken;

    /**
     * Every construction overwrites the shared instance, so `getInstance` returns the most
     * recently built subclass, or null before any is built.
     */
    protected AGProxy() { instance = this; }
    public static AGProxy getInstance() { return instance; }
    public Uri.Builder createUriBuilderWithEndPoint(String endpoint) {

        // `encodedAuthority` takes the base URL as given, so a value like "host:8080" keeps its
        // port unescaped.
        return
            new Uri.Builder()
                .scheme(getScheme())
                .encodedAuthority(getBaseURL())
                .path(endpoint);
    }

    protected String getUrlWithEndPointAndNoParameter(String endpoint) {
        return createUriBuilderWithEndPoint(endpoint).build().toString();
    }

    protected Token getToken() { return AGAccountManager.getInstance().getToken(); }
    protected void onRefreshTokenFailed() { AGAppController.getInstance().onRefreshTokenFailed(); }
    protected String getAppLanguageCode() { return AGAppController.getInstance().getAppLanguageCode(); }
    protected <T> void addToRequestQueue(Request<T> request) { AGAppController.getInstance().addToRequestQueue(request); }
    protected void saveToken(Token token) { AGAccountManager.getInstance().saveToken(token); }

    protected abstract String getBaseURL();
    protected abstract String getBasicKey();
    protected abstract String getBasicSecret();
    protected String getScheme() { return "https"; }

    /**
     * Builds an HTTP Basic value from "key:secret" in Base64 without line breaks, which a header
     * can't contain. Example: key "k" and secret "s" give "k:s", then "azpz", then "Basic azpz".
     * An empty string comes back only if UTF-8 encoding fails.
     */
    public String getBasicAuth() {
        String together = getBasicKey() + ":" + getBasicSecret();

        String base64;
        try {
            base64 = android.util.Base64.encodeToString(together.getBytes("UTF-8"), Base64.NO_WRAP);
            return "Basic " + base64;
        } catch (UnsupportedEncodingException e) {
            AGLog.e(TAG , "getBasicAuth error : " + e.getLocalizedMessage());
        }

        return "";
    }

    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();

        // With an access token, both the custom TOKEN header and a Bearer header are sent; without
        // one, Basic credentials are sent instead. Accept-Language is added in both cases.
        if (accessToken != null && !accessToken.isEmpty()) {
            headers.put("TOKEN", accessToken);
            headers.put("Authorization", "Bearer " + accessToken);
        } else {
            AGLog.d(TAG, "getHeaders accessToken is null");
            headers.put("Authorization", getBasicAuth());
        }
        headers.put("Accept-Language", getAppLanguageCode());

        return headers;
    }

    /**
     * Basic credentials only, used for the refresh call, when no usable access token exists.
     */
    protected Map<String,String> getBasicHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", getBasicAuth());

        return headers;
    }

    public Gson getGson() {
        return
            new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonSerializer<Date>(){
                    @Override
                    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                        long timestamp = src.getTime();
                        return new JsonPrimitive(timestamp);
                    }})
                .create();
    }

    /**
     * Three outcomes: with no stored token, the request is logged and neither sent nor queued;
     * with an expired token, it is queued behind a refresh; otherwise it goes straight to the
     * app's request queue.
     */
    protected <T> void runAuthenticatedRequest(AGRequest request) {
        if (getToken() == null) {
            AGLog.e(TAG, "running authenticated request when token is null. " + AGUtils.getStackTraceString());
        } else if (tokenIsExpired()) {
            AGLog.d(TAG, "TokenResponse is expired");

            // Only the first expired request starts a refresh; later ones skip to the queueing
            // below.
            if (!refreshingToken) {
                refreshingToken = true;
                AGLog.d(TAG, "Refreshing");

                refreshToken(getRefreshToken(), new AGProxyCallback<Token>() {
                    @Override
                    public void onSuccess(Token response) {
                        // The access token is set before the retries run, because each retry
                        // rebuilds its headers from it.
                        setAccessToken(response.accessToken);
                        saveToken(response);
                        if (response != null) {
                            Log.d(TAG , "Refresh SUCCESS : " + response.accessToken);
                        }

                        refreshingToken = false;
                        // Each queued closure calls back into `runAuthenticatedRequest`, and the
                        // token it finds has just been saved as valid, so the request is sent.
                        retryAll();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        Log.d(TAG, "Refresh accessToken failed" + error.toString());
                        refreshingToken = false;

                        // On failure, queued requests are dropped without any callback, and the
                        // app is told the refresh failed.
                        clearRetryQueue();
                        onRefreshTokenFailed();

                    }});
            }

            AGLog.d(TAG, "Planning retry.");
            // Queued after the refresh has started; this relies on the refresh reply arriving
            // after this method returns.
            retryQueue.add(new Runnable() {
                @Override
                public void run() {
                    AGLog.d(TAG, "Retrying...");
                    // Headers are rebuilt because the ones on the request still carry the expired
                    // access token.
                    request.setHeaders(getHeaders());
                    runAuthenticatedRequest(request);
                }
            });
        } else {
            addToRequestQueue(request);
        }
    }

    private void clearRetryQueue() {
        AGLog.d(TAG , "Clearing retry queue");
        while (retryQueue.peek() != null) {
            retryQueue.remove();
        }
    }

    private void retryAll(){
        AGLog.d (TAG , "Retrying all");
        while (retryQueue.peek() != null) {
            Runnable r = retryQueue.remove();
            r.run();
        }
    }

    private boolean tokenIsExpired() {
       // Expects a non-null token; the only caller checks for null first.
       Token token = getToken();
       return !token.isValid();
    }

    public String getRefreshToken(){
        Token token = getToken();
        return token == null ? null : token.refreshToken;
    }

    protected void onError(String method, VolleyError error, AGProxyCallback fCallback) {

        // A 401 with an invalid token signs the user out: account, token and pending requests are
        // cleared and the callback is not called. Once the token is gone, the error goes to the
        // callback.
        if (is401(error) && getToken() != null && !getToken().isValid()) {
            AGAccountManager.getInstance().deleteAccount();
            AGAccountManager.getInstance().deleteToken();
            this.accessToken = null;
            onRefreshTokenFailed();
            AGAppController.getInstance().clearAllRequests();
        }
        else {

            // The full error is logged. The callback gets a `ServiceError` built from a new
            // `VolleyError` that carries only the message, so the original network response is not
            // passed on.
            ServiceError serviceError = ServiceError.FromVolleyError(TAG, error);

            Log.e(TAG, "Error " + method + ". (is Refreshing = " + Boolean.toString(refreshingToken)+") "+ serviceError.toString());
            fCallback.onError(ServiceError.FromVolleyError(TAG, new VolleyError(error.getMessage())));
        }
    }

    private boolean is401(VolleyError error) {
        // Null-safe: a missing error or a missing network response (for example a timeout) counts
        // as not 401.
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == 401;
    }
    public void refreshToken(String refreshToken, final AGProxyCallback<Token> callback){

        // A null or empty refresh token is only logged; the request is still sent with that value.
        if (refreshToken == null || refreshToken.isEmpty()) {
            AGLog.cr(TAG, "Refresh token is null (or empty) when refreshing token. " + AGUtils.getStackTraceString());
        }

        String url = getUrlWithEndPointAndNoParameter(POST_REFRESH_TOKEN);

        Map<String, String> param = new HashMap<>();
        param.put("refreshToken", refreshToken);

        String jsonObject = new Gson().toJson(param);
        GsonRequest<Token> request =
                new GsonRequest<Token>(Request.Method.POST, url,
                        Token.class,
                        getBasicHeaders(),
                        jsonObject,
                        new Response.Listener<Token>() {
                            @Override
                            public void onResponse(Token response) {
                                AGLog.d(TAG, "Success: POST refreshToken");
                                // Expiry is derived from the new token before checking validity; a
                                // token that is still invalid goes to `onError` with the message
                                // "Session invalide".
                                response.computeExpiry();
                                if (response.isValid()) {
                                    callback.onSuccess(response);
                                }
                                else {
                                    callback.onError(ServiceError.FromVolleyError(TAG, new VolleyError("Session invalide")));
                                }

                            }
                        }, new AGErrorListener(callback));

        addToRequestQueue(request);
    }

    private boolean cacheEnabled() { return true; }
}
