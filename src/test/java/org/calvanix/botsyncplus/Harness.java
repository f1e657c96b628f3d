/*
 * Shared setup for the Robolectric tests. One static UniAPIServer is started lazily and reused.
 * Every use() or pointAt() writes a URL into a system property and re-runs the app's UniAPI setup,
 * so the app talks to whichever server was pointed at last. reset() must run before start(): it
 * re-points the app at the shared server and replaces the database helper with emptied tables.
 * start() then drives InitActivity through the permission requests to a running
 * NavigationActivity. The other helpers drain the main looper, poll for work done on other
 * threads, and read the newest AlertDialog.
 */
package org.calvanix.botsyncplus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.android.billingclient.api.BillingClient;

import org.calvanix.botsyncplus.activities.InitActivity;
import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.calvanix.botsyncplus.models.bspDBH;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import uniapi.UniAPIServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does, against the UniAPI stand-in, from a known state. */
public final class Harness {

    /** The stand-in announcing version 0.15, the app's own, unless a test points elsewhere. */
    private static UniAPIServer server;

    private Harness() {
    }

    public static UniAPIServer server() throws IOException {
        // The first two arguments are the announced major and minor version, the form that yields
        // "New version 0.16" in ServerTest.
        if (server == null) server = new UniAPIServer(0, 15, "http://127.0.0.1/download", "").start(0);
        return use(server);
    }

    /** Points the app at this server, as the README's setting does. */
    public static UniAPIServer use(UniAPIServer server) {
        pointAt(server.url());
        return server;
    }

    private static void pointAt(String url) {
        // The property is written first and the app's UniAPI setup is run after it.
        System.setProperty("botsyncplus.uniapi", url);
        BotSyncPlus.getInstance().initBotSyncPlusUniAPI();
    }

    /** No connections, no options but the schema version, the default server, billing unpaid. */
    public static void reset() throws IOException {
        server();
        BotSyncPlus app = BotSyncPlus.getInstance();
        app.dbh = new bspDBH();
        app.dbh.sqlite.execSQL("DELETE FROM connections");
        // Every option except schema_version is dropped, which also clears the stored language and
        // last premium order.
        app.dbh.sqlite.execSQL("DELETE FROM options WHERE name <> 'schema_version'");
        app.currentMode = BotSyncPlus.MODE_READY;
        app.dict = null;
        BillingClient.setTestPurchase(null);
    }

    /** Launches InitActivity, allows both storage permissions if asked, and opens the main screen. */
    public static NavigationActivity start() {
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // This is checked once, before launch. After an earlier start() in the same test the
        // permissions are already granted, and the loop is skipped.
        boolean granted = RuntimeEnvironment.getApplication().checkSelfPermission(asked[0]) == PackageManager.PERMISSION_GRANTED;
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        for (int i = 0; i < asked.length && !granted; i++) {
            assertNull("the main screen waits for both answers", navigationStarted(init));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            // Request codes are i + 1, so read is answered as code 1 and write as code 2, one
            // grant per call.
            init.onRequestPermissionsResult(i + 1, new String[]{asked[i]}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Intent next = navigationStarted(init);
        assertNotNull("the main screen opens once both are allowed", next);
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        idle();
        return navigation;
    }

    private static Intent navigationStarted(InitActivity init) {
        // Drains the queue of started intents and returns the first one for NavigationActivity.
        // Intents before it are dropped, and null means it was not started.
        for (Intent intent; (intent = shadowOf(init).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(NavigationActivity.class.getName())) return intent;
        }
        return null;
    }

    /** The options menu as the action bar holds it, made anew. */
    public static Menu menu(NavigationActivity navigation) {
        navigation.invalidateOptionsMenu();
        idle();
        // After invalidateOptionsMenu() and an idle looper rebuild the menu, the toolbar with the
        // appcompat action bar id holds it.
        return ((Toolbar) navigation.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Points the app at a URL where nothing listens. */
    public static void useNoServer() throws IOException {
        int port;
        // The socket closes at the end of the try, so its port is free again and nothing in this
        // code listens on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port + "/");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 seconds, idling the looper between checks so that results
        // posted to the main thread are delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String dialogTitle() {
        AlertDialog dialog = dialog();
        // String.valueOf turns a null title into the text "null"; only a missing dialog returns
        // null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
