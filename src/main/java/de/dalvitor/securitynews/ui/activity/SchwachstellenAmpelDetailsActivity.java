/*
 * Shows the vulnerability details of one product: onCreate reads a ProduktDTO, a vendor name, up
 * to three bulletin URLs and a set of open-list URLs from the launching Intent's extras, then
 * fills the open and closed counters, picks one of three ampel images and builds tappable link
 * rows. Every link row gets a SecurtiyBulletinOnClickListener, which hands its URL to an
 * ACTION_VIEW intent. The layout and toolbar are set up by ToolbarActivity through
 * getActivityLayoutResourceId and getToolbarResourceId, so the views here can only be looked up
 * after super.onCreate has run. The options menu gives Up navigation and a help dialog.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.dto.ProduktDTO;
import de.dalvitor.securitynews.ui.dialog.InfoDialog;
import de.dalvitor.securitynews.ui.fragment.SchwachstellenAmpelFragment;
import de.dalvitor.securitynews.util.DateFormatter;
import de.dalvitor.securitynews.util.RobotoTypeface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SchwachstellenAmpelDetailsActivity extends ToolbarActivity {

    private static final String LOG_TAG = SchwachstellenAmpelFragment.class.getSimpleName();

    /**
     * Product whose counts are shown; its openVulnerabilities and closedVulnerabilities maps are
     * read with the keys "all" and "marked as critical", and intValue is called on each result, so
     * both keys must be present in both maps.
     */
    private ProduktDTO      item;
    private DisplayMetrics  metrics;
    private NewsDataSource  newsDataHelper;
    private ArrayList<NewsDTO> newsDataList;

    private String firma;
    private int    maxLengthContent;
    private String bulletinURLEins;
    private String bulletinURLZwei;
    private String bulletinURLDrei;
    /**
     * Links for the open-list section, taken from the extra; onCreate calls size() on it without a
     * null check, so the launching Intent has to carry this extra.
     */
    private HashSet<String> openList;

    private TextView titleOffeneSchwachstellen;
    private TextView offeneInsgesamt;
    private TextView offeneKritisch;
    private TextView titleGeschlosseneSchwachstellen;
    private TextView geschlosseneInsgesamt;
    private TextView geschlosseneKritisch;
    private ImageView ampel;
    private TextView titleSecurityBulletins;
    private TextView securityBulletinURLEins;
    private TextView securityBulletinURLZwei;
    private TextView securityBulletinURLDrei;
    private TextView titleOpenList;
    private LinearLayout  urlOpenList;
    private TextView openListUrlEins;
    private TextView titleLatestNews;
    private ViewGroup viewGroupErsteNews;
    private ViewGroup viewGroupZweiteNews;
    private ViewGroup viewGroupDritteNews;
    private TextView labelGeschlossenInsgesamt;
    private TextView labelGeschlossenKritisch;
    private TextView labelOffenInsgesamt;
    private TextView labelOffenKritisch;
    private View dividerSecurityBulletinEins;
    private View dividerSecurityBulletinZwei;
    private View dividerNewsEins;
    private View dividerNewsZwei;


    private DateFormatter dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: ToolbarActivity sets the content view, toolbar and mContext in its
        // onCreate, so the findViewById calls and mContext uses below depend on it.
        super.onCreate(savedInstanceState);

        newsDataHelper  = new NewsDataSource(mContext);

        titleOffeneSchwachstellen         = (TextView) findViewById(R.id.static_offene_schwachstellen);
        offeneInsgesamt                   = (TextView) findViewById(R.id.offene_insgesamt);
        offeneKritisch                    = (TextView) findViewById(R.id.offene_kritisch);
        titleGeschlosseneSchwachstellen   = (TextView) findViewById(R.id.static_geschlossene_schwachstellen);
        geschlosseneInsgesamt             = (TextView) findViewById(R.id.geschlossen_insgesamt);
        geschlosseneKritisch              = (TextView) findViewById(R.id.geschlossen_kritisch);
        ampel  = (ImageView) findViewById(R.id.ampel);
        titleSecurityBulletins            = (TextView) findViewById(R.id.static_security_bulletins);
        securityBulletinURLEins           = (TextView) findViewById(R.id.sec_bulletins_url1);
        securityBulletinURLZwei           = (TextView) findViewById(R.id.sec_bulletins_url2);
        securityBulletinURLDrei           = (TextView) findViewById(R.id.sec_bulletins_url3);
        titleOpenList                     = (TextView) findViewById(R.id.static_open_list);
        urlOpenList                       = (LinearLayout) findViewById(R.id.url_open_list);
        openListUrlEins                   = (TextView) findViewById(R.id.open_list_url1);
        titleLatestNews                   = (TextView) findViewById(R.id.static_latest_news);

        labelGeschlossenInsgesamt         = (TextView) findViewById(R.id.label_geschlossen_insgesamt);
        labelGeschlossenKritisch          = (TextView) findViewById(R.id.label_geschlossen_kritisch);
        labelOffenInsgesamt               = (TextView) findViewById(R.id.label_offen_insgesamt);
        labelOffenKritisch                = (TextView) findViewById(R.id.label_offen_kritisch);

        // Each divider sits above a bulletin row and is shown or hidden together with that row
        // further down.
        dividerSecurityBulletinEins       = findViewById(R.id.divider_url1);
        dividerSecurityBulletinZwei       = findViewById(R.id.divider_url2);

        // Each extra is optional; a field whose key is absent keeps its default of null.
        Intent i = getIntent();

        if (i.hasExtra("schwachstellenAmpelItem")) {
            item                            = (ProduktDTO) i.getExtras().get("schwachstellenAmpelItem");
        }
        if (i.hasExtra("schwachstellenAmpelAnbieter")) {
            firma                           = i.getExtras().getString("schwachstellenAmpelAnbieter");
        }
        if (i.hasExtra("schwachstellenAmpelBulletin_1")) {
            bulletinURLEins                 = i.getExtras().getString("schwachstellenAmpelBulletin_1");
        }

        if (i.hasExtra("schwachstellenAmpelBulletin_2")) {
            bulletinURLZwei                 = i.getExtras().getString("schwachstellenAmpelBulletin_2");
        }

        if (i.hasExtra("schwachstellenAmpelBulletin_3")) {
            bulletinURLDrei                 = i.getExtras().getString("schwachstellenAmpelBulletin_3");
        }
        if (i.hasExtra("schwachstellenAmpelOpenList")) {
            // Read back as a HashSet, so the link rows built below follow the set's iteration
            // order, not the order in which the sender added the URLs.
            openList                        = (HashSet<String>) i.getExtras().get("schwachstellenAmpelOpenList");
        }
        titleOffeneSchwachstellen.setText(getString(R.string.title_offene_schwachstellen));
        titleGeschlosseneSchwachstellen.setText(getString(R.string.title_geschlossene_schwachstellen));
        // The vendor name is appended after a space to three section titles.
        titleSecurityBulletins.setText(getString(R.string.title_security_bulletins) + " " + firma);
        titleLatestNews.setText(getString(R.string.title_latest_news) + " " + firma);
        titleOpenList.setText(getString(R.string.title_open_list) + " " + firma);

        /*
         * Typface setzen
         */
        titleOffeneSchwachstellen.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        titleGeschlosseneSchwachstellen.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        titleSecurityBulletins.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        titleLatestNews.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
        titleOpenList.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));



        // The number of critical open vulnerabilities also decides the text colour just below and
        // the ampel image further down.
        int offeneSchwachstellen = item.openVulnerabilities.get("all").intValue();
        int offeneSchwachstellenKritisch = item.openVulnerabilities.get("marked as critical").intValue();
        offeneInsgesamt.setText(Integer.toString(offeneSchwachstellen));
        offeneKritisch.setText(Integer.toString(offeneSchwachstellenKritisch));
        offeneInsgesamt.setTypeface(RobotoTypeface.robotoRegular(mContext));
        offeneKritisch.setTypeface(RobotoTypeface.robotoRegular(mContext));
        labelOffenInsgesamt.setTypeface(RobotoTypeface.robotoLight(mContext));
        labelOffenKritisch.setTypeface(RobotoTypeface.robotoLight(mContext));
        // Only a non-zero critical open count is coloured red; the closed critical count keeps the
        // layout's colour.
        if(offeneSchwachstellenKritisch > 0) offeneKritisch.setTextColor(getResources().getColor(R.color.red));

        int geschlosseneSchwachstellen = item.closedVulnerabilities.get("all").intValue();
        int geschlosseneSchwachstellenKritisch = item.closedVulnerabilities.get("marked as critical").intValue();
        geschlosseneInsgesamt.setText(Integer.toString(geschlosseneSchwachstellen));
        geschlosseneKritisch.setText(Integer.toString(geschlosseneSchwachstellenKritisch));
        geschlosseneInsgesamt.setTypeface(RobotoTypeface.robotoRegular(mContext));
        geschlosseneKritisch.setTypeface(RobotoTypeface.robotoRegular(mContext));
        labelGeschlossenInsgesamt.setTypeface(RobotoTypeface.robotoLight(mContext));
        labelGeschlossenKritisch.setTypeface(RobotoTypeface.robotoLight(mContext));

        // Critical open vulnerabilities take precedence over the total: 5 open with 1 critical
        // gives ic_ampel_rot, 5 open with 0 critical gives ic_ampel_gelb, and 0 open with 0
        // critical gives ic_ampel_gruen.
        ampel.setImageResource(offeneSchwachstellenKritisch > 0 ? R.drawable.ic_ampel_rot :
                               offeneSchwachstellen > 0 ? R.drawable.ic_ampel_gelb :
                                                          R.drawable.ic_ampel_gruen);



        // The first bulletin row is not hidden when its URL is missing, so it can carry the
        // no-entry text set below; without a URL it gets no click listener.
        if(bulletinURLEins != null) {
            securityBulletinURLEins.setText(bulletinURLEins);
            securityBulletinURLEins.setTypeface(RobotoTypeface.robotoRegular(mContext));
            SecurtiyBulletinOnClickListener listenerEins = new SecurtiyBulletinOnClickListener(bulletinURLEins);
            securityBulletinURLEins.setOnClickListener(listenerEins);
        }
        // The divider above row two is shown only together with row two, so no line is left
        // dangling under a single row.
        if(bulletinURLZwei != null) {
            securityBulletinURLZwei.setText(bulletinURLZwei);
            securityBulletinURLZwei.setTypeface(RobotoTypeface.robotoRegular(mContext));
            dividerSecurityBulletinEins.setVisibility(View.VISIBLE);
            SecurtiyBulletinOnClickListener listenerZwei = new SecurtiyBulletinOnClickListener(bulletinURLZwei);
            securityBulletinURLZwei.setOnClickListener(listenerZwei);
        }else{
            securityBulletinURLZwei.setVisibility(View.GONE);
            dividerSecurityBulletinEins.setVisibility(View.GONE);
        }
        // Same pairing for row three and the second divider; rows two and three are handled
        // independently, so a third URL without a second still shows its own row.
        if(bulletinURLDrei != null) {
            securityBulletinURLDrei.setText(bulletinURLDrei);
            securityBulletinURLDrei.setTypeface(RobotoTypeface.robotoRegular(mContext));
            dividerSecurityBulletinZwei.setVisibility(View.VISIBLE);
            SecurtiyBulletinOnClickListener listenerDrei = new SecurtiyBulletinOnClickListener(bulletinURLDrei);
            securityBulletinURLDrei.setOnClickListener(listenerDrei);
        }else{
            securityBulletinURLDrei.setVisibility(View.GONE);
            dividerSecurityBulletinZwei.setVisibility(View.GONE);
        }
        // When no bulletin URL was passed at all, row one shows a no-entry sentence built from two
        // string resources around the vendor name.
        if(bulletinURLEins == null && bulletinURLZwei == null && bulletinURLDrei == null){
            securityBulletinURLEins.setText(getString(R.string.security_bulletins_no_entry) + " " + firma + " " + getString(R.string.vorhanden));
        }

        // With URLs, the placeholder row is hidden and one TextView per URL is added to
        // urlOpenList, with a divider only between entries (it.hasNext), so n URLs give n rows and
        // n−1 dividers, e.g. 3 URLs add 5 child views.
        if(openList.size() > 0){
            openListUrlEins.setVisibility(View.GONE);
            Iterator<String> it = openList.iterator();
            while(it.hasNext()){
                final String url = it.next();
                TextView tv = new TextView(this);
                tv.setText(url);
                // setTextSize(float) takes scaled pixels, while the padding values are raw pixels
                // (20 above and below).
                tv.setTextSize(11.0f);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(0,20,0,20);
                tv.setLayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                SecurtiyBulletinOnClickListener listener = new SecurtiyBulletinOnClickListener(url);
                tv.setOnClickListener(listener);
                urlOpenList.addView(tv);
                if(it.hasNext()){
                    View v = new View(mContext);
                    v.setLayoutParams(
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    2)
                    );
                    v.setBackgroundColor(getResources().getColor(R.color.divider));
                    urlOpenList.addView(v);
                }
            }
        }else{
            // With an empty set the placeholder row stays visible and shows the no-entry text
            // instead.
            openListUrlEins.setText(getString(R.string.open_list_no_entry));
            openListUrlEins.setTypeface(RobotoTypeface.robotoRegular(mContext));
        }

        SecurtiyBulletinOnClickListener itSicherheitListener = new SecurtiyBulletinOnClickListener(getString(R.string.url_dalvitor));
        SecurtiyBulletinOnClickListener ifisListener = new SecurtiyBulletinOnClickListener(getString(R.string.url_ifis));

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setzen der Toolbar-Beschriftung
        setToolbarTitle(item.produktName);
    }

    //convert a value in dp to px
    public static float convertDpToPixel(float dp, Context context){
        // Scales by densityDpi relative to the 160 dpi baseline, e.g. 10 dp on a 320 dpi screen
        // gives 10 × 2 = 20 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu that holds the menu_help entry handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.optn_menu_ampel_details, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true; any other id is passed on to the superclass, and its answer is
        // returned.
        boolean ret = true;
        switch(item.getItemId()){
            // The Up arrow enabled in onCreate is handled like the back key, returning to the
            // previous screen.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_help:
                // A new dialog is created on each tap and registered under its TAG with the
                // support fragment manager.
                AmpelDetailsInfoDialog dialog = new AmpelDetailsInfoDialog();
                dialog.show(getSupportFragmentManager(), AmpelDetailsInfoDialog.TAG);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Holds one URL per clickable row; onClick parses it into a Uri and starts an ACTION_VIEW
     * intent, letting the system pick an app to open it.
     */
    private class SecurtiyBulletinOnClickListener implements View.OnClickListener {

        private String url;

        public SecurtiyBulletinOnClickListener(String url){
            this.url = url;
        }

        @Override
        public void onClick(View v){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public int getToolbarResourceId() {
        // Looked up by ToolbarActivity.initToolbar, which rejects an id of 0.
        return R.id.tb_schwachstellenampel_details;
    }

    @Override
    public int getActivityLayoutResourceId() {
        // Passed to setContentView by ToolbarActivity before any view in onCreate is looked up.
        return R.layout.activity_schwachstellenampel_details;
    }

    /**
     * Help dialog content: InfoDialog subclass that supplies only the layout and the subtitle; it
     * is static, so the framework can recreate it as a fragment without an outer activity
     * instance.
     */
    public static class AmpelDetailsInfoDialog extends InfoDialog {

        @Override
        public int getContentView() {
            return R.layout.layout_dialog_schwachstellenampel_details;
        }

        @Override
        public String getSubTitle() {
            return getString(R.string.dialog_info_ampel_details_title);
        }
    }
}
