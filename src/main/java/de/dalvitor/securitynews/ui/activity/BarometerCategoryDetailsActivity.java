/*
 * Shows the barometers of one category as a list of bar-chart rows and opens a detail screen for a
 * tapped row. Each time the activity starts, it reads the category id from the launching intent,
 * attaches an empty adapter and starts GetBaroTask. GetBaroTask loads the category's barometers
 * from BarometerDataSource off the UI thread, swaps the result into barometerDataList and tells
 * the adapter to redraw. BarometerAdapter and the item click listener both read barometerDataList
 * at the moment they run, so they see the current list. A tapped row's BarometerDTO is handed to
 * BarometerDetailsActivity under the BARO_ITEM key.
 */
package de.dalvitor.securitynews.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import de.dalvitor.securitynews.ui.fragment.BarometerFragment;
import de.dalvitor.securitynews.util.Category;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BarometerCategoryDetailsActivity extends ToolbarActivity {

    @SuppressWarnings("unused")
	private static final String LOG_TAG = BarometerCategoryDetailsActivity.class.getSimpleName();

    /**
     * Intent extra key under which a tapped BarometerDTO is handed to BarometerDetailsActivity,
     * which reads it back with this same constant.
     */
    public static final String BARO_ITEM = BarometerDetailsActivity.class.getSimpleName() + "baroItem";

    private ListView barometerList;

    private BarometerDataSource barometerDataHelper;

    private BarometerAdapter baroAdapter;

    /**
     * Starts empty on each onStart and is replaced as a whole by GetBaroTask.onPostExecute; the
     * adapter and the click listener index into it by list position.
     */
    private ArrayList<BarometerDTO> barometerDataList;
    /**
     * Category id taken from the intent extra; it only changes when that extra is present.
     */
    private int catId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All setup happens here rather than in onCreate, so the list, data source, adapter and
     * loading task are rebuilt each time the activity becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();

        barometerList = (ListView) this.findViewById(R.id.barometer_cat_details_list);
        // A fresh empty list makes the adapter report 0 rows until the task finishes, so no row
        // can be tapped before data exists.
        barometerDataList = new ArrayList<BarometerDTO>();
        barometerDataHelper = new BarometerDataSource(mContext);

        Intent intent = getIntent();
        baroAdapter = new BarometerAdapter();
        barometerList.setAdapter(baroAdapter);

        // Without the category extra no loading task runs and the list stays empty.
        if (intent.hasExtra(BarometerFragment.BAROMETER_CAT_ID)) {
            catId = intent.getIntExtra(BarometerFragment.BAROMETER_CAT_ID, 0);
            // The data source is queried with catId + 1, so an intent value of 0 loads category 1
            // and a value of 2 loads category 3.
            new GetBaroTask().execute(catId + 1);
        }

        barometerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BarometerCategoryDetailsActivity.this, BarometerDetailsActivity.class);
                // The item is looked up at tap time, so the position maps into the list the task
                // delivered; putting the DTO into the intent requires it to be Parcelable or
                // Serializable.
                intent.putExtra(BARO_ITEM, barometerDataList.get(position));
                BarometerCategoryDetailsActivity.this.startActivity(intent);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Picks the title by comparing catId with Category.CATEGORY_BARO_CAT_EINS and
        // CATEGORY_BARO_CAT_ZWEI; any other value gets the third category title.
        setToolbarTitle(catId == Category.CATEGORY_BARO_CAT_EINS ? getString(R.string.barometer_cat_1) : catId == Category.CATEGORY_BARO_CAT_ZWEI ? getString(R.string.barometer_cat_2) : getString(R.string.barometer_cat_3));
    }

    /**
     * Builds one of three cancelable info dialogs keyed by id 0, 1 or 2, each with its own title
     * and text, and Linkify turns the web URLs in the text into tappable links; any other id
     * returns null, so no dialog is created for it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(this, R.style.dialog);
        // The content view must be set before findViewById, because dialog_content only exists
        // inside layout_dialog.
        dialog.setContentView(R.layout.layout_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView content = (TextView) dialog.findViewById(R.id.dialog_content);

        switch (id) {
            case 0:
                dialog.setTitle(R.string.dialog_cat1_title);
                content.setText(R.string.dialog_baro_cat1_content);
                Linkify.addLinks(content, Linkify.WEB_URLS);
                break;
            case 1:
                dialog.setTitle(R.string.dialog_cat2_title);
                content.setText(R.string.dialog_baro_cat2_content);
                Linkify.addLinks(content, Linkify.WEB_URLS);
                break;
            case 2:
                dialog.setTitle(R.string.dialog_cat3_title);
                content.setText(R.string.dialog_baro_cat3_content);
                Linkify.addLinks(content, Linkify.WEB_URLS);
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // The up arrow is routed through onBackPressed rather than the finish call in
        // BaseActivity; returning true marks the event as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getToolbarResourceId() {
        return R.id.tb_barometer_category_details;
    }

    @Override
    public int getActivityLayoutResourceId() {
        return R.layout.layout_barometer_category_details;
    }
    
    /**
     * Binds rows from barometerDataList; the null checks let getCount, getItem and getItemId
     * report an empty list if the field is null.
     */
    private class BarometerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return barometerDataList != null ? barometerDataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return barometerDataList != null ? barometerDataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The barometer's own barometerID becomes the row id, which is also the id handed to
            // onItemClick.
            return barometerDataList != null ? barometerDataList.get(position).barometerID : 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BarometerDTO baroItem = barometerDataList.get(position);
            ViewHolder holder;

            // Rows are recycled: a new row inflates barometer_item and caches its child views in a
            // ViewHolder tag, and a recycled row reuses that holder. Because of that, both
            // branches below must reset every visibility and background they touch.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.barometer_item, parent, false);
                holder.barChartRed = (LinearLayout) convertView.findViewById(R.id.ll_barometer_item_barchart_red);
                holder.barCharBackground = (LinearLayout) convertView.findViewById(R.id.ll_barometer_item_barchart);
                holder.barometerTitle = (TextView) convertView.findViewById(R.id.tv_barometer_item_title);
                holder.barChartTrend = (ImageView) convertView.findViewById(R.id.iv_barometer_item_chart_trend);
                holder.barometerInactive = (TextView) convertView.findViewById(R.id.tv_barometer_item_inactive);
                holder.barometerInactive.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A timed_out value of 1 shows the inactive style: inactive background, no bar, no
            // trend arrow and the inactive label visible.
            if (baroItem.timed_out == 1) {
                holder.barCharBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_barometer_inactive));
                holder.barChartRed.setVisibility(View.GONE);
                holder.barChartTrend.setVisibility(View.GONE);
                holder.barometerInactive.setVisibility(View.VISIBLE);
            } else {
                // A trend equal to Utilities.MAGIC_ERROR_CODE hides the arrow; otherwise -1 picks
                // the down icon, 0 the even icon and any other value the up icon.
                if (baroItem.trend == Utilities.MAGIC_ERROR_CODE) {
                    holder.barChartTrend.setVisibility(View.GONE);
                } else {
                    holder.barChartTrend.setVisibility(View.VISIBLE);
                    holder.barChartTrend.setImageResource(baroItem.trend == -1 ? R.drawable.trend_down : baroItem.trend == 0 ? R.drawable.trend_even : R.drawable.trend_up);
                }

                // Width 0 with a weight of risklevel / levels lets LinearLayout size the red bar
                // by weight; risklevel 3 of 5 levels gives 3f / 5 = 0.6, and the float cast keeps
                // the division from truncating to 0.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) baroItem.risklevel / baroItem.levels);
                holder.barChartRed.setLayoutParams(param);
                holder.barCharBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_barometer));
                holder.barChartRed.setVisibility(View.VISIBLE);
                holder.barometerInactive.setVisibility(View.GONE);
                // The slide animation starts on every bind, so the bar animates again whenever a
                // row is scrolled back into view or the list is refreshed.
                animate(holder.barChartRed);
            }

            holder.barometerTitle.setText(baroItem.shortName);

            return convertView;
        }

        private void animate(LinearLayout layout) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.barometer_slide_out);
            layout.startAnimation(animation);
        }
    }

    private static class ViewHolder {
        LinearLayout barChartRed;
        LinearLayout barCharBackground;
        TextView barometerTitle;
        ImageView barChartTrend;
        TextView barometerInactive;
    }

    /**
     * Loads one category's barometers: doInBackground runs the data source query on a worker
     * thread, then onPostExecute installs the result on the UI thread and refreshes the list.
     */
    private class GetBaroTask extends AsyncTask<Integer, Void, List<BarometerDTO>> {

        @Override
        protected List<BarometerDTO> doInBackground(Integer... params) {
            int id = params[0];
            return barometerDataHelper.getBarometerByCategory(id);
        }

        @Override
        protected void onPostExecute(List<BarometerDTO> result) {
            // Replaces the list reference rather than copying into it, so the adapter and the
            // click listener read the new data on their next call; the cast requires the returned
            // List to be an ArrayList.
            barometerDataList = (ArrayList<BarometerDTO>) result;
            // Without this call the ListView would keep its earlier row count of 0.
            baroAdapter.notifyDataSetChanged();
        }
    }
}
