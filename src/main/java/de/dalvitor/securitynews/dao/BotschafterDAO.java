package de.dalvitor.securitynews.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.dto.BotschafterDTO;
import de.dalvitor.securitynews.util.Utilities;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interaction with the "Security Botschafter" aka Security Ambassador.
 */
public class BotschafterDAO {

    /**
     * Also the prefix of the zip code preference key, so renaming this class changes that key and
     * loses any stored zip code.
     */
    private static final String LOG_TAG = BotschafterDAO.class.getSimpleName();

    /**
     * This key stores the whole ambassador list as a single JSON array string.
     */
    private static final String PREF_KEY_BOTSCHAFTER = "prefKeyBotschafter";

    private static final String NAME_JSON_KEY = "name";
    private static final String BERUFSBEZEICHNUNG_JSON_KEY = "berufsBezeichnung";
    private static final String PERS_INFO_1_JSON_KEY = "persZusatzInfo";
    private static final String PERS_INFO_2_JSON_KEY = "persZusatzInfo2";
    private static final String PERS_INFO_3_JSON_KEY = "persZusatzInfo3";

    private static final String ADRESSE_1_JSON_KEY = "adresse1";
    private static final String ADRESSE_2_JSON_KEY = "adresse2";
    private static final String ADRESSE_3_JSON_KEY = "adresse3";
    private static final String ADRESSE_4_JSON_KEY = "adresse4";
    private static final String MAIL_JSON_KEY = "mail";
    private static final String MOBIL_JSON_KEY = "mobilNr";
    private static final String TEL_JSON_KEY = "telNr";
    private static final String FAX_JSON_KEY = "fax";
    private static final String WEBSITE_JSON_KEY = "website";

    private static final String PLZ_JSON_KEY = "plz";

    private static final String IMG_JSON_KEY = "img";

    /**
     * Created on the first getInstance call. The context passed in later calls is ignored until
     * destroyInstance.
     */
    private static BotschafterDAO instance;

    /**
     * The persisted list.
     */
    private ArrayList<BotschafterDTO> botschafterList;

    private Context context;

    /**
     * The android preferences. Abstraction of persistence layer.
     */
    private SharedPreferences pref;

    /**
     * Constructor.
     *
     * @param ctx the application context
     */
    private BotschafterDAO(final Context ctx) {
        context = ctx;
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Without the key, the list stays null rather than empty, so getBotschafter can return
        // null.
        if (pref.contains(PREF_KEY_BOTSCHAFTER)) {
            parseBotschafter();
            Utilities.logInfo(LOG_TAG, botschafterList.size() + " Botschafter gefunden.");
        } else {
            Utilities.logInfo(LOG_TAG, "Keine Botschafter vorhanden.");
            botschafterList = null;
        }

    }

    /**
     * Add exactly one ambassador to the list.
     *
     * @param dto the ambassador
     */
    public synchronized void addBotschafter(final BotschafterDTO dto) {
        if (botschafterList == null) {
            botschafterList = new ArrayList<>();
        }

        Utilities.logInfo(LOG_TAG, "Füge Botschafter hinzu: " + dto.toString());

        botschafterList.add(dto);
        // Rewrites the whole list on every add. Adding n ambassadors one by one therefore writes n
        // times, and only the last write holds all n. commit writes synchronously.
        pref.edit().putString(PREF_KEY_BOTSCHAFTER, listToJsonString()).commit();

        Utilities.logInfo(LOG_TAG, "Neuer String in Preferences: " + listToJsonString());

    }

    /**
     * add all ambassadors to the list.
     *
     * @param botschafter ambassador as array
     */
    public void addBotschafter(final BotschafterDTO[] botschafter) {
        // Each element takes the lock separately, so other synchronized calls can run between two
        // adds. An empty array only logs.
        for (BotschafterDTO dto : botschafter) {
            addBotschafter(dto);
        }
        Utilities.logInfo(LOG_TAG, "Es wurden " + botschafter.length + " Botschafter hinzugefügt.");
    }

    /**
     * add all ambassadors to the list.
     *
     * @param botschafter ambassador as array list
     */
    public void addBotschafter(final ArrayList<BotschafterDTO> botschafter) {
        for (BotschafterDTO dto : botschafter) {
            addBotschafter(dto);
        }
        Utilities.logInfo(LOG_TAG, "Es wurden " + botschafter.size() + " Botschafter hinzugefügt.");
    }

    /**
     * Remove every ambassador of the list and delete all possible images.
     */
    public synchronized void removeBotschafter() {
        if (botschafterAvailable()) {
            int i = 0;
            // Each img is resolved as a file name inside the app's files directory; a null img is
            // skipped. A missing file only makes delete return false, which is logged.
            for (BotschafterDTO dto : botschafterList) {
                String filename = dto.img;
                if (filename == null) {
                    // An ambassador without an image has no file to delete.
                    continue;
                }
                File dir = context.getFilesDir();
                File file = new File(dir, filename);
                boolean deleted = file.delete();
                Utilities.logInfo(LOG_TAG, filename
                        + (" wurde ")
                        + (deleted ? "" : "nicht ")
                        + "gelöscht."
                );
                i++;
            }
            Utilities.logInfo(LOG_TAG, "Es wurden "
                    + (botschafterList != null ? botschafterList.size() : 0)
                    + " Botschafter entfernt.");

            // Clearing both the preference and the list makes botschafterAvailable return false
            // afterwards.
            pref.edit().remove(PREF_KEY_BOTSCHAFTER).commit();
            botschafterList = null;
        } else {
            Utilities.logInfo(LOG_TAG, "Löschen von Botschaftern nicht nötig. Keine da!");
        }
    }

    /**
     * Parse the list of persisted ambassadors.
     */
    private void parseBotschafter() {
        // Appends to any existing list. The constructor calls this only while the list is still
        // null.
        if (pref.contains(PREF_KEY_BOTSCHAFTER)) {
            try {
                if (botschafterList == null) {
                    botschafterList = new ArrayList<>();
                }
                // If the stored string is malformed, the exception is caught and the list keeps
                // whatever entries were parsed before the failure, possibly none.
                JSONArray botschafter = new JSONArray(pref.getString(
                        PREF_KEY_BOTSCHAFTER, ""));
                for (int i = 0; i < botschafter.length(); i++) {
                    JSONObject o = botschafter.getJSONObject(i);
                    // jsonToBotschafterDto never returns null here; it returns an empty dto for
                    // an entry without a name.
                    botschafterList.add(jsonToBotschafterDto(o));
                }
            } catch (JSONException e) {
                Utilities.logInfo(LOG_TAG,
                        e.getMessage());
            }
        }
    }

    /**
     * Convert a java object to a Json object.
     *
     * @param dto the java dto object
     * @return the Json object
     */
    private JSONObject botschafterToJson(final BotschafterDTO dto) {
        JSONObject object = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null. A null field is
            // therefore missing from the stored JSON and read back as null.
            object.put(NAME_JSON_KEY, dto.name);
            object.put(BERUFSBEZEICHNUNG_JSON_KEY, dto.berufsBezeichnung);
            object.put(PERS_INFO_1_JSON_KEY, dto.persZusatzInfo);
            object.put(PERS_INFO_2_JSON_KEY, dto.persZusatzInfo2);
            object.put(PERS_INFO_3_JSON_KEY, dto.persZusatzInfo3);

            object.put(ADRESSE_1_JSON_KEY, dto.adresse1);
            object.put(ADRESSE_2_JSON_KEY, dto.adresse2);
            object.put(ADRESSE_3_JSON_KEY, dto.adresse3);
            object.put(ADRESSE_4_JSON_KEY, dto.adresse4);
            object.put(MAIL_JSON_KEY, dto.mail);
            object.put(MOBIL_JSON_KEY, dto.mobilNr);
            object.put(TEL_JSON_KEY, dto.telNr);
            object.put(FAX_JSON_KEY, dto.fax);
            object.put(WEBSITE_JSON_KEY, dto.website);

            object.put(PLZ_JSON_KEY, dto.plz);

            object.put(IMG_JSON_KEY, dto.img);

        } catch (JSONException e) {
            Utilities.logError(LOG_TAG,
                    e.getMessage());
        }
        return object;
    }

    /**
     * Convert a Json object to a java object.
     *
     * @param o the json object
     * @return the java object
     */
    private BotschafterDTO jsonToBotschafterDto(final JSONObject o) {
        BotschafterDTO dto = null;
        try {
            dto = new BotschafterDTO();
            // A field that was null is not stored (see botschafterToJson), so optString gives it
            // back as null. Only a missing name throws, and that dto is still returned empty.
            dto.name = o.getString(NAME_JSON_KEY);
            dto.berufsBezeichnung = o.optString(BERUFSBEZEICHNUNG_JSON_KEY, null);
            dto.persZusatzInfo = o.optString(PERS_INFO_1_JSON_KEY, null);
            dto.persZusatzInfo2 = o.optString(PERS_INFO_2_JSON_KEY, null);
            dto.persZusatzInfo3 = o.optString(PERS_INFO_3_JSON_KEY, null);

            dto.adresse1 = o.optString(ADRESSE_1_JSON_KEY, null);
            dto.adresse2 = o.optString(ADRESSE_2_JSON_KEY, null);
            dto.adresse3 = o.optString(ADRESSE_3_JSON_KEY, null);
            dto.adresse4 = o.optString(ADRESSE_4_JSON_KEY, null);
            dto.mail = o.optString(MAIL_JSON_KEY, null);
            dto.mobilNr = o.optString(MOBIL_JSON_KEY, null);
            dto.telNr = o.optString(TEL_JSON_KEY, null);
            dto.fax = o.optString(FAX_JSON_KEY, null);
            dto.website = o.optString(WEBSITE_JSON_KEY, null);

            dto.plz = o.optString(PLZ_JSON_KEY, null);

            dto.img = o.optString(IMG_JSON_KEY, null);

        } catch (JSONException e) {
            Utilities.logError(LOG_TAG,
                    e.getMessage());
        }
        return dto;
    }

    /**
     * Serialize the ArrayList of ambassadors into a json string array.
     *
     * @return the json string array
     */
    private String listToJsonString() {
        JSONArray botschafter = new JSONArray();
        // Requires a non-null list. Callers create the list before calling this.
        for (BotschafterDTO dto : botschafterList) {
            botschafter.put(botschafterToJson(dto));
        }
        return botschafter.toString();
    }

    /**
     * Factory method to get a singleton instance of this dao.
     *
     * @param ctx the application context
     * @return the singleton instance
     */
    public static BotschafterDAO getInstance(final Context ctx) {
        if (instance == null) {
            instance = new BotschafterDAO(ctx);
        }
        return instance;
    }

    /**
     * After this, the next getInstance call reads the stored list from preferences again.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Returns the internal list itself rather than a copy, and null when no ambassadors are
     * stored.
     */
    public synchronized ArrayList<BotschafterDTO> getBotschafter() {
        return botschafterList;
    }

    /**
     * Check whether this instance currently manages any ambassador.
     *
     * @return true, if this dao has at least one managed dto
     */
    public synchronized boolean botschafterAvailable() {
        return botschafterList != null && !botschafterList.isEmpty();
    }

    /**
     * The preference key for the zip code.
     */
    private static final String PREF_KEY_ZIP_CODE = LOG_TAG + "PrefKeyZipCode";

    /**
     * Get the currently persisted zip code or null, if no zip code is persisted.
     *
     * @param context the application context
     * @return the zip code or null
     */
    public static String getZipCode(final Context context) {
        // Returns null when no zip code has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_ZIP_CODE, null);
    }

    /**
     * Persist a zip code.
     *
     * @param context the application context
     * @param zipCode the zip code
     */
    public static void setZipCode(final Context context, final String zipCode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Passing null is equivalent to remove, so setting a null zip code deletes the stored
        // value.
        editor.putString(PREF_KEY_ZIP_CODE, zipCode);
        editor.commit();
    }
}
