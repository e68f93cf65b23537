package de.dalvitor.securitynews.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.dalvitor.securitynews.R;

/**
 * Opens the IFIS website when the static footer logo is clicked, like the footer of BaseActivity
 * and ToolbarActivity.
 */
public class FooterLogoListener implements View.OnClickListener {

	private Context mContext;

	public FooterLogoListener(Context ctx) {
		mContext = ctx;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(mContext.getString(R.string.url_ifis)));
		mContext.startActivity(intent);
	}
}
