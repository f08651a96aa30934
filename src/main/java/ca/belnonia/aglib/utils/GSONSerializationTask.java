/*
 * Converts an object to JSON with Gson on a background thread, then passes the string to a
 * CompletionHandler on the posting thread.
 */
package ca.belnonia.aglib.utils;

import com.google.gson.Gson;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

public class GSONSerializationTask extends AsyncTask<Void, Integer, String> {
    private final Gson gson;
    private final Object object;
    private final CompletionHandler completionHandler;
    public GSONSerializationTask(Gson gson, Object object, CompletionHandler completionHandler) {
        this.gson = gson;
        this.object = object;
        this.completionHandler = completionHandler;
    }

    public interface CompletionHandler {
        public void onSerializationComplete(String json);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return gson.toJson(object);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The handler must be non-null; it receives the JSON produced by doInBackground.
        completionHandler.onSerializationComplete(s);
    }
}
