/*
 * Carries the parameters of a user action and flattens them into string pairs in toMap. Codes
 * holds the fixed action identifiers, and each constant's toString returns its code text.
 */
package com.prirerix.mtl375.models.dto;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class Action {

    public Integer eventId;
    public Integer programId;
    public Double latitude;
    public Double longitude;
    public FiltersDTO filters;
    public String share;

    public enum Codes {
        ACHETER_BILLETS("acheter-billets"),
        AFFICHER_CONTENU_SOCIAL("afficher-contenu-social"),
        AFFICHER_EVENEMENT("afficher-evenement"),
        AJOUTER_FAVORI("ajouter-favori"),
        ANSWER_SURVEY("answerSurvey"),
        FILTRER_EVENEMENTS("filtrer-evenements"),
        MAJ_PROFIL("maj-profil"),
        OUVRIR_APP("ouvrir-app"),
        PARTAGER_EVENEMENT("partager-evenement"),
        SE_RENDRE_EVENEMENT("se-rendre-evenement"),
        VISITER_SITE_WEB_EVENEMENT("visiter-site-web-evenement"),
        CHECKIN_EVENEMENT("checkin-evenement");

        private final String code;
        Codes(String text) {
            code = text;
        }
        /**
         * Returns the code text rather than the constant name: AJOUTER_FAVORI gives
         * "ajouter-favori".
         */
        @Override
        public String toString() {
            return code;
        }
    }

    public Map<String, String> toMap() {
        Map<String, String> ret = new HashMap<>();
        // Numeric fields are added only when set; latitude 45.5, for example, becomes "45.5".
        if (this.eventId != null) ret.put("eventId", Integer.toString(this.eventId));
        if (this.programId != null) ret.put("programId", Integer.toString(this.programId));
        if (this.latitude != null) ret.put("latitude", Double.toString(this.latitude));
        if (this.longitude != null) ret.put("longitude", Double.toString(this.longitude));
        // share and filters are always put. share may map to null, and Gson gives the text "null"
        // when filters is null.
        ret.put("share", this.share);
        ret.put("filters", new Gson().toJson(this.filters));
        return ret;
    }
}
