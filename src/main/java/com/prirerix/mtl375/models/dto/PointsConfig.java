/*
 * Holds the point values for a survey, a visit and an event.
 */
package com.prirerix.mtl375.models.dto;

public class PointsConfig
{
    public Integer survey;
    public Integer visit;
    public Integer event;
}
