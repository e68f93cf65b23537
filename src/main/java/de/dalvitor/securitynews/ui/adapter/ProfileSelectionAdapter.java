/*
 * Builds a vertical list of selectable profile rows directly into a given ViewGroup, without a
 * list adapter. The constructor reads profile titles and their info texts from resources into
 * models and records the starting selection. createItems must then run once to inflate one row per
 * profile, place dividers between rows and highlight the selection. A row click stores that row's
 * index, which getSelectedItemPosition returns, and redraws the highlight.
 */
package de.dalvitor.securitynews.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;

public class ProfileSelectionAdapter {

	private ProfileSpinnerItemModel[] mListModels;
	private int mSelectedItem;
	private View[] mItems;
	private Context mContext;
	private ViewGroup mItemGroup;
	

	/**
	 * selectedItemId is used as an index into the rows, so it must lie between 0 and the profile
	 * count minus 1 by the time createItems runs.
	 */
	public ProfileSelectionAdapter(Context context, ViewGroup itemGroup, int selectedItemId) {
		mContext = context;

		mListModels = createProfileSpinnerModel();
		mItemGroup = itemGroup;

		mItems = new View[mListModels.length];
		mSelectedItem = selectedItemId;
	}

	public void createItems() {
		// Even rows hold the profile items, odd rows the dividers between them
		for (int row = 0; row < mListModels.length * 2 - 1; row++) {
			if (row % 2 == 0) {
				int index = row / 2;
				mItems[index] = createItem(index);
				mItemGroup.addView(mItems[index]);
			} else {
				mItemGroup.addView(createDivider());
			}
		}
		if(mListModels.length > 0) {
			setSelectedItem();
		}		
	}

	public int getSelectedItemPosition() {
		return mSelectedItem;
	}

	private void setSelectedItem() {
		// Clears every row to a transparent background and a black title, then colours only the
		// selected row, so exactly one row looks selected.
		if(mItems != null) {
			for(int i = 0; i < mItems.length; i++) {
				View v = mItems[i];
				TextView itemTitle = (TextView) v.findViewById(R.id.tv_profile_selection_dialog_list_item_title);
				v.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				itemTitle.setTextColor(mContext.getResources().getColor(android.R.color.black));
			}
			View itemToSelect = mItems[mSelectedItem];
			TextView selectedItemTitle = (TextView) itemToSelect.findViewById(R.id.tv_profile_selection_dialog_list_item_title);
			itemToSelect.setBackgroundColor(mContext.getResources().getColor(R.color.nav_drawer_item_selected));
			selectedItemTitle.setTextColor(mContext.getResources().getColor(R.color.ifis_violet));
		}
	}

	private View createItem(int position) {
		ProfileSpinnerItemModel itemModel = mListModels[position];

		RelativeLayout profileItem = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.profile_selection_dialog_list_item, mItemGroup, false);

		TextView title = (TextView) profileItem.findViewById(R.id.tv_profile_selection_dialog_list_item_title);
		TextView text = (TextView) profileItem.findViewById(R.id.tv_profile_selection_dialog_list_item_sub);

		// The view id doubles as the profile index, and the click handler reads it back.
		profileItem.setId(position);
		title.setText(itemModel.title);
		text.setText(itemModel.text);
		profileItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedItem = v.getId();
				setSelectedItem();
			}
		});

		return profileItem;
	}

	private View createDivider() {
		// A throwaway LinearLayout root, left unattached, makes inflate produce LinearLayout
		// layout params for the divider.
		return LayoutInflater.from(mContext).inflate(R.layout.divider_horizontal_grey_dark, new LinearLayout(mContext), false);
	}
	
	private class ProfileSpinnerItemModel {
		String text;
		String title;
	}

	/**
	 * Pairs the n-th title with the n-th info text, so the info array must be at least as long as
	 * the profiles array.
	 */
	private ProfileSpinnerItemModel[] createProfileSpinnerModel() {

		String[] profiles = mContext.getResources().getStringArray(R.array.profiles);
		String[] profileTexts = initProfileInfoText();

		ProfileSpinnerItemModel[] model = new ProfileSpinnerItemModel[profiles.length];

		for (int i = 0; i < profiles.length; i++) {
			ProfileSpinnerItemModel item = new ProfileSpinnerItemModel();
			item.title = profiles[i];
			item.text = profileTexts[i];
			model[i] = item;
		}
		return model;
	}
	
	// The array holds names of string resources, which are resolved to their texts here
	private String[] initProfileInfoText() {
		String[] resourceNames = mContext.getResources().getStringArray(R.array.dialog_profile_selection_profile_info);

		String[] profileInfoTexts = new String[resourceNames.length];
		for (int i = 0; i < resourceNames.length; i++) {
			String resourceName = resourceNames[i];

			// A name with no matching string resource gives id 0, and getString then throws
			// Resources.NotFoundException.
			int resourceId = mContext.getResources().getIdentifier(resourceName, "string", mContext.getPackageName());

			profileInfoTexts[i] = mContext.getResources().getString(resourceId);
		}
		return profileInfoTexts;
	}
}
