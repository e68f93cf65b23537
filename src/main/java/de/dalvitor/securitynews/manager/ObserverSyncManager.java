/*
 * Lets UI code start and stop ObserverSyncService and work with the observer job queue held by
 * ObserverDataSource. Inserting a job and checking for pending jobs both run on an AsyncTask.
 * checkPendingJobs starts the service in onPostExecute only when at least one job is stored, while
 * getNextJob reads on the caller's thread.
 */
package de.dalvitor.securitynews.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverJobDTO;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.util.Logger;

/*
 * Hilfsklasse, die es ermöglicht vom UI-Thread aus den Service 
 * zu starten/stoppen und Jobs anzulegen.
 */
public class ObserverSyncManager {

    private static final String LOG_TAG = ObserverSyncManager.class
            .getSimpleName();

    /**
     * Static, so all instances share it; each constructor call replaces it with an Intent bound to
     * the newest context, which start and stop then use.
     */
    private static Intent sIntentSyncService;

    private Context mContext;
    private ObserverDataSource mObserverDataSource;

    public ObserverSyncManager(Context ctx) {
        mObserverDataSource = new ObserverDataSource(ctx);
        mContext = ctx;
        sIntentSyncService = new Intent(mContext, ObserverSyncService.class);
    }

    public void startSyncService() {
        mContext.startService(sIntentSyncService);
    }

    public void stopSyncService() {
        mContext.stopService(sIntentSyncService);
    }

    public ObserverJobDTO getNextJob() {
        return mObserverDataSource.getNextObserverJob();
    }

    public void createJob(final String objectId, final int jobType,
            final int objectType) {
        // Nothing reports when the insert finishes, so a job created here may not yet be visible
        // to an immediate getNextJob or checkPendingJobs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mObserverDataSource.insertObserverJob(objectId, jobType,
                        objectType);
                return null;
            }
        }.execute();
    }

    public void checkPendingJobs() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Logger.i(LOG_TAG, "Checke noch auszuführende Jobs...");
                return isJobAvailable();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the UI thread, so the service starts there after the count
                // query has finished in the background.
                if (result) {
                    Logger.i(LOG_TAG, "Jobs vorhanden. Starte Service...");
                    startSyncService();
                } else {
                    Logger.i(LOG_TAG, "Keine Jobs vorhanden.");
                }
            }

        }.execute();
    }

    private boolean isJobAvailable() {
        return mObserverDataSource.getObserverJobCount() > 0;
    }
}
