/*
 * Shows one barometer in detail: its risk bar and percentage, trend arrow, shortened info link,
 * provider link and how long ago it was last updated. The BarometerDTO arrives in the launching
 * intent under BarometerCategoryDetailsActivity.BARO_ITEM. onStart reads it, measures the screen,
 * then calls initView to look up and style the views, setContent to fill them and initListener to
 * make the two link rows open their URLs. setContent depends on the view fields set by initView
 * and on mDisplayMetrics, so these calls must stay in that order.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dto.BarometerDTO;
import de.dalvitor.securitynews.util.DateFormatter;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class BarometerDetailsActivity extends ToolbarActivity {

    private static final String LOG_TAG = BarometerDetailsActivity.class.getSimpleName();

    /**
     * Risk share risklevel / levels, used both for the percentage text and as the bar's layout
     * weight.
     */
    private float percentVal;

    private DisplayMetrics mDisplayMetrics;

    private RelativeLayout anbieter, quelle;

    private TextView barometerInaktivText, anbieterLink, infoLink, percentage,
            labelQuelle, labelAnbieter, lastUpdate;

    private LinearLayout barChartRed, barChartGreen;

    private ImageView trendIcon;

    private Calendar cal;

    private Date aktuellesDatum;

    private BarometerDTO mBaroItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();

        // When the extra is missing or null nothing is set up, and the layout stays as inflated.
        if (intent.hasExtra(BarometerCategoryDetailsActivity.BARO_ITEM)) {
            mBaroItem = (BarometerDTO) intent.getExtras().get(BarometerCategoryDetailsActivity.BARO_ITEM);

            if (mBaroItem != null) {
                mDisplayMetrics = new DisplayMetrics();
                // Screen metrics are needed before setContent, which caps the shown info link at
                // widthPixels / 10 characters.
                getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

                initView();
                setContent();
                initListener();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                setToolbarTitle(mBaroItem.name);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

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

    private void initView() {
        barChartRed = (LinearLayout) this.findViewById(R.id.ll_barometer_details_barchart_red);
        barChartGreen = (LinearLayout) this.findViewById(R.id.ll_barometer_details_barchart);
        infoLink = (TextView) this.findViewById(R.id.tv_barometer_details_quelle);
        barometerInaktivText = (TextView) this.findViewById(R.id.tv_barometer_details_barchart_inactive);
        anbieterLink = (TextView) this.findViewById(R.id.tv_barometer_details_anbieter);
        labelQuelle = (TextView) this.findViewById(R.id.tv_barometer_details_label_quelle);
        quelle = (RelativeLayout) this.findViewById(R.id.rl_barometer_details_wrapper_quelle);
        labelAnbieter = (TextView) this.findViewById(R.id.tv_barometer_details_label_anbieter);
        anbieter = (RelativeLayout) this.findViewById(R.id.rl_barometer_details_wrapper_anbieter);
        lastUpdate = (TextView) this.findViewById(R.id.tv_barometer_details_last_update);
        percentage = (TextView) this.findViewById(R.id.tv_barometer_details_percentage);
        trendIcon = (ImageView) this.findViewById(R.id.iv_barometer_details_barchart_trend);

        infoLink.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        barometerInaktivText.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
        anbieterLink.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        labelAnbieter.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        labelQuelle.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        lastUpdate.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        percentage.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
    }

    private void setContent() {
        // The float cast makes this a real division: risklevel 2 of 3 levels gives about 0.667.
        percentVal = (float) mBaroItem.risklevel / mBaroItem.levels;

        // Shortens long links: on a screen 1080 pixels wide the limit is 108 characters, so a
        // 150-character link shows its first 108 characters followed by "..."; the click handler
        // still opens the full link.
        infoLink.setText(mBaroItem.infoLink.length() > mDisplayMetrics.widthPixels / 10 ? mBaroItem.infoLink.substring(0, mDisplayMetrics.widthPixels / 10) + "..." : mBaroItem.infoLink);
        anbieterLink.setText(mBaroItem.home);

        // A timed_out value of 1 shows the inactive bar and a dash in place of a percentage.
        if (mBaroItem.timed_out == 1) {
            barChartGreen.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_barometer_inactive));
            barChartRed.setVisibility(View.GONE);
            trendIcon.setVisibility(View.GONE);
            barometerInaktivText.setVisibility(View.VISIBLE);
            percentage.setText("Barometer: -");
        } else {
            // The int cast truncates, so 0.667 becomes "Barometer: 66 %".
            percentage.setText("Barometer: " + (int) (percentVal * 100) + " %");

            // INVISIBLE keeps the arrow's space in the layout, unlike the GONE used in the list
            // rows; the else branch sets the icon without changing its visibility.
            if (mBaroItem.trend == Utilities.MAGIC_ERROR_CODE) {
                trendIcon.setVisibility(View.INVISIBLE);
            } else {
                trendIcon.setImageResource(mBaroItem.trend == -1 ? R.drawable.trend_down : mBaroItem.trend == 0 ? R.drawable.trend_even : R.drawable.trend_up);
            }

            // Width 0 with weight percentVal lets LinearLayout size the red bar by its share, for
            // example 0.667 for 2 of 3 levels.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percentVal);
            barChartRed.setLayoutParams(param);
            barChartGreen.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_barometer));
            barChartRed.setVisibility(View.VISIBLE);
            barChartRed.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_barometer_barchart));
            barometerInaktivText.setVisibility(View.GONE);
            animate(barChartRed);
        }

        // Current time in milliseconds; the Timestamp carries the same value as aktuellesDatum.
        cal = Calendar.getInstance();
        aktuellesDatum = cal.getTime();
        Timestamp timestampAktuell = new Timestamp(aktuellesDatum.getTime());

        // This text checks timed_out == 0 while the chart above checks == 1, so any other
        // timed_out value gets the active chart but the inactive wording in the last branch.
        if (mBaroItem.timed_out == 0) {
            if (mBaroItem.previousTimestamp != Utilities.MAGIC_ERROR_CODE) {
                // previousTimestamp is in seconds; multiplying by 1000L converts it to
                // milliseconds in long arithmetic, so large values cannot overflow an int.
                int[] daten = DateFormatter.getDateDifference(timestampAktuell.getTime(), mBaroItem.previousTimestamp * 1000L);
                lastUpdate.setText(DateFormatter.getFormatedDateDifference(daten, mContext, mContext.getString(R.string.barometer_last_update_text)));
            } else {
                lastUpdate.setText(getString(R.string.barometer_last_update_text_na));
            }
        } else if (mBaroItem.previousTimestamp == Utilities.MAGIC_ERROR_CODE) {
            lastUpdate.setText(getString(R.string.barometer_last_update_text_na));
        } else {
            // 60 Tage in Millisekunden
            int[] daten = DateFormatter.getDateDifference(timestampAktuell.getTime(), mBaroItem.previousTimestamp * 1000L, 5184000000L);
            // The marker -4711 (no last update known) is handled by the branch above.
            lastUpdate.setText(DateFormatter.getFormatedDateDifference(daten, mContext, mContext.getString(R.string.barometer_last_update_inaktiv)));
        }
    }

    /**
     * Both link rows start an ACTION_VIEW intent on the full, untruncated URL string from the DTO,
     * so whichever app handles that URL opens it.
     */
    private void initListener() {
        quelle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mBaroItem.infoLink));
                startActivity(intent);
            }
        });

        anbieter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mBaroItem.home));
                startActivity(intent);
            }
        });
    }

    /**
     * Runs the barometer_slide_out animation on the red bar each time setContent fills in an
     * active barometer.
     */
    private void animate(LinearLayout layout) {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.barometer_slide_out);
        layout.startAnimation(animation);
    }

    @Override
    public int getToolbarResourceId() {
        return R.id.tb_barometer_details;
    }

    @Override
    public int getActivityLayoutResourceId() {
        return R.layout.layout_barometer_details;
    }
}
