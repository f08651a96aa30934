package com.prirerix.mtl375.models.dto;

import java.util.Date;

/**
 * Answer to "did the events change since the last refresh?": isNew, the server's refresh stamp
 * to send back next time, and the URL of the events grouped by date.
 */
public class EventRefreshResponse
{
    public boolean isNew;
    public Date date;
    public String url;

    public String getURL()
    {
        return this.url;
    }
}
