/*
 * Models a challenge of type visit, survey or event. Its location, image and district come either
 * from the attached Visit or from the event looked up in MLDatabase. updateDistance must be called
 * with the user's position before checkInAvailable or the distance strings can reflect a real
 * distance; until then distance is null. isSameAs and isInList decide identity using keys that
 * depend on the type.
 */
package com.prirerix.mtl375.models.dto;

import android.content.Context;
import android.location.Location;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.utils.MLDatabase;

import java.util.List;

public class Challenge {

    public Integer eventId;
    public Integer programId;
    public String code;
    public String title;
    public Integer points;
    public Visit visit;
    public String survey;
    public ChallengeQuiz question;
    public ChallengeType type;
    public boolean completed = false;
    /**
     * Metres from the position last passed to updateDistance; null until that has a location to
     * measure to.
     */
    public Double distance;

    /**
     * In metres, compared against distance in checkInAvailable.
     */
    private static final double CHECK_IN_DISTANCE = 150;

    public enum ChallengeType {
        /**
         * SerializedName maps the lowercase JSON values to these constants, and toString returns
         * the same text.
         */
        @SerializedName("visit") Visit("visit"),
        @SerializedName("survey") Survey("survey"),
        @SerializedName("event") Event("event");

        private final String text;

        ChallengeType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Any type other than Visit and Event, which here means Survey, gets the quiz label.
         */
        public String toString(Context context) {
            if (this == ChallengeType.Visit) {
                return context.getString(R.string.visit);
            } else if (this == ChallengeType.Event) {
                return context.getString(R.string.event);
            } else {
                return context.getString(R.string.quiz);
            }
        }
    }

    public String getDistanceString(Context context) {
        // Zero or negative counts as already here.
        if (distance == null || distance <= 0) {
            return context.getString(R.string.ici);
        }
        return AGUtils.toDistanceString(distance, true, context);
    }

    public String getLongDistanceString(Context context) {
        if (distance == null || distance <= 0) {
            return context.getString(R.string.here_now);
        }
        return context.getString(R.string.distance_long, AGUtils.toDistanceString(distance, true, context));
    }

    public LatLng getLatLng() {
        LatLng result = null;
        // Only Event and Visit challenges have a location; a Survey challenge returns null.
        if (this.type == ChallengeType.Event) {
            Event e = getEvent();
            if (e != null) {
                result = e.getLatLng();
            }
        } else if (this.type == ChallengeType.Visit) {
            if (visit != null) {
                result = visit.getLatLng();
            }
        }
        return result;
    }

    public boolean checkInAvailable () {
        // Check-in is offered within CHECK_IN_DISTANCE metres of the place; the server checks
        // the position again.
        return (distance != null && distance <= CHECK_IN_DISTANCE);
    }

    /**
     * Does nothing when getLatLng is null, so distance keeps its old value. Location.distanceTo
     * returns metres: two points 120 m apart set distance to about 120.0, which makes check-in
     * available. For Event challenges, getLatLng queries MLDatabase on each of its three calls
     * here.
     */
    public void updateDistance(LatLng latLng) {
        if (getLatLng() != null) {
            Location l1 = new Location("");
            l1.setLatitude(latLng.latitude);
            l1.setLongitude(latLng.longitude);
            Location l2 = new Location("");
            l2.setLatitude(getLatLng().latitude);
            l2.setLongitude(getLatLng().longitude);
            distance = (double) l1.distanceTo(l2);
        }
    }

    public String getPointsString(Context context) {
        // Without a Context, falls back to plain text: 50 points gives "50 points".
        if (context != null) {
            return context.getString(R.string.points_string, this.points);
        } else {
            return this.points.toString() + " points";
        }
    }

    public String getImageUrl() {
        String ret = null;
        if (this.type == ChallengeType.Event) {
            Event event = getEvent();
            if (event != null) {
                ret = event.imageUrl;
            }
        } else if (this.type == ChallengeType.Visit) {
            if (visit != null) {
                ret = visit.imageUrl;
            }
        }
        return ret;
    }

    /**
     * Looks up the event by eventId. When its type is Event, it is replaced by the result of
     * getNextProgram, so the location, image and district come from that program.
     */
    public Event getEvent() {
        Event ret = MLDatabase.getInstance().getEvent(this.eventId);
        if (ret == null) {
            ret = null;
        } else if (ret.getEventType() == Event.EventType.Event) {
            ret = MLDatabase.getInstance().getNextProgram(ret);
        }
        return ret;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Both challenges must have the same type. Visit then compares visit codes and gives false if
     * either visit is null. Survey compares code, and Event requires equal eventId and programId.
     */
    public boolean isSameAs(Challenge c) {
        boolean result = false;
        if (this.type == c.type) {
            if (this.type == ChallengeType.Visit) {
                if (visit != null && c.visit != null) {
                    result = c.visit.code.equals(this.visit.code);
                }
            } else if (this.type == ChallengeType.Survey) {
                result = c.code.equals(this.code);
            } else if (this.type == ChallengeType.Event) {
                result = (c.eventId.equals(this.eventId) && c.programId.equals(this.programId));
            } else {
                result = (c.code != null && c.code.equals(this.code));
            }
        }
        return result;
    }

    /**
     * Returns on the first challenge that isSameAs accepts; an empty list gives false.
     */
    public boolean isInList(List<Challenge> challenges) {
        boolean result = false;
        for (Challenge c : challenges) {
            if (this.isSameAs(c)) return true;
        }
        return result;
    }

    /**
     * Event challenges give the event's districtName, or an empty string when no event is found.
     * Visit challenges give the visit's district, and Survey challenges give null.
     */
    public String getDistrict() {
        if (this.type == ChallengeType.Event) {
            Event e = getEvent();
            if (e != null) {
                return e.districtName;
            } else {
                return "";
            }
        } else if (this.type == ChallengeType.Visit) {
            return visit.district;
        }
        return null;
    }
}
