/*
 * Holds one vulnerability report: publisher, topic, version and date range fields, plus its list
 * of vendors.
 */
package de.dalvitor.securitynews.dto;

import java.util.ArrayList;
import java.util.List;

public class SchwachstellenampelDTO {
	public String publisher_l;
	public String publisher_s;
	public String topic;
	public String version;
	public String lastModified;
	public String fromDate;
	public String toDate;
	public List<HerstellerDTO> herstellerItems;
	
	public SchwachstellenampelDTO() {
		// Starts with an empty vendor list, so toString prints "[]" instead of "null".
		this.herstellerItems = new ArrayList<>();
	}
	
	@Override
	public String toString() {
		return "Schwachstellenampel: \n" + publisher_l + " - " + publisher_s + " - " + topic
		    + " - " + version + " - " + lastModified + " - " + fromDate + " - " + toDate 
		    + " Hersteller: \n" + herstellerItems.toString();
	}
}
