/*
 * Builds the main settings screen as a fixed seven-row list and also holds static helpers that
 * other code uses to read and write the same default shared preferences. The adapter draws two
 * section headers and five option rows by position alone. Two rows open sub-screens, and three
 * rows are checkboxes that commit a boolean the moment they change. While the screen is started it
 * listens to the preference store, and a change to a profile key makes it reload the logo cache.
 * The static helpers turn the category keys into an id array, save favourite ids as one string,
 * and keep an in-memory copy of the channel provider status flag.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.ui.dialog.ProfileSelectionDialog;
import de.dalvitor.securitynews.util.Category;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.ProfileUtil;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;

public class PreferencesActivity extends BaseActivity implements ProfileSelectionDialog.ProfileSelectionDialogListener , SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = PreferencesActivity.class.getSimpleName();
//Preferences Kategorie Prefixe
    public static final String PREFIX_CAT = "checkBoxCat";
    /**
     * The hide prefix forms the two hide keys below. The category prefix, declared just above, is
     * joined with a category name in PreferencesNewsActivity when a box is toggled, so
     * getSelectedCategories only sees that change when the name matches the suffix used in the
     * four category keys.
     */
    public static final String PREFIX_HIDE = "checkBoxHide";
//Preference Keys
    public static final String PREF_CAT_WINDOWS = PREFIX_CAT + "Windows";
    public static final String PREF_CAT_LINUX = PREFIX_CAT + "Linux";
    public static final String PREF_CAT_APPLE = PREFIX_CAT + "Apple";
    public static final String PREF_CAT_MOBILE = PREFIX_CAT + "Mobile";
    /**
     * Stores favourite ids as one string, where each id is followed by a semicolon, as written by
     * storeValuesInPreferences.
     */
    public static final String PREF_KEY_FAV = "prefKeyFavourite";
    public static final String PREF_HIDE_CHANNEL_PROVIDER = PREFIX_HIDE + "ChannelProvider";
    public static final String PREF_HIDE_READ_NEWS = PREFIX_HIDE + "News";
    public static final String PREF_RESTORE_FAV = "prefKeyRestoreFavourites";
    public static final String PREF_KEY_VERSION_CODE = "prefKeyVersionCode";
    /**
     * Holds CHANNEL_PROVIDER_OK or CHANNEL_PROVIDER_FAILED, read and written through
     * getChannelProviderFlag and setChannelProviderFlag.
     */
    public static final String PREF_KEY_CHANNEL_PROVIDER_STATUS_FLAG ="channelProviderStatusFlag";
    public static final String PREF_KEY_NOTIFICATION = "checkBoxNotification";

    public static final int CHANNEL_PROVIDER_OK=0;
    public static final int CHANNEL_PROVIDER_FAILED=1;

    /**
     * Process-wide cache of the status flag, where -1 means it has not been loaded from
     * preferences yet. It is read and written only inside the two synchronized static methods, so
     * access is serialized on the class lock.
     */
    private static Integer channelProviderStatusFlag=-1;


    /**
     * Assigned in onCreate, which must run before onStart and onStop use it to register and
     * unregister the listener.
     */
    private SharedPreferences mPreferences;
    private PrefAdapter mPrefAdapter;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        // This is the same default store that the static helpers and PreferencesNewsActivity use,
        // so values written by this list are what they read.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefAdapter = new PrefAdapter();
        ListView prefList = (ListView)findViewById(R.id.listview);
        prefList.setAdapter(mPrefAdapter);

        getSupportActionBar().setTitle(getString(R.string.preferences_title));


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means profile-key changes reload logos only
        // between start and stop, and the store stops calling this activity once it is no longer
        // visible.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Caches the child views of an option row and is stored as the row's tag, so a recycled row
     * skips the findViewById lookups.
     */
    private class PrefHolder {
        private TextView prefTitle;
        private TextView prefSub;
        private CheckBox prefCheck;
        private RelativeLayout prefLayout;
        private View divider;
    }

    private class PrefSeperatorHolder {
        TextView title;
    }

    /**
     * Rows have no data objects: getItem and getItemId return placeholders, and getView picks the
     * text and behaviour from the position alone.
     */
    private class PrefAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_OPTION = 0;
        private static final int ITEM_TYPE_SEPARATOR = 1;
        private static final int COUNT_VIEW_TYPE = 3;

        /**
         * Row layout by position: 0 news header, 1 news selection, 2 channel provider selection, 3
         * channel provider header, 4 hide read news, 5 hide channel provider, 6 notifications.
         * Moving a row means changing these constants, the separator positions and
         * COUNT_LIST_ITEMS together.
         */
        private static final int ITEM_POS_NEWS_SELECTION = 1;
        private static final int ITEM_POS_CHANNEL_PROVIDER_SELECTION = 2;
        private static final int ITEM_POS_APP_OPTION_HIDE_READ_NEWS = 4;
        private static final int ITEM_POS_CHANNEL_PROVIDER_HIDE = 5;
        private static final int ITEM_POS_APP_OPTION_NOTIFICATION = 6;

        private static final int SEPERATPR_POS_CAT_OPTN = 0;
        private static final int SEPERATOR_POS_MSG_OPTN = 3;

        private static final int COUNT_LIST_ITEMS = 7;

        @Override
        public int getCount() {
            return COUNT_LIST_ITEMS;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 3 are headers and positions 1, 2, 4, 5 and 6 are option rows.
            // Because of this split, the ListView hands getView a recycled view of the matching
            // type, which keeps the tag casts below valid.
            if (position == SEPERATOR_POS_MSG_OPTN || position == SEPERATPR_POS_CAT_OPTN)
                return ITEM_TYPE_SEPARATOR;
            else
                return ITEM_TYPE_OPTION;
        }

        @Override
        public int getViewTypeCount() {
            return COUNT_VIEW_TYPE;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent ) {
            int type = getItemViewType(pos);
            switch (type) {
                case ITEM_TYPE_OPTION:
                    PrefHolder holder;
                    // A null convertView means a new row must be inflated and its holder built.
                    // Otherwise the holder is taken from the tag of the recycled view.
                    if(convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.pref_overview_list_item, null);
                        holder = new PrefHolder();
                        holder.prefTitle = (TextView)convertView.findViewById(R.id.tv_pref_list_item_pref_title);
                        holder.prefSub = (TextView)convertView.findViewById(R.id.tv_pref_list_item_pref_sub_title);
                        holder.prefCheck = (CheckBox)convertView.findViewById(R.id.cb_pref_list_item_pref_check);
                        holder.prefLayout = (RelativeLayout)convertView.findViewById(R.id.rl_pref_list_item_wrapper_item);
                        holder.divider = convertView.findViewById(R.id.v_pref_list_seperator_item_divider);

                        holder.prefTitle.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
                        holder.prefSub.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

                        convertView.setTag(holder);
                    } else {
                        holder = (PrefHolder) convertView.getTag();
                    }
                    // Each branch sets the texts, checkbox visibility, divider and click listener,
                    // because a recycled view may still show another row's values.
                    if (pos == ITEM_POS_NEWS_SELECTION) {
                        holder.prefTitle.setText(getString(R.string.preferences_news_selection_title));
                        holder.prefSub.setText(getString(R.string.preferences_news_selection_sub));
                        // INVISIBLE hides the checkbox but keeps its space, so the navigation rows
                        // line up with the checkbox rows.
                        holder.prefCheck.setVisibility(View.INVISIBLE);
                        holder.divider.setVisibility(View.VISIBLE);

                        // The navigation rows replace the layout click listener, so a view
                        // recycled from a checkbox row no longer toggles a box.
                        holder.prefLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(PreferencesActivity.this, PreferencesNewsActivity.class));
                            }
                        });

                    } else if (pos == ITEM_POS_CHANNEL_PROVIDER_SELECTION) {
                        holder.prefTitle.setText(getString(R.string.preferences_channel_provider_selection_title));
                        holder.prefSub.setText(getString(R.string.preferences_channel_provider_selection_sub));
                        holder.prefCheck.setVisibility(View.INVISIBLE);
                        holder.divider.setVisibility(View.GONE);

                        holder.prefLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(PreferencesActivity.this,AnbieterkanalEinstellungActivity.class));
                            }
                        });
                    } else if (pos == ITEM_POS_APP_OPTION_NOTIFICATION) {

                        holder.prefTitle.setText(getString(R.string.preferences_notification_title));
                        holder.prefSub.setText(getString(R.string.preferences_notification_sub));
                        holder.prefCheck.setVisibility(View.VISIBLE);
                        holder.divider.setVisibility(View.GONE);

                        // The old listener is detached first. Otherwise setChecked on a recycled
                        // box would fire the previous row's listener and commit this row's value
                        // under the previous row's key.
                        holder.prefCheck.setOnCheckedChangeListener(null);
                        // Notifications count as on when the key has never been written.
                        holder.prefCheck.setChecked(mPreferences.getBoolean(PREF_KEY_NOTIFICATION, true));
                        holder.prefCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // commit writes synchronously, so the stored value is already
                                // updated when the user leaves the screen.
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PREF_KEY_NOTIFICATION, isChecked).commit();
                            }
                        });

                        // A tap anywhere on the row calls performClick on each direct CheckBox
                        // child. That toggles the box, which fires the listener above and persists
                        // the new state. A checkbox nested deeper in the layout would not be
                        // found.
                        holder.prefLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewGroup vg = (ViewGroup) v;
                                for (int i = 0; i < vg.getChildCount(); i++) {
                                    if (vg.getChildAt(i) instanceof CheckBox) {
                                        vg.getChildAt(i).performClick();
                                    }
                                }
                            }
                        });


                    } else if (pos == ITEM_POS_APP_OPTION_HIDE_READ_NEWS) {
                        //text
                        holder.prefTitle.setText(getString(R.string.preferences_hide_read_news));
                        holder.prefSub.setText(getString(R.string.preferences_hide_read_news_subtitle));

                        //visibility
                        holder.prefCheck.setVisibility(View.VISIBLE);
                        holder.divider.setVisibility(View.VISIBLE);
                        //stateListener
                        holder.prefCheck.setOnCheckedChangeListener(null);
                        // Read news are shown (false) until the user enables hiding.
                        holder.prefCheck.setChecked(mPreferences.getBoolean(PREF_HIDE_READ_NEWS, false));
                        holder.prefCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PREF_HIDE_READ_NEWS, isChecked).commit();
                            }
                        });
                        //clickListener
                        holder.prefLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewGroup vg = (ViewGroup) v;
                                for (int i = 0; i < vg.getChildCount(); i++) {
                                    if (vg.getChildAt(i) instanceof CheckBox) {
                                        vg.getChildAt(i).performClick();
                                    }
                                }
                            }
                        });

                    } else if (pos == ITEM_POS_CHANNEL_PROVIDER_HIDE) {
                        holder.prefTitle.setText(getString(R.string.preferences_hide_channel_provider_in_newslist));
                        holder.prefSub.setText(getString(R.string.preferences_hide_channel_provider_in_newslist_subtitle));

                        holder.prefCheck.setVisibility(View.VISIBLE);
                        holder.divider.setVisibility(View.VISIBLE);

                        holder.prefCheck.setOnCheckedChangeListener(null);
                        // Channel provider news are shown by default; areChannelProviderNewsHidden
                        // reads this key with the same false default.
                        holder.prefCheck.setChecked(mPreferences.getBoolean(PREF_HIDE_CHANNEL_PROVIDER, false));
                        holder.prefCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PREF_HIDE_CHANNEL_PROVIDER, isChecked).commit();
                            }
                        });

                        holder.prefLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewGroup vg = (ViewGroup) v;
                                for (int i = 0; i < vg.getChildCount(); i++) {
                                    if (vg.getChildAt(i) instanceof CheckBox) {
                                        vg.getChildAt(i).performClick();
                                    }
                                }
                            }
                        });

                    }
                    break;
                case ITEM_TYPE_SEPARATOR:
                    PrefSeperatorHolder seperatorHolder;
                    if(convertView == null) {
                        seperatorHolder = new PrefSeperatorHolder();
                        // A header row gets its own holder with just the title, inflated only when
                        // no recycled header view is available.
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.pref_list_seperator_item, null);
                        seperatorHolder.title = (TextView)convertView.findViewById(R.id.tv_pref_list_seperator_item_title);
                        seperatorHolder.title.setTypeface(RobotoTypeface.robotoMedium(mContext));
                        convertView.setTag(seperatorHolder);
                    } else {
                        seperatorHolder = (PrefSeperatorHolder) convertView.getTag();
                    }
                    // Position 3 gets the channel provider header and position 0 gets the news
                    // header.
                    if(pos == SEPERATOR_POS_MSG_OPTN) {
                        seperatorHolder.title.setText(getString(R.string.preferences_channel_provider_title));
                    } else if(pos == SEPERATPR_POS_CAT_OPTN) {
                        seperatorHolder.title.setText(getString(R.string.preferences_news_title));
                    }
                    break;

                default:
                    break;

            }
            return convertView;
        }
    }

    /**
     * Each of the four category keys defaults to true, so a new install returns all four ids. For
     * example, if only the Linux key is false, the result holds the Windows, Apple and Mobile ids
     * in that order.
     */
    public static int[] getSelectedCategories(final SharedPreferences pref) {
        ArrayList<Integer> selectedCats = new ArrayList<Integer>();
        int cats[];
        int i = 0;

        // category ids: 1 Windows, 2 Linux, 3 Apple, 5 Mobile
        if (pref.getBoolean(PREF_CAT_WINDOWS, true)) {
            selectedCats.add(Category.CATEGORY_ID_WINDOWS);
        }
        if (pref.getBoolean(PREF_CAT_LINUX, true)) {
            selectedCats.add(Category.CATEGORY_ID_LINUX);
        }
        if (pref.getBoolean(PREF_CAT_APPLE, true)) {
            selectedCats.add(Category.CATEGORY_ID_APPLE);
        }
        if (pref.getBoolean(PREF_CAT_MOBILE, true)) {
            selectedCats.add(Category.CATEGORY_ID_MOBILE);
        }

        // The list is copied into an int array in insertion order. If all four keys are false, the
        // result is a zero-length array, not null.
        cats = new int[selectedCats.size()];
        for (int id : selectedCats) {
            cats[i++] = id;
        }

        return cats;
    }

    /**
     * Same result as the overload above, but it first fetches the default preferences from ctx.
     */
    public static int[] getSelectedCategories(final Context ctx) {
        ArrayList<Integer> selectedCats = new ArrayList<Integer>();
        int cats[];
        int i = 0;

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        // category ids: 1 Windows, 2 Linux, 3 Apple, 5 Mobile
        if (pref.getBoolean(PREF_CAT_WINDOWS, true)) {
            selectedCats.add(Category.CATEGORY_ID_WINDOWS);
        }
        if (pref.getBoolean(PREF_CAT_LINUX, true)) {
            selectedCats.add(Category.CATEGORY_ID_LINUX);
        }
        if (pref.getBoolean(PREF_CAT_APPLE, true)) {
            selectedCats.add(Category.CATEGORY_ID_APPLE);
        }
        if (pref.getBoolean(PREF_CAT_MOBILE, true)) {
            selectedCats.add(Category.CATEGORY_ID_MOBILE);
        }

        cats = new int[selectedCats.size()];
        for (int id : selectedCats) {
            cats[i++] = id;
        }

        return cats;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only profile keys matter here: the logo cache is unlocked for a new initialization, then
        // initLogoManager is called with true.
        if (ProfileUtil.isKeyForProfile(key)) {
            LogoManager.getManager(mContext).unlockCacheInit();
            initLogoManager(true);
        }
    }

    /**
     * Linear scan that stops at the first match. For cats {1, 3} and id 3, the second element sets
     * the result to true. An empty array returns false.
     */
    protected static boolean isCategoryChecked(final int[] cats, final int id ) {
        boolean isChecked = false;

        for( int i = 0; false == isChecked && i < cats.length; i++ ) {
            if( cats[i] == id ) {
                isChecked = true;
            }
        }

        return isChecked;
    }

    /**
     * For ids {12, 7}, the loop builds "12;7;". Each id, the last one included, is followed by a
     * semicolon.
     */
    public static void storeValuesInPreferences( final SharedPreferences pref, final long[] favouriteIds ) {
        String id;
        String favs = "";

        for( int i = 0; i < favouriteIds.length; i++ ) {
            id = Long.toString( favouriteIds[i] );
            favs = favs + id + ";";
        }

        // Replaces any earlier list under the favourites key. An empty array stores an empty
        // string.
        pref.edit().putString( PREF_KEY_FAV, favs ).commit();
    }

    public static boolean areChannelProviderNewsHidden(final Context ctx ) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(PREF_HIDE_CHANNEL_PROVIDER, false);
    }

    /**
     * The first call reads the stored value, or CHANNEL_PROVIDER_OK if none exists, into the
     * static cache. Later calls return the cache without touching preferences, so a value written
     * to the key by other means is not seen until the process restarts.
     */
    public static synchronized int getChannelProviderFlag(final Context ctx) {
        if (channelProviderStatusFlag == -1) {
            Logger.i(LOG_TAG,"Hole Channel Provider Flag");
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            channelProviderStatusFlag =pref.getInt(PREF_KEY_CHANNEL_PROVIDER_STATUS_FLAG,CHANNEL_PROVIDER_OK);
        }

        // Logged on every call, including calls served from the cache.
        Logger.i(LOG_TAG, "Channel Provider Flag ist:  " + channelProviderStatusFlag);
        return channelProviderStatusFlag;
    }

    /**
     * Sets the cache and the stored value under the same lock, so a later getChannelProviderFlag
     * in this process returns this flag without reading preferences.
     */
    public static synchronized void setChannelProviderFlag(final Context ctx, final int flag) {
        Utilities.logInfo(LOG_TAG,"Setze Channel Provider Flag:  " + flag);
        channelProviderStatusFlag = flag;
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(PREF_KEY_CHANNEL_PROVIDER_STATUS_FLAG,flag).commit();
    }

    @Override
    public void onFinishProfileSelectionDialog(int selectedProfileId) {
        ProfileUtil.setActiveProfile(mContext, selectedProfileId);
        // selectedProfileId is also used as an index into the profiles string array, so it must be
        // a valid index there, or the toast line throws.
        String profiles[]= getResources().getStringArray(R.array.profiles);
        Toast.makeText(mContext,"Gewähltes Profil: "+ profiles[selectedProfileId], Toast.LENGTH_SHORT).show();
    }
}
