/*
 * Drives the Observer screens, the sync service, the data source and the JSON parser under
 * Robolectric, against an HTTP backend that each test starts afresh. The checks cover both the
 * app's own views and database and what the server holds. setUp clears static app state and starts
 * the server. Most tests then pair the phone, through pair() or the add-phone screen, and poll
 * with runUntil for conditions that mix row counts, toasts and server lists. The http and server
 * helpers call the API directly with the phone's key, so each assertion sees the server's state
 * apart from the app's, and the syncService field keeps any service a test started so tearDown can
 * destroy it.
 */
package de.dalvitor.securitynews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dao.SchwachstellenampelDataSource;
import de.dalvitor.securitynews.dao.SecurityNewsDBHelper;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.dto.observer.ScanResultDTO;
import de.dalvitor.securitynews.dto.observer.SystemOverviewDTO;
import de.dalvitor.securitynews.json.ObserverJsonParser;
import de.dalvitor.securitynews.json.SchwachstellenampelJSONParser;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.manager.ObserverProductAlarmManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ScanResultBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.ui.activity.ObserverActivity;
import de.dalvitor.securitynews.ui.activity.ObserverAddPhoneActivity;
import de.dalvitor.securitynews.ui.activity.ObserverClientDetailsActivity;
import de.dalvitor.securitynews.ui.activity.ObserverFragment;
import de.dalvitor.securitynews.ui.activity.ObserverGroupDetailsActivity;
import de.dalvitor.securitynews.ui.activity.ObserverPreferenceActivity;
import de.dalvitor.securitynews.ui.activity.ObserverTourActivity;
import de.dalvitor.securitynews.ui.dialog.ObserverRenameDialog;
import de.dalvitor.securitynews.util.Utilities;

/**
 * Observer jobs J13-J20 against the backend stand-in (account observer / geheim123), on a screen tall
 * enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ObserverTest {

    /**
     * Token fed to the add-phone screen as a scan result; the test expects the screen to reject
     * the short "OTT0001" with a toast and to accept this full-length value.
     */
    private static final String OTT = "OTT0000000000000000000000000000000000001";

    /**
     * Started anew in every setUp and stopped in tearDown, so no test sees another test's groups,
     * machines or device keys.
     */
    private HttpServer server;
    private Application app;
    private ObserverAuthManager auth;
    /**
     * Set only by tests that build ObserverSyncService themselves; it stays null otherwise, which
     * tearDown checks before destroying it.
     */
    private ServiceController<ObserverSyncService> syncService;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Built on the same Robolectric application the activities use, so it reads the coupling
        // state and key that the app stores.
        auth = new ObserverAuthManager(app);
        // Static in the app, so they would keep an earlier test's database and key.
        SecurityNewsDBHelper.destroyInstance();
        ObserverResource.removeHeader();
        // http() does not use this handle; it builds its URLs from the securitynews.server system
        // property.
        server = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // The service is destroyed while the backend still runs, before the header is cleared and
        // the server stops.
        if (syncService != null) {
            syncService.destroy();
        }
        // Cleared here as well as in setUp, so a key from this test cannot stay in the static
        // resource.
        ObserverResource.removeHeader();
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void welcomeViewOpensTourAndSetup() {
        ObserverActivity activity = Robolectric.buildActivity(ObserverActivity.class).setup().get();
        // Runs the posted main-thread work so the welcome layout reflects the empty database
        // before its visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_observer_welcome_root).getVisibility());
        assertEquals(activity.getString(R.string.label_observer_no_data_info),
                ((TextView) activity.findViewById(R.id.tv_observer_welcome_header_text)).getText().toString());

        activity.findViewById(R.id.ll_observer_welcome_item_about).performClick();
        // getNextStartedActivity only returns and removes the recorded intent; Robolectric does
        // not launch it, so the tour is built from that intent by hand.
        Intent tour = shadowOf(app).getNextStartedActivity();
        assertEquals(ObserverTourActivity.class.getName(), tour.getComponent().getClassName());
        // The pager's adapter is expected to hold exactly 5 tour pages.
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ObserverTourActivity.class, tour).setup().get()
                .findViewById(R.id.vp_observer_tour);
        assertEquals(5, pager.getAdapter().getCount());

        // The intent queue is empty again after the tour intent was taken, so the next intent
        // recorded is the one this click starts.
        activity.findViewById(R.id.ll_observer_welcome_item_setup).performClick();
        assertEquals(ObserverAddPhoneActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pairingWithCredentials() throws Exception {
        ObserverAddPhoneActivity activity = Robolectric.buildActivity(ObserverAddPhoneActivity.class).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.et_observer_add_phone_input_password);
        ((EditText) activity.findViewById(R.id.et_observer_add_phone_input_username)).setText("observer");
        password.setText("falsch");
        activity.findViewById(R.id.btn_observer_add_phone_submit_credentials).performClick();
        String wrong = activity.getString(R.string.toast_observer_error_msg_register_device_invalid_credentials);
        // The answer to the wrong password arrives asynchronously, so the test polls for the toast
        // instead of checking it once.
        assertTrue(runUntil(() -> ShadowToast.showedToast(wrong)));
        // A rejected login must leave the phone uncoupled; the second submit below reuses the same
        // screen with the right password.
        assertFalse(auth.getCouplingState());

        password.setText("geheim123");
        activity.findViewById(R.id.btn_observer_add_phone_submit_credentials).performClick();
        // isFinishing alone is not enough; initPullDone also waits until the first download of the
        // account's data ends, so later checks see synced data.
        assertTrue(runUntil(() -> activity.isFinishing() && initPullDone()));
        assertTrue(auth.getCouplingState());
        // http returns the status code first, so a "200" prefix proves the server accepts the key
        // the app stored.
        assertTrue(http("GET", "groups/", auth.getAuthToken(), null).startsWith("200"));
    }

    @Test
    public void pairingWithQrOneTimeToken() throws Exception {
        ObserverAddPhoneActivity activity = Robolectric.buildActivity(ObserverAddPhoneActivity.class).setup().get();
        // Calls the result handler directly with the scanner's request code and a "SCAN_RESULT"
        // extra; the rejection toast is asserted without polling, since the too-short token is
        // refused before any request.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "OTT0001"));
        assertTrue(ShadowToast.showedToast(
                activity.getString(R.string.toast_observeraddphone_error_qr_scan_unacceptable_onetimetoken)));

        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", OTT));
        // Only the full-length token starts the pairing, which ends as with credentials: the
        // screen finishes and the first pull completes.
        assertTrue(runUntil(() -> activity.isFinishing() && initPullDone()));
        assertTrue(http("GET", "groups/", auth.getAuthToken(), null).startsWith("200"));
    }

    @Test
    public void initialSyncFollowsPagesAndListsGroups() throws Exception {
        // Another device of the account adds groups, so the group list spans two pages.
        String portal = "Token " + http("POST", "androiddevices/", "Basic " + Utilities.encodeBase64("observer:geheim123"),
                "{\"reg_id\":\"portal\",\"name\":\" \"}").replaceAll("(?s).*\"key\":\"([^\"]+)\".*", "$1");
        http("POST", "groups/", portal, "{\"name\":\"Lager\"}");
        http("POST", "groups/", portal, "{\"name\":\"Filiale\"}");
        pair();
        ObserverDataSource data = new ObserverDataSource(app);
        // Four groups means the pull followed every page: the two the account already holds plus
        // the two added above; the 3 clients and 3 scans come from the account's existing data.
        assertEquals(4, data.getAllGroups().size());
        assertEquals(3, data.getAllClients().size());
        assertEquals(3, data.getAllScans().size());

        ObserverActivity activity = Robolectric.buildActivity(ObserverActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        // getCount counts adapter items and getChildCount counts laid-out rows; the h1000dp
        // qualifier on the class gives enough height for all four rows.
        assertTrue(runUntil(() -> list.getCount() == 4 && list.getChildCount() == 4));
        // containsAll checks names without relying on row order.
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Büro", "Werkstatt", "Lager", "Filiale")));
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() throws Exception {
        pair();
        ObserverActivity activity = Robolectric.buildActivity(ObserverActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        // Waits for the two groups the account starts with before the menu is used.
        assertTrue(runUntil(() -> list.getChildCount() == 2));

        // clickMenuItem runs the activity's menu handler, which opens the add dialog; dialog()
        // idles the looper so the fragment is attached before its view is read.
        shadowOf(activity).clickMenuItem(R.id.menu_observer_add_group);
        View add = dialog(activity, "dialog_observer_add");
        ((EditText) add.findViewById(R.id.et_dialog_add_group_name)).setText("Lager €");
        add.findViewById(R.id.tv_dialog_positive).performClick();
        String unsynced = activity.getString(R.string.observer_group_list_item_content_no_sync);
        // The row must be there and no row may still show the not-synchronized text, so the local
        // copy has been replaced by the synced group.
        assertTrue(runUntil(() -> server("groups/").contains("\"Lager €\"") && list.getChildCount() == 3
                && AppHost.texts(list).contains("Lager €") && !AppHost.texts(list).contains(unsynced)));

        // options finds the row by its shown text, and clickPopupItem picks the popup entry whose
        // title matches the rename string.
        clickPopupItem(activity, options(list, "Lager €", R.id.iv_observer_list_item_options), R.string.dialog_observer_rename_title);
        View rename = dialog(activity, ObserverRenameDialog.TAG);
        ((EditText) rename.findViewById(R.id.et_dialog_observer_rename)).setText("Lagerhalle");
        rename.findViewById(R.id.tv_dialog_positive).performClick();
        assertTrue(runUntil(() -> server("groups/").contains("\"Lagerhalle\"")
                && AppHost.texts(list).contains("Lagerhalle")));

        clickPopupItem(activity, options(list, "Lagerhalle", R.id.iv_observer_list_item_options), R.string.menu_title_delete);
        // server() reads every page, so the group is really gone from the server and not just
        // moved to another page; the list returns to the two starting rows.
        assertTrue(runUntil(() -> !server("groups/").contains("Lagerhalle") && list.getChildCount() == 2));
    }

    @Test
    public void pcsAreAddedRenamedAndDeleted() throws Exception {
        pair();
        ObserverGroupDetailsActivity activity = groupDetails();
        ListView list = (ListView) activity.findViewById(R.id.client_list);

        shadowOf(activity).clickMenuItem(R.id.menu_add_observer_client);
        // The client dialog uses the same fragment tag as the group dialog, so the same helper
        // finds it.
        View add = dialog(activity, "dialog_observer_add");
        ((EditText) add.findViewById(R.id.et_dialog_add_client_secunia_name)).setText("PC Lager");
        ((EditText) add.findViewById(R.id.et_dialog_add_client_secunia_token_id)).setText("4714");
        ((EditText) add.findViewById(R.id.et_dialog_add_client_secunia_token)).setText("pc-lager");
        add.findViewById(R.id.tv_dialog_positive).performClick();
        // Synced: the row waits for its first scan instead of showing "not synchronized".
        String synced = activity.getString(R.string.observer_group_list_item_label_msg_systemoverview_unavailable);
        // Three rows are the two PCs of the group plus the new one; the waiting-for-scan text
        // shows that the new row has been synced.
        assertTrue(runUntil(() -> server("machines/").contains("\"name\":\"PC Lager\"") && list.getChildCount() == 3
                && AppHost.texts(list).contains(synced)));

        clickPopupItem(activity, options(list, "PC Lager", R.id.iv_observer_group_details_list_item_options), R.string.dialog_observer_rename_title);
        View rename = dialog(activity, ObserverRenameDialog.TAG);
        ((EditText) rename.findViewById(R.id.et_dialog_observer_rename)).setText("PC Lager 2");
        rename.findViewById(R.id.tv_dialog_positive).performClick();
        assertTrue(runUntil(() -> server("machines/").contains("\"name\":\"PC Lager 2\"")
                && AppHost.texts(list).contains("PC Lager 2")));

        clickPopupItem(activity, options(list, "PC Lager 2", R.id.iv_observer_group_details_list_item_options), R.string.menu_title_delete);
        // Checking for "PC Lager" also covers "PC Lager 2", since the second contains the first.
        assertTrue(runUntil(() -> !server("machines/").contains("PC Lager") && list.getChildCount() == 2));
    }

    @Test
    public void pcDetailsShowScanAndRefreshThrottled() throws Exception {
        pair();
        ListView list = (ListView) groupDetails().findViewById(R.id.client_list);
        // Row order is not fixed, so the first row is used if it shows "PC Empfang", else the
        // second.
        int row = AppHost.texts(list.getChildAt(0)).contains("PC Empfang") ? 0 : 1;
        // performItemClick runs the list's item listener, which starts the details screen; the
        // intent is then taken from the application and built into a real activity.
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ObserverClientDetailsActivity activity = Robolectric.buildActivity(ObserverClientDetailsActivity.class, intent)
                .setup().get();
        ExpandableListView products = (ExpandableListView) activity.findViewById(R.id.product_list);
        // Each product is one group row of the expandable list, and this PC has three.
        assertTrue(runUntil(() -> products.getChildCount() == 3));
        assertTrue(AppHost.texts(products).containsAll(Arrays.asList("Firefox", "Java Runtime", "PDF Reader")));
        View product = products.getChildAt(0);
        // Layout check: the product title takes more than half of its row's width.
        assertTrue(product.findViewById(R.id.group_title).getWidth() > product.getWidth() / 2);
        // The summary must show 1 insecure, 1 end-of-life and 1 patched product out of 3.
        assertEquals(Arrays.asList("1", "1", "1", "3"), Arrays.asList(
                text(activity, R.id.tv_observer_client_summary_count_insecure),
                text(activity, R.id.tv_observer_client_summary_count_eol),
                text(activity, R.id.tv_observer_client_summary_count_patched),
                text(activity, R.id.tv_observer_client_summary_count_total)));
        // A data change of a PC in another group leaves this screen on its own PC.
        for (ObserverClientDTO client : new ObserverDataSource(app).getAllClients()) {
            // The broadcast needs the other PC's provider identifier and group id, so they are
            // taken from the local database.
            if ("PC Werkstatt".equals(client.clientName)) {
                ClientBroadcastReceiver.doClientDataChangedBroadcast(app, client.providerIdentifer, client.groupId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The title still names this screen's PC after the broadcast about "PC Werkstatt".
        assertEquals("PC Empfang", activity.getToolbarTitle().getText().toString());

        // Latest scan of machine 1 before the refresh; the wait below ends once the server holds a
        // different one, which proves the refresh reached the server.
        String scan = server("machine/1/scans/latest/");
        shadowOf(activity).clickMenuItem(R.id.menu_observer_refresh_client);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_observer_client_details_refresh_client)));
        assertTrue(runUntil(() -> !server("machine/1/scans/latest/").equals(scan)));

        shadowOf(activity).clickMenuItem(R.id.menu_observer_refresh_client);
        // A second refresh right after the first must be refused with the too-many-requests toast.
        assertTrue(runUntil(() -> ShadowToast.showedToast(activity.getString(R.string.observer_client_too_many_requests))));
    }

    @Test
    public void groupDetailsWithoutGroupTakeClientBroadcasts() {
        // Built without group id or name extras; the broadcasts below must still be handled, and
        // the no-data view must stay visible.
        ObserverGroupDetailsActivity activity = Robolectric.buildActivity(ObserverGroupDetailsActivity.class,
                new Intent(app, ObserverGroupDetailsActivity.class)).setup().get();
        ScanResultBroadcastReceiver.doReceivedClientScanResultBroadcast(app, 1);
        ClientBroadcastReceiver.doClientDataChangedBroadcast(app, "pc", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_observer_group_details_no_data).getVisibility());
    }

    @Test
    public void unpairingRemovesCouplingDataAndServerKey() throws Exception {
        pair();
        // Kept before unpairing, since afterwards the app no longer holds it and the server check
        // at the end needs it.
        String token = auth.getAuthToken();
        ObserverPreferenceActivity activity = Robolectric.buildActivity(ObserverPreferenceActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        unpair(activity);
        assertTrue(runUntil(() -> !auth.getCouplingState() && ShadowToast.showedToast(
                activity.getString(R.string.toast_observerpreference_msg_coupling_disabled))));
        // Once uncoupled, the account list offers "Koppeln" again.
        assertTrue(AppHost.texts(list).contains("Koppeln"));
        ObserverDataSource data = new ObserverDataSource(app);
        assertEquals(0, data.getAllGroups().size() + data.getAllClients().size());
        // After unpairing the data source answers with null scans rather than an empty list.
        assertNull(data.getAllScans());
        // The old key now gets a 401, so unpairing also removed it on the server.
        assertTrue(http("GET", "groups/", token, null).startsWith("401"));
    }

    @Test
    public void invalidTokenAnswerRemovesUnsyncedGroupAndEndsCoupling() throws Exception {
        pair();
        // The phone is removed from the account on the server.
        http("DELETE", "androiddevice/" + ObserverResource.getHashHexString(C2DMessaging.getRegistrationId(app), "SHA-1")
                + "/", auth.getAuthToken(), null);
        ObserverActivity activity = Robolectric.buildActivity(ObserverActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        // The cached groups still show, since the app has not yet learned that its key is gone.
        assertTrue(runUntil(() -> list.getChildCount() == 2));
        shadowOf(activity).clickMenuItem(R.id.menu_observer_add_group);
        View add = dialog(activity, "dialog_observer_add");
        ((EditText) add.findViewById(R.id.et_dialog_add_group_name)).setText("Lager");
        add.findViewById(R.id.tv_dialog_positive).performClick();
        // The failed add shows the device error, and the new unsynced group leaves the list, which
        // returns to two rows.
        assertTrue(runUntil(() -> ShadowToast.showedToast(activity.getString(R.string.observer_device_error))
                && list.getChildCount() == 2));
        ObserverDataSource data = new ObserverDataSource(app);
        assertEquals(2, data.getAllGroups().size());
        // No job for the failed add stays queued, so nothing is replayed later.
        assertEquals(0, data.getObserverJobCount());

        unpair(Robolectric.buildActivity(ObserverPreferenceActivity.class).setup().get());
        // Unpairing still works after the key was lost and empties the local groups.
        assertTrue(runUntil(() -> !auth.getCouplingState() && data.getAllGroups().isEmpty()));
    }

    @Test
    public void offlineGroupIsReplayedWhenNetworkReturns() throws Exception {
        pair();
        ObserverActivity activity = Robolectric.buildActivity(ObserverActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        assertTrue(runUntil(() -> list.getChildCount() == 2));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline part.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connectivity, so the add is only stored
        // locally.
        shadowOf(cm).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.menu_observer_add_group);
        View add = dialog(activity, "dialog_observer_add");
        ((EditText) add.findViewById(R.id.et_dialog_add_group_name)).setText("Lager");
        add.findViewById(R.id.tv_dialog_positive).performClick();
        ObserverDataSource data = new ObserverDataSource(app);
        String unsynced = activity.getString(R.string.observer_group_list_item_content_no_sync);
        // Offline, the add becomes one queued job and the row shows the not-synchronized text.
        assertTrue(runUntil(() -> data.getObserverJobCount() == 1 && AppHost.texts(list).contains(unsynced)));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The app reacts to this broadcast by asking for the sync service; Robolectric only
        // records such a request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runUntil(() -> {
            // Called on every poll, because the service request shows up only after the broadcast
            // is handled; once taken, the service is built and runs the queued job.
            takeSyncService();
            return data.getObserverJobCount() == 0 && server("groups/").contains("\"Lager\"")
                    && !AppHost.texts(list).contains(unsynced);
        }));
    }

    @Test
    public void syncServiceDropsJobsWhoseClientOrGroupIsGone() throws Exception {
        ObserverDataSource data = new ObserverDataSource(app);
        // These jobs point at a client and a group that exist nowhere in the database.
        data.insertObserverJob("pc-entfernt", ObserverSyncService.JOB_TYPE_ADD_OBJECT, ObserverSyncService.OBJECT_TYPE_CLIENT);
        data.insertObserverJob("-7", ObserverSyncService.JOB_TYPE_ADD_OBJECT, ObserverSyncService.OBJECT_TYPE_GROUP);
        // startCommand(0, 1) passes no flags and start id 1; the test expects both jobs dropped
        // and the service stopped by itself.
        syncService = Robolectric.buildService(ObserverSyncService.class).create().startCommand(0, 1);
        assertTrue(runUntil(() -> data.getObserverJobCount() == 0 && shadowOf(syncService.get()).isStoppedBySelf()));
    }

    @Test
    public void productAlarmCheckPassesOverProductsNewToTheAmpel() throws Exception {
        pair();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String ampel = ObserverProductAlarmManager.AMPEL_TEST_STRING;
        // The stored copy comes from the manager's test string as is.
        new SchwachstellenampelDataSource(app).insertSchwachstellenampel(
                new SchwachstellenampelJSONParser().parseAmpel(ampel, app, prefs));
        // The received copy renames "Safari" to "Safari 7", so it holds a product the stored copy
        // lacks; the test has no assertion and passes when the check runs without throwing.
        new ObserverProductAlarmManager(app).startReceivedAmpelCheck(
                new SchwachstellenampelJSONParser().parseAmpel(ampel.replace("Safari", "Safari 7"), app, prefs));
    }

    @Test
    public void groupWithEndOfLifePcBeforeCurrentPcIsEndOfLife() {
        ObserverDataSource data = new ObserverDataSource(app);
        ObserverGroupDTO group = new ObserverGroupDTO();
        group.groupId = 1;
        group.groupName = "Büro";
        data.insertReceivedGroups(new ArrayList<>(Arrays.asList(group)));
        ArrayList<ObserverClientDTO> clients = new ArrayList<>();
        ArrayList<ScanResultDTO> scans = new ArrayList<>();
        // Builds two PCs in group 1, with client, scan and machine ids 1 and 2.
        for (int id = 1; id <= 2; id++) {
            ObserverClientDTO client = new ObserverClientDTO();
            client.clientId = id;
            // For id 1 this gives {"id":"4711","token":"pc"}, and for id 2 "4712".
            client.providerIdentifer = "{\"id\":\"471" + id + "\",\"token\":\"pc\"}";
            client.clientName = "PC " + id;
            client.provider = 1;
            client.groupId = 1;
            clients.add(client);
            ScanResultDTO scan = new ScanResultDTO();
            scan.id = id;
            scan.machine = id;
            scan.dataRetrieved = "";
            scan.systemOverview = new SystemOverviewDTO();
            // The first PC has one end-of-life product, the second is fully patched.
            scan.systemOverview.countEol = id == 1 ? 1 : 0;
            scan.systemOverview.countPatched = id == 1 ? 0 : 1;
            scan.systemOverview.countTotal = 1;
            scans.add(scan);
        }
        data.insertReceivedClients(clients);
        data.insertScans(scans);
        // Group state is end-of-life both by id and in the full list, although the second PC is
        // fully patched.
        assertEquals(ObserverGroupDTO.STATE_NUMBER_EOL, data.getGroupById(1).groupState);
        assertEquals(ObserverGroupDTO.STATE_NUMBER_EOL, data.getAllGroups().get(0).groupState);
    }

    @Test
    public void jsonParserReportsMalformedInput() {
        // numEOL holds a word instead of a number, and the second result has only a product name,
        // so both getters below must throw.
        ObserverJsonParser parser = new ObserverJsonParser("{\"systemOverview\":{\"numInsecure\":2,\"numEOL\":\"viele\","
                + "\"lastFullScan\":1,\"numTotal\":5,\"numPatched\":3},\"scanResults\":[{\"productName\":\"Editor\","
                + "\"version\":\"1.0\",\"stateNumber\":2,\"lastScanOfProgram\":1,\"vendorProductPage\":\"null\","
                + "\"paths\":[]},{\"productName\":\"Browser\"}]}");
        assertThrows(JSONException.class, parser::getSystemOverview);
        assertThrows(JSONException.class, parser::getClientProducts);
        // Input that is not JSON at all must also end in a JSONException.
        assertThrows(JSONException.class, new ObserverJsonParser("kein JSON")::getClientProducts);
        // Without an "id" field the result is still a two-element array, and both entries are
        // null.
        assertArrayEquals(new String[2], ObserverJsonParser.getTokenAndId("{\"token\":\"pc-lager\"}"));
    }

    @Test
    public void scanKeepsOverviewThroughParcelAndLocalGroupsSortLast() {
        ScanResultDTO scan = new ScanResultDTO();
        scan.systemOverview = new SystemOverviewDTO();
        scan.systemOverview.countEol = 2;
        Parcel parcel = Parcel.obtain();
        // The read below must start where the write began, so the position is reset to 0 first.
        scan.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(2, ScanResultDTO.CREATOR.createFromParcel(parcel).systemOverview.countEol);
        // Returns the parcel to Android's pool after its single use.
        parcel.recycle();

        ObserverGroupDTO server = new ObserverGroupDTO();
        server.groupId = 3;
        ObserverGroupDTO local = new ObserverGroupDTO();
        // A negative id marks a group that exists only on the phone.
        local.groupId = -1;
        List<ObserverGroupDTO> groups = new ArrayList<>(Arrays.asList(server, local));
        Collections.sort(groups);
        // Sorting puts the server group (id 3) before the local one (id -1), even though the local
        // one came last already.
        assertEquals(Arrays.asList(server, local), groups);
    }

    private static boolean runUntil(Callable<Boolean> condition) throws Exception {
        // Every wait in this class passes the same limit of 30000 to AppHost.runUntil.
        return AppHost.runUntil(condition, 30000);
    }

    /** Pairs as the add-phone screen does with user and password, until the initial pull is done. */
    private void pair() throws Exception {
        // Sends the add-device request straight to the service, with the same basic auth header
        // the add-phone screen builds.
        app.startService(ObserverResourceIntent.buildAddDeviceToServerIntent(app,
                "Basic " + Utilities.encodeBase64("observer:geheim123")));
        assertTrue(runUntil(this::initPullDone));
    }

    private boolean initPullDone() {
        // Both must hold: no init request is running, and the init-pull flag is false; a missing
        // flag reads as true, so it counts as not done.
        return !ObserverResource.isInitProcessing() && !PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(ObserverFragment.PREF_KEY_INIT_PULL, true);
    }

    /** The details of group "Büro" (server id 1) once its two PCs are listed. */
    private ObserverGroupDetailsActivity groupDetails() throws Exception {
        // Opens the group with server id 1, named "Büro", and waits for its two PCs to be laid
        // out.
        Intent intent = new Intent(app, ObserverGroupDetailsActivity.class)
                .putExtra(ObserverFragment.INTENT_TAG_GROUP_ID, 1)
                .putExtra(ObserverFragment.INTENT_TAG_GROUP_NAME, "Büro");
        ObserverGroupDetailsActivity activity = Robolectric.buildActivity(ObserverGroupDetailsActivity.class, intent)
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.client_list);
        assertTrue(runUntil(() -> list.getChildCount() == 2));
        return activity;
    }

    private static void unpair(ObserverPreferenceActivity activity) {
        // Lays out the preference list first, so its rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The second row holds the unpair button; the label check stops the test from pressing
        // some other row's button.
        TextView button = (TextView) list.getChildAt(1).findViewById(R.id.btn_observer_accont_list_item_delete_device);
        assertEquals("Entkoppeln", button.getText().toString());
        button.performClick();
        // Unpairing takes effect only after this confirmation dialog.
        dialog(activity, "dialog_observerremovedevice").findViewById(R.id.tv_dialog_positive).performClick();
    }

    /** Starts the sync service the app asked for and keeps it, so it can be destroyed as the system would. */
    private void takeSyncService() {
        // Peeking leaves the intent queued; it is removed only when it targets the sync service,
        // so other started services stay recorded.
        Intent intent = shadowOf(app).peekNextStartedService();
        if (intent != null && ObserverSyncService.class.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(app).getNextStartedService();
            // Kept in the field so tearDown destroys it.
            syncService = Robolectric.buildService(ObserverSyncService.class, intent).create().startCommand(0, 1);
        }
    }

    private static View dialog(FragmentActivity activity, String tag) {
        // Idling commits the pending fragment transaction, so the dialog can be found by its tag;
        // an unknown tag ends in a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The options button of the shown list row that holds the text. */
    private static View options(ListView list, String text, int optionsId) {
        // Only laid-out rows are searched; a row off screen counts as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i).findViewById(optionsId);
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Opens the row's popup menu and picks the entry with the title. */
    private static void clickPopupItem(Activity activity, View anchor, int title) {
        anchor.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup opens in its own window, which is taken to be the newest view in the window
        // manager's list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (activity.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // Uses the position as the id too, which the popup's handler receives as it is.
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no popup entry " + activity.getString(title));
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** All pages of an Observer list on the server, as seen with the phone's key. */
    private String server(String path) throws IOException {
        StringBuilder pages = new StringBuilder();
        String page;
        int i = 1;
        // Asks for ?page=1, 2 and so on: with two pages, page 1 links "next" to an http URL, so
        // the loop goes on, and page 2 does not, so it stops. The result joins all pages, status
        // codes included.
        do {
            page = http("GET", path + "?page=" + i++, auth.getAuthToken(), null);
            pages.append(page);
        } while (page.contains("\"next\":\"http"));
        return pages.toString();
    }

    /** Calls the stand-in's Observer API directly; returns the status and the body. */
    private static String http(String method, String path, String authorization, String body) throws IOException {
        // Every call goes under /isik/ on the base URL from the system property.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("securitynews.server")
                + "/isik/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            // Output must be enabled before the stream is opened; writing the body makes it a
            // request with content.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // At 400 and above the body is in the error stream, which can be null when there is no
        // body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the whole stream one token; an empty stream gives no token, and
        // the body is then "".
        Scanner scanner = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8")
                .useDelimiter("\\A");
        // Gives the status, a space and the body, e.g. "401 {...}", which callers check with
        // startsWith.
        return status + " " + (scanner.hasNext() ? scanner.next() : "");
    }
}
