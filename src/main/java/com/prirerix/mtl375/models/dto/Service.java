/*
 * A service filter option with its label and wire name; ServiceName's tags match the services
 * strings that Event tests for parking and accessibility.
 */
package com.prirerix.mtl375.models.dto;

public class Service
{
    public String displayName;
    public String name;

    public enum ServiceName
    {
        Accessible("accessible"),
        Parking("parking");

        private final String text;

        ServiceName(String s)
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
