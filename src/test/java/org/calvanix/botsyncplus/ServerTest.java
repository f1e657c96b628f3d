/*
 * Robolectric tests of the app's exchanges with its server: the version check and its
 * notification, clearing a stored premium order, reading numbers from a JSON answer, feedback,
 * coupon and purchase requests, crash reports and sendLogWait. setUp resets state and keeps the
 * shared UniAPIServer, whose feedbacks, purchases and logs lists record what reached it. A test
 * that points the app elsewhere needs no undo, because the next setUp points it back at the shared
 * server.
 */
package org.calvanix.botsyncplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.calvanix.baron.network.UniApiJSON;
import org.calvanix.botsyncplus.activities.ConnectionActivity;
import org.calvanix.botsyncplus.activities.FeedbackActivity;
import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.calvanix.botsyncplus.activities.PurchaseActivity;
import org.calvanix.botsyncplus.models.Connections;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uniapi.UniAPIServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the app's server, here its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private UniAPIServer server;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.server();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private boolean dialogSays(String title) {
        return title.equals(Harness.dialogTitle());
    }

    @Test
    public void newerVersionShowsNotificationOpeningDownload() throws Exception {
        // Announces 0.16 against the app's 0.15, so starting the app yields one notification whose
        // tap opens the announced download URL.
        UniAPIServer newer = Harness.use(new UniAPIServer(0, 16, "http://127.0.0.1/botsyncplus.apk", "").start(0));
        try {
            Harness.start();
            Harness.waitFor("the notification", () -> notifications().size() == 1);
            Notification notification = notifications().get(0);
            assertEquals("New version is available", shadowOf(notification).getContentTitle().toString());
            assertEquals("New version 0.16 for upgrade", shadowOf(notification).getContentText().toString());
            assertEquals("http://127.0.0.1/botsyncplus.apk",
                    shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave this server running.
            newer.stop();
        }
        // A 1.0 server with a message: the notification text then shows that message instead of
        // the version text.
        UniAPIServer withMessage = Harness.use(new UniAPIServer(1, 0, "http://127.0.0.1/1.0.apk", "Faster sync").start(0));
        try {
            Harness.start();
            Harness.waitFor("the server's message", () -> "Faster sync".equals(
                    String.valueOf(shadowOf(notifications().get(0)).getContentText())));
        } finally {
            withMessage.stop();
        }
    }

    @Test
    public void sameVersionShowsNothingAndRevokedPremiumIsCleared() {
        // A stored order id makes the app premium until the start-up check replaces it with "",
        // with billing reset to unpaid. The shared server announces the app's own version, so no
        // notification appears.
        BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID, "GPA.1");
        NavigationActivity navigation = Harness.start();
        Harness.waitFor("the premium to be revoked",
                () -> "".equals(BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID)));
        assertTrue(notifications().isEmpty());
        assertTrue(Harness.menu(navigation).findItem(R.id.menu_buy).isVisible());
    }

    @Test
    public void missingOrOddNumbersInAnAnswerReadAsZero() throws Exception {
        // "x" is not a number, and major and feedback_id are absent; getInt and getLong read all
        // three as 0 instead of throwing.
        UniApiJSON json = new UniApiJSON(new JSONObject("{\"minor\":\"x\"}"));
        assertEquals(0, json.getInt("major"));
        assertEquals(0, json.getInt("minor"));
        assertEquals(0L, json.getLong("feedback_id"));
    }

    @Test
    public void feedbackReachesServerAndClearsDraft() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.email)).setText("me@example.org");
        ((EditText) feedback.findViewById(R.id.message)).setText("Works well");
        feedback.findViewById(R.id.button_send).performClick();
        // Sending ends off the main thread, so the thanks dialog is waited for. By then the server
        // holds one feedback with the typed fields, and the stored draft is gone.
        Harness.waitFor("the thanks", () -> dialogSays("Thanks"));
        assertEquals(1, server.feedbacks.size());
        assertEquals("me@example.org", server.feedbacks.get(0).optString("email"));
        assertEquals("Works well", server.feedbacks.get(0).optString("message"));
        assertEquals(null, BotSyncPlus.getInstance().dbh.option("feedback_last_message"));
        Harness.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle looper lets the button's callback run before isFinishing is checked.
        Harness.idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackEmptyOrServerDownKeepsDraft() throws Exception {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        // An empty message is refused at once, before any request, so its dialog is there without
        // waiting.
        feedback.findViewById(R.id.button_send).performClick();
        assertEquals("Your message is empty!", Harness.dialogMessage());

        // The shared server still runs but is no longer pointed at, so its empty feedbacks list
        // shows that the request went nowhere.
        Harness.useNoServer();
        ((EditText) feedback.findViewById(R.id.message)).setText("Draft");
        feedback.findViewById(R.id.button_send).performClick();
        Harness.waitFor("the error", () -> dialogSays("Error"));
        assertTrue(server.feedbacks.isEmpty());

        // A fresh feedback screen loads the unsent text again, which shows that the draft was kept
        // after the failure.
        FeedbackActivity again = Robolectric.setupActivity(FeedbackActivity.class);
        assertEquals("Draft", ((EditText) again.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void couponIsAlwaysRefused() {
        PurchaseActivity purchase = Robolectric.setupActivity(PurchaseActivity.class);
        // An empty code is refused locally. A non-empty code goes to the server, so its refusal is
        // waited for, and premium stays off.
        purchase.findViewById(R.id.button_coupon_apply).performClick();
        assertEquals("Code is empty!", Harness.dialogMessage());
        ((EditText) purchase.findViewById(R.id.coupon_code)).setText("FREE-YEAR");
        purchase.findViewById(R.id.button_coupon_apply).performClick();
        Harness.waitFor("the refusal", () -> "Coupon code is invalid!".equals(Harness.dialogMessage()));
        assertFalse(BotSyncPlus.getInstance().isPremium());
    }

    @Test
    public void paidPurchaseIsRecordedAndUnlocksPremium() {
        // One connection is stored before buying; after the purchase the add button still opens
        // the connection form.
        new Connections().add(new android.content.ContentValues());
        // Makes the billing client report a paid purchase with this order id instead of a
        // cancelled one.
        BillingClient.setTestPurchase("GPA.1234-5678");
        PurchaseActivity purchase = Robolectric.setupActivity(PurchaseActivity.class);
        purchase.findViewById(R.id.button_buy_premium).performClick();
        assertTrue(dialogSays("Thank you!"));
        // The purchase is recorded as an option whose name starts with purchase_id_ and whose
        // value is '1', and exactly one such row must appear.
        Harness.waitFor("the purchase id", () -> BotSyncPlus.getInstance().dbh.sqlite.rawQuery(
                "SELECT value FROM options WHERE name LIKE 'purchase_id_%' AND value = '1'", null).getCount() == 1);
        assertTrue(server.purchases.get(0).optString("original_json").contains("GPA.1234-5678"));
        assertTrue(BotSyncPlus.getInstance().isPremium());

        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        assertFalse(Harness.menu(controller.get()).findItem(R.id.menu_buy).isVisible());
        controller.get().findViewById(R.id.button_add).performClick();
        assertEquals(ConnectionActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstCrashIsReportedBeforeExitAndSecondIsNot() throws Exception {
        BotSyncPlus.getInstance();
        // checkExit runs on the failing thread, so a thread-safe list collects the exits.
        List<String> exits = new CopyOnWriteArrayList<>();
        // Allows every permission check and intercepts only exit. Each exit is recorded with the
        // number of logs the server had by then, and the thrown SecurityException keeps the JVM
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkPermission(Permission permission, Object context) {}
            @Override public void checkExit(int status) {
                exits.add(status + " after " + server.logs.size() + " report");
                throw new SecurityException("exit " + status);
            }
        });
        try {
            for (String message : new String[]{"first failure", "second failure"}) {
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException(message);
                });
                thread.start();
                // Joining before the next thread starts lets the first failure be handled fully,
                // report and exit included, before the second one.
                thread.join();
            }
        } finally {
            System.setSecurityManager(null);
        }
        // There is exactly one exit, with status 2, taken after one report reached the server; the
        // second failure made neither a report nor an exit.
        assertEquals("[2 after 1 report]", exits.toString());
        assertEquals(1, server.logs.size());
        assertTrue(server.logs.get(0).optString("content").contains("first failure"));
    }

    @Test
    public void sendLogWaitIsFalseWithoutAnswer() throws Exception {
        assertTrue(BotSyncPlus.getInstance().sendLogWait("report"));
        Harness.useNoServer();
        assertFalse(BotSyncPlus.getInstance().sendLogWait("report"));
    }
}
