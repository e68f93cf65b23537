package de.dalvitor.securitynews.constants;

/**
 * Constants for error handling.
 */
public interface ErrorConstants {

    /**
     * The default error code when no other is known.
     */
    int ERROR_CODE_DEFAULT = -3;

    /**
     * Parsing of the response failed.
     */
    int ERROR_CODE_PARSING = -4;

    /**
     * The server is not reachable.
     */
    int ERROR_CODE_SERVER_UNREACHABLE = -1;

    /**
     * DNS error. Host can not be found.
     */
    int ERROR_CODE_UNKNOWN_HOST = -2;

    /**
     * The token was wrong.
     */
    int ERROR_CODE_OBSERVER_WRONG_TOKEN = -101;

    /**
     * A network error occurred at the provider.
     */
    int ERROR_CODE_OBSERVER_PROVIDER_NETWORK_ERROR = -102;

    /**
     * The OTT was invalid.
     */
    int ERROR_CODE_OBSERVER_INVALID_OTT = -103;

    /**
     * The OTT has expired.
     */
    int ERROR_CODE_OBSERVER_OTT_EXPIRED = -104;

    /**
     * The credentials were invalid.
     */
    int ERROR_CODE_OBSERVER_INVALID_CREDENTIALS = -105;

}
