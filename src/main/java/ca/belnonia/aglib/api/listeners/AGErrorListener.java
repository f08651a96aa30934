/*
 * Turns a Volley failure into a ServiceError, logs it and passes it to the proxy callback; an
 * optional extra Volley listener, attached with withCustomListener, sees the raw error first.
 */
package ca.belnonia.aglib.api.listeners;

import android.util.Log;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AGErrorListener implements Response.ErrorListener {

    private static final String TAG = AGErrorListener.class.getSimpleName();
    protected final AGProxy.AGProxyCallback callback;
    private Response.ErrorListener customListener;

    public AGErrorListener(AGProxy.AGProxyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        // The custom listener receives the unconverted VolleyError, before conversion and before
        // the callback runs.
        if (customListener != null) customListener.onErrorResponse(volleyError);
        final ServiceError error = ServiceError.FromVolleyError(TAG, volleyError);
        Log.e(TAG, "Error " + error.toString());

        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Returns this so it can be chained at construction; a second call replaces the earlier
     * listener.
     */
    public AGErrorListener withCustomListener(Response.ErrorListener customListener) {
        this.customListener = customListener;
        return this;
    }
}
