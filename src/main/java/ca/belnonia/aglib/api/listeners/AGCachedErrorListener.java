/*
 * Falls back to a previously cached response when a request fails for lack of a connection. The
 * cached JSON stored for the request URL is parsed with the shared Gson setup and delivered to the
 * callback as a success. Any other error, or a missing cache entry, goes through the base
 * listener's error reporting.
 */
package ca.belnonia.aglib.api.listeners;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.APICache;
import ca.belnonia.aglib.api.GsonRequest;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class AGCachedErrorListener<T> extends AGErrorListener {

    private final String url;
    private final Type type;

    public AGCachedErrorListener(AGProxy.AGProxyCallback callback, String url, Type type) {
        super(callback);
        this.url = url;
        this.type = type;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only NoConnectionError triggers the fallback; timeouts and server errors still report
        // failure.
        if (volleyError instanceof NoConnectionError) {
            String cachedResponse = APICache.get(url);
            if (cachedResponse != null) {
                Gson gson = GsonRequest.createGSONInstance();
                T model = gson.fromJson(cachedResponse, type);
                if (callback != null) callback.onSuccess(model);
            } else {
                super.onErrorResponse(volleyError);
            }
        } else {
            super.onErrorResponse(volleyError);
        }
    }

}
