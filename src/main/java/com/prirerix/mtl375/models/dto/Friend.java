/*
 * A friend's first name and picture; isInList matches on firstName alone, so two friends who share
 * a first name count as the same.
 */
package com.prirerix.mtl375.models.dto;

import java.util.List;

public class Friend
{
    public String firstName;
    public String imageUrl;

    public boolean isInList(List<Friend> list)
    {
        for (Friend fr : list)
        {
            if (this.firstName.equals(fr.firstName))
                return true;
        }
        return false;
    }
}
