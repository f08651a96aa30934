/*
 * Forwards a parsed response model first to an optional extra Volley listener and then to the
 * proxy callback; either may be null and is then skipped.
 */
package ca.belnonia.aglib.api.listeners;

import ca.belnonia.aglib.api.AGProxy;

import com.android.volley.Response;

public class AGResponseListener<T> implements Response.Listener<T> {

    private final AGProxy.AGProxyCallback<T> callback;
    private Response.Listener<T> customListener;

    public AGResponseListener(AGProxy.AGProxyCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(T model) {
        if (customListener != null) customListener.onResponse(model);
        if (callback != null) callback.onSuccess(model);
    }

    /**
     * Returns this for chaining; only one custom listener is kept, so a later call replaces it.
     */
    public AGResponseListener<T> withCustomListener(Response.Listener<T> customListener) {
        this.customListener = customListener;
        return this;
    }
}
