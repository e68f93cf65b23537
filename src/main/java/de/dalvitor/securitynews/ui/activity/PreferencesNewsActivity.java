/*
 * Shows one checkbox row per news category on its own screen, with an icon, title and subtitle
 * chosen by category id. Each row's checked state comes from
 * PreferencesActivity.getSelectedCategories on the default preferences, and toggling commits a
 * boolean under the category prefix plus the category's name. A tap anywhere on a row toggles its
 * box, and the action bar home button acts as back.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.Category;
import de.dalvitor.securitynews.util.RobotoTypeface;

public class PreferencesNewsActivity extends BaseActivity{

    private ListView prefList;
    private SharedPreferences preferences;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview_drawer);

        // This is the same default store that PreferencesActivity reads, so toggles made here show
        // up in its category helpers.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        prefList = (ListView)findViewById(R.id.listview);
        prefList.setAdapter(new NewsPrefAdapter());

        ActionBar ab = getSupportActionBar();
        // handle the home button to act as back button
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.preferences_title) + ": " + getString(R.string.news));
    }

    /**
     * Catch the Actionbar item selected method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //check which item has been clicked on the ActionBar
        switch (item.getItemId()) {
            //check if the item clicked was the home button
            case android.R.id.home:

                // Returns to the previous screen and returns true, so the home click is not passed
                // on to the superclass.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Stops at the first element equal to id. An empty array gives false.
     */
    protected static boolean isCategoryChecked( final int[] cats, final int id ) {
        boolean isChecked = false;

        for( int i = 0; false == isChecked && i < cats.length; i++ ) {
            if( cats[i] == id ) {
                isChecked = true;
            }
        }

        return isChecked;
    }

    private class ViewHolder {
        private ImageView catIcon;
        private TextView prefTitle;
        private TextView prefSub;
        private CheckBox prefCheck;
        private RelativeLayout prefLayout;
    }

    /**
     * Loads the categories once in the constructor. A row's position is an index into this array
     * and picks the category it shows.
     */
    private class NewsPrefAdapter extends BaseAdapter {

        private Category[] cats;

        public NewsPrefAdapter() {
            cats = Category.getAllCategory();
        }
        @Override
        public int getCount() {
            // Four rows are always reported, so the categories array needs at least four entries,
            // or getView would index past its end.
            return 4;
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // On the first use of a view, the holder is built and stored as its tag. Later uses
            // read the child views back from the tag.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.pref_news_list_item, null);

                holder.catIcon = (ImageView)convertView.findViewById(R.id.iv_pref_list_item_pref_icon);
                holder.prefTitle = (TextView)convertView.findViewById(R.id.tv_pref_list_item_pref_title);
                holder.prefSub = (TextView)convertView.findViewById(R.id.tv_pref_list_item_pref_sub_title);
                holder.prefCheck = (CheckBox)convertView.findViewById(R.id.cb_pref_list_item_pref_check);
                holder.prefLayout = (RelativeLayout)convertView.findViewById(R.id.rl_pref_list_item_wrapper_item);

                holder.prefTitle.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
                holder.prefSub.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // category ids: 1 Windows, 2 Linux, 3 Apple, 5 Mobile
            switch(cats[position].id)
            {
                // Each case sets the icon, subtitle and title. An id that matches no case leaves
                // the values from whatever row the recycled view showed before.
                case Category.CATEGORY_ID_WINDOWS:
                    holder.catIcon.setImageResource(R.drawable.win_color_pref);
                    holder.prefSub.setText(getResources().getString(R.string.preferences_windows_sub));
                    holder.prefTitle.setText(getResources().getString(R.string.preferences_windows_title));
                    break;
                case Category.CATEGORY_ID_APPLE:
                    holder.catIcon.setImageResource(R.drawable.apple_color_pref);
                    holder.prefSub.setText(getResources().getString(R.string.preferences_apple_sub));
                    holder.prefTitle.setText(getResources().getString(R.string.preferences_apple_title));
                    break;
                case Category.CATEGORY_ID_LINUX:
                    holder.catIcon.setImageResource(R.drawable.lnx_color_pref);
                    holder.prefSub.setText(getResources().getString(R.string.preferences_linux_sub));
                    holder.prefTitle.setText(getResources().getString(R.string.preferences_linux_title));
                    break;
                case Category.CATEGORY_ID_MOBILE:
                    holder.catIcon.setImageResource(R.drawable.smartphone_color_pref);
                    holder.prefSub.setText(getResources().getString(R.string.preferences_mobile_sub));
                    holder.prefTitle.setText(getResources().getString(R.string.preferences_mobile_title));
                    break;
            }

            // The selected ids are read again from preferences for every row drawn, so boxes
            // redrawn after scrolling show earlier commits. A category whose key was never written
            // counts as checked.
            boolean isCatChecked = isCategoryChecked(PreferencesActivity.getSelectedCategories(preferences), cats[position].id);
            // The previous listener is removed so that setting the recycled box's state does not
            // write into another category's key.
            holder.prefCheck.setOnCheckedChangeListener(null);
            holder.prefCheck.setChecked(isCatChecked);
            holder.prefCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The key is the category prefix plus the category's name. It has to equal one
                    // of the PREF_CAT keys in PreferencesActivity, or getSelectedCategories will
                    // keep reporting that category as selected.
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PreferencesActivity.PREFIX_CAT+cats[position].name, isChecked).commit();
                }
            });

            // Tapping the row calls performClick on each direct CheckBox child, which toggles it
            // and fires the listener that commits the new value.
            holder.prefLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup vg = (ViewGroup)v;
                    for(int i = 0 ; i < vg.getChildCount();i++){
                        if(vg.getChildAt(i) instanceof CheckBox){
                            vg.getChildAt(i).performClick();
                        }
                    }
                }
            });
            return convertView;
        }
    }


}
