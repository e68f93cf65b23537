package de.dalvitor.securitynews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.dalvitor.securitynews.dao.SecurityNewsDBHelper;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.util.ConnectionObserver;
import de.dalvitor.securitynews.stubs.BackendStandIn;
import de.dalvitor.securitynews.util.PrefUtil;

/**
 * Does the Android host's part for the app under Robolectric: runs the services the app starts
 * and lets the main looper run; starts the backend stand-in and points the app at it.
 */
public final class AppHost {

    private static int sStartId;

    private AppHost() {
    }

    /** Starts the backend stand-in on a free port and points securitynews.server at it. */
    public static HttpServer startBackend() throws IOException {
        HttpServer server = BackendStandIn.start(0);
        System.setProperty("securitynews.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Resets the news state that the app keeps in static fields, as a new app process starts: a
     * previous test's request may still have been running when its app ended.
     */
    public static void resetNewsState(Application app) {
        PrefUtil.setNewsPullPending(app, 0);
        SecurityNewsDBHelper.destroyInstance();
        ConnectionObserver jobs = ChannelProviderResource.getConnectionObserver();
        for (int job : new int[] {ChannelProviderResource.CONNECTION_ID_PROVIDER,
                ChannelProviderResource.CONNECTION_ID_TAGS, ChannelProviderResource.CONNECTION_ID_NEWS}) {
            jobs.setJobState(job, ConnectionObserver.JOB_STOP);
        }
    }

    /** Runs started services and the main looper until the condition holds or the time is up. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Creates and starts every service the app has asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, ++sStartId);
        }
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
