/*
 * Shows a one-row list of cooperation partners. onCreate attaches ListAdapter to the list view.
 * The adapter's getView inflates or recycles a row, keeps the row's child views in a ViewHolder
 * stored as the row's tag, and then fills the row according to its position. Row content comes
 * from string and drawable resources, not from adapter data. Each filler method sets the
 * visibility of every switchable view, so a recycled row never keeps the other mode's layout, and
 * attaches listeners that open a URL through an ACTION_VIEW intent.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.RobotoTypeface;

/**
 * ListView zur uebersicht der Kooperationspartner.
 *
 */
public class KooperationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		final ListView listView = (ListView) findViewById(R.id.listview);
		listView.setBackgroundColor(getResources().getColor(R.color.background_color));
		ListAdapter listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
	}
	
	@Override
    protected void setupToolbar() {
        // The base setup runs first; the title and the up arrow are then set on the action bar it
        // provides.
        super.setupToolbar();
        getSupportActionBar().setTitle(getString(R.string.title_kooperation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

	/** Einfache Klasse zur Behandlung von Klicks auf ListViewItems. */
	private class OnClickListener implements View.OnClickListener {
		private String url;

		/**
		 * @param url URL des Links
		 */
		public OnClickListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// A null URL makes the click do nothing; only a non-null string is parsed into the
			// view intent.
			if(url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				mContext.startActivity(intent);
			}
		}
	}


	/**
	 * ViewHolder zur Zwischenspeicherung von Views.
	 */
	private static class ViewHolder {
		/**
		 * The row layout has two modes: one image with three bottom texts, or a top text with
		 * three images. The holder keeps all eight views so either mode can be bound without
		 * further findViewById lookups.
		 */
		LinearLayout itemLayout;
		TextView topText1;
		TextView bottomText1;
		TextView bottomText2;
		TextView bottomText3;
		ImageView img1;
		ImageView img2;
		ImageView img3;
	}

	private class ListAdapter extends BaseAdapter {
		/**
		 * ITEM_COUNT is 1, so position 0 is the only position getView ever receives. Adding a
		 * partner means raising the count and adding a matching case in getView.
		 */
		private static final int POS_LIST_ITEM_BSI = 0;
		private static final int ITEM_COUNT = 1;

		@Override
		public int getCount() {
			return ITEM_COUNT;
		}

		@Override
		public Object getItem(int position) {
			// The adapter holds no data objects: getItem returns null and getItemId a fixed 0, and
			// all content is read from resources while binding.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;

			// Without a recycled view, a new row is inflated, and initView fills the holder and
			// stores it as the tag. Otherwise the tag set there gives back the same holder, so the
			// lookups are skipped.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = initView(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			switch (position) {
				case POS_LIST_ITEM_BSI:
					initBsiItem(holder);
					break;
				// A position without a case keeps whatever the recycled row showed last; with
				// ITEM_COUNT 1 this branch is not reached.
				default:
					break;
			}

			return convertView;
		}

		private View initView(ViewHolder holder) {
			View convertView = LayoutInflater.from(mContext).inflate(R.layout.kooperation_list_item, null);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.rl_layout_kooperation_layout);
			holder.topText1 = (TextView) convertView.findViewById(R.id.tv_kooperation_list_item_text_top_1);
			holder.img1 = (ImageView) convertView.findViewById(R.id.iv_kooperation_list_item_img_1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.iv_kooperation_list_item_img_2);
			holder.img3 = (ImageView) convertView.findViewById(R.id.iv_kooperation_list_item_img_3);
			holder.bottomText1 = (TextView) convertView.findViewById(R.id.tv_kooperation_list_item_text_btm_1);
			holder.bottomText2 = (TextView) convertView.findViewById(R.id.tv_kooperation_list_item_text_btm_2);
			holder.bottomText3 = (TextView) convertView.findViewById(R.id.tv_kooperation_list_item_text_btm_3);

			// Typefaces are set once per inflated row rather than on every bind, because recycled
			// rows keep them.
			holder.topText1.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
			holder.bottomText1.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
			holder.bottomText2.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));
			holder.bottomText3.setTypeface(RobotoTypeface.robotoRegular(mContext.getApplicationContext()));

			// getView reads this tag back when the row is recycled; without it the cast there
			// would yield null.
			convertView.setTag(holder);

			return convertView;
		}

		@SuppressWarnings("unused")
		private void initSecuniaItem(ViewHolder holder) {
			holder.topText1.setVisibility(View.GONE);
			holder.img2.setVisibility(View.GONE);
			holder.img3.setVisibility(View.GONE);

			holder.bottomText1.setVisibility(View.VISIBLE);
			holder.bottomText2.setVisibility(View.VISIBLE);
			holder.bottomText3.setVisibility(View.VISIBLE);

			holder.img1.setImageResource(R.drawable.img_kooperation_secunia);
			holder.bottomText1.setText(getString(R.string.name_secunia));
			holder.bottomText2.setText(getString(R.string.label_kooperation_partner) + " " + getString(R.string.title_observer));
			holder.bottomText3.setText(getString(R.string.url_secunia));
			Linkify.addLinks(holder.bottomText3, Linkify.WEB_URLS);

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.url_secunia)));
					mContext.startActivity(intent);
				}
			});
		}

		@SuppressWarnings("unused")
		private void initDsinItem(ViewHolder holder) {
			holder.topText1.setVisibility(View.GONE);
			holder.img2.setVisibility(View.GONE);
			holder.img3.setVisibility(View.GONE);

			holder.bottomText1.setVisibility(View.VISIBLE);
			holder.bottomText2.setVisibility(View.VISIBLE);
			holder.bottomText3.setVisibility(View.VISIBLE);

			holder.img1.setImageResource(R.drawable.logo_dsin);
			holder.bottomText1.setText(getString(R.string.name_dsin));
			holder.bottomText2.setText(getString(R.string.label_kooperation_partner) + " " + getString(R.string.title_barometer));
			holder.bottomText3.setText(getString(R.string.url_dsin));
			Linkify.addLinks(holder.bottomText3, Linkify.WEB_URLS);

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.url_dsin)));
					mContext.startActivity(intent);
				}
			});
		}

		/**
		 * Single-image mode: hides the top text and the second and third images, and shows the
		 * three bottom texts. The middle line joins the partner label and a screen title with a
		 * space, e.g. label "Partner" and title "X" give "Partner X".
		 */
		private void initBsiItem(ViewHolder holder) {
			holder.topText1.setVisibility(View.GONE);
			holder.img2.setVisibility(View.GONE);
			holder.img3.setVisibility(View.GONE);

			holder.bottomText1.setVisibility(View.VISIBLE);
			holder.bottomText2.setVisibility(View.VISIBLE);
			holder.bottomText3.setVisibility(View.VISIBLE);

			holder.img1.setImageResource(R.drawable.logo_bsi);
			holder.bottomText1.setText(getString(R.string.name_bsi));
			holder.bottomText2.setText(getString(R.string.label_kooperation_partner) + " " + getString(R.string.title_schwachstellenampel));
			holder.bottomText3.setText(getString(R.string.url_bsi));
			// Linkify makes the URL text itself tappable, and the listener below also makes a tap
			// anywhere on the row layout open the same URL.
			Linkify.addLinks(holder.bottomText3, Linkify.WEB_URLS);

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The URL is read from resources again at click time rather than captured when
					// the row is bound.
					intent.setData(Uri.parse(getString(R.string.url_bsi)));
					mContext.startActivity(intent);
				}
			});
		}

		@SuppressWarnings("unused")
		private void initIsikItem(ViewHolder holder) {
			holder.topText1.setVisibility(View.VISIBLE);
			holder.img2.setVisibility(View.VISIBLE);
			holder.img3.setVisibility(View.VISIBLE);

			holder.bottomText1.setVisibility(View.GONE);
			holder.bottomText2.setVisibility(View.GONE);
			holder.bottomText3.setVisibility(View.GONE);

			holder.topText1.setText(getString(R.string.kooperation_itsih_text));

			holder.img1.setImageResource(R.drawable.itsih_logo);
			holder.img2.setImageResource(R.drawable.logo_bmwi);
			holder.img3.setImageResource(R.drawable.taskforce_logo);

			holder.img1.setOnClickListener(new OnClickListener(getString(R.string.url_dalvitor_handwerk)));
			holder.img2.setOnClickListener(new OnClickListener(getString(R.string.url_bmwi)));
			holder.img3.setOnClickListener(new OnClickListener(getString(R.string.url_taskforce)));
		}
	}
}
