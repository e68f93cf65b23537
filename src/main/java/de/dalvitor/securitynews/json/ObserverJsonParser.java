package de.dalvitor.securitynews.json;

import de.dalvitor.securitynews.dto.observer.ObserverClientProductDTO;
import de.dalvitor.securitynews.dto.observer.SystemOverviewDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the JSON strings received from the observer backend. This Parser
 * is stateful, meaning that it can only be used to parse one specific JSON
 * string. Do this by creating a new parser instance and supply the JSON string
 * via the constructor or the {@link #setJsonString(String)} method.
 */
public class ObserverJsonParser {

	// These are just here for better readable code.
	public static final String JSON_KEY_DETAIL = "detail";
	public static final String NEXT_URL_JSON_KEY = "next";
	public static final String PREVIOUS_URL_JSON_KEY = "previous";
	public static final String RESULTS_JSON_KEY = "results";
	public static final String COUNT_JSON_KEY = "count";
	public static final String ID_JSON_KEY = "id";
	public static final String TOKEN_JSON_KEY = "token";
	public static final String SYSTEM_OVERVIEW_JSON_KEY = "systemOverview";
	public static final String NUM_INSECURE_JSON_KEY = "numInsecure";
	public static final String NUM_EOL_JSON_KEY = "numEOL";
	public static final String LAST_FULL_SCAN_JSON_KEY = "lastFullScan";
	public static final String LAST_CHANGE_JSON_KEY = "lastChange";
	public static final String NUM_TOTAL_JSON_KEY = "numTotal";
	public static final String NUM_PATCHED_JSON_KEY = "numPatched";
	public static final String SCAN_RESULTS_JSON_KEY = "scanResults";
	public static final String PRODUCT_NAME_JSON_KEY = "productName";
	public static final String VENDOR_PRODCUT_PAGE_JSON_KEY = "vendorProductPage";
	public static final String VERSION_JSON_KEY = "version";
	public static final String STATE_NUMBER_JSON_KEY = "stateNumber";
	public static final String LAST_SCAN_OF_PROGRAM_JSON_KEY = "lastScanOfProgram";
	public static final String PATHS_JSON_KEY = "paths";
	public static final String MACHINE_JSON_KEY = "machine";
	public static final String KEY_JSON_KEY = "key";
	public static final String DATA_JSON_KEY = "data";
	public static final String DATE_RETRIEVED = "date_retrieved";
	private static final String LOG_TAG = ObserverJsonParser.class
			.getSimpleName();

	private String jsonString;

	/**
	 * Default constructor.
	 */
	public ObserverJsonParser() {
		super();
	}

	/**
	 * Constructor for this JSON parser with a string the parser will operate
	 * on.
	 * 
	 * @param jsonString
	 *            Is a string containing a valid JSON string.
	 */
	public ObserverJsonParser(String jsonString) {
		super();
		this.jsonString = jsonString;
	}

	/**
	 * Set the JSON string the parser will operate on.
	 * 
	 * @param jsonString
	 *            Is a string containing a valid JSON string.
	 */
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * Extracts the system overview data needed for the overview screen from the
	 * JSON string the parser operates on.
	 * 
	 * @return Returns a DTO with the system overview data.
	 * @throws JSONException
	 */
	public SystemOverviewDTO getSystemOverview() throws JSONException {
		// Each getter parses jsonString again on every call, so the string can be swapped with
		// setJsonString between calls.
		SystemOverviewDTO overview = new SystemOverviewDTO();
		try {
			// A JSONException is passed on to the caller, so no DTO with default counts is
			// returned for a missing or mistyped key.
			JSONObject json = new JSONObject(this.jsonString);
			JSONObject systemOverview = json
					.getJSONObject(SYSTEM_OVERVIEW_JSON_KEY);
			overview.countInsecure = systemOverview
					.getInt(NUM_INSECURE_JSON_KEY);
			overview.countEol = systemOverview.getInt(NUM_EOL_JSON_KEY);
			overview.lastFullScan = systemOverview
					.getInt(LAST_FULL_SCAN_JSON_KEY);
			// lastChange may be null
			overview.lastChange = systemOverview.optInt(LAST_CHANGE_JSON_KEY);
			overview.countTotal = systemOverview.getInt(NUM_TOTAL_JSON_KEY);
			overview.countPatched = systemOverview
					.getInt(NUM_PATCHED_JSON_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}

		return overview;
	}

	/**
	 * Extracts the client product data for every client product from the JSON
	 * string the parser operates on.
	 * 
	 * @return Returns a list with all DTOs holding the data about one specific
	 *         client product.
	 * @throws JSONException
	 */
	public List<ObserverClientProductDTO> getClientProducts() throws JSONException {
		List<ObserverClientProductDTO> productList = new ArrayList<ObserverClientProductDTO>();

		// One malformed entry aborts the whole loop and the JSONException is passed on to the
		// caller, so no truncated list is returned.
		try {
			JSONObject json = new JSONObject(this.jsonString);
			JSONArray scanResults = json.getJSONArray(SCAN_RESULTS_JSON_KEY);
			for (int i = 0; i < scanResults.length(); ++i) {
				JSONObject product = scanResults.getJSONObject(i);
				ObserverClientProductDTO productDTO = jsonToObserverClientProductDTO(product);
				productList.add(productDTO);
			}
			// Relies on the DTO's natural ordering. Output order therefore does not follow the
			// order of the scanResults array.
			Collections.sort(productList);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}

		return productList;
	}

	/**
	 * Extracts the data needed for one client product from a JSON string which
	 * is part of the total response JSON string.
	 * 
	 * @param jsonProduct
	 *            Is a part of the JSON string response.
	 * @return Returns a DTO with the data about one client product.
	 * @throws JSONException
	 */
	private ObserverClientProductDTO jsonToObserverClientProductDTO(
			JSONObject jsonProduct) throws JSONException {
		ObserverClientProductDTO product = new ObserverClientProductDTO();

		product.productName = jsonProduct.getString(PRODUCT_NAME_JSON_KEY);
		product.version = jsonProduct.getString(VERSION_JSON_KEY);
		product.stateNumber = jsonProduct.getInt(STATE_NUMBER_JSON_KEY);
		product.lastScanOfProgram = jsonProduct
				.getInt(LAST_SCAN_OF_PROGRAM_JSON_KEY);
		product.vendorProductPage = jsonProduct
				.getString(VENDOR_PRODCUT_PAGE_JSON_KEY);

		// The paths array has exactly as many slots as the JSON array, so an empty "paths" gives a
		// zero-length array, not null.
		JSONArray pathArray = jsonProduct.getJSONArray(PATHS_JSON_KEY);
		product.paths = new String[pathArray.length()];
		for (int i = 0; i < pathArray.length(); ++i) {
			product.paths[i] = pathArray.getString(i);
		}

		return product;
	}

	/**
	 * Extracts the id and token from a well formed json string.
	 * 
	 * @param jsonString
	 *            A JSON string with well formed id and token.
	 * @return length 2 string array with [0] = id, [1] = token. On error the
	 *         strings are null.
	 */
	public static String[] getTokenAndId(String jsonString) {
		// Each entry stays null if its key could not be read. If only the token is missing, [0]
		// holds the id and [1] stays null.
		String[] result = new String[2];
		try {
			JSONObject o = new JSONObject(jsonString);
			result[0] = o.getString(ID_JSON_KEY);
			result[1] = o.getString(TOKEN_JSON_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Extracts the id value from a JSON formatted object.
	 * 
	 * @param providerIdentifier
	 *            String with well formed JSON.
	 * @return ID value (integer) or -1 on failure.
	 */
	public static int getTokenId(String providerIdentifier) {
		// -1 is the failure marker, so a real id of -1 cannot be told apart from an error.
		int id = -1;
		try {
			JSONObject json = new JSONObject(providerIdentifier);
			id = json.getInt(ID_JSON_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Extracts the token value from a JSON formatted object.
	 * 
	 * @param providerIdentifier
	 *            String with well formed JSON.
	 * @return Token string or empty string on failure.
	 */
	public static String getToken(String providerIdentifier) {
		// Empty string is the failure marker, which callers cannot tell apart from a token that
		// really is empty.
		String token = "";
		try {
			JSONObject json = new JSONObject(providerIdentifier);
			token = json.getString(TOKEN_JSON_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return token;
	}

	/**
	 * Creates a JSON String from the given Provider id and security news token
	 * to use in the security news backend.
	 * 
	 * @param unspecifiedToken
	 *            The token acquired from the security news backend.
	 * @param unspecifiedTokenId
	 *            The id acquired from the security news backend.
	 * @return A JSON string with keys "id" and "token", or null on failure.
	 */
	public static String getSecuniaProviderIdentifier(String unspecifiedToken,
			String unspecifiedTokenId) {
		JSONObject providerId = new JSONObject();

		// remove if putted in accident whitespaces
		String i = unspecifiedTokenId.replaceAll("\\s", "");
		String t = unspecifiedToken.replaceAll("\\s", "");

		try {
			// The id is stored as a JSON string, not a number, even when it holds only digits.
			providerId.put("id", i);
			providerId.put("token", t);
		} catch (JSONException e) {
			return null;
		}

		return providerId.toString();
	}
}
