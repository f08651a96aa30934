/*
 * Caches JSON response strings in the app's default shared preferences, keyed by request URL.
 * `init` must supply a context before `get` or `cache` is called; `get` returns null for a URL
 * never cached.
 */
package ca.belnonia.aglib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** SharedPreference to cache Json
 * */
public class APICache {
    private static Context _context = null;

    public static void init(Context c) { _context = c; }
    public static String get(String url) { return getPreferences(_context).getString(url, null); }
    public static void cache(String url, String json) {
        // `commit` writes to disk synchronously and blocks the calling thread until the write is
        // done.
        getPreferences(_context).edit().putString(url, json).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
