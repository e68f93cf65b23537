package de.dalvitor.securitynews.net.intent;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.net.service.DataService;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Stellt verschiedene Intent-Objekte für die Anfragen zum DataService zur Verfügung<br>
 */
public class ChannelProviderResourceIntent {

    /**
     * Name des Parameters, welche angibt, welche Ressource erfragt wird
     */
    private static final String PARAM_ACTION = "action";

    // Ressourcen-Namen
    public static final String ACTION_GET_PROVIDER = "actionGetProvider";
    /**
     * All builders here and in ObserverResourceIntent use the same "action" key for DataService,
     * so action values must stay distinct across both classes.
     */
    public static final String ACTION_GET_NEWS = "actionGetNews";
    public static final String ACTION_GET_TAGS = "actionGetTags";

    // Parameter
    public static final String PARAM_MODIFIED = "modified";     //Übergabeparameter für die Startzeit (on Request)
    public static final String PARAM_NOTIFICATION = "showNotification"; // Soll evtl. bei neuen News eine Benachrichtigung angezeigt werden?


    /**
     * Erzeugt einen Intent für den Serverabruf der Liste an Nachrichtenanbietern
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildGetChannelProviderIntent(Context context) {
        // Every intent here targets DataService. They differ only in the action extra and its
        // parameters.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GET_PROVIDER);
        return i;
    }

    /**
     * Erzeugt einen Intent für den Serverabruf der News eines oder mehrerer Nachrichtenanbieter
     *
     * @param context
     * 		Kontext
     * @param timestamp
     * 		Startzeitpunkt der abgerufenen News
     * @param showNotification
     * 		Soll bei neuen News eine Benachrichtigung in der Statusleiste erzeugt werden?
     *
     * @return
     * 		Intent
     */
    public static Intent buildGetChannelProviderNewsIntent(Context context, int timestamp, boolean showNotification) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GET_NEWS);
        // Stored as an int, so the reader has to use getIntExtra. A getLongExtra read falls back
        // to its default.
        i.putExtra(PARAM_MODIFIED, timestamp);
        // A boolean extra. A reader that finds it absent gets only the default it passes itself.
        i.putExtra(PARAM_NOTIFICATION, showNotification);
        return i;
    }

    /**
     * Erzeugt einen Intent für den Serverabruf der verfügbaren Nachrichtentags
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildGetTagsIntnet(Context context) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GET_TAGS);
        return i;
    }
}
