/*
 * Wraps the user's language choice. Each PreferenceLanguage constant pairs a two-letter code,
 * which Gson and toString() use, with a string resource. toString(Context) resolves that resource
 * to a label in the app's current language.
 */
package com.prirerix.mtl375.models.dto;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.prirerix.mtl375.R;

public class Preference
{
    public PreferenceLanguage language;

    public Preference()
    {
    }

    public Preference(PreferenceLanguage language)
    {
        this.language = language;
    }

    public enum PreferenceLanguage
    {
        @SerializedName("fr")French("fr", R.string.pref_language_french),
        @SerializedName("en")English("en", R.string.pref_language_english);

        private final String text;
        private final int resid;

        PreferenceLanguage(String s, int resid)
        {
            this.text = s;
            this.resid = resid;
        }

        @Override
        public String toString()
        {
            return text;
        }

        /**
         * Needs a Context to resolve the string resource; use toString() when the code is wanted
         * instead.
         */
        public String toString(Context ctx)
        {
            return ctx.getString(this.resid);
        }
    }
}
