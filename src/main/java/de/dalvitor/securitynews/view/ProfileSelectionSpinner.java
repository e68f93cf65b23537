/*
 * Builds a spinner of profiles whose rows show a title and an info text, both from string
 * resources. init reads the titles, resolves each info-text resource name to its text, pairs the
 * two arrays by index into item models and passes them to a custom adapter. That adapter draws one
 * two-line Roboto row for both the closed spinner and its drop-down.
 */
package de.dalvitor.securitynews.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.RobotoTypeface;

public class ProfileSelectionSpinner extends Spinner {

	private Context			mContext;
	private String			mProfiles[];
	private String			mProfileInfoTexts[];

	public ProfileSelectionSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Skipped in the layout editor, so the preview does no resource lookups or typeface
		// loading and gets no adapter.
		if (!isInEditMode()) {
			init(context);
		}
	}

	public ProfileSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public ProfileSelectionSpinner(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	private void init(Context ctx) {
		// Stored first because initProfileInfoText and the adapter both read mContext.
		mContext = ctx;
		// Set up the array adapter which makes sure that the spinner items look
		// pretty
		mProfiles = getResources().getStringArray(R.array.profiles);
		initProfileInfoText();
		ArrayAdapter<ProfileSpinnerItemModel> adapter = new ProfileSpinnerArrayAdaper(mContext,
				android.R.layout.simple_spinner_item, createProfileSpinnerModel());
		adapter.setDropDownViewResource(R.layout.profile_selection_dialog_list_item);
		setAdapter(adapter);
	}

	/**
	 * The array holds resource names rather than texts; each name is turned into an id with
	 * getIdentifier and then into its text. A name with no matching string yields id 0, and
	 * getString then throws.
	 */
	private void initProfileInfoText() {
		String resourceNames[] = getResources().getStringArray(
				R.array.dialog_profile_selection_profile_info);
		mProfileInfoTexts = new String[resourceNames.length];
		for (int i = 0; i < resourceNames.length; i++) {
			String resourceName = resourceNames[i];
			int resourceId = getResources().getIdentifier(resourceName, "string",
					mContext.getPackageName());
			mProfileInfoTexts[i] = getResources().getString(resourceId);
		}
	}

	private ProfileSpinnerItemModel[] createProfileSpinnerModel() {
		// Pairs title i with info text i: if there are fewer info texts than profiles this throws
		// ArrayIndexOutOfBoundsException, and extra info texts are ignored.
		ProfileSpinnerItemModel model[] = new ProfileSpinnerItemModel[mProfiles.length];
		for (int i = 0; i < mProfiles.length; i++) {
			ProfileSpinnerItemModel item = new ProfileSpinnerItemModel();
			item.title = mProfiles[i];
			item.text = mProfileInfoTexts[i];
			model[i] = item;
		}
		return model;
	}

	private class ProfileSpinnerItemModel {
		String title;
		String text;

		@Override
		public String toString() {
			return title;
		}
	}

	private class ViewHolder {
		TextView title;
		TextView text;
	}

	private class ProfileSpinnerArrayAdaper extends ArrayAdapter<ProfileSpinnerItemModel> {

		public ProfileSpinnerArrayAdaper(Context context, int resource,
				ProfileSpinnerItemModel[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProfileSpinnerItemModel spinnerItem = getItem(position);
			ViewHolder holder;

			// A recycled row already carries its ViewHolder in the tag, so inflation, view lookup
			// and typeface setup happen once per row view; only the two texts are set on every
			// call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.profile_selection_dialog_list_item, parent, false);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_profile_selection_dialog_list_item_title);
				holder.text = (TextView) convertView
						.findViewById(R.id.tv_profile_selection_dialog_list_item_sub);
				holder.title.setTypeface(RobotoTypeface.robotoRegular(mContext));
				holder.text.setTypeface(RobotoTypeface.robotoLight(mContext));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(spinnerItem.title);
			holder.text.setText(spinnerItem.text);

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows use the same two-line layout as the closed spinner.
			return getView(position, convertView, parent);
		}

	}
}
