/*
 * Robolectric checks of the main screen and the screens reached from it. Each test starts from
 * Harness.reset(), which empties connections and options and points the app at the local
 * UniAPIServer. setUp then walks InitActivity through to the NavigationActivity kept in
 * navigation. Each click is checked by popping the activity the shadow recorded as started next,
 * so every check reads the intent caused by the click just before it.
 */
package org.calvanix.botsyncplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.calvanix.botsyncplus.activities.AboutActivity;
import org.calvanix.botsyncplus.activities.ConnectionActivity;
import org.calvanix.botsyncplus.activities.FeedbackActivity;
import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.calvanix.botsyncplus.activities.PurchaseActivity;
import org.calvanix.botsyncplus.activities.SettingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menu and links, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        navigation = Harness.start();
    }

    private Intent next(Activity activity) {
        // Removes the intent from the shadow's queue, so a second call after a single click
        // returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuAndLinksOpenTheirScreens() {
        // Parallel arrays: item i must open screens[i], so both must keep the same order and
        // length.
        int[] items = {R.id.menu_buy, R.id.menu_setting, R.id.menu_feedback, R.id.menu_about};
        Class<?>[] screens = {PurchaseActivity.class, SettingActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(navigation).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), next(navigation).getComponent().getClassName());
        }
        // The website item opens a view intent on a URL rather than an app screen, so its action
        // and data are checked instead of a class name.
        shadowOf(navigation).clickMenuItem(R.id.menu_website);
        Intent website = next(navigation);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://app.vendor.example?Homepage=index&from=android", website.getDataString());

        navigation.findViewById(R.id.label_calvanix).performClick();
        assertEquals(Intent.ACTION_VIEW, next(navigation).getAction());
    }

    @Test
    public void buyIsHiddenOnlyWhenPremium() {
        assertTrue(Harness.menu(navigation).findItem(R.id.menu_buy).isVisible());
        assertEquals("Buy a PREMIUM", Harness.menu(navigation).findItem(R.id.menu_buy).getTitle().toString());
        // A non-empty last premium order id makes the app premium. Harness.menu rebuilds the menu
        // so that the buy item's visibility is computed again from it.
        BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID, "GPA.1");
        assertFalse(Harness.menu(navigation).findItem(R.id.menu_buy).isVisible());
    }

    @Test
    public void aboutShowsVersionTextsAndLinks() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The shown version matches the 0.15 announced by the shared server in Harness.
        assertEquals("Version 0.15", text(about, R.id.label_version));
        assertEquals("DEVELOPED & DESIGNED BY", text(about, R.id.label_developed));
        assertEquals("in Košice", text(about, R.id.label_kosice));
        about.findViewById(R.id.label_website).performClick();
        assertEquals("http://app-home.example?Homepage=index&from=android", next(about).getDataString());
        about.findViewById(R.id.image_calvanix).performClick();
        assertEquals(Intent.ACTION_VIEW, next(about).getAction());
    }

    @Test
    public void screensOpenWithTheirViewsFilled() {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        Spinner languages = setting.findViewById(R.id.spinner_language);
        // Three languages, stored as the indexes 0 to 2 that LanguageTest relies on.
        assertEquals(3, languages.getCount());
        assertEquals("Save", text(setting, R.id.button_save));

        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        assertEquals("Your e-mail", text(feedback, R.id.label_email));
        assertEquals("Send", text(feedback, R.id.button_send));

        ConnectionActivity connection = Robolectric.setupActivity(ConnectionActivity.class);
        assertEquals("New Connection", connection.getSupportActionBar().getTitle().toString());
        // A form opened without a connection is a new one, with nothing to delete yet.
        assertEquals(View.INVISIBLE, connection.findViewById(R.id.button_delete).getVisibility());
        assertEquals(11, ((Spinner) connection.findViewById(R.id.spinner_delete_source)).getCount());

        PurchaseActivity purchase = Robolectric.setupActivity(PurchaseActivity.class);
        assertEquals("PREMIUM package", text(purchase, R.id.label_premium_title));
        assertTrue(purchase.findViewById(R.id.button_buy_premium).isEnabled());
    }

    @Test
    public void buyUnpaidShowsCancelled() {
        // Harness.reset() sets the billing test purchase to null, so the buy flow ends unpaid and
        // the cancel dialog is the latest one shown.
        PurchaseActivity purchase = Robolectric.setupActivity(PurchaseActivity.class);
        purchase.findViewById(R.id.button_buy_premium).performClick();
        assertEquals("Cancelled", Harness.dialogTitle());
        assertEquals("User cancelled purchase.", Harness.dialogMessage());
    }
}
