package de.dalvitor.securitynews.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.model.LogoData;
import de.dalvitor.securitynews.model.LogoImageData;
import de.dalvitor.securitynews.net.resources.LogoResource;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.ProfileUtil;
import de.dalvitor.securitynews.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.impl.cookie.DateParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Diese Klasse verwaltet die Logos.
 * 
 */
public class LogoManager {

    /**
     * Wird benoetigt, um fuer den Anzeige-Flipper (ViewFlipper) nach einem
     * Update die Position des aktuellen Child zu speichern.
     */
    private static int sCurrentChild = 0;

    /**
     * Durch dieses Feld kann auf den <code>LogoManager</code> zugegriffen
     * werden. Der Wert muss somit nicht bei jedem Methodenaufruf neu erstellt
     * werden und auch nicht uebergeben werden.
     */
    private static LogoManager sInstance;

    /**
     * Jeweils ein <code>LruCache</code> besteht immer aus einem String, anhand
     * dessen das <code>Bitmap</code> gelesen werden kann.
     */
    private LruCache<String, Bitmap> mBitmapCache;

    /**
     * Gibt an, ob die Methode init(boolean, boolean) bereits aufgerufen wurde.
     * Das Aufheben dieser Sperre ist mit unlockCacheInit() moeglich.
     */
    private boolean mCacheInitLock;

    /**
     * Haelt fest, wie viele Bitmaps zurzeit im Cache gehalten werden.
     */
    private int mCacheCount;

    /**
     * Beinhaltet alle Logo-bezogenen Informationen.
     * @see LogoData
     */
    private HashMap<String, LogoData> mLogoData;

    /**
     * Enthaelt die Eintraege aller Logos, die einen Hash-Mismatch aufweisen.
     * Ist der Hash nicht identisch mit dem des Logos im Logo-Verzeichnis, wird
     * es zwecks Neudownload in die Blacklist aufgenommen.
     * <p>
     * Nur so kann verhindert werden, dass auch fehlerhafte Logos, durch
     * wiederholte Downloadversuche mit anschliessender Verifizierung, immer
     * wieder neu heruntergeladen werden.
     */
    private HashSet<String> mBlacklist;

    /**
     * Beinhaltet die Namen aller Logos, die mit {@link LogoResource
     * #startLogoDownload(Context, String, String)} zum Download zugewiesen
     * wurden.
     */
    private HashSet<String> mPendingDownloads;

    /**
     * Name des aktuell aktiven statischen Logos.
     */
    private String mActiveStaticLogoName;

    /**
     * LOG_TAG also prefixes the preference keys below, so renaming this class changes those keys
     * and values stored under the old keys are no longer read.
     */
    private static final String LOG_TAG = LogoManager.class.getSimpleName();

    /**
     * Directory name passed to Context.getDir(); each logo file in it is named by its mImgName,
     * which is also its key in mLogoData and the cache.
     */
    public static final String LOGO_DIR = "footer";

    /**
     * Key fuer die SharedPreferences-Eintrag. Dort wird der zurueckgelieferte
     * Wert von Last-Modified als Long gespeichert.
     */
    private static final String PREF_KEY_LAST_MODIFIED = LOG_TAG + "LastModified";

    /**
     * Key fuer die SharedPreferences-Eintrag. Hier wird der (letzte) Inhalt der
     * Logo-Json gespeichert.
     */
    private static final String PREF_KEY_LOGO_DATA = LOG_TAG + "LogoData";

    /**
     * Fuer diesen Intervall wird ein Logo in der Anzeige gehalten, bevor zum
     * naechsten Logo (falls mehrere vorhanden sein sollten) gewechselt wird.
     */
    private static final int INTERVAL_FLIPPER = 5500; // in ms

    /**
     * Intervall fuer das Update der Logo-Daten (ein Tag).
     */
    public static final long LOGO_DATA_UPDATE_INTERVALL = DateUtils.DAY_IN_MILLIS;

    /**
     * Read by getLastUpdateTime(), which returns 0 until storeLatestUpdateTime() has been called
     * once.
     */
    private static final String PREF_KEY_UPDATE_TIME = LOG_TAG + "UpdateTime";

    /**
     * Maximal verfuegbarer Speicher der VM in Kilobyte.
     */
    private final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /**
     * Die zum Speichern der <code>Bitmap</code>s verwendbare Cache-Groesse
     * (ein Achtel von maxMemory).
     */
    private final static int cacheSize = maxMemory / 8;

    private Context mContext;

    /**
     * Erstellt eine neue Instanz des Logo-Managers.
     * 
     * @param ctx Context, aus dem der ApplicationContext fuer den Manager
     *            erzeugt wird. Dieser steht im Folgenden ueber
     *            <code>mContext</code> global zur Verfuegung.
     */
    private LogoManager(Context ctx) {
        // The instance is held in a static field, so only the application context is kept; an
        // Activity context would stay referenced for as long as the process lives.
        mContext = ctx.getApplicationContext();
        mCacheInitLock = false;
        mCacheCount = 0;
        mLogoData = new HashMap<String, LogoData>();
        mBlacklist = new HashSet<String>();
        mPendingDownloads = new HashSet<String>();

        mActiveStaticLogoName = null;

        // Worked example: a maxMemory of 65536 KB gives a cacheSize of 8192 KB. A 200x100
        // ARGB_8888 bitmap has 800 row bytes * 100 rows = 80000 bytes, which sizeOf counts as 78
        // KB. Because of integer division, a bitmap under 1 KB counts as 0.
        mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Initialisiert den <code>LruCache</code> und die Logo-Liste, was beim
     * ersten Aufrufen geschieht. Nachfolgende Aufrufe haben keine Wirkung.
     * Eine erneute Initialisierung ist mit <code>unlockCacheInit()</code>
     * moeglich.
     * 
     * @param cleanUpDir Entfernt vor dem Laden alle Logo-Dateien aus dem
     *            Verzeichnis "footer", die in den Daten der heruntergeladenen
     *            Logo-Json nicht mehr vorhanden sind.
     * @param removeStaticLogoFromCache Bestimmt, ob das zurzeit aktive
     *            statische Logo entfernt werden soll, bevor es fuer den Init
     *            erneut dem Cache hinzugefuegt wird.
     */
    public synchronized void init(boolean cleanUpDir, boolean removeStaticLogoFromCache) {
        // The lock is set only after a complete run, so a second caller waiting on the monitor
        // sees it and skips the work.
        if (!mCacheInitLock) {
            Logger.i(LOG_TAG, "Starte Initialisierung des Managers...");

            // Parsing must come first, because the directory cleanup and the cache load both read
            // mLogoData. If no JSON is stored yet, mLogoData stays as it was. On a first run it is
            // empty, and the cleanup then deletes every file in the directory.
            parseLogoData();

            if (cleanUpDir) {
                removeNotRequiredLogosFromDir();
            }

            initLogosFromDir();
            // A profile change yields a new static logo name, so the old profile's bitmap is only
            // dropped here. The flag is ignored when no static logo has been set yet.
            initStaticLogo(removeStaticLogoFromCache && (mActiveStaticLogoName != null));

            Logger.i(LOG_TAG, "Cache initialisert. Anzahl enthaltener Bitmap(s): " + mCacheCount);
            mCacheInitLock = true;
        } else {
            Logger.i(LOG_TAG, "Cache bereits initialisiert. Erneut durch vorherigen Aufruf von" +
                            " LogoManager.resetCacheInit() moeglich.");
        }
    }

    /**
     * Initialisiert den Flipper mit allen Logos aus dem Cache.
     * 
     * @param ctx Context, mit dem beim Klick auf ein Logo dessen ActionUrl
     *            geoeffnet wird.
     * @param vf Flipper, der die Logos anzeigt
     * */
    public synchronized void initLogoFlipper(Context ctx, ViewFlipper vf) {
        if (mBitmapCache == null || mLogoData == null || vf == null) {
            return;
        }

        // Die Parameter schreiben fest, dass das Bild in der Mitte angezeigt werden
        // soll und die gesamte Flaeche fuellt.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        Iterator<String> it = mLogoData.keySet().iterator();

        params.gravity = Gravity.CENTER;

        // Clearing first lets repeated calls rebuild the flipper without adding the same logos
        // twice.
        vf.removeAllViews();
        while (it.hasNext()) {
            String logoName = it.next();
            // Only entries that have a cached bitmap are shown. Expired, mismatching, undecodable
            // or evicted logos are silently skipped.
            Bitmap bitmap = mBitmapCache.get(logoName);
            // final is required so the click listener can capture the entry. For the static logo,
            // mActionUrl comes from a string resource; for the others it comes from the JSON.
            final LogoData l = mLogoData.get(logoName);

            if (bitmap != null) {
                ImageView logo = new ImageView(mContext);
                logo.setImageBitmap(bitmap);
                logo.setLayoutParams(params);
                logo.setScaleType(ImageView.ScaleType.CENTER);
                logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(l.mActionUrl));
                        ctx.startActivity(i);
                    }
                });

                vf.addView(logo);
            }
        }

        /*
         * Funktionalitaet, die erst dann aktiviert wird, wenn mindestens zwei
         * Objekte vorhanden sind.
         */
        if (vf.getChildCount() > 1) {
            vf.setInAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
            vf.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
            vf.setFlipInterval(INTERVAL_FLIPPER);

            // After every flip, the shown position is stored in the static field, so a flipper
            // rebuilt after an update resumes at the same index.
            vf.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sCurrentChild = vf.getDisplayedChild();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // ViewAnimator wraps an out-of-range index: a stored position past the new child count
            // starts again at the first child.
            vf.setDisplayedChild(sCurrentChild);
            vf.startFlipping();
        }
    }

    /**
     * Hebt die Init-Sperre auf, sodass <code>init(boolean, boolean)</code>
     * erneut ausgefuehrt werden kann.
     */
    public void unlockCacheInit() {
        // The cache is not cleared. The next init() adds only names that are not already cached.
        mCacheInitLock = false;
    }

    public boolean isCacheReady() {
        return mCacheInitLock;
    }

    /**
     * Diese Funktion ist synchronisiert, da sich der <code>LruCache</code> aus
     * der <code>android.support.v4.util</code> Bibliothek nur begrenzt sicher
     * verwenden laesst
     * 
     * @param imgName Schluessel, anhand dessen das <code>Bitmap</code>
     *            gefunden wird
     * @return <code>bitmap</code> oder null, wenn kein <code>bitmap</code>
     *         im Cache gefunden wurde
     */
    public synchronized Bitmap getBitmapFromCache(String imgName) {
        return mBitmapCache.get(imgName);
    }

    /**
     * Loescht alle Eintraege aus der Blacklist.
     */
    public synchronized void clearBlacklist() {
        mBlacklist.clear();
        Logger.i(LOG_TAG, "Blacklist wurde gecleart.");
    }

    /**
     * Set semantics: registering the same name twice still counts as one pending download.
     */
    public void setPendingDownload(String name) {
        // Synchronisiert, da von verschiedenen Threads zugegriffen werden kann.
        synchronized (mPendingDownloads) {
            mPendingDownloads.add(name);
        }
    }

    public void removePendingDownload(String name) {
        synchronized (mPendingDownloads) {
            mPendingDownloads.remove(name);
        }
    }

    public int getPendingDownloadCount() {
        synchronized (mPendingDownloads) {
            return mPendingDownloads.size();
        }
    }

    private void parseLogoData() {
        SharedPreferences sp = getSharedPreferences(mContext);
        ObjectMapper mapper = new ObjectMapper();

        String logoDataJson = sp.getString(PREF_KEY_LOGO_DATA, null);

        // Unbekannte (zusaetzliche) Eintraege der Json werden ignoriert.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (logoDataJson != null) {
            try {
                // Unknown JSON fields are ignored. The map is cleared only after a successful
                // parse, so on a parse error the previous data, including the static logo entry,
                // is kept.
                LogoData[] logoData = mapper.readValue(logoDataJson, LogoData[].class);
                mLogoData.clear();

                for (LogoData l : logoData) {
                    // Entries with a duplicate mImgName overwrite each other, and the last one in
                    // the array wins.
                    mLogoData.put(l.mImgName, l);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Fehler beim Parsen der Logo-Daten aus den SharedPreferences: "
                                + e.getMessage());
            }
        }

        Logger.i(LOG_TAG, "Daten für " + mLogoData.size() + " Logos gefunden.");
    }

    /**
     * Laedt die nicht abgelaufenen Logos aus dem Logo-Verzeichnis in den
     * Cache, prueft deren Hash und startet bei Bedarf einen Download.
     */
    private void initLogosFromDir() {
        if (mLogoData == null || mLogoData.isEmpty()) {
            Logger.i(LOG_TAG, "Keine Logodaten vorhanden.");
            return;
        }

        String screenDensity = Utilities.getDensityAsString(Utilities
                    .getScreenDensity(mContext));
        Iterator<String> it = mLogoData.keySet().iterator();

        while (it.hasNext()) {
            LogoData logoData = mLogoData.get(it.next());
            // mExpiredOn is compared in seconds. For example, 1234567 ms becomes 1234 s.
            long currentTimeInS = System.currentTimeMillis() / 1000;

            // A logo whose expiry equals the current second already counts as expired. Expired
            // logos are neither loaded nor downloaded.
            if (logoData.mExpiredOn > currentTimeInS) {
                String logoName = logoData.mImgName;
                LogoImageData logoImageData = logoData.getLogoDataForDensity(screenDensity);

                File filePath = mContext.getDir(LOGO_DIR, Context.MODE_PRIVATE);
                File imgFile = new File(filePath.toString(), logoName);
                boolean startImageDownload = false;

                if (imgFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(imgFile)) {
                        MessageDigest digest = MessageDigest.getInstance("SHA");
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        // The file length is only a size hint; the buffer grows if the file is
                        // larger.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) imgFile.length());
                        byte[] puffer = new byte[8192];

                        // One pass feeds both the digest and the byte buffer, so the hash is
                        // computed over exactly the bytes that get decoded.
                        while (true) {
                            int len = bis.read(puffer);
                            if (len == -1) {
                                break;
                            }

                            digest.update(puffer, 0, len);
                            baos.write(puffer, 0, len);
                        }

                        bis.close();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

                        // If the bytes do not decode to a bitmap, the logo is neither cached nor
                        // downloaded again.
                        if (bitmap != null && digest.getDigestLength() > 0) {
                            String imgHash = Utilities.byteArrayToHex(digest.digest());

                            // Exact, case-sensitive string comparison, so the JSON hash must match
                            // the hex format that byteArrayToHex produces.
                            if (imgHash.equals(logoImageData.mImgHash)) {
                                putBitmapIntoCache(logoName, bitmap);
                            } else {
                                Logger.w(LOG_TAG, "Hash des Logos != Hash aus der Logo-Json" +
                                                " für " + logoName + ".");

                                // Nur wenn das Logo nicht zur Blacklist
                                // gehoert, wird es erneut gedownloadet.
                                if (!mBlacklist.contains(logoName)) {
                                    startImageDownload = true;
                                    // The entry stays until clearBlacklist() is called, so a later
                                    // init() with the same mismatch does not start another
                                    // download.
                                    mBlacklist.add(logoName);
                                    Logger.i(LOG_TAG, logoName + " wurde der Blacklist hinzugefügt.");
                                } else {
                                    Logger.w(LOG_TAG, "Kein Download möglich. " +
                                                    logoName + " ist auf der Blacklist.");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure (I/O, digest algorithm) is only logged, and no download is
                        // started for this logo.
                        Logger.e(LOG_TAG, e.getClass().getSimpleName()
                                        + ": " + e.getMessage());
                    }
                } else {
                    Logger.w(LOG_TAG, "No image found for \"" + logoName + "\".");
                    // A missing file is always downloaded; the blacklist only applies to hash
                    // mismatches.
                    startImageDownload = true;
                }

                if (startImageDownload) {
                    // The name is registered before the download starts, so the pending count
                    // already includes a download that is running.
                    setPendingDownload(logoName);
                    LogoResource.startLogoDownload(mContext, logoName, logoImageData.mImageUrl);
                }
            }
        }
    }

    /**
     * Builds the logo for the active profile from app resources, without a file or hash check, and
     * registers it in both mLogoData and the cache.
     */
    private void initStaticLogo(boolean removeOldOne) {
        if (removeOldOne) {
            removeLogoFromCache(mActiveStaticLogoName);
        }

        int activeProfile = ProfileUtil.getActiveProfile(mContext);
        LogoData logoData = new LogoData();
        // The profile name is used as the key in both maps. A JSON logo with the same name would
        // be replaced in mLogoData.
        logoData.mImgName = ProfileUtil.getProfileName(mContext, activeProfile);
        Bitmap bitmap;

        switch (activeProfile) {
        // Profile value 1 selects its own logo and URL; every other value falls back to the
        // default branch.
        case 1:
            bitmap = BitmapFactory.decodeResource(
                        mContext.getResources(),
                        R.drawable.itsih_logo);
            logoData.mActionUrl = mContext.getString(R.string.url_dalvitor_handwerk);
            break;
        default:
            bitmap = BitmapFactory.decodeResource(
                        mContext.getResources(),
                        R.drawable.logo_dalvitor_transparent);
            logoData.mActionUrl = mContext.getString(R.string.url_dalvitor);
        }

        // If a bitmap under this name is already cached, it is kept and this one is dropped, which
        // is why init() can remove the old one first.
        putBitmapIntoCache(logoData.mImgName, bitmap);
        mLogoData.put(logoData.mImgName, logoData);
        mActiveStaticLogoName = logoData.mImgName;
    }

    /**
     * Die Methode ist synchronisiert, da sich der <code>LruCache</code> aus der
     * <code>android.support.v4.util</code> Bibliothek nur begrenzt sicher
     * verwenden laesst
     * 
     * @param logoName Name des Logos
     * @param bitmap Daten des Logos als <code>bitmap</code>
     * @see #getBitmapFromCache(String)
     */
    private synchronized void putBitmapIntoCache(String logoName, Bitmap bitmap) {
        if (mBitmapCache != null) {
            // Existing entries are never overwritten. mCacheCount changes only here and in
            // removeLogoFromCache, and LruCache evictions do not lower it.
            if (getBitmapFromCache(logoName) == null) {
                mBitmapCache.put(logoName, bitmap);
                mCacheCount++;

                Logger.i(LOG_TAG, "\"" + logoName + "\" dem Cache hinzugefügt (Cache-Size "
                                + mBitmapCache.size() + ").");
            } else {
                Logger.i(LOG_TAG, logoName + " bereits im Cache vorhanden.");
            }
        } else {
            Logger.e(LOG_TAG, "Cache ist null.");
        }
    }

    /**
     * Entfernt ein Logo aus dem Cache.
     * 
     * @param logoName Name des Logos, das aus dem Cache entfernt werden soll
     * @return <code>true</code>, wenn das Logo erfolgreich geloescht
     *         wurde oder <code>false</code>, falls es nicht geloescht werden
     *         konnte.
     */
    private synchronized boolean removeLogoFromCache(String logoName) {
        boolean logoRemoved = false;

        // A null or empty name is only logged, and the method returns false.
        if (logoName != null && !logoName.isEmpty()) {
            if (getBitmapFromCache(logoName) != null) {
                mBitmapCache.remove(logoName);
                mCacheCount--;
                logoRemoved = true;

                Logger.i(LOG_TAG, "Logo \"" + logoName + "\" wurde aus dem Cache entfernt.");
            } else {
                Logger.i(LOG_TAG, "Logo \"" + logoName + "\" befindet sich nicht im Cache.");
            }
        } else {
            Logger.e(LOG_TAG, "Ungülitger Name des Logos.");
        }

        return logoRemoved;
    }

    /**
     * Loescht alle Logos aus dem Logo-Verzeichnis, die in den Daten der
     * aktualisierten Logo-Json nicht mehr vorhanden sind.
     * 
     * @return Anzahl der entfernten Elemente
     */
    private int removeNotRequiredLogosFromDir() {
        int count = 0;

        if (mLogoData != null) {
            File filePath = mContext.getDir(LOGO_DIR, Context.MODE_PRIVATE);
            File[] logos = filePath.listFiles();

            // listFiles() returns null if the directory cannot be read.
            if (logos != null && logos.length > 0) {
                for (File l : logos) {
                    String nameOfLogoInDir = l.getName();
                    LogoData dataForLogoInDir = mLogoData.get(nameOfLogoInDir);

                    // Wenn es im Logo-Verzeichnis ein Logo gibt, dessen
                    // aktualisierte Daten nicht mehr vorhanden sind, so wird es
                    // geloescht.
                    if (dataForLogoInDir == null) {
                        // The cache entry is removed even when deleting the file fails.
                        if (l.delete()) {
                            Logger.i(LOG_TAG, nameOfLogoInDir + " wurde erfolgreich gelöscht.");
                            count++;
                        }

                        removeLogoFromCache(nameOfLogoInDir);
                    }
                }
            }
        }

        Logger.i(LOG_TAG, count + " Logo(s) wurden gelöscht.");
        return count;
    }

    /**
     * Lazy singleton without synchronization. The context is used only on the first call; later
     * arguments are ignored.
     */
    public static LogoManager getManager(Context context) {
        if (sInstance == null) {
            sInstance = new LogoManager(context);
        }

        return sInstance;
    }

    public static int getCurrentChild() {
        return sCurrentChild;
    }

    /**
     * A Last-Modified value that cannot be parsed leaves the previously stored timestamp
     * unchanged.
     */
    public static void saveLastModifiedForLogoJson(Context context, String receivedLastModified) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        try {
            long lastModified = Utilities.parseDateToTimestamp(receivedLastModified);
            editor.putLong(PREF_KEY_LAST_MODIFIED, lastModified).commit();
        } catch (DateParseException e) {
            Logger.e(LOG_TAG, "Last-Modified der heruntergeladenen Logo-Json" +
                            " konnte nicht geparst werden: " + e.getMessage());
        }
    }

    /**
     * Returns 0 while no Last-Modified value has been stored.
     */
    public static long getLastModifiedForLogoJson(Context context) {
        return getSharedPreferences(context).getLong(PREF_KEY_LAST_MODIFIED, 0);
    }

    /**
     * Stores the raw JSON string only. It takes effect at the next init(), which needs
     * unlockCacheInit() once the lock is set.
     */
    public static void storeLogoData(Context context, String logoData) {
        getSharedPreferences(context).edit().putString(PREF_KEY_LOGO_DATA, logoData).commit();
        Logger.i(LOG_TAG, "Daten der Logo-Json erfolgreich gespeichert.");
    }

    /**
     * Speichert den Zeitpunkt des letzten Updates.
     */
    public static void storeLatestUpdateTime(Context context, long updateTime) {
        getSharedPreferences(context).edit().putLong(PREF_KEY_UPDATE_TIME, updateTime).commit();
    }

    public static long getLastUpdateTime(Context context) {
        return getSharedPreferences(context).getLong(PREF_KEY_UPDATE_TIME, 0);
    }

    /**
     * The app-wide default preferences file; the class-name prefix keeps these keys apart from
     * others stored there.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
