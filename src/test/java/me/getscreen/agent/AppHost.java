package me.getscreen.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import dispatcher.Dispatcher;

/**
 * Plays Android's part for the app on Robolectric: MainService is created and bound to the
 * launched MainActivity, intents started for MainService reach its onStartCommand, and once
 * input is enabled, the focused view is the active window that InputService sees. The dispatcher
 * stand-in runs on this machine, and the app's preference points at it.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Dispatcher dispatcher;
    final ServiceController<MainService> serviceController;
    final MainService service;
    final ActivityController<MainActivity> activityController;
    final MainActivity activity;
    InputService input;

    AppHost(int agentPort, int viewerPort) throws IOException {
        dispatcher = new Dispatcher(agentPort, viewerPort);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("settings_dispatcher", "127.0.0.1:" + dispatcher.getAgentPort()).commit();
        serviceController = Robolectric.buildService(MainService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(null));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
    }

    AppHost() throws IOException {
        this(0, 0);
    }

    /** Turns on the accessibility service, as the user would in the system settings. */
    void enableInput() {
        input = Robolectric.setupService(InputService.class);
        input.onServiceConnected();
    }

    /** Runs the main thread once: started-service intents, the active window, queued work. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MainService.class.getName()))
                service.onStartCommand(intent, 0, 0);
        }
        View focus = activity.getWindow().getDecorView().findFocus();
        if (input != null)
            shadowOf(input).setRootInActiveWindow(focus != null ? node(focus) : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The node of a view as an accessibility service sees it, whose actions act on the view. */
    static AccessibilityNodeInfo node(View view) {
        AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
        shadowOf(node).setOnPerformActionListener((action, arguments) -> view.performAccessibilityAction(action, arguments));
        return node;
    }

    /** Opens one of the four screens through the bottom navigation. */
    void show(int navigationId) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(navigationId);
        pump();
    }

    /** Taps the item of the popup menu that is showing. */
    void tapMenuItem(int itemId) {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(null, i, 0);
        }
        pump();
    }

    /** Pumps until the condition holds, for ten seconds at most. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** What a viewer's browser does: a GET of the agent's link followed by path ("" opens it). */
    String viewer(String path) throws IOException {
        return get(service.getUrl() + path);
    }

    /** The stand-in's list of agents, one "id name login viewer" line each. */
    String agents() throws IOException {
        return get(service.getUrl().replaceAll("/[^/]*$", "/"));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "TestBrowser/1.0");
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void close() throws IOException {
        if (!activity.isDestroyed())
            activityController.pause().stop().destroy();
        if (input != null)
            input.onDestroy();
        serviceController.destroy();
        dispatcher.stop();
    }
}
