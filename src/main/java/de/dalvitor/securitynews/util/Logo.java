/*
 * Loads the logo bitmap from the app's files directory, with its expiry and action URL from
 * default SharedPreferences. The result is cached behind a static SoftReference, so the garbage
 * collector may drop it and getLogo then rebuilds it. updateLogoData only writes the two
 * preferences, so a cached Logo keeps its old values until clearCache runs or the reference is
 * collected. The footer methods bind logo views to a click handler.
 */
package de.dalvitor.securitynews.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.listener.FooterLogoListener;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Contains bitmap of logo to show in welcome activity and the expiration date notice.
 */
public class Logo {
	
	private static final String LOG_TAG = Logo.class.getSimpleName();
	private static final String LOGO_FILENAME = "logo";
	private static final String PREF_EXPIRES = "logoExpiration";
	private static final String PREF_ACTION_URL = "logoActionURLs";
	/**
	 * Null until the first getLogo; it is replaced on each reload.
	 */
	private static SoftReference<Logo> logo;

	public BitmapDrawable bitmapDrawable;
	public long expires;
	public String actionURL;

	private Logo() {
	}

	public static Logo getLogo(Context ctx) {
		Logo l = null;
		if (logo != null) {
			Utilities.logInfo(LOG_TAG, "Logo in memory.");
			// The referent can already have been collected, and a null here falls through to a
			// reload.
			l = logo.get();
		}
		if (l == null) {
			Utilities.logInfo(LOG_TAG, "Logo not in memory, loading...");
			l = new Logo();
			l.bitmapDrawable = new BitmapDrawable(ctx.getResources(),
					getLogoFile(ctx).getAbsolutePath());
			l.bitmapDrawable.setTargetDensity(ctx.getResources()
					.getDisplayMetrics().densityDpi);
			// Long.MIN_VALUE is the default when no expiry has been stored.
			l.expires = PreferenceManager.getDefaultSharedPreferences(ctx)
					.getLong(PREF_EXPIRES, Long.MIN_VALUE);
			l.actionURL = PreferenceManager.getDefaultSharedPreferences(ctx)
					.getString(PREF_ACTION_URL,
							"https://www.logo-default.example");
			logo = new SoftReference<Logo>(l);
		}
		return l;
	}

	public static void updateLogoData(Context ctx, long expires,
			String actionsURL) {
		// commit writes synchronously on the calling thread.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong(PREF_EXPIRES, expires)
				.putString(PREF_ACTION_URL, actionsURL).commit();
	}

	public static File getLogoFile(Context ctx) {
		return new File(ctx.getFilesDir(), LOGO_FILENAME);
	}

	public static void clearCache() {
		if (logo != null) {
			// Only the referent is dropped; the next getLogo finds null and reloads from file and
			// preferences.
			logo.clear();
		}
	}

    public static void initFooterLogoIfis(final Context ctx, ImageView footerLogo){
        footerLogo.setOnClickListener(new FooterLogoListener(ctx));
    }

	public static void initStaticFooterLogo(final Context ctx, View v){
        ImageView img = (ImageView) v;
		String url;

		// Every id other than PROFILE_ID_HANDWERK, including unknown ones, gets the standard logo
		// and URL.
		switch (ProfileUtil.getActiveProfile(ctx)) {
            case ProfileUtil.PROFILE_ID_HANDWERK:
                img.setImageResource(R.drawable.itsih_logo);
                url = ctx.getString(R.string.url_dalvitor_handwerk);
                break;

            case ProfileUtil.PROFILE_ID_STANDARD:
            default:
                img.setImageResource(R.drawable.logo_dalvitor_transparent);
                url = ctx.getString(R.string.url_dalvitor);
                break;
        }

        if (url != null){
            // A final copy is needed because the anonymous listener below captures it.
            final String s = url;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(s));
                    ctx.startActivity(i);
                }
            });
        }
    }

}
