/*
 * Loads four Roboto typefaces from the app's assets on first request and caches each one in a
 * static field, so later calls return the same Typeface object. Every getter is static
 * synchronized, so they share the class lock and two threads cannot load the same face twice.
 */
package de.dalvitor.securitynews.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Provides the Roboto faces from the assets folder fonts/. Each face is loaded once and then
 * shared by all callers.
 */
public class RobotoTypeface {

	/**
	 * Each field stays null until its getter first runs and is never reset, so the assets of the
	 * first Context passed in serve the whole process.
	 */
	private static Typeface sLight;
	private static Typeface sRegular;
	private static Typeface sMedium;
	private static Typeface sBold;

	public static synchronized Typeface robotoLight(Context ctx) {
		if (sLight == null) {
			sLight = load(ctx, "Light");
		}
		return sLight;
	}

	public static synchronized Typeface robotoRegular(Context ctx) {
		if (sRegular == null) {
			sRegular = load(ctx, "Regular");
		}
		return sRegular;
	}

	public static synchronized Typeface robotoMedium(Context ctx) {
		if (sMedium == null) {
			sMedium = load(ctx, "Medium");
		}
		return sMedium;
	}

	public static synchronized Typeface robotoBold(Context ctx) {
		if (sBold == null) {
			sBold = load(ctx, "Bold");
		}
		return sBold;
	}

	private static Typeface load(Context ctx, String style) {
		// The style is placed in the asset path, so "Bold" gives fonts/Roboto-Bold.ttf.
		return Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-" + style + ".ttf");
	}
}
