/*
 * Entry screen: initialises the app singleton and its language, checks the storage permissions and
 * moves on to NavigationActivity. With both read and write external storage granted it forwards at
 * once; otherwise it requests the missing ones and forwards from onRequestPermissionsResult once
 * both are granted. Separately, it asks the server for the newest version, posts a notification
 * with a download link when that version is newer than versionMajor.versionMinor, and clears the
 * stored premium order id when the server says so.
 */
package org.calvanix.botsyncplus.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.calvanix.baron.Misc;
import org.calvanix.baron.network.UniAPI;
import org.calvanix.baron.network.UniApiJSON;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;

public class InitActivity extends AppCompatActivity {


    private static final String TAG = "BotSyncPlus";

    private Context context;

    private static final int REQUEST_RES_RESULT = 1;
    private static final int REQUEST_WES_RESULT = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context=this;
        // The first call creates the singleton, which installs the crash handler and opens the
        // database handler before anything else runs.
        BotSyncPlus.getInstance();
        // Must come before any screen calls BotSyncPlus.t, or those screens show untranslated
        // keys.
        BotSyncPlus.getInstance().initLanguage(this);



        super.onCreate(savedInstanceState);



        // Skryjem action bar
        getSupportActionBar().hide();

        // Counts permissions not yet granted; each missing one gets its own request with its own
        // request code.
        int missingPermissions=0;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Read External not permission");
            missingPermissions++;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_RES_RESULT);
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Write External not permission");
            missingPermissions++;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WES_RESULT);
        }
        // Forwarding happens only here or in the permission callback, so while a request is open
        // the user stays on this screen.
        if(missingPermissions==0)goToNavigation();

        // Runs whether or not goToNavigation has already called finish; the answer arrives later
        // through the asynchronous callback.
        checkNewVersion();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each answer comes separately; go on once both permissions are granted.
        if (!isFinishing()
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            goToNavigation();
        }
    }

    private void goToNavigation(){
        Intent intent = new Intent(getBaseContext(), NavigationActivity.class);
        startActivity(intent);
        // Removes this screen from the back stack, so Back from navigation does not return here.
        finish();
    }



    private void checkNewVersion(){
        // Sends the installed version and the stored premium order id; the answer is read for
        // major, minor, message, download_url and disable_premium.
        BotSyncPlus.getInstance().API().c("Update").m("checkNewVersion2").
                param("current_major",BotSyncPlus.versionMajor).
                param("current_minor",BotSyncPlus.versionMinor).
                param("device_id", Misc.deviceId()).
                param("last_premium_order_id",BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID)).
                getObjectAsync(new UniAPI.UniAPIonResult() {
                    @Override
                    public void onResult(UniApiJSON json) {
                        if(json==null)return;
                        int major=json.getInt("major");
                        int minor=json.getInt("minor");
                        boolean disable_premium=json.getBoolean("disable_premium");
                        // Vypisem hlasenie ze je k dispozicii nova uprava
                        if(major>BotSyncPlus.versionMajor || (major==BotSyncPlus.versionMajor&&minor>BotSyncPlus.versionMinor)){
                            String updateURL=json.getString("download_url");
                            // The server's message is used when non-empty; otherwise the text is
                            // formatted, e.g. "New version 0.16 for upgrade". Id 2 means a later
                            // notice with the same id replaces this one.
                            showNotification(BotSyncPlus.t("New version is available"),(json.getString("message").length()>0?json.getString("message"):String.format(BotSyncPlus.t("New version %d.%d for upgrade"), major, minor)), updateURL,2);
                        }
                        if(disable_premium){
                            // An empty string makes isPremium() return false until a new order id
                            // is stored.
                            BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID,"");
                        }
                    }
                });
    }


    /**
     * Builds a notification with a sound from the raw resources and a tap action that opens
     * openURL through ACTION_VIEW. The pending intent is built with request code 0 and
     * FLAG_UPDATE_CURRENT, and notificationId decides which posted notification is replaced.
     */
    private void showNotification(String title, String text, String openURL, int notificationId) {
        String packageName = context.getPackageName();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.botsyncplus)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.blop));
        Intent resultIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(openURL));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }


}
