/*
 * Checks the footer logos of KooperationActivity. A first start must fetch the logo list and both
 * images into preferences, the app's logo directory and the manager's memory cache, and a later
 * start must fill the footer ViewFlipper. setUp clears the LogoManager singleton by reflection. It
 * also copies the backend data into a temporary folder and points securitynews.backend.data at it,
 * so the second test can change file times without touching the repository copy. With those times
 * set to zero, logo.json is expected to come back as 304, leaving the stored data unchanged.
 */
package de.dalvitor.securitynews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.ui.activity.KooperationActivity;

/** J30 footer logos: logo.json, the image downloads and the flipper, and the 304 of logo.json. */
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

    /**
     * The two file names that the tests expect in the cache, on disk and, with one more child, in
     * the flipper.
     */
    private static final String[] LOGOS = {"logo_1.png", "logo_2.png"};

    @Rule
    public TemporaryFolder mData = new TemporaryFolder();

    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton; each test has a fresh app.
        Field instance = LogoManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Setting sInstance to null means the next getManager call cannot return a manager built
        // for an earlier test's application.
        instance.set(null, null);
        File img = mData.newFolder("img");
        // Only plain files are copied here; the img subfolder is copied on its own into the folder
        // created above.
        for (File f : new File("stubs/backend/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(mData.getRoot(), f.getName()).toPath());
            }
        }
        for (File f : new File("stubs/backend/data/img").listFiles()) {
            Files.copy(f.toPath(), new File(img, f.getName()).toPath());
        }
        // tearDown clears this property again, so it does not outlast this test's temporary
        // folder.
        System.setProperty("securitynews.backend.data", mData.getRoot().getPath());
        mServer = AppHost.startBackend();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        System.clearProperty("securitynews.backend.data");
    }

    @Test
    public void footerFlipperGetsServerLogos() throws Exception {
        Robolectric.buildActivity(KooperationActivity.class).setup();
        // Both logos in the memory cache is the signal that the download has finished; the stored
        // data and files are checked only after that.
        assertTrue(AppHost.runUntil(this::logosCached, 30000));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(prefs.getString("LogoManagerLogoData", "").contains(LOGOS[1]));
        assertTrue(LogoManager.getLastModifiedForLogoJson(mApp) > 0);
        for (String logo : LOGOS) {
            // Each file written to the logo directory must match the served image byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/img", logo).toPath()),
                    Files.readAllBytes(footerFile(logo).toPath()));
        }

        Activity next = Robolectric.buildActivity(KooperationActivity.class).setup().get();
        final ViewFlipper flipper = (ViewFlipper) next.findViewById(R.id.vf_footer);
        // One child per logo plus one more is expected, so 3 with the two logos.
        assertTrue(AppHost.runUntil(() -> flipper.getChildCount() == LOGOS.length + 1, 30000));
    }

    @Test
    public void logoJsonNotModifiedKeepsStoredLogos() throws Exception {
        Robolectric.buildActivity(KooperationActivity.class).setup();
        assertTrue(AppHost.runUntil(this::logosCached, 30000));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String logoData = prefs.getString("LogoManagerLogoData", null);
        long lastModified = LogoManager.getLastModifiedForLogoJson(mApp);

        // The server's logos date from the epoch, and the app asks If-Modified-Since the epoch: 304.
        new File(mData.getRoot(), "logos.json").setLastModified(0);
        // The images get the same epoch time as logos.json.
        for (String logo : LOGOS) {
            new File(mData.getRoot(), "img/" + logo).setLastModified(0);
        }
        // The last update is moved back by two update intervals, so the next start should ask the
        // server again instead of relying on its stored data.
        LogoManager.storeLatestUpdateTime(mApp, System.currentTimeMillis() - 2 * LogoManager.LOGO_DATA_UPDATE_INTERVALL);
        final long before = LogoManager.getLastUpdateTime(mApp);
        Activity next = Robolectric.buildActivity(KooperationActivity.class).setup().get();
        final ViewFlipper flipper = (ViewFlipper) next.findViewById(R.id.vf_footer);
        // A changed update time shows that the request ran, and the flipper check shows that the
        // stored logos still load.
        assertTrue(AppHost.runUntil(() -> LogoManager.getLastUpdateTime(mApp) != before
                && flipper.getChildCount() == LOGOS.length + 1, 30000));

        // The logo data and last modified value are compared with those saved before, so the 304
        // answer must have replaced neither.
        assertEquals(logoData, prefs.getString("LogoManagerLogoData", null));
        assertEquals(lastModified, LogoManager.getLastModifiedForLogoJson(mApp));
    }

    private boolean logosCached() {
        LogoManager manager = LogoManager.getManager(mApp);
        return manager.getBitmapFromCache(LOGOS[0]) != null && manager.getBitmapFromCache(LOGOS[1]) != null;
    }

    private File footerFile(String logo) {
        // getDir returns the app-private directory named LOGO_DIR and creates it if needed; the
        // downloaded images are expected there.
        return new File(mApp.getDir(LogoManager.LOGO_DIR, Context.MODE_PRIVATE), logo);
    }
}
