package de.dalvitor.securitynews.net.request;

import android.content.Context;
import android.os.Looper;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Grundklasse für einen Runnable, welcher Requests verarbeitet<br>
 */
public abstract class RequestRunnable implements Runnable {

    /**
     * Android-Kontext
     */
    protected Context mContext;

    /**
     * Konstruktor
     *
     * @param context
     * 		Android-Kontext
     */
    public RequestRunnable(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        // Must come before startRequest, so that handlers created during the request bind to this
        // thread's Looper. prepare throws if the thread already has one, so each run needs its own
        // thread.
        Looper.prepare();   // Erzeugt einen Looper für den aktuellen Thread

        startRequest();     // Macht den Request

        // Blocks until the Looper is quit. Response callbacks are delivered inside this loop.
        Looper.loop();      // Verarbeitet die Nachrichten des Threads
    }

    /**
     * Wird ausgeführt, wenn die Arbeit des Runnables erledigt ist mit Info, ob die Arbeit erfolgreich beendet wurde
     * oder nicht
     *
     * @param isSuccess
     * 		<b>true</b>, wenn die Arbeit ordnungsgemäß zu ende gebracht wurde<br>
     * 		<b>false</b>, wenn die Arbeit nicht korrekt zu ende gebracht wurde oder abgebrochen wurde<br>
     */
    public void workIsDone(boolean isSuccess) {
        // Optionale Methode
    }

    /**
     * Führt den Request für eine Ressource aus
     */
    protected abstract void startRequest();
}
