/*
 * Holds one service provider entry with contact fields and a list of keywords.
 */
package de.dalvitor.securitynews.dto;

public class DienstleisterDTO {
	public String name;
	public String information;
	public String kontakt1;
	public String kontakt2;
	public String kontakt3;
	public String mail;
	public String phone;
	public String homepage;
	public String[] buzzWords;
}
