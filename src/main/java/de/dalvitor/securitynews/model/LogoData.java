/*
 * Holds logo metadata read from JSON by Jackson: display length, image name, action URL, expiry
 * and per-density image variants. The density lookups pick one variant from the array, and the int
 * overload first maps the density to its string form.
 */
package de.dalvitor.securitynews.model;

import de.dalvitor.securitynews.util.Utilities;

import org.codehaus.jackson.annotate.JsonProperty;

public class LogoData {

	@JsonProperty("length")
	public int mScreenTime;
	@JsonProperty("img_name")
	public String mImgName;
	@JsonProperty("action_url")
	public String mActionUrl;
	@JsonProperty("expired")
	public long mExpiredOn;

	@JsonProperty("images")
	public LogoImageData[] mLogoImageData;

	public LogoImageData getLogoDataforDensity(int density) {
		String lDensity = Utilities.getDensityAsString(density);
		return getLogoDataForDensity(lDensity);
	}

	/**
	 * Searches the array in order and stops at the first entry whose density string equals the
	 * argument. It returns null when the array or the argument is null, or when nothing matches.
	 */
	public LogoImageData getLogoDataForDensity(String density) {
		LogoImageData logoImageData = null;
		if (mLogoImageData != null && density != null) {
			for (int i = 0; i < mLogoImageData.length && logoImageData == null; i++) {
				if (mLogoImageData[i].mImgDensity.equals(density)) {
					logoImageData = mLogoImageData[i];
				}
			}
		}
		return logoImageData;
	}
}
