/*
 * Holds one ad as plain public fields, with a toString that prints every field for logging.
 */
package de.dalvitor.securitynews.dto;

public class AdDTO {

    public int id;
    public String title;
    public String content;
    public String date;
    public int dateTS;
    public String adUrl;
    /**
     * Stored as an int, not a boolean.
     */
    public int isPublished;

    @Override
    public String toString() {
        return "id: " + id +
            " title: " + title +
            " content: " + content +
            " date: " + date +
            " dateTS: " + dateTS +
            " adUrl: " + adUrl +
            " isPublished: " + isPublished;
    }
}
