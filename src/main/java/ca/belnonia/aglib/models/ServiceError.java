/*
 * Turns a Volley failure into one error object holding an app code, the HTTP status and a
 * description. The response body is parsed as JSON first; if it gives no code but has a
 * description, that description is parsed again as JSON to unwrap an error nested as a string.
 * When parsing fails or there is no body, the code is -1 and the description is the raw body or
 * Volley's message. toString serializes the object back to JSON with Gson.
 */
package ca.belnonia.aglib.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.commons.lang3.StringUtils;

public class ServiceError {

    private static final String TAG = ServiceError.class.getSimpleName();
    /**
     * Error Codes
     */
    public enum ErrorCode {

        Error                   (999);

        private final int value;
        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
    public int code;
    public int httpCode;
    public String errorDescription;
    public Object request;
    /**
     * Example: a 400 response with body
     * {"code":0,"errorDescription":"{\"code\":12,\"errorDescription\":\"Bad input\"}"} yields code
     * 12, description "Bad input" and httpCode 400.
     */
    public static ServiceError FromVolleyError(String TAG, VolleyError vError) {

        ServiceError serviceError;
        if (vError.networkResponse != null && vError.networkResponse.data != null && vError.networkResponse.data.length != 0) {
            // The bytes are decoded with the platform default charset.
            String errorJson = new String(vError.networkResponse.data);
            serviceError = deserializeFromJson(errorJson);

            if (serviceError == null) {
                serviceError = new ServiceError();
                serviceError.code = -1;
                serviceError.errorDescription = errorJson;
            }

            if (vError.networkResponse != null)
                serviceError.httpCode = vError.networkResponse.statusCode;

        } else {
            // Covers a missing response or an empty body; the status is still kept whenever a
            // response exists.
            ServiceError sError = new ServiceError();
            sError.code = -1;
            sError.errorDescription = vError.getMessage();

            if (vError.networkResponse != null) {
                sError.httpCode = vError.networkResponse.statusCode;
            }

            serviceError = sError;
        }

        return serviceError;
    }

    public String getLocalizedDescription(Context ctx) {
        // The text is always "Error: " plus the description, e.g. "Error: null" when no
        // description is set.
        return "Error: " + errorDescription;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    private static ServiceError deserializeFromJson(String errorJson) {

        ServiceError serviceError;
        try {
            serviceError = new Gson().fromJson(errorJson, ServiceError.class);

            // Gson also leaves code at 0 when the field is absent, so a body carrying only a
            // description is treated as a possible nested error.
            if (StringUtils.isNotEmpty(serviceError.errorDescription) && serviceError.code == 0) {
                String msg = serviceError.errorDescription;

                // If msg is not JSON, such as plain "Bad input", the parse throws, and the outer
                // result stays, with code 0 and that text.
                try {
                    serviceError = new Gson().fromJson(msg, ServiceError.class);
                    // If the inner JSON has no description, the whole inner text is kept; e.g.
                    // {"code":5} gives code 5 with that JSON as the description.
                    if (StringUtils.isEmpty(serviceError.errorDescription))
                        serviceError.errorDescription = msg;
                } catch (JsonParseException e) {
                    //swallow exception
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception ServiceError : " + ex.getLocalizedMessage());
            Log.e(TAG, "Body : " + errorJson);
            ex.printStackTrace();
            // A body that will not parse yields null, so the caller falls back to the raw body.
            serviceError = null;
        }

        return serviceError;
    }
}
