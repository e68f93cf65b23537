/*
 * Shows the device groups stored in the local database as a list whose colour marks each group's
 * protection state, and keeps that list in step with background sync. onCreate builds the data
 * source, the auth manager and four broadcast receivers, and loads the groups with GetGroupData
 * when a phone is coupled and no init run is active. Receiver handlers, dialog callbacks and
 * AsyncTasks change the shared groupItemList and then mostly call the adapter's
 * notifyDataSetChanged, which picks the list, the empty-group hint or the not-coupled info view.
 * When online, adds, renames and removes of synced groups go to the server through service
 * intents. Offline, the local database is changed, and a new group also gets a job for
 * ObserverSyncService.
 */
package de.dalvitor.securitynews.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAddDeviceBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ProgressBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.net.util.NetworkState;
import de.dalvitor.securitynews.ui.dialog.ListDialog;
import de.dalvitor.securitynews.ui.dialog.ObserverAddGroupDialog;
import de.dalvitor.securitynews.ui.dialog.ObserverRenameDialog;
import de.dalvitor.securitynews.ui.dialog.WebViewDialog;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.RobotoTypeface;

import java.util.List;

/**
 * Fragment erweitert um eine kategoriesierte Liste von Geräten.
 * Der Schutzgrad eines Gerätes ist farblich auf den ersten Blick erkennbar.
 * Zusätzliche Logik für die Verwaltung der Detailansichten eines Geräts sind integriert und können
 * von hier aus gestartet werden.
 * <p/>
 */
public class ObserverFragment extends Fragment
        implements ObserverRenameDialog.ObserverRenameDialogListener, ObserverAddGroupDialog.ObserverAddDialogListener, ListDialog.ListDialogListener
{

    private static final String LOG_TAG = ObserverFragment.class.getSimpleName();
    /**
     * Keys for the intent extras that onItemClick passes to ObserverGroupDetailsActivity. Each is
     * built from the LOG_TAG prefix, so the group id key reads "ObserverFragmentgroupId".
     */
    public static final String INTENT_TAG_GROUP_ID = LOG_TAG + "groupId";
    public static final String INTENT_TAG_GROUP_NAME = LOG_TAG + "groupName";

    public static final String PREF_KEY_INIT_PULL = "observerInitPullPrefKey";

    // Datenfelder mit Status-Kategorien der Gruppe
    public static final int STATE_NUMBER_NO_STATE = -1;
    /**
     * Group states read from ObserverGroupDTO.groupState. setGroupStatusIndicator maps them to a
     * colour and getGroupStateText maps them to a label. getView forces STATE_NUMBER_NO_STATE for
     * groups that are not yet synced.
     */
    public static final int STATE_NUMBER_EOL = 0;
    public static final int STATE_NUMBER_INSECURE = 1;
    public static final int STATE_NUMBER_PATCHED = 2;

    // Key für das Bundle, das den Text des ProgressDialogs sichert,
    // wenn das Fragment z.B. durch einen Wechsel der Bildschirmausrichtung neu aufgebaut wird.
    private static final String BUNDLE_KEY_PROGRESS_DIALOG_MSG = "bundleKeyProgressDialogMsg";

    // Identifikationszahl der vorhandenen Datenquellen.
    public static final int PROVIDER_ID_SECUINA = 1;

    /**
     * Three alternative content areas: the group list, the welcome/info view for an uncoupled
     * phone and the "no groups" hint. Only one is made visible at a time, by showListView,
     * showInfoView or showNoDataView.
     */
    private ListView mListView;
    private RelativeLayout mInfoView;
    private RelativeLayout mLayoutNoGroupsAvailable;
    private TextView mInfoNoDeviceAdded;

    /**
     * The hosting activity, captured in onCreate. The receivers and tasks use it for toasts,
     * services and the network check.
     */
    private Context context;

    private ActionMode actionBarActionMode;

    private ListAdapter mListAdapter;
    /**
     * The list backing the adapter. It stays null until GetGroupData or AddGroupTask fills it, and
     * it becomes null again when the device is removed. The adapter treats null as an empty list,
     * so every reader checks for null first.
     */
    private List<ObserverGroupDTO> groupItemList;

    private ObserverDataSource observerDataSource;

    private ProgressBroadcastReceiver progressBroadcastReceiver;
    private GroupBroadcastReceiver groupBroadcastReceiver;
    private ObserverAddDeviceBroadcastReceiver addDeviceBroadcastReceiver;
    private ObserverAccountBroadcastReceiver accountBroadcastReceiver;

    private ObserverAuthManager observerAuthManager;

    private SharedPreferences preferences;
    /**
     * The last progress text. It is saved in onSaveInstanceState and restored in onCreate so a
     * rebuilt dialog shows the same stage. handleUpdateProgress sets it, and
     * handleHideProgressDialog clears it.
     */
    private String progressDialogMessage;

    /**
     * Created by handleShowProgressDialog, and dismissed either when progress ends or when the
     * view is destroyed.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Captured first because the data source, the preferences and all later toasts and service
        // starts need it.
        this.context = getActivity();

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);

        this.observerDataSource = new ObserverDataSource(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Reads the coupling state from the default shared preferences. That state decides which
        // view, menu entries and loads apply.
        observerAuthManager = new ObserverAuthManager(preferences);

        // Restores the progress text only when a previous instance saved one, so the default text
        // is used after a clean start.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(BUNDLE_KEY_PROGRESS_DIALOG_MSG))
        {
            this.progressDialogMessage = savedInstanceState
                    .getString(BUNDLE_KEY_PROGRESS_DIALOG_MSG);
        }

        // The local list is loaded only for a coupled phone outside an init run. During an init
        // run the list can instead be filled by handleArrivedGroupsFromServer, which starts
        // GetGroupData.
        if (observerAuthManager.getCouplingState() && !ObserverResource.isInitProcessing())
        {
            // Initial alle Daten aus der lokalen Datenbank holen
            new GetGroupData().execute();
        }


        // Must run before the init check below, because that check calls
        // progressBroadcastReceiver, which only exists after this call.
        initBroadcastReceiver();

        // Clears the navigation drawer counter stored under this screen's title, since the screen
        // is now being viewed.
        DrawerCounterManager cm = DrawerCounterManager.getInstance(context.getApplicationContext());
        cm.removeCounter(getString(R.string.title_observer));

        // Init Prozess bereits gestartet, Fortschrittsdialog einblenden
        if (ObserverResource.isInitProcessing())
        {
            // Calls the handler directly instead of waiting for a broadcast, so the dialog appears
            // at once and uses any restored progressDialogMessage.
            progressBroadcastReceiver.handleShowProgressDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_observer, container, false);

        mListView = (ListView)v.findViewById(R.id.group_list);
        mInfoNoDeviceAdded = (TextView)v.findViewById(R.id.tv_observer_welcome_header_text);
        mInfoView = (RelativeLayout)v.findViewById(R.id.rl_observer_welcome_root);
        mLayoutNoGroupsAvailable = (RelativeLayout)v.findViewById(R.id.rl_observer_no_groups_available);
        // The adapter is created here, after onCreate. GetGroupData, which onCreate may already
        // have started, therefore checks mListAdapter for null.
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Coupled phones may have queued offline changes; an uncoupled phone gets the welcome view
        // instead.
        if (observerAuthManager.getCouplingState())
        {
            // Offene Synchronisierungsaufträge ausführen
            if (!ObserverResource.isInitProcessing() && NetworkState.isNetworkAcitve(context))
            {
                new CheckJobTask().execute();
            }
        }
        else
        {
            Logger.i(LOG_TAG, "Kein Device gekoppelt. Zeige Infotext.");
            showInfoView();
        }

        // The click handler reads groupItemList at click time, so the position always refers to
        // the adapter's current list order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(getActivity(), ObserverGroupDetailsActivity.class);
                intent.putExtra(INTENT_TAG_GROUP_ID, groupItemList.get(position).groupId);
                intent.putExtra(INTENT_TAG_GROUP_NAME, groupItemList.get(position).groupName);
                startActivity(intent);
            }
        });

        // Runs on every start, whether or not a phone is coupled; what it requests is decided
        // inside ObserverResource.
        ObserverResource.doInitialRequests(context, "Initialer Abruf der Daten vom Server in ObserverFragment.");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Aufräumen, sobald die View vernichtet wird

        if (groupBroadcastReceiver != null)
        {
            // Each receiver is unregistered from the same activity it was registered on in
            // initBroadcastReceiver. The null checks cover receivers that were never created.
            getActivity().unregisterReceiver(groupBroadcastReceiver);
        }

        if (addDeviceBroadcastReceiver != null)
        {
            getActivity().unregisterReceiver(addDeviceBroadcastReceiver);
        }

        if (progressBroadcastReceiver != null)
        {
            getActivity().unregisterReceiver(progressBroadcastReceiver);
        }

        // Dismissed here so that no dialog stays attached to a window that is being torn down.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (accountBroadcastReceiver != null)
        {
            getActivity().unregisterReceiver(accountBroadcastReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Nothing is saved once handleHideProgressDialog has reset the text to null, so a
        // restarted fragment falls back to the default text.
        if (progressDialogMessage != null)
        {
            // Nachricht des ProgressDialogs sichern,
            // damit sie nach dem Neuaufbau des Fragments erhalten bleibt.
            outState.putString(BUNDLE_KEY_PROGRESS_DIALOG_MSG, progressDialogMessage);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Vorhandene Einträge entfernen, bevor das eigene Menü geladen wird.
        menu.clear();

        inflater.inflate(R.menu.optn_menu_observer, menu);

        MenuItem addGroup = menu.findItem(R.id.menu_observer_add_group);
        MenuItem logout = menu.findItem(R.id.menu_observer_account);

        // Adding groups and account settings only make sense for a coupled phone. The menu is
        // rebuilt through supportInvalidateOptionsMenu whenever coupling or data changes.
        boolean visible = preferences != null && observerAuthManager != null &&
                observerAuthManager.getCouplingState();

        addGroup.setVisible(visible);
        logout.setVisible(visible);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean consumed;

        switch (item.getItemId())
        {

            case R.id.menu_observer_add_group:

                // The menu entry is hidden when uncoupled, but the state is checked again here and
                // a toast is shown instead of the dialog.
                if (observerAuthManager.getCouplingState())
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ObserverAddGroupDialog addGroupDialog = new ObserverAddGroupDialog();
                    addGroupDialog.show(fm, "dialog_observer_add");
                }
                else
                {
                    Toast.makeText(context, "Koppeln Sie zuerst Ihr Smartphone mit Ihrem Account.",
                            Toast.LENGTH_SHORT).show();
                }

                consumed = true;
                break;

            case R.id.menu_observer_account:

                startActivity(new Intent(getActivity(), ObserverPreferenceActivity.class));

                consumed = true;
                break;

            case R.id.menu_observer_info:

                WebViewDialog infoDialog = WebViewDialog.getInstance(WebViewDialog.CONTENT_TYPE_OBSERVER_INFO);
                infoDialog.show(getActivity().getSupportFragmentManager(), WebViewDialog.TAG);

                consumed = true;
                break;

            case R.id.menu_observer_setup:

                // Offers the help options from R.array.dialog_observer_select_help. The chosen
                // index comes back through onListDialogClosed.
                ListDialog.show(getActivity().getSupportFragmentManager(),
                        getResources().getStringArray(R.array.dialog_observer_select_help),
                        getString(R.string.dialog_observer_select_help_title), null);

                consumed = true;
                break;

            default:
                // Menu items that are not handled here go to the default fragment handling.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /*****************************************************************
     *
     *                          Broadcast Receiver
     *
     *****************************************************************/

    private void initBroadcastReceiver()
    {

        // Each group handler patches groupItemList in memory and then calls notifyDataSetChanged.
        // That call also switches between the list and the empty views when the list becomes
        // empty.
        groupBroadcastReceiver = new GroupBroadcastReceiver()
        {

            @Override
            public void handleSyncedGroup(int localId, int remoteId)
            {
                Logger.i(LOG_TAG, "localId: " + localId + " remoteId: " + remoteId);

                // A group created offline has a local id. Once the server confirms it, the entry
                // with the local id is replaced by the database row under the remote id.
                updateSyncedGroup(localId, remoteId);
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleArrivedGroupsFromServer()
            {
                Logger.i(LOG_TAG);
                // A full server download replaces the whole list with a fresh database read
                // instead of patching single entries.
                new GetGroupData().execute();
            }

            @Override
            public void handleRenamedGroup(int groupId, String updatedGroupName)
            {
                Logger.i(LOG_TAG, "groupId: " + groupId + " updatedName: " + updatedGroupName);

                renameGroup(groupId, updatedGroupName);
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleRemovedGroup(int groupId)
            {
                Logger.i(LOG_TAG, "gelöschte Gruppe: " + groupId);

                removeGroup(groupId);
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleRemovedDevice()
            {
                Logger.i(LOG_TAG);

                // With the device gone, the list is dropped entirely. notifyDataSetChanged then
                // shows the no-groups hint or the info view, depending on the coupling state.
                groupItemList = null;
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleGroupClientsChanged(int groupId)
            {
                Logger.i(LOG_TAG, "aktualisiere Gruppe: " + groupId);

                updateGroup(groupId);
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleError(int errorCode)
            {
                Logger.i(LOG_TAG);
                // Appends the numeric error code and a closing parenthesis to the default error
                // text.
                Toast.makeText(context, getString(R.string.toast_observer_error_msg_default) + " " + errorCode + ")", Toast.LENGTH_SHORT).show();
            }
        };

        getActivity()
                .registerReceiver(groupBroadcastReceiver, GroupBroadcastReceiver.INTENT_FILTER_ALL_ACTIONS);

        // Only the device-added message changes the UI; the token and error messages are accepted
        // without any action.
        addDeviceBroadcastReceiver = new ObserverAddDeviceBroadcastReceiver()
        {

            @Override
            public void handleTokenReceivedMsg()
            {
            }

            @Override
            public void handleDeviceAddedMsg()
            {
                Logger.i(LOG_TAG, "~~>ObserverAddDeviceBroadcastReceiver - handleDeviceAddedMsg()");
                mInfoView.setVisibility(View.GONE);
                // Rebuilds the options menu so the add-group and account entries, which depend on
                // coupling, become visible.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void handleError(int errorCode)
            {
            }
        };

        getActivity()
                .registerReceiver(addDeviceBroadcastReceiver,
                        ObserverAddDeviceBroadcastReceiver.INTENT_FILTER_ADD_DEVICE_BROADCAST);

        // Mirrors the server-side load progress in a modal dialog. The text shown follows the
        // latest update origin.
        progressBroadcastReceiver = new ProgressBroadcastReceiver()
        {
            @Override
            public void handleShowProgressDialog()
            {
                Logger.i(LOG_TAG, "~~> ProgressBroadcastReceiver: handleShowProgressDialog()");

                // This local variable shadows the field. The field's value, either restored from
                // the bundle or set by an earlier update, wins over the default text.
                String progressDialogMessage = "Daten werden geladen...";

                if (ObserverFragment.this.progressDialogMessage != null)
                {
                    progressDialogMessage = ObserverFragment.this.progressDialogMessage;
                }

                // ProgressDialog.show both creates and displays the dialog. The reference is kept
                // so later updates and dismissals can reach it.
                progressDialog = ProgressDialog.show(context, "Lade Daten...", progressDialogMessage);
            }

            @Override
            public void handleHideProgressDialog(boolean success)
            {
                Logger.i(LOG_TAG, "~~> ProgressBroadcastReceiver: handleHideProgressDialog()");

                // The stored text is only reset when a dialog existed. A failed run still shows
                // the generic error toast below.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialogMessage = null;
                }

                if (!success)
                {
                    Toast.makeText(context, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleUpdateProgress(int origin)
            {
                // Updates that arrive without a visible dialog are ignored. An unknown origin
                // keeps the previous text.
                if (progressDialog != null)
                {

                    switch (origin)
                    {

                        case ProgressBroadcastReceiver.UPDATE_ORIGIN_GROUP:
                            progressDialogMessage = "Gruppen wurden empfangen...";
                            break;

                        case ProgressBroadcastReceiver.UPDATE_ORIGIN_CLIENT:
                            progressDialogMessage = "PCs wurden empfangen...";
                            break;

                        case ProgressBroadcastReceiver.UPDATE_ORIGIN_SCAN:
                            progressDialogMessage = "Scans wurden empfangen...";
                            break;
                    }

                    // For example, origin UPDATE_ORIGIN_CLIENT sets "PCs wurden empfangen..."
                    // here. That text is also kept in the field, so it survives a rotation.
                    if (progressDialogMessage != null)
                    {
                        progressDialog.setMessage(progressDialogMessage);
                    }
                }
            }
        };

        getActivity().registerReceiver(progressBroadcastReceiver, ProgressBroadcastReceiver.INTENT_FILTER);

        // Only the account-error path reacts, and only for ACCOUNT_ERROR_INVALID_TOKEN. Other
        // error codes and the added/removed messages are ignored.
        accountBroadcastReceiver = new ObserverAccountBroadcastReceiver()
        {

            @Override
            public void handleDeviceRemoved()
            {
            }

            @Override
            public void handleDeviceAdded()
            {
            }

            @Override
            public void handleAccountError(int errorCode)
            {
                Logger.i(LOG_TAG, "~~>ObserverAccountBroadcastReceiver - handleAccountError()");
                if (errorCode == ACCOUNT_ERROR_INVALID_TOKEN)
                {
                    Toast.makeText(context, getString(R.string.observer_device_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        getActivity().registerReceiver(accountBroadcastReceiver,
                ObserverAccountBroadcastReceiver.INTENT_FILTER_OBSERVER_ACCOUNT_ERROR);

    }

    /*****************************************************************
     *
     *                       Private Methoden
     *
     *****************************************************************/

    private void showListView()
    {
        // Shows the groups and hides both alternative views.
        mListView.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.GONE);
        mLayoutNoGroupsAvailable.setVisibility(View.GONE);
    }


    private void showNoDataView()
    {
        mListView.setVisibility(View.GONE);
        mInfoView.setVisibility(View.GONE);
        mLayoutNoGroupsAvailable.setVisibility(View.VISIBLE);

        // Looked up through getView(), so this must run after onCreateView. The listener is
        // attached again on every call.
        TextView noDataInfo = (TextView)getView().findViewById(R.id.tv_observer_no_data_info);
        ImageView addGroupBtn = (ImageView)getView().findViewById(R.id.iv_observer_no_data_add_group);

        noDataInfo.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));

        // The icon and the hint text share one listener, so tapping either opens the add-group
        // dialog.
        View.OnClickListener addGroupListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ObserverAddGroupDialog addGroupDialog = new ObserverAddGroupDialog();
                addGroupDialog.show(fm, "dialog_observer_add");
            }
        };

        addGroupBtn.setOnClickListener(addGroupListener);
        noDataInfo.setOnClickListener(addGroupListener);
    }

    private void showInfoView()
    {
        // Optionsmenü neu aufbauen, damit die Einträge für gekoppelte Geräte ausgeblendet werden
        getActivity().supportInvalidateOptionsMenu();

        mListView.setVisibility(View.GONE);
        mInfoView.setVisibility(View.VISIBLE);
        mLayoutNoGroupsAvailable.setVisibility(View.GONE);

        // Looked up through getView() like the buttons below, so this view also requires an
        // existing fragment view.
        mInfoNoDeviceAdded.setText(getString(R.string.label_observer_no_data_info));

        RelativeLayout btnAbout = (RelativeLayout)getView().findViewById(R.id.ll_observer_welcome_item_about);
        btnAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), ObserverTourActivity.class));
            }
        });

        RelativeLayout btnSelectSetup = (RelativeLayout)getView().findViewById(R.id.ll_observer_welcome_item_setup);
        btnSelectSetup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), ObserverAddPhoneActivity.class));
            }
        });
    }

    /**
     * Changes only the in-memory entries that match groupId; the database and the server are
     * handled elsewhere. The caller must still notify the adapter.
     */
    private void renameGroup(int groupId, String updatedName)
    {

        if (groupItemList != null)
        {
            for (ObserverGroupDTO dto : groupItemList)
            {
                if (dto.groupId == groupId)
                {
                    dto.groupName = updatedName;
                    Logger.i(LOG_TAG, "Gruppe mit der Id: " + groupId + " in " + updatedName
                            + " umbenannt.");
                }
            }
        }
    }

    /**
     * Removes matching entries from the in-memory list only; the caller then refreshes the
     * adapter.
     */
    private void removeGroup(int groupId)
    {
        ObserverGroupDTO dto;

        if (groupItemList != null)
        {
            for (int i = 0; i < groupItemList.size(); i++)
            {
                dto = groupItemList.get(i);
                if (dto.groupId == groupId)
                {
                    groupItemList.remove(i);
                    Logger.i(LOG_TAG, "Gruppe mit der Id: " + groupId + " gelöscht.");
                }
            }
        }
    }

    /**
     * Replaces the cached entry with a fresh database read, so changed client counts and states
     * become visible.
     */
    private void updateGroup(int groupId)
    {
        ObserverGroupDTO dto;

        if (groupItemList == null)
        {
            return;
        }

        for (int i = 0; i < groupItemList.size(); i++)
        {
            dto = groupItemList.get(i);
            if (dto.groupId == groupId)
            {
                // The database row is fetched on the calling thread, which here is the main thread
                // of the broadcast handler.
                ObserverGroupDTO updatedDto = observerDataSource.getGroupById(groupId);
                groupItemList.set(i, updatedDto);
                Logger.i(LOG_TAG, "Gruppe mit der Id: " + groupId + " aktualisiert.");
            }
        }
    }

    /**
     * For example, with oldId 5 and newId 42, the list entry that had groupId 5 is replaced by the
     * row that getGroupById(42) returns.
     */
    private void updateSyncedGroup(int oldId, int newId)
    {
        if (groupItemList != null)
        {
            for (int i = 0; i < groupItemList.size(); i++)
            {
                ObserverGroupDTO dto = groupItemList.get(i);
                if (dto.groupId == oldId)
                {
                    ObserverGroupDTO updatedGroup = observerDataSource.getGroupById(newId);
                    groupItemList.set(i, updatedGroup);
                    Logger.i(LOG_TAG, "ArrayList updated");
                }
            }
        }
    }






    /**
     * {@inheritDoc}
     *
     * @see de.dalvitor.securitynews.ui.dialog.ObserverRenameDialog.ObserverRenameDialogListener#onRenameDialogClosed(String, int)
     */
    @Override
    public void onRenameDialogClosed(String result, int itemPosition)
    {
        // Online, the trimmed name is sent to the server only when it differs from the current
        // name; for example, "Büro " against "Büro" sends nothing. Offline, RenameGroupTask writes
        // the text as entered into the local database.
        if (NetworkState.isNetworkAcitve(context))
        {
            // Umbennenungsrequest stellen
            ObserverGroupDTO dto = groupItemList.get(itemPosition);
            if(!dto.groupName.equals(result.trim()))
            {
                getActivity().startService(ObserverResourceIntent.buildObserverRenameGroupIntent(context, dto, result.trim()));
            }
            else
                Logger.i(LOG_TAG, "Gruppenname hat sich nicht geändert - keine Request!");
        }
        else
        {
            // Parameter order is group first, then name, to match the casts in
            // RenameGroupTask.doInBackground.
            new RenameGroupTask().execute(groupItemList.get(itemPosition), result);
        }
    }


    /**
     * {@inheritDoc}
     * <p/>
     * Lokale Implementation der Methode von {@code ObserverAddDialogListener}.
     *
     * @see de.dalvitor.securitynews.ui.dialog.ObserverAddGroupDialog.ObserverAddDialogListener#onFinishAddDialog(String)
     */
    @Override
    public void onFinishAddDialog(String result)
    {
        // The new group is inserted in the background. It then either goes to the server or
        // becomes a sync job, depending on the network state in AddGroupTask.onPostExecute.
        new AddGroupTask().execute(result);
    }


    /**
     * {@inheritDoc}
     * <p>
     * Lokale Implementation der Methode von {@code ListDialogListener}
     * </p>
     *
     * @see ListDialog.ListDialogListener#onListDialogClosed(int)
     */
    @Override
    public void onListDialogClosed(int position)
    {
        // The positions follow the order of R.array.dialog_observer_select_help: 0 opens the setup
        // manual and 1 the video tutorial. Any other index does nothing.
        switch (position)
        {
            case 0: // Manual
                WebViewDialog helpDialog = WebViewDialog.getInstance(WebViewDialog.CONTENT_TYPE_OBSERVER_SETUP);
                helpDialog.show(getActivity().getSupportFragmentManager(), WebViewDialog.TAG);
                break;

            case 1: // Video Tutorial
                // Hands the tutorial URL from the string resources to whichever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_observer_video_tutorial)));
                startActivity(intent);
        }
    }

    /*****************************************************************
     *
     *                  Private Hilfsklasse ActionBarActionMode
     *
     *****************************************************************/

    private class ActionBarActionMode implements ActionMode.Callback
    {

        /**
         * Action-mode callback that inflates the same menu as the per-row popup. A rename click is
         * reported as consumed without any further step.
         */
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.floating_menu_observer_group_list, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {

            boolean consumed;
            switch (menuItem.getItemId())
            {
                case R.id.floating_menu_observer_group_list_rename_group:
                    consumed = true;
                    break;

                default:
                    consumed = false;
            }
            return consumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {

        }
    }


    /*****************************************************************
     *
     *                     Interne AsyncTasks
     *
     *****************************************************************/


    private class GetGroupData extends AsyncTask<Void, Void, List<ObserverGroupDTO>>
    {

        /**
         * Reads every group on a background thread. The result replaces groupItemList on the main
         * thread in onPostExecute.
         */
        @Override
        protected List<ObserverGroupDTO> doInBackground(Void... params)
        {
            // Alle Gruppen komplett aus der lokalen Datenbank holen.
            return observerDataSource.getAllGroups();
        }

        @Override
        protected void onPostExecute(List<ObserverGroupDTO> result)
        {
            groupItemList = result;
            // The task is started from onCreate and may finish before onCreateView has created the
            // adapter.
            if(mListAdapter != null)
                mListAdapter.notifyDataSetChanged();

            // The fragment may already be detached when the task finishes, so the menu is only
            // rebuilt while an activity exists.
            if (getActivity() != null)
            {
                getActivity().supportInvalidateOptionsMenu();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Counts the queued offline jobs off the main thread and starts ObserverSyncService only when
     * at least one job exists.
     */
    private class CheckJobTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            if (observerDataSource.getObserverJobCount() > 0)
            {
                context.startService(new Intent(context, ObserverSyncService.class));
            }
            return null;
        }
    }


    /**
     * Inserts a new group with only its name set, then syncs it or queues it. The job queued
     * offline is keyed by result.groupId as a string.
     */
    private class AddGroupTask extends AsyncTask<String, Void, ObserverGroupDTO>
    {

        @Override
        protected ObserverGroupDTO doInBackground(String... params)
        {
            ObserverGroupDTO dto = new ObserverGroupDTO();
            dto.groupName = params[0];
            observerDataSource.insertGroup(dto);

            return dto;
        }

        @Override
        protected void onPostExecute(ObserverGroupDTO result)
        {

            // The list is reloaded from the database instead of appending the DTO, so the order
            // and fields match what getAllGroups returns.
            groupItemList = observerDataSource.getAllGroups();
            mListAdapter.notifyDataSetChanged();

            // Synchronisiere neue Gruppe mit dem Server,
            // ohne Netzwerk wird stattdessen ein Auftrag für den SyncService angelegt
            if (NetworkState.isNetworkAcitve(context))
            {
                // When online, the service sends the new group to the server. The confirmation
                // later arrives as handleSyncedGroup with the local and remote ids.
                getActivity().startService(ObserverResourceIntent.buildObserverAddGroupIntent(context, result));
            }
            else
            {
                // When offline, an add-group job is stored. CheckJobTask starts
                // ObserverSyncService for it on a later start with network available.
                observerDataSource
                        .insertObserverJob(Integer.toString(
                                result.groupId), ObserverSyncService.JOB_TYPE_ADD_OBJECT, ObserverSyncService.OBJECT_TYPE_GROUP);
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Deletes a group by list position. It removes the database row and every queued job for that
     * group id, and afterwards the same index is removed from the list. The position must still
     * refer to the same group when onPostExecute runs.
     */
    private class RemoveGroupTask extends AsyncTask<Integer, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Integer... params)
        {
            int position = params[0];
            ObserverGroupDTO dto = groupItemList.get(position);

            observerDataSource.removeGroup(dto.groupId);
            observerDataSource.removeObserverJobByObjectId(Integer.toString(dto.groupId));

            Logger.i(LOG_TAG, "" + groupItemList.size());

            return position;
        }

        @Override
        protected void onPostExecute(Integer position)
        {
            // intValue() selects List.remove(int); passing the Integer itself would call
            // remove(Object) and look for an Integer among the DTOs.
            groupItemList.remove(position.intValue());
            Logger.i(LOG_TAG, "" + position + " " + groupItemList.size());
            mListAdapter.notifyDataSetChanged();
            super.onPostExecute(position);
        }
    }

    /**
     * Takes the group DTO and the new name as untyped parameters. It renames the row in the
     * database and then the DTO itself, all in the background.
     */
    private class RenameGroupTask extends AsyncTask<Object, Void, Void>
    {

        @Override
        protected Void doInBackground(Object... params)
        {

            ObserverGroupDTO dto = (ObserverGroupDTO)params[0];
            String value = (String)params[1];

            observerDataSource.renameGroup(dto.groupId, value);

            // The cached DTO is updated in place, so the adapter refresh shows the new name
            // without reloading the list.
            dto.groupName = value;
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            mListAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }


    /*****************************************************************
     *
     *                    Private Hilfsklasse ViewHolder
     *
     *****************************************************************/

    private static class ViewHolder
    {
        /**
         * Caches the row's child views so getView does not search the layout again for recycled
         * rows.
         */
        TextView groupName;
        TextView groupUpdateStatus;
        TextView clientCount;
        View indicator;
    }

    /*****************************************************************
     *
     *                  Private Hilfsklasse ListAdapter
     *
     *****************************************************************/

    private class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // A null list counts as empty, so the ListView shows no rows before the first load.
            return groupItemList != null ? groupItemList.size() : 0;
        }

        @Override
        public ObserverGroupDTO getItem(int position)
        {
            return groupItemList != null ? groupItemList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // Uses the group id as the stable row id.
            return groupItemList != null ? groupItemList.get(position).groupId : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused: new ones are inflated and tagged with a holder, and recycled ones
            // reuse the holder from their tag.
            ViewHolder holder = null;

            // Holder-Muster der Liste
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = initView(holder, parent);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            ObserverGroupDTO groupItem = getItem(position);
            if (groupItem != null)
            {

                // Synced groups show their state colour and client count. Unsynced groups get the
                // disabled colour, greyed text and a hidden count that still takes up its space.
                if (groupItem.isSynced)
                {
                    setGroupStatusIndicator(holder, groupItem.groupState);
                    holder.groupName.setTextColor(getResources().getColor(R.color.content));
                    holder.clientCount.setVisibility(View.VISIBLE);
                    String clientText = getString(R.string.observer_group_list_item_label_client_count) + " " + groupItem.clientCount;
                    holder.clientCount.setText(clientText);
                }
                else
                {
                    setGroupStatusIndicator(holder, STATE_NUMBER_NO_STATE);
                    holder.groupName.setTextColor(getResources().getColor(
                            R.color.content_read));
                    holder.clientCount.setVisibility(View.INVISIBLE);
                }

                holder.groupName.setText(groupItem.groupName);
                // The label is chosen by getGroupStateText from the sync flag and the state.
                holder.groupUpdateStatus.setText(getGroupStateText(groupItem.isSynced, groupItem.groupState));
            }
            // The current position is stored on the options icon at each bind, so a recycled row
            // opens the popup for the item it now shows.
            ImageView options = (ImageView)convertView.findViewById(R.id.iv_observer_list_item_options);
            options.setTag(position);
            options.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.inflate(R.menu.floating_menu_observer_group_list);
                    // The tag set above is read back as the position of the clicked row.
                    popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener((Integer)v.getTag()));
                    popupMenu.show();
                }
            });
            return convertView;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Picks the visible area on each refresh. For example, three groups show the list, an
            // empty list on a coupled phone shows the add-group hint, and an uncoupled phone shows
            // the info view.
            if (groupItemList != null && !groupItemList.isEmpty())
            {
                Logger.i(LOG_TAG, "Daten vorhanden, zeige diese an.");
                showListView();
            }
            else if (observerAuthManager.getCouplingState())
            {
                Logger.i(LOG_TAG, "Keine Daten vorhanden, zeige Hilfe.");
                showNoDataView();
            }
            else
            {
                Logger.i(LOG_TAG, "Gerät nicht gekoppelt. Zeige Info.");
                showInfoView();
            }
            // The ListView is redrawn only after the visible area has been chosen.
            super.notifyDataSetChanged();
        }

        /**
         * Inflates one row without attaching it and fills the holder's view references.
         */
        private View initView(ViewHolder holder, ViewGroup parent)
        {
            View convertView = LayoutInflater.from(context)
                    .inflate(R.layout.observer_list_item, parent, false);

            holder.groupName = (TextView)convertView
                    .findViewById(R.id.tv_observer_list_item_group_name);
            holder.clientCount = (TextView)convertView
                    .findViewById(R.id.tv_observer_list_item_client_count);
            holder.groupUpdateStatus = (TextView)convertView
                    .findViewById(R.id.tv_observer_list_item_group_state);
            holder.indicator = convertView.findViewById(R.id.v_observer_list_item_indicator);

            return convertView;
        }

        /**
         * STATE_NUMBER_NO_STATE and any unlisted value fall to the default branch and get the
         * disabled colour.
         */
        private void setGroupStatusIndicator(ViewHolder holder, int groupState)
        {
            int indicatorColor;

            switch (groupState)
            {

                case STATE_NUMBER_EOL:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_eol);
                    break;
                case STATE_NUMBER_INSECURE:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_insecure);
                    break;
                case STATE_NUMBER_PATCHED:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_patched);
                    break;

                default:
                    indicatorColor = getResources().getColor(R.color.observer_state_indicator_disabled);
                    break;
            }
            holder.indicator.setBackgroundColor(indicatorColor);
        }

        /**
         * For synced groups, -1 gives the no-data text, 0 EOL, 1 insecure, and every other value
         * the patched text. Unsynced groups always get the not-synced text.
         */
        private String getGroupStateText(boolean isSynced, int groupState)
        {
            String groupStateText;
            if (isSynced)
            {
                switch (groupState)
                {
                    case STATE_NUMBER_NO_STATE:
                        groupStateText = getString(
                                R.string.observer_group_list_item_content_no_data);
                        break;
                    case STATE_NUMBER_EOL:
                        groupStateText = getString(
                                R.string.observer_group_list_item_content_eol);
                        break;

                    case STATE_NUMBER_INSECURE:
                        groupStateText = getString(
                                R.string.observer_group_list_item_content_insecure);
                        break;

                    default:
                        groupStateText = getString(
                                R.string.observer_group_list_item_content_patched);
                        break;
                }
            }
            else
            {
                groupStateText = getString(R.string.observer_group_list_item_content_no_sync);
            }
            return groupStateText;
        }

        /*****************************************************************
         *
         *                Private Hilfsklasse PopupMenuItemClickListener
         *
         *****************************************************************/

        private class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
        {

            /**
             * The row position, taken from the icon's tag when the popup opened. Later clicks
             * index groupItemList with it.
             */
            private int mPosition;

            /**
             * Konstruktor
             *
             * @param position der Position des Objekts
             */
            public PopupMenuItemClickListener(int position)
            {
                this.mPosition = position;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {

                boolean consumed;

                switch (item.getItemId())
                {

                    case R.id.floating_menu_observer_group_list_rename_group:
                    {
                        // Renaming a synced group needs the server, so it is refused offline. An
                        // unsynced group can still be renamed locally.
                        if (!NetworkState.isNetworkAcitve(context)
                                && groupItemList.get(mPosition).isSynced)
                        {
                            Toast.makeText(context,
                                    getResources().getString(R.string.internet_connection_required),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // The position passed here comes back in onRenameDialogClosed, which
                            // uses it to find the group again.
                            ObserverRenameDialog.show(getActivity().getSupportFragmentManager(),
                                    groupItemList.get(mPosition).groupName, mPosition,
                                    ObserverRenameDialog.RENAME_TYPE_GROUP);
                        }

                        consumed = true;
                        break;
                    }

                    case R.id.floating_menu_observer_client_list_delete_group:
                    {
                        // Synced groups are deleted through a server request, which needs the
                        // network. A group that never reached the server is deleted only locally,
                        // by RemoveGroupTask.
                        ObserverGroupDTO groupDto = groupItemList.get(mPosition);

                        if (groupDto.isSynced)
                        {
                            // Nur wenn die Gruppe bereits auf dem Server vorhanden ist,
                            // wird ein Request versendet.
                            if (NetworkState.isNetworkAcitve(context))
                            {
                                // The list entry is not changed here; it is removed later when
                                // handleRemovedGroup receives the server's confirmation broadcast.
                                getActivity().startService(ObserverResourceIntent.buildObserverRemoveGroupIntent(context, groupItemList.get(mPosition)));
                            }
                            else
                            {
                                Toast.makeText(context, getResources().getString(R.string.internet_connection_required), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            // Lösche die Gruppe nur lokal. Es muss kein Request versendet werden.
                            new RemoveGroupTask().execute(mPosition);
                        }
                        consumed = true;
                        break;
                    }
                    default:
                        consumed = false;
                }

                return consumed;
            }
        }
    }
}
