/*
 * Lists three barometer categories below a header row. Each row has a bar weighted by the
 * category's average and a trend icon summed over the enabled barometers. onStart loads the list
 * and the averages from BarometerDataSource and registers a receiver that reloads both when the
 * barometer service reports success; onStop unregisters it. onResume starts the service when the
 * last pull is more than an hour old or the stored structure version differs, and swipe-to-refresh
 * starts it on demand. Tapping a category opens its details screen, and the help menu entry shows
 * an info dialog.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.BarometerDataSource;
import de.dalvitor.securitynews.dto.BarometerDTO;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.net.broadcastreceiver.DSBroadcastReceiver;
import de.dalvitor.securitynews.net.resources.BarometerResource;
import de.dalvitor.securitynews.ui.activity.BarometerCategoryDetailsActivity;
import de.dalvitor.securitynews.ui.dialog.InfoDialog;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.Date;
import java.util.List;

public class BarometerFragment extends Fragment {

    private static final String LOG_TAG = BarometerFragment.class.getSimpleName();

    public static final long BARO_PULL_INTERVAL = AlarmManager.INTERVAL_HOUR;

    public static final String BAROMETER_CAT_ID = LOG_TAG + "catid";

    /**
     * Holds the structure version the last pull was made for, compared with currentVersion in
     * onResume.
     */
    private static final String PREF_BARO_DB_VERSION = "baroDBVersionChanged";
    /**
     * Holds the time in milliseconds when onResume last started a pull, not the time of the last
     * successful one.
     */
    public static final String PREF_BARO_PULL_PENDING = "baroPullPending";

    public static final String BAROMETER_ITEM_SELECTED = "barometerItemSelected";

    private BarometerDataSource mBarometerDataHelper;
    private ListView mBarometerList;
    private BarometerAdapter mBaroAdapter;
    private Context mContext;
    private List<BarometerDTO> mBarometerDataList;
    private Intent mUpdateProgressBar;
    /**
     * Averages for categories 1 to 3, stored at indexes 0 to 2. The adapter uses each one as the
     * layout weight of that row's bar.
     */
    private float[] mBbarometerAverage;
    private DSBroadcastReceiver mReceiver;
    private SwipeRefreshLayout mSwipeLayout;

    public interface OnItemSelectedListener {
        void onItemSelected(String selectedId, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_barometer, container, false);
        mBarometerList = (ListView) v.findViewById(R.id.barometer_list);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(
                R.color.ifis_violet,
                R.color.ifis_blue_dark,
                R.color.ifis_blue_light,
                R.color.ifis_grey_dark);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
        DrawerCounterManager cm = DrawerCounterManager.getInstance(mContext.getApplicationContext());
        // Opening this screen clears the drawer counter stored under the barometer title.
        cm.removeCounter(getString(R.string.title_barometer));
    }

    @Override
    public void onStart() {
        super.onStart();
        mUpdateProgressBar = new Intent("de.dalvitor.securitynews.UPDATE_PROGRESSBAR");
        mBaroAdapter = new BarometerAdapter();
        mBarometerDataHelper = new BarometerDataSource(mContext);
        mBbarometerAverage = new float[3];
        // The list, the averages and the adapter are rebuilt on every start, so returning to the
        // screen shows the currently stored data.
        mBarometerDataList = mBarometerDataHelper.getEnabledBarometers();

        // Prozentualle Verteilung der einzelnen Kategorien
        for (int i = 0; i < 3; i++) {
            // Category IDs start at 1, so index i holds the average of category i + 1.
            mBbarometerAverage[i] = mBarometerDataHelper.getBarometerCatAverage(i + 1);
        }

        mBarometerList.setAdapter(mBaroAdapter);
        mReceiver = new DSBroadcastReceiver() {
            @Override
            public void onSuccess(int count) {
                Utilities.logInfo(LOG_TAG, Integer.toString(count) + " Barometerdaten empfangen.");
                // A fresh data source reads what the service just stored. The list and the
                // averages are replaced before notifyDataSetChanged, so the redrawn rows use the
                // new values.
                BarometerDataSource localHelper = new BarometerDataSource(mContext);
                mBarometerDataList = localHelper.getEnabledBarometers();
                Utilities.logInfo(LOG_TAG, "Daten in BaroListe: " + mBarometerDataList.size());
                // Neue Durchschnitte
                for (int i = 0; i < 3; i++) {
                    mBbarometerAverage[i] = localHelper.getBarometerCatAverage(i + 1);
                }
                mBaroAdapter.notifyDataSetChanged();

                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onError(int error, String errorMessage) {
                // The swipe spinner is stopped on error as well as on success, so a failed refresh
                // does not leave it running.
                mSwipeLayout.setRefreshing(false);
                Utilities.logError(LOG_TAG, error + ":" + errorMessage);
            }
        };

        // Registered here and unregistered in onStop, so broadcasts sent while the fragment is
        // stopped are not received.
        getActivity().registerReceiver(mReceiver, BarometerResource.INTENT_FILTER);

        mBarometerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailActivity = new Intent(getActivity(),
                        BarometerCategoryDetailsActivity.class); // Aufruf der Detailansicht der gewählten Kategorie
                // Position 0 is the header, which isEnabled keeps from being clicked. Row 1
                // therefore sends category index 0, and row 3 sends 2.
                detailActivity.putExtra(BAROMETER_CAT_ID, position - 1);
                startActivity(detailActivity);
            }
        });

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks the service for data newer than the last stored barometer timestamp, tagged
                // with a caller label.
                getActivity().startService(BarometerResource.buildBarometerIntent(mContext, mBarometerDataHelper.getLastBaroTS(), "user:list"));
            }

        });

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Raising this number forces one pull on the next resume, because the stored value no
        // longer matches it.
        int currentVersion = 6;

        // Stündlich oder bei Änderung der Struktur wird ein Pull veranlasst
        final boolean isVersionDifferent = sp.getInt(PREF_BARO_DB_VERSION, 0) != currentVersion;
        // Example: after a pull at 10:00, a resume at 10:40 starts no pull and a resume at 11:01
        // starts one, unless the version differs. On first run the stored time and version default
        // to 0, so a pull always starts.
        if (new Date().getTime() > sp.getLong(PREF_BARO_PULL_PENDING, 0) + BARO_PULL_INTERVAL ||
                isVersionDifferent) {
            if (isVersionDifferent) {
                sp.edit().putInt(PREF_BARO_DB_VERSION, currentVersion).commit();
            }
            // The timestamp is written before the service is started. A pull that later fails
            // therefore still waits a full interval before onResume tries again.
            sp.edit().putLong(PREF_BARO_PULL_PENDING, new Date().getTime()).commit();

            // Daten auf eventuelle Änderungen untersuchen
            getActivity().startService(BarometerResource.buildBarometerIntent(mContext, mBarometerDataHelper.getLastBaroTS(), LOG_TAG + "OnResume"));
        }
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already in the menu, so only this fragment's entries remain after
        // inflating.
        menu.clear();
        inflater.inflate(R.menu.optn_menu_baro, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {

            case R.id.menu_help:
                BarometerInfoDialog info = new BarometerInfoDialog();
                info.show(getActivity().getSupportFragmentManager(), BarometerInfoDialog.TAG);
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }


    private static class ViewHolder {
        private TextView subTilte;
        private LinearLayout barChart;
        private ImageView trendIcon;
    }

    /**
     * Always reports four rows: the header at position 0 and one row for each category at
     * positions 1 to 3, however many barometers the list holds.
     */
    private class BarometerAdapter extends BaseAdapter {
        private static final int ITEM_COUNT = 4;
        private static final int ITEM_TYPE_HEADER = 0;
        private static final int ITEM_TYPE_BAROMETER_ITEM = 1;
        private static final int ITEM_POS_HEADER = 0;
        private static final int VIEW_TYPE_COUNT = 2;

        private LayoutInflater inflater;

        public BarometerAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return ITEM_COUNT;
        }

        @Override
        public Object getItem(int position) {
                return mBarometerDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == ITEM_POS_HEADER){
                return ITEM_TYPE_HEADER;
            }
            return ITEM_TYPE_BAROMETER_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public boolean isEnabled(int position) {
            // The header row is not clickable, so onItemClick only ever sees positions 1 to 3.
            return position != ITEM_POS_HEADER;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (position == ITEM_POS_HEADER) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.header_list_item, null);
                    TextView tv = (TextView) convertView.findViewById(R.id.tv_header_list_item);
                    tv.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
                    // For the header the tag holds the TextView itself, while category rows hold a
                    // ViewHolder. getView uses this difference to tell recycled views apart.
                    convertView.setTag(tv);
                }
                ((TextView) convertView.getTag()).setText(getString(R.string.barometer_header_text));
            } else {
                int index = position - 1;
                // index + 1 turns the row index back into the 1-based category ID that
                // calculateBaroTrend compares with catID.
                int trend = calculateBaroTrend(index +1 , mBarometerDataList);

                ViewHolder viewHolder;
                // A recycled header view carries a TextView tag. It is replaced by a newly
                // inflated category row rather than cast to ViewHolder.
                if (convertView == null || convertView.getTag() instanceof TextView) {
                    convertView = inflater.inflate(R.layout.barometer_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.barChart = (LinearLayout) convertView.findViewById(R.id.ll_barometer_item_barchart_red);
                    viewHolder.subTilte = (TextView) convertView.findViewById(R.id.tv_barometer_item_title);
                    viewHolder.trendIcon = (ImageView) convertView.findViewById(R.id.iv_barometer_item_chart_trend);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Width 0 with the average as weight lets LinearLayout size the bar from its
                // weight. An average of 0 or below hides the bar and skips the animation.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mBbarometerAverage[index]);
                viewHolder.barChart.setLayoutParams(param);
                if (mBbarometerAverage[index] <= 0) {
                    viewHolder.barChart.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.barChart.setVisibility(View.VISIBLE);
                    animate(viewHolder.barChart);
                }

                int trendResource;
                // The icon follows the sign of the summed trend. The error code is negative, so it
                // selects trend_down, but the icon is then hidden in that case.
                if(trend < 0) {
                    trendResource = R.drawable.trend_down;
                } else if(trend == 0){
                    trendResource = R.drawable.trend_even;
                } else {
                    trendResource = R.drawable.trend_up;
                }

                viewHolder.trendIcon.setImageResource(trendResource);
                // As on the details screen, -4711 (no valid data) shows no trend.
                viewHolder.trendIcon.setVisibility(trend == Utilities.MAGIC_ERROR_CODE ? View.INVISIBLE : View.VISIBLE);

                String subtitle;
                    // Index 2 and any higher index use the third category label.
                    if (index == 0) {
                        subtitle = getString(R.string.barometer_cat_1);
                    } else if (index == 1) {
                        subtitle = getString(R.string.barometer_cat_2);
                    } else {
                        subtitle = getString(R.string.barometer_cat_3);
                    }

                viewHolder.subTilte.setText(subtitle);

            }
            return convertView;
        }

        private void animate(LinearLayout layout) {

            // Starts the slide animation each time a visible bar is bound in getView, so it also
            // runs when a row is redrawn after a data change.
            layout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.barometer_slide_out));
        }
    }

    /**
     * Sums the trend values of the barometers in the given category that are enabled, not timed
     * out and have a valid trend. Example: trends 1, 1 and -1 in category 2 sum to 1, which shows
     * as trend_up. When no item counts, the error code is returned and the icon is hidden.
     */
    private static int calculateBaroTrend(int index, List<BarometerDTO> barometerList) {
        int distr = 0; // Summe der Bewertungen
        int cnt = 0; // Anzahl der verrechneten Items

        for (int i = 0; i < barometerList.size(); i++) {
            BarometerDTO baro = barometerList.get(i);
            if (baro.catID == index && baro.trend != Utilities.MAGIC_ERROR_CODE && baro.enabled != 0 && baro.timed_out != 1) {
                cnt++;
                distr += baro.trend;
            }
        }
        if (cnt == 0) {
            distr = Utilities.MAGIC_ERROR_CODE; // Keine gültigen Daten für diese Kategorie
        }
        return distr;
    }

    /**
     * Shown from the help menu entry. It overrides getContentView and getSubTitle to supply the
     * barometer info layout and the barometer title.
     */
    public static class BarometerInfoDialog extends InfoDialog {
        @Override
        public int getContentView() {
            return R.layout.layout_dialog_info_barometer;
        }

        @Override
        public String getSubTitle() {
            return getString(R.string.title_barometer);
        }
    }
}
