package de.dalvitor.securitynews.net.handler.response;

import de.dalvitor.securitynews.net.error.ObserverResponseErrorHandler;
import de.dalvitor.securitynews.net.handler.pagination.PaginationDataHandler;
import de.dalvitor.securitynews.net.handler.pagination.PaginationHttpResponseHandler;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Grundklasse für Antworten von Client bei Abfrage mit Fehlerbehandlung<br>
 * Die Klasse wertet den Rückgabe-Header der Observers aus<br>
 * <br>
 * Der Begriff <b>Pagionation</b> bezieht sich auf die Rückgabe der Pagionation Werte<br>
 */
public abstract class ObserverPagionationHttpResponseHandler extends PaginationHttpResponseHandler {

    /**
     * Konstruktor
     *
     * @param paginationDataHandler
     * 		{@link PaginationDataHandler}, welcher die Daten inkl. der Paginationwerte
     * 		weiterverarbeitet
     */
    public ObserverPagionationHttpResponseHandler(PaginationDataHandler paginationDataHandler) {
        super(paginationDataHandler);
    }

    /**
     * Only the failure route is changed here. Success handling comes from
     * PaginationHttpResponseHandler.
     */
    @Override
    public void onFailure(Throwable error, String content) {
        // Errors go to the same pagination data handler that takes the page data, so one receiver
        // sees both outcomes.
        ObserverResponseErrorHandler eHandler = new ObserverResponseErrorHandler(getPaginationDataHandler());
        eHandler.handleError(error, content);
    }
}
