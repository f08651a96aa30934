/*
 * Volley request that sends either form parameters or a raw JSON body, and parses the response
 * into `T` with Gson using a `Class` or a generic `Type`. Constructors store the headers, the body
 * and the listener. When sending, Volley calls `getBody`, `getBodyContentType` and `getParams`,
 * which pick JSON whenever `jsonBody` is set. The response is decoded in `parseNetworkResponse`
 * and handed to the listener in `deliverResponse`. Its Gson reads dates as epoch seconds or as
 * formatted strings, and writes them as formatted strings.
 */
package ca.belnonia.aglib.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Custom request whose response is parsed with Gson.
 */
public class GsonRequest<T> extends AGRequest<T> {

    private static final String TAG = GsonRequest.class.getSimpleName();

    /**
     * A new Gson with the date adapters is built for each request.
     */
    private Gson gson;
    /**
     * Exactly one of `clazz` and `type` is non-null; `parseNetworkResponse` uses `clazz` when it
     * is set.
     */
    private final Class<T> clazz;
    private final Type type;
    private final Response.Listener<T> listener;
    private final Map<String, String> parameters; // For POST or PUT. Can be null if a jsonBody is present
    private final String jsonBody;

    public GsonRequest(int method, String url, Class<T> clazz,
                       Map<String, String> headers, Map<String, String> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {

        super(method, url, errorListener);
        initGson();
        this.clazz = clazz;
        this.type = null;
        this.listener = listener;
        // The caller's map is kept as-is, not copied, so later changes such as Content-Length land
        // in the caller's map too.
        this.headers = headers == null ? new HashMap<String,String>() : headers;
        // Null parameter values become empty strings in the caller's own map.
        this.parameters = cleanParams(params);
        this.jsonBody = null;
    }

    public GsonRequest(int method, String url, Type type,
                       Map<String, String> headers, Map<String, String> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {

        super(method, url, errorListener);
        initGson();
        this.clazz = null;
        this.type = type;
        this.listener = listener;
        this.headers = headers == null ? new HashMap<String,String>() : headers;
        this.parameters = cleanParams(params);
        this.jsonBody = null;
    }

    public GsonRequest(int method, String url, Class<T> clazz,
                       Map<String, String> headers, String jsonBody,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {

        super(method, url, errorListener);
        initGson();
        this.clazz = clazz;
        this.type = null;
        this.listener = listener;
        this.headers = headers == null ? new HashMap<String, String>() : headers;
        this.parameters = null;
        this.jsonBody = jsonBody;

        if (jsonBody != null) {
            // Counted with the platform default charset, the same one `getBody` uses, so the
            // length matches the bytes sent; multi-byte characters make it larger than the string
            // length.
            this.headers.put("Content-Length", Integer.toString(jsonBody.getBytes().length));
        }
    }

    private void initGson() {
        gson = GsonRequest.createGSONInstance();
    }

    public static Gson createGSONInstance() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {

                try {
                    long timestamp = json.getAsJsonPrimitive().getAsLong();
                    // A number is taken as seconds: 1500000000 becomes 1500000000000 milliseconds.
                    timestamp = timestamp * 1000;
                    return new Date(timestamp);
                } catch (Exception e) {
                    // Reached when the value is not a number; the string form is tried with this
                    // pattern, and null is returned if that also fails.
                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

                    try {
                        return dateFormat.parse(json.getAsJsonPrimitive().getAsString());
                    } catch (Exception e2) {
                        Log.e(TAG, "Could not parse date !");
                    }
                    return null;
                }
            }
        });
        // A hierarchy adapter, so `Date` subclasses are written this way too. The output is a
        // formatted string, which the reader above parses through its string branch.
        builder.registerTypeHierarchyAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                String dateString = dateFormat.format(src);
                return new JsonPrimitive(dateString);
            }
        });

        return builder.create();
    }

    /**
     * Returns the same map it was given, and null when given null.
     */
    private Map<String, String> cleanParams(Map<String,String> params){
        if (params != null) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                if (item.getValue() == null) {
                    item.setValue("");
                }
            }
        } return params;
    }

    // Body Content Type ( See whether to return json or url encoded )
    @Override
    public String getBodyContentType() { return this.jsonBody != null ? "application/json" : super.getBodyContentType(); }

    // Params for POST or PUT
    @Override
    public Map<String,String> getParams() { return this.jsonBody != null ? null : parameters; }

    // Body Data, either json or url encoded
    @Override
    public byte[] getBody() throws AuthFailureError { return this.jsonBody != null ? this.jsonBody.getBytes() : super.getBody(); }

    /**
     * Runs on Volley's delivery thread with the parsed object.
     */
    @Override
    protected void deliverResponse(T response) { listener.onResponse(response); }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            // UTF-8 is used when the response headers name no charset.
            String charset
                    = HttpHeaderParser.parseCharset(response.headers, "UTF-8");

            // Decoded using the charset from the response headers, UTF-8 when they name none; an
            // unknown charset is reported as a parse error.
            String json = new String(response.data, charset);

            if (clazz != null) {
                // Cache headers are parsed so that Volley's cache can honour the server's caching
                // rules.
                result = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
            }
            else {
                result = Response.success(gson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.i(TAG, "Unsupported ENcoding");
            // A charset or JSON failure becomes a `ParseError`, which Volley sends to the error
            // listener instead of this request's listener.
            result = Response.error(new ParseError(e));
        }
        catch (JsonSyntaxException e) {
            Log.i(TAG, "JsonSyntaxError");
            result = Response.error(new ParseError(e));
        }

        return result;
    }
}
