package de.dalvitor.securitynews.constants;

/**
 * JSON-Keys for several server responses and requests.
 */
public interface JsonConstants {

    /**
     * org.json matches keys case-sensitively, so each value must match the server's spelling
     * exactly.
     */
    String JSON_KEY_RESULTS = "results";
    String JSON_KEY_NEXT = "next";
    String JSON_KEY_DATE_MODIFIED = "date_modified";
    String JSON_KEY_DATE_TAGS_MODIFIED = "date_tags_modified";
    String JSON_KEY_DETAIL = "detail";

}
