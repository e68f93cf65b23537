/*
 * Describes one logo image variant read from JSON: its URL, density label and hash.
 */
package de.dalvitor.securitynews.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class LogoImageData {

	@JsonProperty("url")
	public String mImageUrl;
	@JsonProperty("density")
	public String mImgDensity;
	@JsonProperty("hash")
	public String mImgHash;
}
