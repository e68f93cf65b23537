/*
 * Base for the requests that act on one group: the constructor reads the group DTO from the intent
 * as a Parcelable extra. startRequest runs the subclass's startGroupRequest only if that group
 * exists. Otherwise it logs the error and ends the work with false, so subclasses can use mGroup
 * without a null check.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.util.Logger;

/**
 * Basis-Klasse für alle Request, die mit einer bestehenden Gruppe auf
 * dem Server arbeiten.
 */
public abstract class GroupRequest extends RequestRunnable {

    private static final String LOG_TAG = GroupRequest.class.getSimpleName();

    protected ObserverGroupDTO mGroup;

    public GroupRequest(Context context, Intent intent) {
        super(context);

        // This is null when the intent has no group extra, and startRequest checks for that case.
        mGroup = intent.getParcelableExtra(ObserverResourceIntent.PARAM_GROUP_DTO);
    }

    protected abstract void startGroupRequest();

    @Override
    protected void startRequest() {
        if(mGroup != null){
            startGroupRequest();

        }else{
            Logger.e(LOG_TAG, "Request konnte nicht gesendet werden. Gruppe ist null.");

            // Jobs nicht bei einer null-Gruppe durchführen!
            workIsDone(false);
        }
    }
}
