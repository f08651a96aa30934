/*
 * Pairs an event with an ADD or DEL favorite action.
 */
package com.prirerix.mtl375.utils;

import com.prirerix.mtl375.models.dto.Event;

public class FavoriteRequest {
    public Event event;
    public FavoriteAction action;

    public enum FavoriteAction {
        ADD, DEL
    }
}
