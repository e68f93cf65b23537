/*
 * Fetches the Botschafter for one postal code and replaces the locally stored ones with them. The
 * postal code comes from the intent's PARAM_PLZ extra and goes to BotschafterResource together
 * with a handler. On success, a non-empty BotschafterDTO array replaces the stored entries and the
 * postal code is saved. The postal code and the count are broadcast either way. Errors are
 * broadcast with the message's what code.
 */
package de.dalvitor.securitynews.net.request.botschafter;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import de.dalvitor.securitynews.dao.BotschafterDAO;
import de.dalvitor.securitynews.dto.BotschafterDTO;
import de.dalvitor.securitynews.net.broadcastreceiver.BotschafterBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.BotschafterDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.BotschafterResource;
import de.dalvitor.securitynews.util.Logger;

public class BotschafterGetForZipcodeRequest extends RequestRunnable {

    private String mZipcode;

    public BotschafterGetForZipcodeRequest(Context context, Intent intent) {
        super(context);
        mZipcode = intent.getStringExtra(BotschafterResource.PARAM_PLZ);
    }

    @Override
    protected void startRequest() {
        Logger.i(BotschafterGetForZipcodeRequest.class.getSimpleName());
        BotschafterResource bsRes = new BotschafterResource(mContext);
        bsRes.getBotschafterForPlz(mZipcode, getDataHandler());
    }

    private BotschafterDataHandler getDataHandler() {
        return new BotschafterDataHandler() {
            @Override
            public void handleSucceededMessage(Message msg) {
                // msg.obj must hold a BotschafterDTO array: any other type throws
                // ClassCastException, and null throws on length below.
                BotschafterDTO[] botschafter = (BotschafterDTO[])msg.obj;
                int count = botschafter.length;
                Logger.i(LOG_TAG, count + " Botschafter wurden empfangen.");
                // An empty result leaves the earlier Botschafter and the saved postal code
                // untouched, so a postal code with no hits does not wipe the list; receivers still
                // get a count of 0.
                if (count > 0) {
                    // Removing before adding means the store holds only the entries for the latest
                    // postal code with hits.
                    BotschafterDAO botStore = BotschafterDAO
                            .getInstance(mContext);

                    // Evtl. bereits existierende Datensätze löschen
                    botStore.removeBotschafter();
                    // Empfangene Botschafter hinzufügen
                    botStore.addBotschafter(botschafter);
                    // PLZ speichern
                    BotschafterDAO.setZipCode(mContext, mZipcode);
                }

                BotschafterBroadcastReceiver.doBotschafterReceivedBroadcast(mContext,
                        mZipcode, count);
            }

            @Override
            public void handleErrorMessage(Message msg) {
                // msg.what is forwarded to receivers as the error code.
                BotschafterBroadcastReceiver.doBotschafterErrorBroadcast(mContext, msg.what);
                Logger.e(LOG_TAG, "Fehler beim Abrufen der Botschafter.");
            }
        };
    }
}
