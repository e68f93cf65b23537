/*
 * Shows the clients of one observer group in a list and keeps that list current. The list is
 * loaded from the local ObserverDataSource on a background task, and three broadcast receivers
 * patch the in-memory list mClientData when client, scan or account events arrive. User actions
 * (add, rename, delete, tapping a row) take one of two paths. They either change the local
 * database through AsyncTasks (for clients marked not synced or wrong, or when offline) or start a
 * service with an ObserverResourceIntent. mClientData is shared by the tasks, receivers and
 * adapter, and it stays null until a load finishes or a client is added. Every refresh goes
 * through the adapter's notifyDataSetChanged, which swaps between the list and an add-client help
 * view.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.json.ObserverJsonParser;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ScanResultBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.net.util.NetworkState;
import de.dalvitor.securitynews.ui.dialog.InfoDialog;
import de.dalvitor.securitynews.ui.dialog.ListDialog;
import de.dalvitor.securitynews.ui.dialog.ObserverAddClientDialog;
import de.dalvitor.securitynews.ui.dialog.ObserverAddSecunaClientDialog;
import de.dalvitor.securitynews.ui.dialog.ObserverRenameDialog;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Logo;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ObserverGroupDetailsActivity extends ToolbarActivity implements ObserverAddClientDialog.ObserverAddClientDialogListener,
        ObserverRenameDialog.ObserverRenameDialogListener, ListDialog.ListDialogListener, ErrorConstants {

    private static final String LOG_TAG = ObserverGroupDetailsActivity.class.getSimpleName();
    /**
     * Rows shown by the adapter. GetClientsTask replaces the whole list; receivers and tasks edit
     * it in place. List positions index it directly in clicks, popups and the rename dialog, so
     * its order must match the rows on screen.
     */
    private List<ObserverClientDTO> mClientData;
    private ListView mClientList;
    private GroupClientsListAdapter mClientListAdapter;
    private RelativeLayout layoutNoClientAvailable;
    private ObserverDataSource mObserverDataSource;
    /**
     * Keeps Utilities.MAGIC_ERROR_CODE when the intent has no group id extra. New clients copy
     * this value as their groupId, and AddClientTask only starts the server sync when groupId > 0.
     */
    private int groupId = Utilities.MAGIC_ERROR_CODE;
    /**
     * May stay null. The toolbar title then receives null, and the client details intent gets ""
     * instead.
     */
    private String mGroupName;
    /**
     * All three receivers are created and registered in initBroadcastReceiver and unregistered in
     * onDestroy.
     */
    private ClientBroadcastReceiver clientBroadcastReceiver;
    private ScanResultBroadcastReceiver scanResultReceiver;
    private ObserverAccountBroadcastReceiver accountBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Must exist before GetClientsTask or any receiver handler runs, since both query it.
        mObserverDataSource = new ObserverDataSource(mContext);

        // Views and adapter must exist before the load finishes, because GetClientsTask's
        // onPostExecute calls notifyDataSetChanged, which touches mClientList and
        // layoutNoClientAvailable.
        initViews();

        // Without the extra nothing is loaded. mClientData stays null until a client is added or a
        // scan-results broadcast starts a load.
        if (intent.hasExtra(ObserverFragment.INTENT_TAG_GROUP_ID)) {
            groupId = intent.getExtras().getInt(ObserverFragment.INTENT_TAG_GROUP_ID);
            mGroupName = intent.getExtras().getString(ObserverFragment.INTENT_TAG_GROUP_NAME);

            Utilities.logInfo(LOG_TAG, "GroupId: " + groupId + " GroupName: " + mGroupName);
            new GetClientsTask().execute(groupId);
        }
        mClientList.setOnItemClickListener(new ListItemClickListener());
        // Registered after the load has started. Client broadcasts that arrive before it finishes
        // find mClientData null, so their handlers change nothing.
        initBroadcastReceiver();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(mGroupName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.optn_menu_observer_group_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_add_observer_client:
                FragmentManager fm = getSupportFragmentManager();
                ObserverAddSecunaClientDialog addDialog = new ObserverAddSecunaClientDialog();
                // Uses the same dialog class and tag as the help view's add buttons.
                addDialog.show(fm, "dialog_observer_add");
                break;

            case R.id.menu_observer_group_details_help:
                ObserverGroupDetailsInfoDialog d = new ObserverGroupDetailsInfoDialog();
                d.show(getSupportFragmentManager(), ObserverGroupDetailsInfoDialog.TAG);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate registers all three receivers without condition, so each one is non-null when
        // unregistered here.
        unregisterReceiver(clientBroadcastReceiver);
        unregisterReceiver(scanResultReceiver);
        unregisterReceiver(accountBroadcastReceiver);
    }

    @Override
    public int getToolbarResourceId() {
        return R.id.tb_observer_group_details;
    }

    @Override
    public int getActivityLayoutResourceId() {
        return R.layout.activity_observer_group_details;
    }

    /**
     * Called from the adapter whenever the list is null or empty. Both the hint text and the image
     * open the add-client dialog, and their listeners are replaced on each call.
     */
    private void showHelpView() {
        mClientList.setVisibility(View.GONE);
        layoutNoClientAvailable.setVisibility(View.VISIBLE);

        TextView noDataInfo = (TextView) findViewById(R.id.tv_observer_group_details_no_data_info);
        ImageView addGroupBtn = (ImageView) findViewById(R.id.iv_observer_no_data_add_group);
        noDataInfo.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

        View.OnClickListener addClientListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                ObserverAddSecunaClientDialog addDialog = new ObserverAddSecunaClientDialog();
                addDialog.show(fm, "dialog_observer_add");
            }
        };

        addGroupBtn.setOnClickListener(addClientListener);
        noDataInfo.setOnClickListener(addClientListener);
    }

    private void initViews() {
        mClientList = (ListView) findViewById(R.id.client_list);
        layoutNoClientAvailable = (RelativeLayout) findViewById(R.id.rl_observer_group_details_no_data);

        ImageView logo = (ImageView) findViewById(R.id.iv_footer_ifis_static);
        Logo.initFooterLogoIfis(mContext, logo);

        // The adapter reads mClientData through the activity, so it can be attached before any
        // data exists; getCount reports 0 while the list is null.
        mClientListAdapter = new GroupClientsListAdapter();
        mClientList.setAdapter(mClientListAdapter);
    }

    private void initBroadcastReceiver() {
        // Each handler patches mClientData for one client and then refreshes through the adapter,
        // which also shows the help view if the list became empty.
        clientBroadcastReceiver = new ClientBroadcastReceiver() {

            @Override
            public void handleClientDataChanged(String provId, int groupId) {
                Logger.i(LOG_TAG, provId + " " + groupId);
                updateClient(provId);
                mClientListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleClientRenamed(String provId, String updatedClientName) {
                Logger.i(LOG_TAG, provId + " " + updatedClientName);
                renameClient(provId, updatedClientName);
                mClientListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleRemovedClient(String provId, int groupId) {
                Logger.i(LOG_TAG, provId + " " + groupId);
                removeClient(provId);
                mClientListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleError(ObserverClientDTO client, int errorCode) {
                Logger.i(LOG_TAG, "errorCode: " + errorCode);
                // A provider network error shows a long toast. A wrong token names the client and
                // reloads its stored row. Any other code shows a short toast with the code
                // appended.
                switch (errorCode) {

                    case ERROR_CODE_OBSERVER_PROVIDER_NETWORK_ERROR:
                        Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_provider_failure),
                                Toast.LENGTH_LONG).show();
                        break;

                    case ERROR_CODE_OBSERVER_WRONG_TOKEN:
                        // For a wrong-token error with no client attached, nothing is shown and
                        // the list is left as it is.
                        if (client != null) {
                            Toast.makeText(mContext, "Die von Ihnen eingebenen Daten für den PC "
                                    + "\"" + client.clientName + "\" sind nicht korrekt.", Toast.LENGTH_LONG).show();
                            updateClient(client.providerIdentifer);
                            mClientListAdapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_default) + " " + errorCode +
                                ")", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        registerReceiver(clientBroadcastReceiver, ClientBroadcastReceiver.INTENT_FILTER_ALL_ACTIONS);

        scanResultReceiver = new ScanResultBroadcastReceiver() {

            @Override
            public void handleReceivedLatestScans(int[] clientIds) {
                Logger.i(LOG_TAG, null);
                new GetClientsTask().execute(groupId);
            }

            @Override
            public void handleReceivedClientScanResult(int clientId) {
                Logger.i(LOG_TAG, null);
                updateClient(clientId);
                mClientListAdapter.notifyDataSetChanged();
            }
        };
        registerReceiver(scanResultReceiver, ScanResultBroadcastReceiver.INTENT_FILTER_SCANRESULT_BROADCAST);

        accountBroadcastReceiver = new ObserverAccountBroadcastReceiver() {

            @Override
            public void handleDeviceRemoved() {
                Logger.i(LOG_TAG, null);
                Intent intent = new Intent(mContext, AndroidSecurityNewsActivity.class);
                startActivity(intent);

            }

            @Override
            public void handleDeviceAdded() {

            }

            @Override
            public void handleAccountError(int errorCode) {
                Logger.i(LOG_TAG, null);
                // Only invalid-token account errors reach the user; other codes are just logged.
                if (errorCode == ACCOUNT_ERROR_INVALID_TOKEN) {
                    Toast.makeText(mContext, getString(R.string.observer_device_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        registerReceiver(accountBroadcastReceiver, ObserverAccountBroadcastReceiver.INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST);
    }

    /**
     * Renames every matching entry in memory only; no database write happens here.
     */
    private void renameClient(String provId, String updatedClientName) {
        if (mClientData != null) {
            for (ObserverClientDTO dto : mClientData) {
                if (dto.providerIdentifer.equals(provId)) {
                    dto.clientName = updatedClientName;
                    Utilities.logInfo(LOG_TAG, "Client mit der Id: " + dto.providerIdentifer + " in " + updatedClientName + " umbenannt.");
                }
            }
        }
    }

    /**
     * Works on the in-memory list only; the database removal is done by RemoveClientTask or
     * elsewhere.
     */
    private void removeClient(String provId) {
        if (mClientData != null) {
            for (int i = 0; i < mClientData.size(); i++) {
                if (mClientData.get(i).providerIdentifer.equals(provId)) {
                    mClientData.remove(i);
                    Utilities.logInfo(LOG_TAG, "Client mit der Id: " + provId + " entfernt.");
                }
            }
        }
    }

    /**
     * Same as the String overload, but matches on clientId instead of providerIdentifer.
     */
    private void removeClient(int id) {
        if (mClientData != null) {
            for (int i = 0; i < mClientData.size(); i++) {
                if (mClientData.get(i).clientId == id) {
                    mClientData.remove(i);
                    Utilities.logInfo(LOG_TAG, "Client mit der Id: " + id + " entfernt.");
                }
            }
        }
    }

    /**
     * Replaces every entry with a matching providerIdentifer by a fresh copy from the data source.
     * A null result leaves the entry unchanged. Like rename and remove, does nothing while the list
     * is not loaded.
     */
    private void updateClient(String provId) {
        for (int i = 0; mClientData != null && i < mClientData.size(); i++) {
            Utilities.logInfo(LOG_TAG, mClientData.get(i).providerIdentifer + " " + provId);
            if (mClientData.get(i).providerIdentifer.equals(provId)) {
                ObserverClientDTO dto = mObserverDataSource.getClientById(provId);
                if (dto != null) {
                    mClientData.set(i, dto);
                }
            }
        }
    }

    /**
     * Scan results identify clients by clientId, but the data source is queried by
     * providerIdentifer. A null result keeps the old entry. Does nothing while the list is not
     * loaded.
     */
    private void updateClient(int clientId) {
        for (int i = 0; mClientData != null && i < mClientData.size(); i++) {
            ObserverClientDTO dto = mClientData.get(i);
            if (dto.clientId == clientId) {
                ObserverClientDTO updatedDto = mObserverDataSource.getClientById(dto.providerIdentifer);
                if (updatedDto != null) {
                    mClientData.set(i, updatedDto);
                }
            }
        }
    }

    @Override
    public void onFinishAddDialog(String clientName, String clientIdentifier, int providerId, Bundle bundle) {
        // For clients without server data, clientId holds a marker (CLIENT_STATE_NOT_SYNCED or
        // CLIENT_PROV_ID_WRONG) instead of an id. The adapter, the click handlers and the popup
        // menu branch on these markers.
        ObserverClientDTO dto = new ObserverClientDTO();
        dto.clientId = ObserverClientDTO.CLIENT_STATE_NOT_SYNCED;
        dto.clientName = clientName;
        dto.providerIdentifer = clientIdentifier;
        dto.groupId = groupId;
        dto.provider = providerId;

        // A bundle comes back when the dialog was used to correct a client. Its token and token id
        // rebuild the stale entry's providerIdentifer so RemoveClientTask can delete that row and
        // its pending job.
        if (bundle != null) {
            ObserverClientDTO incorrectClient = new ObserverClientDTO();
            incorrectClient.clientId = ObserverClientDTO.CLIENT_PROV_ID_WRONG;
            incorrectClient.providerIdentifer = ObserverJsonParser.getSecuniaProviderIdentifier(bundle.getString(ObserverAddClientDialog.BUNDLE_PARAM_CLIENT_TOKEN),
                    bundle.getString(ObserverAddClientDialog.BUNDLE_PARAM_CLIENT_TOKEN_ID));
            Utilities.logInfo(LOG_TAG, "Daten des Clients korrigiert. Entferne falschen Client aus der SQLite... " + incorrectClient.toString());
            new RemoveClientTask().execute(incorrectClient);
        }

        // On AsyncTask's default serial executor the removal above finishes before this insert
        // starts, so a corrected client ends up with only its new row.
        new AddClientTask().execute(dto);
    }

    @Override
    public void onRenameDialogClosed(String result, int itemPosition) {
        // itemPosition comes from the popup menu and indexes mClientData directly.
        ObserverClientDTO dto = mClientData.get(itemPosition);

        // Offline, or for a client with wrong data, the rename is done locally. Otherwise a
        // request is sent, but only if the trimmed name differs; for example, renaming "PC1" to "
        // PC1 " sends nothing.
        if (!NetworkState.isNetworkAcitve(mContext) || dto.clientId == ObserverClientDTO.CLIENT_PROV_ID_WRONG) {
            new RenameClientTask().execute(itemPosition, result);
        } else {
            if (!dto.clientName.equals(result.trim())) {
                startService(ObserverResourceIntent.buildObserverRenameClientIntent(mContext, dto, result.trim()));
            } else {
                Logger.i(LOG_TAG, "Clientname hat sich nicht geändert - keine Request!");
            }
        }
    }

    @Override
    public void onListDialogClosed(int position) {
        // Only logs the chosen position; no action follows.
        Logger.i(LOG_TAG, "" + position);
    }


    /**
     * A row with a system overview opens the client details. A row without one acts on its
     * clientId marker: wrong data reopens the add dialog, not synced retries the add, and anything
     * else requests a new scan.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ObserverClientDTO clientDto = mClientData.get(position);

            if (clientDto != null) {
                if (clientDto.systemOverview != null) {
                    Intent intent = new Intent(ObserverGroupDetailsActivity.this, ObserverClientDetailsActivity.class);
                    intent.putExtra(ObserverClientDetailsActivity.INTENT_KEY_CLIENT_ID, clientDto.providerIdentifer);
                    intent.putExtra(ObserverClientDetailsActivity.INTENT_KEY_CLIENT_NAME, clientDto.clientName);
                    intent.putExtra(ObserverFragment.INTENT_TAG_GROUP_NAME, (mGroupName != null) ? mGroupName : "");
                    startActivity(intent);
                } else {

                    if (clientDto.clientId == ObserverClientDTO.CLIENT_PROV_ID_WRONG) {

                        // Reopens the add dialog prefilled with the client name and the two values
                        // getTokenAndId derives from its providerIdentifer, so the user can
                        // correct them.
                        String[] apiValues = ObserverJsonParser.getTokenAndId(clientDto.providerIdentifer);
                        ObserverAddClientDialog d = ObserverAddSecunaClientDialog.getInstance(clientDto.clientName, apiValues[0], apiValues[1]);
                        d.show(getSupportFragmentManager(), "dialog_observer_add");

                    } else if (clientDto.clientId == ObserverClientDTO.CLIENT_STATE_NOT_SYNCED) {

                        Toast.makeText(mContext, getString(R.string.observer_selected_pc_not_synced), Toast.LENGTH_SHORT).show();
                        // The retry reuses the add-client request built from the stored DTO;
                        // offline, the user only gets a toast and nothing is queued here.
                        if (NetworkState.isNetworkAcitve(mContext)) {
                            startService(ObserverResourceIntent.buildObserverAddClientIntent(mContext, clientDto));
                        } else {
                            Toast.makeText(mContext, "Ihre Internetverbindung ist zur Zeit nicht aktiv.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, getString(R.string.toast_observer_group_details_request_scan), Toast.LENGTH_SHORT).show();
                        // Reached for clients with a real id but no overview yet; the row keeps
                        // its message until a scan result broadcast updates it.
                        startService(ObserverResourceIntent.buildObserverRefreshScanIntent(mContext, clientDto));
                    }
                }
            }
        }
    }


    /**
     * Writes the client to the database, then either starts the server sync or queues a job. The
     * client is added to the list on the UI thread, and the group's listeners are notified
     * afterwards.
     */
    private class AddClientTask extends AsyncTask<ObserverClientDTO, Void, ObserverClientDTO> {

        @Override
        protected ObserverClientDTO doInBackground(ObserverClientDTO... params) {

            ObserverClientDTO dto = params[0];

            // The local insert happens first, so the row exists whether or not the server sync can
            // start right away.
            mObserverDataSource.insertClient(dto, LOG_TAG);

            // Offline, or with groupId <= 0, an add job keyed by providerIdentifer is queued
            // instead; RemoveClientTask deletes jobs by that same key. The client then keeps its
            // not-synced marker and grey name.
            if ((NetworkState.isNetworkAcitve(mContext) && (dto.groupId > 0))) {
                Utilities.logInfo(LOG_TAG, "Client kann mit Server synchronisiert werden.");
                mContext.startService(ObserverResourceIntent.buildObserverAddClientIntent(mContext, dto));
            } else {
                Utilities.logInfo(LOG_TAG, "Client kann nicht mit dem Server synchronisiert werden.");
                mObserverDataSource.insertObserverJob(dto.providerIdentifer, ObserverSyncService.JOB_TYPE_ADD_OBJECT, ObserverSyncService.OBJECT_TYPE_CLIENT);
            }
            return dto;
        }

        @Override
        protected void onPostExecute(ObserverClientDTO result) {
            // The list is still null if no load ran or it has not finished yet; creating it here
            // lets the first client appear.
            if (mClientData == null) {
                mClientData = new ArrayList<>();
            }

            mClientData.add(result);

            // Tells other listeners that this group's set of clients changed.
            GroupBroadcastReceiver.doGroupClientsChanged(mContext, groupId);
            mClientListAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }


    private class RenameClientTask extends AsyncTask<Object, Void, Void> {

        /**
         * Expects the position as an Integer first and the new name as a String second, as passed
         * by onRenameDialogClosed. It writes the name to the database and to the in-memory entry.
         */
        @Override
        protected Void doInBackground(Object... params) {
            int position = (Integer) params[0];
            String name = (String) params[1];
            mObserverDataSource.renameClient(mClientData.get(position).providerIdentifer, name);
            mClientData.get(position).clientName = name;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mClientListAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }


    private class GetClientsTask extends AsyncTask<Integer, Void, List<ObserverClientDTO>> {
        @Override
        protected List<ObserverClientDTO> doInBackground(Integer... params) {
            // The local groupId shadows the field; it is the value passed to execute.
            int groupId = params[0];
            return mObserverDataSource.getClientsByGroupId(groupId);
        }

        @Override
        protected void onPostExecute(List<ObserverClientDTO> result) {
            // Replaces the whole list, so in-memory patches made before the load completed are
            // superseded by the database state. A null or empty result shows the help view.
            mClientData = result;
            mClientListAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }


    /**
     * Deletes the client row and any pending job for its providerIdentifer. It does not touch
     * mClientData; the entry leaves the list when the removal broadcast reaches
     * handleRemovedClient.
     */
    public class RemoveClientTask extends AsyncTask<ObserverClientDTO, Void, ObserverClientDTO> {

        @Override
        protected ObserverClientDTO doInBackground(ObserverClientDTO... params) {

            ObserverClientDTO dto = params[0];

            mObserverDataSource.removeClient(dto);
            mObserverDataSource.removeObserverJobByObjectId(dto.providerIdentifer);

            return dto;
        }

        @Override
        protected void onPostExecute(ObserverClientDTO dto) {
            ClientBroadcastReceiver.doClientRemovedBroadcast(mContext, dto.providerIdentifer, dto.groupId);
            // The group change is announced with the DTO's groupId; for a corrected client built
            // in onFinishAddDialog that field was never set.
            GroupBroadcastReceiver.doGroupClientsChanged(mContext, dto.groupId);
            super.onPostExecute(dto);
        }
    }


    /**
     * Caches a row's child views so getView runs findViewById only when it inflates a new row. The
     * summary container and the message are shown one at a time.
     */
    private static class ViewHolder {
        TextView clientName;
        TextView countInsecure;
        TextView countEol;
        TextView countPatched;
        TextView countTotal;
        TextView lastUpdate;
        TextView message;
        View indicator;
        RelativeLayout summaryContainer;
    }


    private class GroupClientsListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflator = LayoutInflater.from(mContext);

        @Override
        public int getCount() {
            return (mClientData == null) ? 0 : mClientData.size();
        }

        @Override
        public ObserverClientDTO getItem(int position) {
            return (mClientData != null) ? mClientData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks and popups identify rows by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ObserverClientDTO client = getItem(position);
            ViewHolder holder;

            // A recycled row already carries its holder as a tag; only a new row is inflated and
            // tagged.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = initView(holder, parent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (client != null) {
                holder.clientName.setText(client.clientName);

                // The message replaces the summary when the client is not synced or has no
                // overview. For example, a wrong-data client without an overview shows the
                // invalid-data message, and a synced client with an overview shows the four
                // counts.
                boolean showMessage = (client.clientId == ObserverClientDTO.CLIENT_STATE_NOT_SYNCED || client.systemOverview == null) ? true : false;
                setMsgVisibilityState(showMessage, holder);

                // When the overview is missing, a recycled row keeps its old counts, but they stay
                // hidden because the summary container is GONE.
                if (client.systemOverview != null) {
                    holder.countInsecure.setText(Integer.toString(client.systemOverview.countInsecure));
                    holder.countEol.setText(Integer.toString(client.systemOverview.countEol));
                    holder.countPatched.setText(Integer.toString(client.systemOverview.countPatched));
                    holder.countTotal.setText(Integer.toString(client.systemOverview.countTotal));
                    holder.lastUpdate.setText(getLastClientUpdate(client));
                } else {
                    holder.message.setText(getClientStateMessage(client));
                }

                // Not-synced clients are drawn in the content_read color; all others use the
                // content color.
                int clientNameColor = (client.clientId == ObserverClientDTO.CLIENT_STATE_NOT_SYNCED) ? getResources().getColor(R.color.content_read) :
                        getResources().getColor(R.color.content);
                holder.clientName.setTextColor(clientNameColor);

                // A null clientState falls back to CLIENT_STATE_NO_STATE, which gets the disabled
                // indicator color.
                setClientStatusIndicator(holder, (client.clientState != null) ? client.clientState : ObserverClientDTO.CLIENT_STATE_NO_STATE);
            }

            // The listener is set on every call because recycled rows change position. The
            // position is stored as the view's tag and read when the menu opens.
            ImageView options = (ImageView) convertView.findViewById(R.id.iv_observer_group_details_list_item_options);
            options.setTag(position);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.inflate(R.menu.floating_menu_observer_client_list);
                    popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener((Integer) v.getTag()));
                    popupMenu.show();
                }
            });

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {

            if ((mClientData == null) || mClientData.isEmpty()) {
                showHelpView();
            } else {
                mClientList.setVisibility(View.VISIBLE);
                layoutNoClientAvailable.setVisibility(View.GONE);
            }

            super.notifyDataSetChanged();
        }

        private void setMsgVisibilityState(boolean showMessage, ViewHolder holder) {

            // Message and summary container always get opposite visibility.
            holder.summaryContainer.setVisibility(showMessage ? View.GONE : View.VISIBLE);
            holder.message.setVisibility(showMessage ? View.VISIBLE : View.GONE);
        }

        /**
         * The text follows the clientId marker; any other client without an overview gets the
         * "overview unavailable" text.
         */
        private String getClientStateMessage(ObserverClientDTO client) {

            String message;

            if (client.clientId == ObserverClientDTO.CLIENT_STATE_NOT_SYNCED) {
                message = getString(R.string.observer_group_list_item_label_msg_client_not_synchronized);
            } else if (client.clientId == ObserverClientDTO.CLIENT_PROV_ID_WRONG) {
                message = getString(R.string.observer_group_list_item_label_msg_invalid_data);
            } else {
                message = getString(R.string.observer_group_list_item_label_msg_systemoverview_unavailable);
            }
            return message;
        }

        /**
         * Shows lastChange unless it is 0, in which case lastFullScan is used; for example,
         * lastChange 0 and lastFullScan t displays t.
         */
        private String getLastClientUpdate(ObserverClientDTO client) {

            return getString(R.string.last_system_scan) + " " +
                    Utilities.TimestampToDateString((client.systemOverview.lastChange != 0) ? client.systemOverview.lastChange :
                            client.systemOverview.lastFullScan, false);
        }

        /**
         * EOL, insecure and patched states each get their own color; any other value, including
         * CLIENT_STATE_NO_STATE, gets the disabled color.
         */
        private void setClientStatusIndicator(ViewHolder holder, int clientState) {

            int indicatorColor;

            switch (clientState) {
                case ObserverClientDTO.CLIENT_STATE_EOL:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_eol);
                    break;

                case ObserverClientDTO.CLIENT_STATE_INSECURE:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_insecure);
                    break;

                case ObserverClientDTO.CLIENT_STATE_PATCHED:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_patched);
                    break;

                default:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_disabled);
                    break;
            }

            holder.indicator.setBackgroundColor(indicatorColor);
        }

        private View initView(ViewHolder holder, ViewGroup parent) {
            View convertView = mLayoutInflator.inflate(R.layout.observer_group_details_list_item, parent, false);

            holder.clientName = (TextView) convertView.findViewById(R.id.tv_observer_group_details_list_item_client_name);
            holder.countInsecure = (TextView) convertView.findViewById(R.id.tv_observer_client_summary_count_insecure);
            holder.countEol = (TextView) convertView.findViewById(R.id.tv_observer_client_summary_count_eol);
            holder.countPatched = (TextView) convertView.findViewById(R.id.tv_observer_client_summary_count_patched);
            holder.countTotal = (TextView) convertView.findViewById(R.id.tv_observer_client_summary_count_total);
            holder.lastUpdate = (TextView) convertView.findViewById(R.id.tv_observer_client_summary_last_change);
            holder.message = (TextView) convertView.findViewById(R.id.tv_observer_group_details_list_item_msg);
            holder.indicator = convertView.findViewById(R.id.v_observer_group_details_list_item_indicator);
            holder.summaryContainer = (RelativeLayout) convertView.findViewById(R.id.rl_observer_client_summary_root);
            return convertView;
        }

        private class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            /**
             * The position is captured when the menu is opened and indexes mClientData when an
             * item is chosen.
             */
            private int mPosition;

            public PopupMenuItemClickListener(int position) {

                mPosition = position;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                boolean result = true;

                ObserverClientDTO dto = mClientData.get(mPosition);

                switch (item.getItemId()) {
                    case R.id.floating_menu_observer_client_list_rename_group:

                        // Offline, the rename is refused only for synced clients. Not-synced or
                        // wrong-data clients may be renamed offline, since onRenameDialogClosed
                        // then renames them locally.
                        if (!NetworkState.isNetworkAcitve(mContext) && (dto.clientId != ObserverClientDTO.CLIENT_STATE_NOT_SYNCED && dto.clientId != ObserverClientDTO.CLIENT_PROV_ID_WRONG)) {
                            Toast.makeText(mContext, getResources().getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
                        } else {
                            ObserverRenameDialog.show(getSupportFragmentManager(), mClientData.get(mPosition).clientName, mPosition,
                                    ObserverRenameDialog.RENAME_TYPE_CLIENT);
                        }

                        break;

                    case R.id.floating_menu_observer_client_list_delete_group:

                        // Clients the server does not know are deleted locally right away. Synced
                        // clients need a removal request, which is refused while offline.
                        if ((dto.clientId == ObserverClientDTO.CLIENT_STATE_NOT_SYNCED || dto.clientId == ObserverClientDTO.CLIENT_PROV_ID_WRONG)) {
                            RemoveClientTask task = new RemoveClientTask();
                            task.execute(mClientData.get(mPosition));
                        } else {

                            if (NetworkState.isNetworkAcitve(mContext)) {
                                startService(ObserverResourceIntent.buildObserverRemoveClientIntent(mContext, dto));
                            } else {
                                Toast.makeText(mContext, getResources().getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;

                    default:
                        result = false;
                        break;
                }
                return result;
            }
        }
    }

    /**
     * Help dialog for the options menu, giving InfoDialog its layout and subtitle. It is a public
     * static nested class so the fragment manager can recreate it.
     */
    public static class ObserverGroupDetailsInfoDialog extends InfoDialog {

        @Override
        public int getContentView() {
            return R.layout.layout_dialog_info_observer_group_details;
        }

        @Override
        public String getSubTitle() {
            return "Informationen";
        }
    }
}
