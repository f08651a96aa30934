/*
 * Records user actions twice. Each public helper builds an Action and fills in what the action
 * relates to: the event's id and program id, the filters, or a share value. It hands that Action
 * with an action code to postAction, which first tags a Localytics event named after the code.
 * postAction then posts the same action to the app's server through MLProxy, and the caller gets
 * no result back from either step.
 */
package com.prirerix.mtl375.api;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.localytics.android.Localytics;
import com.prirerix.mtl375.models.dto.Action;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.FiltersDTO;

public class Fidem {
    // acheter billet
    public static void buyTicket(Event event) {
        // Helpers that take an Event read event.id and event.programId directly, so a null event
        // fails with a NullPointerException before anything is tagged or posted.
        Action action = new Action();
        action.eventId = event.id;
        action.programId = event.programId;
        postAction(Action.Codes.ACHETER_BILLETS, action);
    }
    // affichier contenu social
    public static void showSocialContent() {
        // Actions tied to no event carry only their code; the Action is sent with its fields left
        // at their defaults.
        Action action = new Action();
        postAction(Action.Codes.AFFICHER_CONTENU_SOCIAL, action);
    }
    // afficher evenement
    public static void showEventDetail(Event event) {
        Action action = new Action();
        action.eventId = event.id;
        action.programId = event.programId;
        postAction(Action.Codes.AFFICHER_EVENEMENT, action);
    }
    // ajoute favori
    public static void addFavorite(Event event) {
        Action action = new Action();
        action.eventId = event.id;
        action.programId = event.programId;
        postAction(Action.Codes.AJOUTER_FAVORI, action);
    }
    // repondre sondage
    public static void answerSurvey() {
        Action action = new Action();
        postAction(Action.Codes.ANSWER_SURVEY, action);
    }
    // filtrer evenement
    public static void filterEvents(FiltersDTO filters) {
        Action action = new Action();
        // Stores a reference to the caller's filters object, so the filters as they stand when
        // postAction runs are what gets tagged and posted.
        action.filters = filters;
        postAction(Action.Codes.FILTRER_EVENEMENTS, action);
    }
    // modifier profil
    public static void updateProfile() {
        Action action = new Action();
        postAction(Action.Codes.MAJ_PROFIL, action);
    }
    // ouverture app
    public static void openApp() {
        Action action = new Action();
        postAction(Action.Codes.OUVRIR_APP, action);
    }
    // partage evenement
    public static void shareEvent(Event event, String share) {
        Action action = new Action();
        action.eventId = event.id;
        action.programId = event.programId;
        // Sharing is the only action that adds a value beyond the event's ids.
        action.share = share;
        postAction(Action.Codes.PARTAGER_EVENEMENT, action);
    }
    // se rendre a l'evenement
    public static void directionsEvent(Event event) {
        Action action = new Action();
        action.eventId = event.id;
        action.programId = event.programId;
        postAction(Action.Codes.SE_RENDRE_EVENEMENT, action);
    }
    // site web evenement
    public static void visitWebsite(Event event) {
        Action action = new Action();
        action.eventId = event.id;
        action.programId = event.programId;
        postAction(Action.Codes.VISITER_SITE_WEB_EVENEMENT, action);
    }

    /**
     * The Localytics tag uses code.name(), the enum constant name such as ACHETER_BILLETS. The tag
     * is sent before the server post, so it is recorded whatever the server later answers.
     */
    private static void postAction(Action.Codes code, Action action) {
        // Tag action on Localytics
        Localytics.tagEvent(code.name(), action.toMap());

        //  Post aciton to MTL server
        MLProxy.getInstance().postAction(code, action, new AGProxy.AGProxyCallback<Void>() {
            @Override
            public void onSuccess(Void response) { }

            @Override
            public void onError(ServiceError error) { }
        });
    }
}
