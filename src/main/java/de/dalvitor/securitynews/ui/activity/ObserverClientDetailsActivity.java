/*
 * Shows one client's product list and security summary, both read from a local database off the UI
 * thread. onCreate finds the views and wires the click handlers and three broadcast receivers. It
 * then reads the client's provider id from the intent and runs GetClientTask, whose results fill
 * the shared fields mClient, mClientProducts and mSystemOverview and feed both the summary
 * counters and the expandable list adapter. The receivers rerun the task or retitle the toolbar
 * when a broadcast concerns this client, and onDestroy unregisters them. The summary boxes scroll
 * the list to a partition, which assumes the products are ordered insecure first, then eol, then
 * patched.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.dto.observer.ObserverClientProductDTO;
import de.dalvitor.securitynews.dto.observer.SystemOverviewDTO;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ScanResultBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.ui.dialog.ObserverClientHelpDialog;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.List;

/**
 * Shows the product list and the security summary of a single observer
 * client.
 */
public class ObserverClientDetailsActivity extends ToolbarActivity implements
		HttpConstants {

	/**
	 * The simple class name, used as the log tag and as a prefix that keeps this activity's intent
	 * extra keys apart from those of other classes.
	 */
	private static final String LOG_TAG = ObserverClientDetailsActivity.class
			.getSimpleName();

	protected static final String INTENT_TAG_CLIENT_OBJ = LOG_TAG + "clientObj";
	/**
	 * Callers must put the provider id under this key. Without it, GetClientTask never looks up a
	 * client, and the list and summary stay empty.
	 */
	public static final String INTENT_KEY_CLIENT_ID = LOG_TAG + "clientProvId"; // provider
																				// id
																				// to
																				// query
																				// db
	public static final String INTENT_KEY_CLIENT_NAME = LOG_TAG + "clientName";

	/**
	 * All three receivers are created and registered in initReceiver and unregistered in
	 * onDestroy, so they live exactly as long as this activity.
	 */
	private ClientBroadcastReceiver mClientBroadcastReceiver;
	private ScanResultBroadcastReceiver mScanResultBroadcastReceiver;
	private ObserverAccountBroadcastReceiver mAccountBroadcastReceiver;

	private ObserverDataSource mObserverDataSource;

	/**
	 * Taken from the intent and never changed afterwards. Broadcast handlers compare against it to
	 * ignore events that belong to other clients.
	 */
	private String mClientProviderId;
	private String mClientName;
	/**
	 * Only kept so that up-navigation can hand the group back to the parent screen.
	 */
	private String mGroupName;

	/**
	 * Written by GetClientTask on a background thread and by handleClientDataChanged. It stays
	 * null until the first lookup succeeds.
	 */
	private ObserverClientDTO mClient;
	/**
	 * Backing list for ProductListAdapter. It is replaced only in onPostExecute, and null means
	 * nothing has loaded yet, which gives an empty list.
	 */
	private List<ObserverClientProductDTO> mClientProducts;
	/**
	 * Counts and timestamps behind the summary header and the partition jumps. The click handlers
	 * do nothing while it is null.
	 */
	private SystemOverviewDTO mSystemOverview;

	private ExpandableListView mProductList;
	/**
	 * Created lazily on the first finished GetClientTask and reused after that. Later loads only
	 * notify it.
	 */
	private ProductListAdapter mProductListAdapter;

	/* TextView */
	private TextView mCountTotal;
	private TextView mCountPatched;
	private TextView mCountInsecure;
	private TextView mCountEol;
	private TextView mLastChange;

	/**
	 * Reads INTENT_KEY_CLIENT_ID and INTENT_KEY_CLIENT_NAME from the intent
	 * and loads the client.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views are looked up after the base class sets the content view, and initViews must
		// run before initListener because the listeners look up their containers by id.
		super.onCreate(savedInstanceState);

		mObserverDataSource = new ObserverDataSource(mContext);
		Intent i = getIntent();
		initViews();

		initListener();
		initReceiver();

		/* Get extra(s) from intent */
		if (i.getExtras() != null) {
			// When the intent has no extras, mClientProviderId stays null and the task returns
			// whatever product list is already held (initially null).
			Bundle b = getIntent().getExtras();
			mClientProviderId = b.getString(INTENT_KEY_CLIENT_ID);
			mClientName = i.getStringExtra(INTENT_KEY_CLIENT_NAME);
			// save group name, used for navigating up
			mGroupName = getIntent().getExtras().getString(ObserverFragment.INTENT_TAG_GROUP_NAME);
		}
		// Runs after the receivers are registered, so a broadcast that arrives during the first
		// load is already observed.
		new GetClientTask().execute();

		// set up up-button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Uses the passed-in name until a load or a rename broadcast sets the stored client name
		// as the title.
		setToolbarTitle(mClientName != null ? mClientName : "");
	}

	/**
	 * Wires the three summary boxes to scroll the product list to the start of their partition.
	 * Each position is a group index, which matches the list's flat position only while no group
	 * above it is expanded.
	 */
	private void initListener() {
		LinearLayout containerPatched = (LinearLayout) findViewById(R.id.ll_observer_client_summary_container_patched);
		containerPatched.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Patched products come after all insecure and eol ones. For example, with
				// countInsecure 2 and countEol 1 the jump goes to position 3.
				if (mSystemOverview != null) {
					// go to 'patched'-list partition
					int goToPosition = mSystemOverview.countEol
							+ mSystemOverview.countInsecure;
					Logger.i(LOG_TAG, "goTo: " + goToPosition);
					// Keeps the target inside the list. With countTotal 3, countInsecure 2 and
					// countEol 1, the computed position 3 is clamped to 2.
					if (goToPosition > mSystemOverview.countTotal - 1) {
						goToPosition = mSystemOverview.countTotal - 1; // clamp
																		// to
																		// last
																		// position
					}
					mProductList.setSelection(goToPosition);
					Logger.i(LOG_TAG,
							"first: " + mProductList.getFirstVisiblePosition());
				}
			}
		});

		LinearLayout containerEol = (LinearLayout) findViewById(R.id.ll_observer_client_summary_container_eol);
		containerEol.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The jump is skipped when there are no eol products. The eol partition starts
				// right after the insecure ones.
				if (mSystemOverview != null
						&& mSystemOverview.countEol > 0) {
					// go to first position of 'eol'-list partition
					int goToPosition = mSystemOverview.countInsecure;
					Logger.i(LOG_TAG, "goTo: " + goToPosition);
					if (goToPosition > mSystemOverview.countTotal - 1) {
						goToPosition = mSystemOverview.countTotal - 1; // clamp
																		// to
																		// last
																		// position
					}
					mProductList.setSelection(goToPosition);
					Logger.i(LOG_TAG,
							"first: " + mProductList.getFirstVisiblePosition());
				}
			}
		});

		LinearLayout containerInsecure = (LinearLayout) findViewById(R.id.ll_observer_client_summary_container_insecure);
		containerInsecure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Insecure products head the list, so their partition always starts at position 0.
				if (mSystemOverview != null
						&& mSystemOverview.countInsecure > 0) {
					// go to first position
					int goToPosition = 0;
					Logger.i(LOG_TAG, "goTo: " + goToPosition);
					mProductList.setSelection(goToPosition);
					Logger.i(LOG_TAG,
							"first: " + mProductList.getFirstVisiblePosition());
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.optn_menu_observer_client_details,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the three handled items. Anything else goes to the superclass.
		boolean retvalue = false;
		switch (item.getItemId()) {
		case R.id.menu_observer_refresh_client:
			// Asks the background service to rescan this client. The new result comes back later
			// through the scan-result receiver, which reloads the screen.
			startService(ObserverResourceIntent.buildObserverRefreshScanIntent(
					mContext, mClient));
			Toast.makeText(
					mContext,
					getString(R.string.toast_observer_client_details_refresh_client),
					Toast.LENGTH_SHORT).show();
			retvalue = true;
			break;
		case R.id.menu_observer_show_help:
			FragmentManager fm = getSupportFragmentManager();
			ObserverClientHelpDialog observerClientHelpDialog = new ObserverClientHelpDialog();
			observerClientHelpDialog.show(fm, "dialog_observer_client_help");
			retvalue = true;
			break;
		case android.R.id.home:
            // Builds the parent activity's intent and adds the client's group id and group name,
            // so the parent can reopen that group. An empty name is sent when none was passed in.
            // No extras are added before the client has loaded.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (mClient != null) {
                upIntent.putExtra(ObserverFragment.INTENT_TAG_GROUP_ID, mClient.groupId);
                upIntent.putExtra(ObserverFragment.INTENT_TAG_GROUP_NAME,
                        mGroupName != null ? mGroupName : "");
            }
            NavUtils.navigateUpTo(this, upIntent);
			retvalue = true;
			break;
		default:
			retvalue = super.onOptionsItemSelected(item);
			break;
		}
		return retvalue;
	}

	@Override
	protected void onDestroy() {
		// All three receivers were registered in onCreate, so each unregister call has a matching
		// registration.
		unregisterReceiver(mClientBroadcastReceiver);
		unregisterReceiver(mScanResultBroadcastReceiver);
		unregisterReceiver(mAccountBroadcastReceiver);
		super.onDestroy();
	}

	private void initReceiver() {

		/* ClientBroadcast, observes data fetch events/errors */
		mClientBroadcastReceiver = new ClientBroadcastReceiver() {

			@Override
			public void handleClientDataChanged(String provId, int groupId) {
				Logger.i(LOG_TAG, null);
				// Data changes of other clients are ignored.
				if (provId == null || !provId.equals(mClientProviderId)) {
					return;
				}
				mClient = mObserverDataSource.getClientById(provId);
				setToolbarTitle(mClient.clientName);
				mProductListAdapter.notifyDataSetChanged();
			}

			@Override
			public void handleError(ObserverClientDTO receivedClient,
					int errorCode) {
				// handle only cases where affected client equals this client
				if (receivedClient != null
						&& receivedClient.clientId != null
						&& receivedClient.clientId.equals(mClient.clientId)) {
					switch (errorCode) {
					case HTTP_STATUS_CODE_TOO_MANY_REQUESTS: // HTTP 429 Too Many Requests
						Toast.makeText(
								mContext,
								getString(R.string.observer_client_too_many_requests),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void handleRemovedClient(String provId, int groupId) {
			}

			@Override
			public void handleClientRenamed(String provId,
					String updatedClientName) {
				Logger.i(LOG_TAG, null);
				// Only the toolbar title changes here. mClient keeps its old name until the next
				// reload.
				if (mClient.providerIdentifer.equals(provId)) {
					setToolbarTitle(updatedClientName);
				}
			}
		};
		registerReceiver(mClientBroadcastReceiver,
				ClientBroadcastReceiver.INTENT_FILTER_ALL_ACTIONS);

		/* Get updates on scan complete */
		mScanResultBroadcastReceiver = new ScanResultBroadcastReceiver() {

			@Override
			public void handleReceivedClientScanResult(int clientId) {
				Utilities
						.logInfo(
								LOG_TAG,
								"~~>ScanResultBroadcast<~~ handleClientScanResult(): "
										+ "client-Id: " + mClient.clientId
										+ " machine: " + clientId);
				// A finished scan of this client reruns GetClientTask, which refreshes the
				// products, the summary counters and the list.
				if (mClient.clientId == clientId) {
					// refresh
					new GetClientTask().execute();
				}
			}

			@Override
			public void handleReceivedLatestScans(int[] clientIds) {
				Utilities.logInfo(LOG_TAG,
						"~~>ScanResultBroadcast<~~ handleLatestScans()");
				// Each matching id is forwarded to the single-client handler, so an id that
				// appears twice in the array starts two reloads.
				for (int i = 0; i < clientIds.length; i++) {
					if (clientIds[i] == mClient.clientId) {
						mScanResultBroadcastReceiver
								.handleReceivedClientScanResult(clientIds[i]);
					}
				}
			}
		};
		registerReceiver(mScanResultBroadcastReceiver,
				ScanResultBroadcastReceiver.INTENT_FILTER_SCANRESULT_BROADCAST);

		/* Receive observer account related messages */
		mAccountBroadcastReceiver = new ObserverAccountBroadcastReceiver() {

			@Override
			public void handleDeviceAdded() {
			}

			@Override
			public void handleDeviceRemoved() {
				// The main activity is opened once the device is gone, because this client's data
				// no longer applies.
				Logger.i(LOG_TAG);
				// return to main activity
				Intent intent = new Intent(mContext,
						AndroidSecurityNewsActivity.class);
				startActivity(intent);
			}

			@Override
			public void handleAccountError(int errorCode) {
				Logger.i(LOG_TAG);
				// An invalid token shows a long toast. Other account error codes are ignored.
				switch (errorCode) {
				case ACCOUNT_ERROR_INVALID_TOKEN:
					Toast.makeText(
							mContext,
							getString(R.string.observer_device_error),
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
		registerReceiver(mAccountBroadcastReceiver,
				ObserverAccountBroadcastReceiver.INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST);
	}

	private void initViews() {
		/* Product list */
		mProductList = (ExpandableListView) findViewById(R.id.product_list);

		mCountTotal = (TextView) findViewById(R.id.tv_observer_client_summary_count_total);
		mCountPatched = (TextView) findViewById(R.id.tv_observer_client_summary_count_patched);
		mCountInsecure = (TextView) findViewById(R.id.tv_observer_client_summary_count_insecure);
		mCountEol = (TextView) findViewById(R.id.tv_observer_client_summary_count_eol);

		mLastChange = (TextView) findViewById(R.id.tv_observer_client_summary_last_change);
	}

	/**
	 * Must only be called once mSystemOverview is set. A lastChange of 0 means no change was
	 * recorded, so the last full scan time is shown instead.
	 */
	private void setSummaryStats() {
		mLastChange
				.setText(getString(R.string.label_observer_client_details_last_change)
						+ " "
						+ Utilities
								.TimestampToDateString(
										mSystemOverview.lastChange == 0 ? mSystemOverview.lastFullScan
												: mSystemOverview.lastChange,
										false));
		// The four counters come straight from the overview object and are not checked against
		// each other.
		mCountInsecure.setText(Integer.toString(mSystemOverview.countInsecure));
		mCountPatched.setText(Integer.toString(mSystemOverview.countPatched));
		mCountEol.setText(Integer.toString(mSystemOverview.countEol));
		mCountTotal.setText(Integer.toString(mSystemOverview.countTotal));
	}

	@Override
	public int getToolbarResourceId() {
		return R.id.tb_observer_client_details;
	}

	@Override
	public int getActivityLayoutResourceId() {
		return R.layout.activity_observer_client_details;
	}

	/**
	 * Loads client, products and system overview from the database off the
	 * UI thread.
	 */
	private class GetClientTask extends AsyncTask<Void, Void, List<ObserverClientProductDTO>> {

		/**
		 * Runs off the UI thread. It looks the client up by provider id, then loads its products
		 * and overview by the numeric client id. If no client is found, the current product list
		 * is returned unchanged.
		 */
		@Override
		protected List<ObserverClientProductDTO> doInBackground(Void... params) {
			// The products are handed to onPostExecute, so the adapter's list changes only on the UI
			// thread, right before it is notified.
			List<ObserverClientProductDTO> products = mClientProducts;
			if (mClientProviderId != null) {
				// find the pertinent client in db
				mClient = mObserverDataSource.getClientById(mClientProviderId);
			}
			// get products...
			if (mClient != null) {
				products = mObserverDataSource
						.getProductsByClientId(mClient.clientId);
				mSystemOverview = mObserverDataSource
						.getSystemOverviewByClientId(mClient.clientId);
			}

			return products;
		}

		@Override
		protected void onPostExecute(List<ObserverClientProductDTO> result) {
			// The product list is swapped here on the UI thread, right before the adapter is
			// notified, so the list view never sees a size change without a notification.
			mClientProducts = result;
			if (mSystemOverview != null) {
				setSummaryStats();
			}
			// The adapter is attached only after the first load completes, so the list shows
			// nothing before that.
			if (mProductListAdapter == null) {
				mProductListAdapter = new ProductListAdapter();
				mProductList.setAdapter(mProductListAdapter);
			}
			mProductListAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/** For Caching Group View Holder */
	private static class ViewHolderGroup {
		/**
		 * Cached handles for one group row, kept in the row's tag so a recycled row skips the view
		 * lookups.
		 */
		TextView groupTitle;
		View productStatus;
		View stateIndicatorTop;
		View stateIndicatorMid;
		View stateIndicatorBot;
	}

	/** For Caching Child View Holder */
	private static class ViewHolder {
		/**
		 * Handles for the single child row of a product. They are looked up again each time the
		 * row is bound.
		 */
		private TextView productVersion;
		private TextView productVendorPage;
		private TextView productLastScan;
		private View dividerTitle;
		private View dividerLastUpdate;
	}

	private class ProductListAdapter extends BaseExpandableListAdapter {
		/**
		 * The literal text "null" in a product field marks it as absent, which hides the matching
		 * row and divider.
		 */
		private static final String NO_CONTENT_AVAILABLE = "null";
		private LayoutInflater mLayoutInflator;
		/**
		 * The enabled indicator gets weight 0.2 and each disabled one 0.4, so one enabled plus two
		 * disabled add up to 1.0 across the three views.
		 */
		private final LinearLayout.LayoutParams INDICATOR_ENABLED = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
		private final LinearLayout.LayoutParams INDICATOR_DISABLED = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
		/**
		 * Colours are read once per adapter instead of on every bind.
		 */
		private final int INDICATOR_COLOR_DISABLED;
		private final int INDICATOR_COLOR_INSECURE;
		private final int INDICATOR_COLOR_EOL;
		private final int INDICATOR_COLOR_PATCHED;

		public ProductListAdapter() {
			super();
			this.mLayoutInflator = LayoutInflater.from(mContext);

			// The 1-pixel top and bottom margins separate the three stacked indicator views.
			INDICATOR_ENABLED.setMargins(0, 1, 0, 1);
			INDICATOR_DISABLED.setMargins(0, 1, 0, 1);

			INDICATOR_COLOR_DISABLED = getResources().getColor(
					R.color.observer_state_indicator_disabled);
			INDICATOR_COLOR_INSECURE = getResources().getColor(
					R.color.observer_state_indicator_insecure);
			INDICATOR_COLOR_EOL = getResources().getColor(
					R.color.observer_state_indicator_eol);
			INDICATOR_COLOR_PATCHED = getResources().getColor(
					R.color.observer_state_indicator_patched);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows only show details and cannot be selected. Their vendor link stays
			// clickable through Linkify.
			return false;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions and change whenever the list reloads, so they are declared
			// unstable.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			ViewHolderGroup groupHolder;
			// Inflates and caches the holder only for new rows. Recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = mLayoutInflator.inflate(
						R.layout.observer_client_details_productlist_group_item,
						parent, false);

				// find all child views, cache handles
				groupHolder = new ViewHolderGroup();

				groupHolder.groupTitle = (TextView) convertView
						.findViewById(R.id.group_title);
				groupHolder.productStatus = convertView
						.findViewById(R.id.product_status);
				groupHolder.stateIndicatorTop = convertView
						.findViewById(R.id.v_observer_state_indicator_top);
				groupHolder.stateIndicatorMid = convertView
						.findViewById(R.id.v_observer_state_indicator_mid);
				groupHolder.stateIndicatorBot = convertView
						.findViewById(R.id.v_observer_state_indicator_bot);

				convertView.setTag(groupHolder);
			} else {
				groupHolder = (ViewHolderGroup) convertView.getTag();
			}
			ObserverClientProductDTO dto = (ObserverClientProductDTO) getGroup(groupPosition);

			// State 1 is shown red, state 0 orange, and any other value green.
			groupHolder.groupTitle.setText(dto.productName);

			// state 1: insecure, state 0: eol, otherwise patched
			groupHolder.productStatus
					.setBackgroundColor(getResources()
							.getColor(
									dto.stateNumber == 1 ? R.color.red
											: (dto.stateNumber == 0 ? R.color.orange
													: R.color.green)));

			// Has to run on every bind because recycled rows still hold the previous product's
			// indicator layout and colours.
			setIndicatorState(groupHolder, dto.stateNumber);
			return convertView;
		}

		/**
		 * Highlights exactly one of three stacked indicators: top for state 1, middle for state 0,
		 * bottom for state 2. Any other state leaves the row's previous layout and colours
		 * untouched.
		 */
		private void setIndicatorState(ViewHolderGroup groupHolder, int state) {
			switch (state) {
			case 0:
				/* Enable 'EOL'-indicator */
				groupHolder.stateIndicatorTop.setLayoutParams(INDICATOR_DISABLED);
				groupHolder.stateIndicatorMid.setLayoutParams(INDICATOR_ENABLED);
				groupHolder.stateIndicatorBot
						.setLayoutParams(INDICATOR_DISABLED);

				groupHolder.stateIndicatorTop
						.setBackgroundColor(INDICATOR_COLOR_DISABLED);
				groupHolder.stateIndicatorMid
						.setBackgroundColor(INDICATOR_COLOR_EOL);
				groupHolder.stateIndicatorBot
						.setBackgroundColor(INDICATOR_COLOR_DISABLED);
				break;
			case 1:
				/* Enable 'INSECURE'-indicator */
				groupHolder.stateIndicatorTop.setLayoutParams(INDICATOR_ENABLED);
				groupHolder.stateIndicatorMid
						.setLayoutParams(INDICATOR_DISABLED);
				groupHolder.stateIndicatorBot
						.setLayoutParams(INDICATOR_DISABLED);

				groupHolder.stateIndicatorTop
						.setBackgroundColor(INDICATOR_COLOR_INSECURE);
				groupHolder.stateIndicatorMid
						.setBackgroundColor(INDICATOR_COLOR_DISABLED);
				groupHolder.stateIndicatorBot
						.setBackgroundColor(INDICATOR_COLOR_DISABLED);
				break;
			case 2:
				/* Enable 'PATCHED'-indicator */
				groupHolder.stateIndicatorTop
						.setLayoutParams(INDICATOR_DISABLED);
				groupHolder.stateIndicatorMid
						.setLayoutParams(INDICATOR_DISABLED);
				groupHolder.stateIndicatorBot.setLayoutParams(INDICATOR_ENABLED);

				groupHolder.stateIndicatorTop
						.setBackgroundColor(INDICATOR_COLOR_DISABLED);
				groupHolder.stateIndicatorMid
						.setBackgroundColor(INDICATOR_COLOR_DISABLED);
				groupHolder.stateIndicatorBot
						.setBackgroundColor(INDICATOR_COLOR_PATCHED);
				break;
			default:
				break;
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are simply positions, in line with hasStableIds returning false.
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			// one group per product, none while products are not loaded
			return mClientProducts == null ? 0 : mClientProducts.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// return the client product from array @ groupPosition
			return mClientProducts != null ? mClientProducts
					.get(groupPosition) : null;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {

			ViewHolder holder;
			View v = view;

			if (v == null) {
				v = mLayoutInflator
						.inflate(
								R.layout.observer_client_details_productlist_child_item,
								parent, false);
			}
			// A row without a tag gets a fresh holder. The holder is not stored back, so the
			// lookups below repeat on every bind.
			holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
			}

			final ObserverClientProductDTO productItem = (ObserverClientProductDTO) getChild(
					groupPosition, childPosition);

			holder.productVersion = (TextView) v
					.findViewById(R.id.product_version);
			holder.productVendorPage = (TextView) v
					.findViewById(R.id.product_vendor_product_page);
			holder.productLastScan = (TextView) v
					.findViewById(R.id.product_last_scan);

			holder.dividerTitle = v.findViewById(R.id.divider_product_title);
			holder.dividerLastUpdate = v.findViewById(R.id.divider_product_last_update);

			// The light typeface is applied on every bind so that recycled rows look the same as
			// newly inflated ones.
			holder.productVersion.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
			holder.productLastScan.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
			holder.productVendorPage.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

			// The version row and its divider are hidden together when there is no version.
			// Otherwise the version is shown after the localized "version" label.
			if (!productItem.version.equals(NO_CONTENT_AVAILABLE)) {
				holder.productVersion.setVisibility(View.VISIBLE);
				holder.dividerTitle.setVisibility(View.VISIBLE);
				holder.productVersion.setText(getString(R.string.version)
						+ " " + productItem.version);
			} else {
				holder.productVersion.setVisibility(View.GONE);
				holder.dividerTitle.setVisibility(View.GONE);
			}

			// Every product shows the time it was last scanned, formatted by Utilities.
			holder.productLastScan.setText("aktualisiert am"
					+ " "
					+ Utilities
							.TimestampToDateString(
									productItem.lastScanOfProgram, false));

			// The vendor page row and the divider above it appear only when a page is given.
			// Linkify.ALL makes any web address, email address, phone number or map address in the
			// text clickable.
			if (!productItem.vendorProductPage
					.equals(NO_CONTENT_AVAILABLE)) {
				holder.productVendorPage.setVisibility(View.VISIBLE);
				holder.dividerLastUpdate.setVisibility(View.VISIBLE);
				holder.productVendorPage
						.setText(productItem.vendorProductPage);
				Linkify.addLinks(holder.productVendorPage,
						Linkify.ALL);
			} else {
				holder.productVendorPage.setVisibility(View.GONE);
				holder.dividerLastUpdate.setVisibility(View.GONE);
			}
			return v;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// always return the client product from array
			return mClientProducts.get(groupPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// always inflate exactly one child view per group view
			return 1;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// A child's id is its group's position, which is unique because each group has only
			// one child.
			return groupPosition;
		}
	}
}
