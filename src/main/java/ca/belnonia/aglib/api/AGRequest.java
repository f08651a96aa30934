package ca.belnonia.aglib.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * Volley request that sends the headers it holds; AGProxy replaces them before a retry so the new
 * access token is used.
 */
public abstract class AGRequest<T> extends Request<T> {

    protected Map<String, String> headers;

    public AGRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    /**
     * Replaces the whole map, so headers set earlier (Content-Length included) are dropped.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers == null ? super.getHeaders() : headers;
    }
}
