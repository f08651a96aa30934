/*
 * A language filter option with its wire name and display label; LanguageName lists the known
 * language tags, and toString returns the lowercase tag.
 */
package com.prirerix.mtl375.models.dto;

public class Language
{
    public String name;
    public String displayName;

    public enum LanguageName
    {
        English("english"),
        French("french"),
        Bilingue("bilingue");

        private final String text;

        LanguageName(String s)
        {
            this.text = s;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
