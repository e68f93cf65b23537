package de.dalvitor.securitynews.constants;

/**
 * Constants to be used in HTTP calls.
 */
public interface HttpConstants {

    /**
     * Several HTTP status codes.
     */
    int HTTP_STATUS_CODE_OK = 200;
    int HTTP_STATUS_CODE_CONFLICT = 409;
    int HTTP_STATUS_CODE_FORBIDDEN = 403;
    int HTTP_STATUS_CODE_UNAUTHORIZED = 401;
    int HTTP_STATUS_CODE_NOT_FOUND = 404;
    int HTTP_STATUS_CODE_TOO_MANY_REQUESTS = 429;

    /**
     * Several HTTP headers.
     */
    String HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    /**
     * Per HTTP, a client sends this response header's value back in If-Modified-Since so the
     * server can answer that nothing has changed since then.
     */
    String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";
    String HTTP_HEADER_AUTHORIZATION = "Authorization";
    String HTTP_HEADER_ANDROID_REG_ID = "android-registration-id";
    String HTTP_HEADER_ACCEPT = "Accept";

    /**
     * Used by several http headers as the content type.
     */
    String HTTP_CONTENT_TYPE_JSON = "application/json";
}
