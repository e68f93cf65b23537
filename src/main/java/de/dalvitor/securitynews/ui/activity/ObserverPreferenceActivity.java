/*
 * Shows a two-row settings list for coupling the app with an observer account: a disabled header
 * row and one row whose texts and button reflect the coupling state. That state is cached in
 * isDeviceAdded. It is read in onCreate and read again whenever the account broadcast receiver
 * reports a device added or removed, after which the adapter is told to redraw. The row's button
 * needs a network connection. It then either opens a confirmation dialog for uncoupling, only
 * while no sync is running, or starts the pairing activity. The receiver is registered in onCreate
 * and unregistered in onDestroy, so it listens for the activity's whole lifetime.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.net.util.NetworkState;
import de.dalvitor.securitynews.ui.dialog.ObserverRemoveDeviceDialog;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

public class ObserverPreferenceActivity extends ToolbarActivity {

    private static final String LOG_TAG = ObserverPreferenceActivity.class.getSimpleName();

    private SharedPreferences preferences;
    /**
     * Coupling state that getView renders; it is assigned only in onCreate and in the two receiver
     * callbacks, so returning from the pairing activity changes the row only once a device-added
     * broadcast arrives.
     */
    private boolean isDeviceAdded;
    private ListView listView;
    private ObserverPrefAdapter listAdapter;
    private ObserverAccountBroadcastReceiver accountBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        listView = (ListView) findViewById(R.id.listview);
        isDeviceAdded = new ObserverAuthManager(preferences).getCouplingState();
        listAdapter = new ObserverPrefAdapter();
        listView.setAdapter(listAdapter);

        // Each state callback rereads the coupling state rather than assuming it from the event,
        // then calls notifyDataSetChanged so the account row is rebound with the new text.
        accountBroadcastReceiver = new ObserverAccountBroadcastReceiver() {

            @Override
            public void handleDeviceRemoved() {
                Utilities.logInfo(LOG_TAG, "~~>ObserverAccountBroadcastReceiver<~~ handleDeviceRemoved()");

                isDeviceAdded = new ObserverAuthManager(mContext).getCouplingState();
                listAdapter.notifyDataSetChanged();
                Toast.makeText(mContext, getString(R.string.toast_observerpreference_msg_coupling_disabled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void handleDeviceAdded() {
                Utilities.logInfo(LOG_TAG, "~~>ObserverAccountBroadcastReceiver<~~ handleDeviceAdded()");

                isDeviceAdded = new ObserverAuthManager(mContext).getCouplingState();
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void handleAccountError(int errno) {

                // Only ACCOUNT_ERROR_COMMON_ERROR produces feedback; any other error code is
                // ignored without a message.
                switch (errno) {
                    // connection error
                    case ACCOUNT_ERROR_COMMON_ERROR:
                        Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        break;
                }

            }

        };
        // Registered here and released in onDestroy, so broadcasts also reach this screen while it
        // is in the background and the row is already current when it returns.
        registerReceiver(accountBroadcastReceiver, ObserverAccountBroadcastReceiver.INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getString(R.string.preferences_title) + ": " + getString(R.string.title_observer));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guards the case where onCreate did not get as far as creating the receiver;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if (accountBroadcastReceiver != null) {
            unregisterReceiver(accountBroadcastReceiver);
        }
    }

    @Override
    public int getToolbarResourceId() {
        return R.id.tb_observer_preference;
    }

    @Override
    public int getActivityLayoutResourceId() {
        return R.layout.activity_observer_preference;
    }

    @Override
    public boolean showFooter() {
        return false;
    }

    /**
     * Only starts the removal service; it does not change isDeviceAdded, so the row switches to
     * the uncoupled text when handleDeviceRemoved runs.
     */
    public void doObserverRemoveDeviceDialogPositive() {
        startService(ObserverResourceIntent.buildRemoveDeviceIntent(mContext));
    }

    /**
     * Holds the three views of the account row in the row's tag, so a recycled row is rebound
     * without repeating the findViewById lookups.
     */
    private static class ViewHolderDeviceAdded {
        TextView title;
        TextView subTitle;
        Button deleteDevice;
    }

    /**
     * A fixed two-position list with no backing data objects: position 0 is the header, every
     * other position is the account row, and the row content is derived only from isDeviceAdded.
     */
    private class ObserverPrefAdapter extends BaseAdapter {

        private static final int SEPERATOR_POS_ACCOUNT = 0;

        private static final int ITEM_TYPE_SEPERATOR = 0;
        private static final int ITEM_TYPE_ACCOUNT_ITEM = 1;

        /**
         * getItemViewType must return values from 0 to this count minus 1, because ListView
         * recycles views per type; the two types here are 0 and 1.
         */
        private static final int COUNT_VIEW_TYPE = 2;
        private static final int COUNT_LIST_ITEMS = 2;

        @Override
        public int getViewTypeCount() {
            return COUNT_VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            int type;

            // Example: position 0 gives ITEM_TYPE_SEPERATOR and position 1 falls to the default,
            // ITEM_TYPE_ACCOUNT_ITEM; with COUNT_LIST_ITEMS at 2 no other position occurs.
            switch (position) {
                case SEPERATOR_POS_ACCOUNT:
                    type = ITEM_TYPE_SEPERATOR;
                    break;
                default:
                    type = ITEM_TYPE_ACCOUNT_ITEM;
                    break;
            }

            return type;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean result;

            // The header row returns false, so it cannot be clicked or selected; only the account
            // row is enabled.
            switch (position) {
                case SEPERATOR_POS_ACCOUNT:
                    result = false;
                    break;
                default:
                    result = true;
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return COUNT_LIST_ITEMS;
        }

        @Override
        public Object getItem(int position) {
            // No data objects back the rows, so there is nothing to return here or to use as an
            // id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final int type = getItemViewType(pos);

            TextView seperatorTitle;
            ViewHolderDeviceAdded deviceAddedHolder;

            switch (type) {
                case ITEM_TYPE_SEPERATOR:
                    // Because view types are separated, a recycled convertView here always comes
                    // from the separator layout, so its tag is the title TextView stored below.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(
                                R.layout.pref_list_seperator_item, null);
                        seperatorTitle = (TextView) convertView
                                .findViewById(R.id.tv_pref_list_seperator_item_title);
                        convertView.setTag(seperatorTitle);
                    } else {
                        seperatorTitle = (TextView) convertView.getTag();
                    }

                    switch (pos) {
                        case SEPERATOR_POS_ACCOUNT:
                            seperatorTitle.setText(getString(R.string.preferences_observer_seperator_account_title));
                            break;
                    }
                    break;
                case ITEM_TYPE_ACCOUNT_ITEM:
                    // A recycled convertView for this type carries the ViewHolderDeviceAdded set
                    // in its tag on first inflation.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(
                                R.layout.observer_pref_list_item_account, null);
                        deviceAddedHolder = new ViewHolderDeviceAdded();
                        deviceAddedHolder.title = (TextView) convertView
                                .findViewById(R.id.tv_observer_account_device_list_item_title);
                        deviceAddedHolder.subTitle = (TextView) convertView
                                .findViewById(R.id.tv_observer_account_device_list_item_subtitle);
                        deviceAddedHolder.deleteDevice = (Button) convertView
                                .findViewById(R.id.btn_observer_accont_list_item_delete_device);
                        convertView.setTag(deviceAddedHolder);
                    } else {
                        deviceAddedHolder = (ViewHolderDeviceAdded) convertView.getTag();
                    }

                    // Title, subtitle and button label all switch on isDeviceAdded, so a single
                    // notifyDataSetChanged after the flag changes updates all three together.
                    deviceAddedHolder.title.setText("Kopplung "
                            + ((isDeviceAdded) ? "aktiv." : "nicht aktiv."));

                    deviceAddedHolder.subTitle.setText(((isDeviceAdded) ? "Die App ist erfolgreich mit ihrem Account verbunden."
                            : "Die App ist nicht mit ihrem Account verbunden."));
                    deviceAddedHolder.deleteDevice.setText(((isDeviceAdded) ? "Entkoppeln" : "Koppeln"));
                    deviceAddedHolder.title.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
                    deviceAddedHolder.subTitle.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
                    deviceAddedHolder.deleteDevice.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

                    // The listener is replaced on each bind and reads the isDeviceAdded field at
                    // click time, so it follows the latest state even without a rebind.
                    deviceAddedHolder.deleteDevice.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Without a network connection neither branch runs; the user only gets
                            // the connection-required toast.
                            if (NetworkState.isNetworkAcitve(mContext)) {
                                if (isDeviceAdded) {

                                    // removing is only allowed while no sync is running
                                    if (!ObserverResource.isInitProcessing()
                                            && ObserverSyncService.getStatus() == ObserverSyncService.DEAD) {
                                        ObserverRemoveDeviceDialog d = new ObserverRemoveDeviceDialog();
                                        d.show(ObserverPreferenceActivity.this.getSupportFragmentManager(), "dialog_observerremovedevice");
                                    } else {
                                        Toast.makeText(mContext,
                                                "Aktion zur Zeit nicht m\u00f6glich. Datensynchronisation l\u00e4uft.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // When not coupled, the button opens the pairing activity; no
                                    // result is awaited, and the row updates through the receiver.
                                    Intent i = new Intent(ObserverPreferenceActivity.this,
                                            ObserverAddPhoneActivity.class);

                                    ObserverPreferenceActivity.this.startActivity(i);
                                }
                            } else {
                                Toast.makeText(
                                        mContext,
                                        ObserverPreferenceActivity.this.getResources().getString(
                                                R.string.internet_connection_required),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
            }

            return convertView;
        }
    }

}
