/*
 * Shows a vulnerability traffic light: vendors, each with a grid of product cells coloured by
 * their open and critical vulnerability counts. Data is always read from the local database by
 * GetAmpelTask into mSchwachstellenampel, which both adapters read from. Network pulls go through
 * a started service that receives the last known lastModified value. onResume pulls at most once
 * per interval, while swipe and the menu refresh item pull unconditionally. The receiver
 * registered in onStart stops the spinner and reloads from the database when the service reports
 * fresh data; tapping a product cell opens the details activity with the product and vendor data
 * as extras.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.SchwachstellenampelDataSource;
import de.dalvitor.securitynews.dto.HerstellerDTO;
import de.dalvitor.securitynews.dto.ProduktDTO;
import de.dalvitor.securitynews.dto.SchwachstellenampelDTO;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.net.broadcastreceiver.AmpelBroadcastReceiver;
import de.dalvitor.securitynews.net.resources.SchwachstellenampelResource;
import de.dalvitor.securitynews.ui.activity.SchwachstellenAmpelDetailsActivity;
import de.dalvitor.securitynews.ui.dialog.InfoDialog;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.view.ExpandableHeightGridView;

import java.sql.Timestamp;
import java.util.Date;

public class SchwachstellenAmpelFragment extends Fragment {

    private static final String LOG_TAG = SchwachstellenAmpelFragment.class.getSimpleName();

    /**
     * Row type of position 0; every other position returns 1, so the two types fill exactly the
     * range 0..getViewTypeCount()-1 that ListView recycling requires.
     */
    private static final int LIST_VIEW_ITEM_TYPE_HEADER = 0x00000000;
    /**
     * Column counts are used both for setNumColumns and for the border arithmetic in
     * AmpelGridItemAdapter, so both stay consistent when one is changed.
     */
    private static final int GRID_ITEMS_ROW_PORTRAIT = 2;
    private static final int GRID_ITEMS_ROW_LANDSCAPE = 3;

    // -------------------------
    // Keys und Konstanten

    private static final long AMPEL_PULL_INTERVAL = 1000 * 60 * 60;
    public static final String AMPEL_ITEM = "schwachstellenAmpelItem";
    /**
     * Used as a prefix only: each bulletin is stored under this key plus "_" and a 1-based index,
     * e.g. bulletins[0] under schwachstellenAmpelBulletin_1.
     */
    public static final String AMPEL_ITEM_BULLETIN = "schwachstellenAmpelBulletin";
    public static final String AMPEL_ITEM_ANBIETER = "schwachstellenAmpelAnbieter";
    public static final String AMPEL_ITEM_OPEN_LIST = "schwachstellenAmpelOpenList";

    // Textgroessen der Ampelwerte je Bildschirmdichte
    private static final float AMPEL_WERTE_TEXT_SIZE_LDPI = 17f;
    /**
     * setTextSize(float) reads these as sp; only the exact low, medium and high density buckets
     * are matched, so any other density keeps the size from the layout.
     */
    private static final float AMPEL_WERTE_TEXT_SIZE_MDPI = 20f;
    private static final float AMPEL_WERTE_TEXT_SIZE_HDPI = 25f;

    // ----------------
    // gemeinsame Instanzen

    private Context mContext;
    /**
     * Its spinner is stopped only by the receiver callbacks, on success and on error alike.
     */
    private SwipeRefreshLayout mSwipeLayout;

    // Schwachstellenampel Quelldaten
    private SharedPreferences mPreferences;
    /**
     * Latest snapshot loaded from the database; null until GetAmpelTask delivers, in which case
     * the list adapter reports zero rows and pulls send "0" as lastModified.
     */
    private SchwachstellenampelDTO mSchwachstellenampel;
    private SchwachstellenampelDataSource mAmpelDataSource;
    /**
     * A new instance is created on every onStart and unregistered in onStop.
     */
    private AmpelBroadcastReceiver mBroadcastReceiver;

    // Schwachstellenampel Anzeigevariablen
    private ListView mAmpelList;
    /**
     * Created in onCreateView; GetAmpelTask checks it for null before notifying it.
     */
    private SchwachstellenampelAdapter mAmpelListAdapter;

    /**
     * Filled once in onCreate from the default display; only densityDpi is read, when binding grid
     * cells.
     */
    private DisplayMetrics mDisplayMetrics;


    /**
     * Help dialog opened from the menu; it only supplies its layout and subtitle to InfoDialog,
     * and its TAG comes from there.
     */
    public static class AmpelInfoDialog extends InfoDialog {

        @Override
        public int getContentView() {
            return R.layout.layout_dialog_info_schwachstellenampel;
        }


        @Override
        public String getSubTitle() {
            return getString(R.string.title_schwachstellenampel);
        }


    }

    /**
     * Sets up the list and spinner colours only; the refresh listener is attached later in
     * onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_schwachstellenampel, container, false);

        mAmpelList = (ListView) view.findViewById(R.id.schwachstellenliste);

        mAmpelListAdapter = new SchwachstellenampelAdapter();
        mAmpelList.setAdapter(mAmpelListAdapter);

        // swipe down to refresh
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(R.color.ifis_violet, R.color.ifis_blue_dark, R.color.ifis_blue_light, R.color.ifis_grey_dark);


        return view;
    }

    /**
     * Fields are set before the task starts because GetAmpelTask reads mAmpelDataSource in the
     * background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notwendig, um das Options Menu einzufuegen
        setHasOptionsMenu(true);

        // The activity serves as context for preferences, the data source, service intents and all
        // inflaters.
        mContext = getActivity();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAmpelDataSource = new SchwachstellenampelDataSource(mContext);

        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        // Ampel bereitstellen
        new GetAmpelTask().execute();

        // sobald der Nutzer diese Ansicht startet, setze alle Benachrichtigungen zurueck
        DrawerCounterManager cm = DrawerCounterManager.getInstance(mContext.getApplicationContext());
        // Opening this screen clears the drawer counter stored under this section's title string.
        cm.removeCounter(getString(R.string.title_schwachstellenampel));

    }

    /**
     * Runs on every start and pairs with onStop, so each visible period has exactly one registered
     * receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Swipe bypasses the hourly throttle in updateAmpel and always starts the service.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offene Vulnerabilities mit Hersteller-Bulletins und Anbietern holen und updaten
                getActivity().startService(SchwachstellenampelResource.buildSchwachstellenampelIntent(mContext, getLastModified(mSchwachstellenampel)));
            }
        });

        // Netzwerk-Receiver einrichten
        mBroadcastReceiver = new AmpelBroadcastReceiver() {

            // The spinner stops either way, but only fresh == true triggers a reload of the
            // snapshot from the database.
            @Override
            public void onReceivedAmpel(boolean fresh) {

                mSwipeLayout.setRefreshing(false);

                // nur relevant, wenn die Server-Daten neuer sind als die lokalen
                if (fresh) {
                    // neue Daten liegen vor, Ampel neu aus DB holen
                    new GetAmpelTask().execute();
                }
            }


            @Override
            public void onReceivedError() {
                mSwipeLayout.setRefreshing(false);
            }
        };

        // Registered here rather than in onResume, so it is already listening when updateAmpel may
        // start a pull.
        mBroadcastReceiver.registerReceiver(mContext);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Schwachstellenampel aktualisieren
        updateAmpel();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Broadcast-Receiver unregistrieren
         if(mBroadcastReceiver != null) {
                getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Returns the stored lastModified value, or "0" when nothing has been loaded yet, so each
     * service request carries a value.
     */
    private static String getLastModified(SchwachstellenampelDTO ampel) {
        return ampel != null ? ampel.lastModified : Integer.toString(0);
    }

	// Erzeugt das Menu
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// menu.clear() removes every item already in the menu, including any added by the hosting
    	// activity, so only the ampel menu items remain.
    	super.onCreateOptionsMenu(menu, inflater);
    	menu.clear();
    	inflater.inflate(R.menu.optn_menu_ampel, menu);
    }

    /**
     * Returns true for the two handled items; any other item is delegated to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Like swipe, the menu refresh ignores the pull interval.
            case R.id.menu_refresh:
                // Offene Vulnerabilities mit Hersteller-Bulletins und Anbietern holen und updaten
                getActivity().startService(SchwachstellenampelResource.buildSchwachstellenampelIntent(mContext, getLastModified(mSchwachstellenampel)));
                break;
            case R.id.menu_help:
                new AmpelInfoDialog().show(getActivity().getSupportFragmentManager(), AmpelInfoDialog.TAG);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Throttles pulls on resume: with the stored request time at 10:00:00 and the interval one
     * hour, a resume at 10:30 only logs that 11:00:00 is the next chance. The comparison is
     * strict, so exactly at 11:00:00.000 the pull is still blocked.
     */
    private void updateAmpel() {

        long currentTime = new Date().getTime();
        // With no stored value the default 0 makes the condition true, so the first resume always
        // starts a pull.
        long lastAmpelRequest = mPreferences.getLong("ampelPullPending", 0);

        // die Ampel hoechstens einmal pro Intervall von der API abholen
        if (currentTime > (lastAmpelRequest + AMPEL_PULL_INTERVAL)) {
            getActivity().startService(SchwachstellenampelResource.buildSchwachstellenampelIntent(mContext, getLastModified(mSchwachstellenampel)));

            Logger.i(LOG_TAG, "Abruf der Ampel gestartet.");

        } else {

            // The Timestamp round trip only turns the millisecond values into readable dates for
            // the log line.
            Logger.i(LOG_TAG, "Abruf der Ampel gesperrt. Aktueller Zeitpunkt: " + new Date(new Timestamp(currentTime).getTime()) + " - n\u00e4chste M\u00f6glichkeit: " + new Date(new Timestamp(lastAmpelRequest + AMPEL_PULL_INTERVAL).getTime()));

        }

    }

    // Laedt die Ampel aus der lokalen Datenbank
    private class GetAmpelTask extends AsyncTask<Void, Void, SchwachstellenampelDTO> {

        /**
         * Runs off the main thread; the data source may return null, e.g. when nothing has been
         * stored yet.
         */
        @Override
        protected SchwachstellenampelDTO doInBackground(Void... params) {
            Logger.i(LOG_TAG, "Hole Ampel aus SQLite...");
            return mAmpelDataSource.getSchwachstellenampel();
        }

        /**
         * On the UI thread: the snapshot is replaced even by null, but the list is only notified
         * when a result exists and the adapter has been created.
         */
        @Override
        protected void onPostExecute(SchwachstellenampelDTO result) {
            mSchwachstellenampel = result;
            if (mSchwachstellenampel != null && mAmpelListAdapter != null) {
                mAmpelListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row 0 is the header and row n shows vendor n-1; three vendors give getCount() 4.
     */
    private class SchwachstellenampelAdapter extends BaseAdapter {

        private static final int ITEM_POS_HEADER = 0;

        LayoutInflater inflater;
        /**
         * Reused field rather than a local variable; it only ever holds the holder of the row
         * being bound.
         */
        AmpelItemHolder ampelItemHolder;

        public SchwachstellenampelAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        /**
         * Only the header is disabled; vendor rows carry no click listener themselves, clicks are
         * handled by the grid cells.
         */
        public boolean isEnabled(int position) {
            // Header ist nicht anklickbar
            return ITEM_POS_HEADER != position;
        }

        @Override
        public int getViewTypeCount() {
            // Header und Hersteller-Item
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == ITEM_POS_HEADER ? LIST_VIEW_ITEM_TYPE_HEADER : 1;
        }

        @Override
        public int getCount() {
            // Anzahl Hersteller in der Ampel plus Header
            return mSchwachstellenampel != null ? mSchwachstellenampel.herstellerItems.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each row type keeps its own tag: a bare TextView for the header and an AmpelItemHolder
         * for vendor rows. Because getViewTypeCount is 2, a recycled convertView always has the
         * matching tag type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // ListView Element mit Header TypeID
            if (getItemViewType(position) == LIST_VIEW_ITEM_TYPE_HEADER) {

                TextView h;
                if (convertView == null) {

                    // Inflated without a parent, so the root layout parameters of the item layout
                    // are not applied.
                    convertView = inflater.inflate(R.layout.header_list_item, null);
                    h = (TextView) convertView.findViewById(R.id.tv_header_list_item);
                    h.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));

                    convertView.setTag(h);

                } // bereits vorhandene View: TextView aus dem Tag auslesen
                else {
                    h = (TextView) convertView.getTag();
                }

                h.setText(getString(R.string.schwachstellenampel_header_text));


            } // ListView Element als Hersteller-Ampelitem
            else {
                // Position 0 ist der Header, daher um eins verschieben
                position--;

                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.ampel_item, null);

                }

                // Null right after inflation; a recycled row already carries its holder.
                ampelItemHolder = (AmpelItemHolder) convertView.getTag();

                if (ampelItemHolder == null) {

                    ampelItemHolder = new AmpelItemHolder();
                    ampelItemHolder.title = (TextView) convertView.findViewById(R.id.tv_ampel_item_title);
                    ampelItemHolder.items = (ExpandableHeightGridView) convertView.findViewById(R.id.gv_ampel_item);

                    // The column count is fixed when the holder is created, using the orientation
                    // at that moment.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ampelItemHolder.items.setNumColumns(GRID_ITEMS_ROW_LANDSCAPE);

                    } else {
                        ampelItemHolder.items.setNumColumns(GRID_ITEMS_ROW_PORTRAIT);
                    }

                    ampelItemHolder.items.setExpanded(true);

                    ampelItemHolder.summary = (TextView) convertView.findViewById(R.id.tv_ampel_item_status);
                    convertView.setTag(ampelItemHolder);
                }

                // Hole aktuellen Hersteller block
                AmpelGridItemAdapter ampelGridItemAdapter = (AmpelGridItemAdapter) ampelItemHolder.items.getAdapter();
                // A recycled row reuses its grid adapter; setAdapter is called again below so the
                // grid rebuilds its cells for the new vendor.
                if (ampelGridItemAdapter == null) {
                    ampelGridItemAdapter = new AmpelGridItemAdapter();
                }
                ampelGridItemAdapter.setData(mSchwachstellenampel.herstellerItems.get(position));
                ampelItemHolder.items.setAdapter(ampelGridItemAdapter);

                ampelItemHolder.title.setText(mSchwachstellenampel.herstellerItems.get(position).herstellerName);

                // Zahlen fuer insgesamt und kritisch holen
                int insgesamt;
                // A missing key gives the -1 sentinel; e.g. {"all": 5, "marked as critical": 2}
                // yields "insgesamt: 5  kritisch: 2", while a missing count hides the line.
                if( mSchwachstellenampel.herstellerItems.get(position).gesamtbewertung.get("all") != null ) {
                    insgesamt = mSchwachstellenampel.herstellerItems.get(position).gesamtbewertung.get("all");
                } else {
                    insgesamt = -1;
                }

                int kritisch;
                if( mSchwachstellenampel.herstellerItems.get(position).gesamtbewertung.get("marked as critical") != null ) {
                    kritisch = mSchwachstellenampel.herstellerItems.get(position).gesamtbewertung.get("marked as critical");
                } else {
                    kritisch = -1;
                }

                if( insgesamt != -1 && kritisch != -1 ) {
                    ampelItemHolder.summary.setVisibility(View.VISIBLE);
                    ampelItemHolder.summary.setText("insgesamt: " + insgesamt + "  kritisch: " + kritisch);
                    ampelItemHolder.summary.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf"));
                } else {
                    // INVISIBLE rather than GONE keeps the row height the same whether or not a
                    // summary is shown.
                    ampelItemHolder.summary.setVisibility(View.INVISIBLE);
                }

            }

            return convertView;
        }

    }

    // Zellen-Template eines Herstellers
    private static class AmpelItemHolder {

        TextView title;
        TextView summary;
        ExpandableHeightGridView items;

    }

    /**
     * One cell per product of the vendor passed to setData, which must be called before the grid
     * asks for getCount since that reads hersteller.items.
     */
    private class AmpelGridItemAdapter extends BaseAdapter {

        AmpelGridItemHolder holder;
        LayoutInflater inflater;
        HerstellerDTO hersteller;

        public AmpelGridItemAdapter() {

            inflater = LayoutInflater.from(mContext);
        }

        /**
         * Does not notify; the caller relies on the following setAdapter to refresh the grid.
         */
        public void setData(HerstellerDTO herstellerItems) {
            hersteller = herstellerItems;
        }

        @Override
        public int getCount() {

            // Anzahl der Produktbloecke des Herstellers
            return hersteller.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // Holt die Produkt-Blockzelle eines Herstellers
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Captured at bind time so the click listener sends the vendor this cell was bound to,
        // even after setData changes the field.
        final HerstellerDTO aktuellerHersteller = hersteller;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.ampel_grid_item, null);
        }

        holder = (AmpelGridItemHolder) convertView.getTag();

        if (holder == null) {

            holder = new AmpelGridItemHolder();

            holder.title = (TextView) convertView.findViewById(R.id.ampel_grid_item_title);
            holder.titelOffeneSchwachstellen = (TextView) convertView.findViewById(R.id.ampel_grid_item_text1);
            holder.anzahlOffeneSchwachstellen = (TextView) convertView.findViewById(R.id.ampel_grid_item_text2);
            holder.anzahlOffeneSchwachstellenKritisch = (TextView) convertView.findViewById(R.id.ampel_grid_item_text3);
            holder.ampel = (ImageView) convertView.findViewById(R.id.ampel);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);

            convertView.setTag(holder);
        }

        // Rahmenlinien je nach Position im Raster
            if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                // Padding in pixels draws the border lines. With 5 products: cell 0 gets right and
                // bottom (0,0,1,1), cell 1 only bottom, and last cell 4 (left column) only right.
                // With 4 products, last cell 3 is in the right column and gets no padding.
                if (getCount() == (position + 1) && position % GRID_ITEMS_ROW_PORTRAIT != 0) {
                    // letztes Item in der rechten Spalte - kein Rahmen
                    holder.itemLayout.setPadding(0, 0, 0, 0);
                } else if (getCount() == (position + 1) && !(position % GRID_ITEMS_ROW_PORTRAIT != 0)) {
                    holder.itemLayout.setPadding(0, 0, 1, 0);
                } else if (position % GRID_ITEMS_ROW_PORTRAIT != 0) {
                    holder.itemLayout.setPadding(0, 0, 0, 1);
                } else {
                    // Default
                    holder.itemLayout.setPadding(0, 0, 1, 1);
                }
            } // 3er Raster
            else {
                // In landscape only right lines are drawn, never bottom lines, and the last cell
                // of each row gets none.
                if( (position + 1) % GRID_ITEMS_ROW_LANDSCAPE != 0 ){
                    // E.g. positions 0 and 1 get a right line, position 2 ends the row and gets
                    // none.
                    holder.itemLayout.setPadding(0, 0, 1, 0);
                } else {
                    holder.itemLayout.setPadding(0, 0, 0, 0);
                }
            }

            final ProduktDTO item = hersteller.items.get(position);

            // Counts come from the product's openVulnerabilities map under the same keys as the
            // vendor summary.
            int offeneSchwachstellen = item.openVulnerabilities.get("all");
            int offeneSchwachstellenKritisch = item.openVulnerabilities.get("marked as critical");

            holder.title.setText(item.produktName);
            holder.titelOffeneSchwachstellen.setText(getString(R.string.schwachstellenampel_title_offene_schwachstellen));
            // Appending "" makes a String; setText(int) would treat the number as a resource id.
            holder.anzahlOffeneSchwachstellen.setText(offeneSchwachstellen + "");
            holder.anzahlOffeneSchwachstellenKritisch.setText(offeneSchwachstellenKritisch + "");

            // Textgroesse der Werte an die Bildschirmdichte anpassen
            switch( mDisplayMetrics.densityDpi ) {
                // No default branch, so views recycled across densities keep whatever size they
                // last had only if the density changed, which a single metrics snapshot rules out.
                case DisplayMetrics.DENSITY_LOW:
                    holder.anzahlOffeneSchwachstellen.setTextSize(AMPEL_WERTE_TEXT_SIZE_LDPI);
                    holder.anzahlOffeneSchwachstellenKritisch.setTextSize(AMPEL_WERTE_TEXT_SIZE_LDPI);
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    holder.anzahlOffeneSchwachstellen.setTextSize(AMPEL_WERTE_TEXT_SIZE_MDPI);
                    holder.anzahlOffeneSchwachstellenKritisch.setTextSize(AMPEL_WERTE_TEXT_SIZE_MDPI);
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    holder.anzahlOffeneSchwachstellen.setTextSize(AMPEL_WERTE_TEXT_SIZE_HDPI);
                    holder.anzahlOffeneSchwachstellenKritisch.setTextSize(AMPEL_WERTE_TEXT_SIZE_HDPI);
                    break;
            }

            // A recycled cell starts again from the layout's green image and text colour.
            holder.anzahlOffeneSchwachstellenKritisch.setTextColor(getResources().getColor(R.color.content));
            holder.ampel.setImageResource(R.drawable.ic_ampel_gruen);
            // kritische Schwachstellen: rote Ampel
            if (item.openVulnerabilities.get("marked as critical") > 0) {
                // Red when any critical vulnerability is open; yellow when some are open but none
                // critical. With no open vulnerabilities the image stays green.
                holder.anzahlOffeneSchwachstellenKritisch.setTextColor(getResources().getColor(R.color.red));
                holder.ampel.setImageResource(R.drawable.ic_ampel_rot_klein);

            } else if (offeneSchwachstellen > 0 && offeneSchwachstellenKritisch == 0) {
                // Fall gelb - Farbe nicht veraendern - nur Ampel austauschen
                holder.ampel.setImageResource(R.drawable.ic_ampel_gelb_klein);
            }

            // A new listener per bind replaces the previous one, so a recycled cell always opens
            // the product it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SchwachstellenAmpelDetailsActivity.class);
                    i.putExtra(AMPEL_ITEM, item);
                    i.putExtra(AMPEL_ITEM_ANBIETER, aktuellerHersteller.herstellerName);
                    i.putExtra(AMPEL_ITEM_OPEN_LIST, aktuellerHersteller.openlist);

                    // Two bulletins become extras "schwachstellenAmpelBulletin_1" and "..._2"; the
                    // count itself is not sent as an extra.
                    for (int j = 0; j < aktuellerHersteller.bulletins.length; j++) {
                        i.putExtra(AMPEL_ITEM_BULLETIN + "_" + (j + 1), aktuellerHersteller.bulletins[j]);
                    }

                    startActivity(i);
                }
            });

            return convertView;
        }

    }

    /**
     * Caches the cell's views in the cell's tag so findViewById runs only once per inflated cell.
     */
    private static class AmpelGridItemHolder {

        TextView title;
        TextView titelOffeneSchwachstellen;
        TextView anzahlOffeneSchwachstellen;
        TextView anzahlOffeneSchwachstellenKritisch;
        ImageView ampel;
        RelativeLayout itemLayout;
    }

    private static class AmpelHeaderHolder {
        TextView headerTitle;
        TextView text;

    }

}
