/*
 * Delivers a successful response to the callback, then keeps a serialized copy for later offline
 * use. After the base listener runs, a GSONSerializationTask turns the model into JSON, and its
 * completion handler writes that string into APICache under the request URL.
 */
package ca.belnonia.aglib.api.listeners;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.APICache;
import ca.belnonia.aglib.api.GsonRequest;
import ca.belnonia.aglib.utils.GSONSerializationTask;

import com.google.gson.Gson;

public class AGCachedResponseListener<T> extends AGResponseListener<T> {

    private final String url;
    private static final Gson gson = GsonRequest.createGSONInstance();
    private static final String TAG = AGCachedResponseListener.class.getSimpleName();

    public AGCachedResponseListener(AGProxy.AGProxyCallback<T> callback, String url) {
        super(callback);
        this.url = url;
    }

    @Override
    public void onResponse(T model) {
        super.onResponse(model);
        new GSONSerializationTask(gson, model, new GSONSerializationTask.CompletionHandler() {
            @Override
            public void onSerializationComplete(String serializedModel) {
                APICache.cache(url, serializedModel);
            }
        }).execute();
    }
}
