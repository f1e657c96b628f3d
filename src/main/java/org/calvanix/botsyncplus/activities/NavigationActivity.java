/*
 * Main screen that moves between three modes kept in the shared BotSyncPlus instance: ready,
 * syncing and completed. setMode sets the buttons for each mode and, in ready mode, refills the
 * container with one ConnectionFragment per saved connection, or an InfoFragment when there are
 * none. Start builds one SyncFragment per connection ID, stores it in fragmentsSync under that ID,
 * and runs a Synchronizer. The Synchronizer's listener sends each per-connection update to the
 * matching fragment and switches to completed mode at the end. The OK button returns to ready
 * mode, and onResume reapplies the stored mode so the screen matches it after other activities
 * close.
 */
package org.calvanix.botsyncplus.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.calvanix.baron.Misc;
import org.calvanix.baron.callbacks.Callback;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;
import org.calvanix.botsyncplus.fragments.ConnectionFragment;
import org.calvanix.botsyncplus.fragments.InfoFragment;
import org.calvanix.botsyncplus.fragments.SyncFragment;
import org.calvanix.botsyncplus.models.Connections;
import org.calvanix.botsyncplus.models.WiFi;
import org.calvanix.botsyncplus.workers.Synchronizer;

import static org.calvanix.botsyncplus.BotSyncPlus.t;

public class NavigationActivity extends AppCompatActivity{

    /**
     * Kept so the anonymous alert callback in onAddClick can pass the activity as its context.
     */
    private Context context;
    /**
     * Current run. It stays null until the first start and is kept after the run ends, so stop and
     * onDestroy can interrupt it.
     */
    private Synchronizer synchronizer;

    private ImageButton buttonAdd;
    private ImageButton buttonStart;
    private ImageButton buttonStop;
    private ImageButton buttonCheckOK;
    private TextView labelVersion;
    private TextView labelCalvaNix;
    private LinearLayout container;
    /**
     * Sync fragments of the latest run, keyed by connection ID. It stays null until the first
     * start, and loadFragmentsSync returns early while it is null.
     */
    private HashMap<Integer, SyncFragment> fragmentsSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.botsyncplus);

        //labelCalvaNix
        labelCalvaNix = (TextView)findViewById(R.id.label_calvanix);
        labelCalvaNix.setText(t("Created by CalvaNix.org"));
        labelCalvaNix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToCalvaNix();
            }
        });

        //labelVersion
        labelVersion = (TextView)findViewById(R.id.label_version);
        labelVersion.setText("v 0.15");

        //buttonAdd
        buttonAdd = (ImageButton)findViewById(R.id.button_add);
        buttonAdd.setOnClickListener((View v)->onAddClick());

        //buttonStart
        buttonStart = (ImageButton)findViewById(R.id.button_start);
        buttonStart.setOnClickListener((View v)->onStartClick());

        //buttonStop
        buttonStop = (ImageButton)findViewById(R.id.button_stop);
        buttonStop.setOnClickListener((View v)->onStopClick());

        //buttonCheckOK
        buttonCheckOK = (ImageButton)findViewById(R.id.button_check_ok);
        buttonCheckOK.setOnClickListener((View v)->onCheckOKClick());

        //container
        container = (LinearLayout)findViewById(R.id.container);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_main,menu);
        // The purchase entry shows only for non-premium users. onResume calls
        // invalidateOptionsMenu so this method runs again and the visibility follows the current
        // isPremium value after returning from other screens.
        menu.findItem(R.id.menu_buy).setVisible(!BotSyncPlus.getInstance().isPremium());
        menu.findItem(R.id.menu_buy).setTitle(t("Buy a PREMIUM"));
        menu.findItem(R.id.menu_setting).setTitle(t("Settings"));
        menu.findItem(R.id.menu_feedback).setTitle(t("Send a feedback"));
        menu.findItem(R.id.menu_website).setTitle(t("Visit website"));
        menu.findItem(R.id.menu_about).setTitle(t("About"));
        return true;
    }

    /**
     * Each handled item returns true so the event stops here; any other item, such as the home
     * icon, goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.menu_buy    : goToPurchase(); return true;
            case R.id.menu_setting: goToSetting();  return true;
            case R.id.menu_feedback: goToFeedback();  return true;
            case R.id.menu_website: goToWebsite();  return true;
            case R.id.menu_about  : goToAbout();  return true;
            default               : return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onResume(){
        super.onResume();

        // The mode is read from the shared instance rather than from this activity, so a recreated
        // screen shows a running or finished sync correctly. In ready mode this also reloads the
        // list, which picks up connections added in ConnectionActivity.
        setMode(BotSyncPlus.getInstance().currentMode);

        invalidateOptionsMenu();
    }

    @Override protected void onDestroy(){
        super.onDestroy();
        // A run left going would keep calling this screen and its views after they are gone.
        if(synchronizer!=null) synchronizer.interrupt();
    }

    /**
     * Removes each fragment the support manager holds, one transaction per fragment. The first
     * exception ends the loop and is discarded, so any fragments not yet reached stay in place.
     */
    private void clearFragments(){
        try{
            for(Fragment fragment : getSupportFragmentManager().getFragments()){
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }catch (Exception e){}
    }

    /**
     * Rebuilds the ready-mode list: one ConnectionFragment per saved connection, each given this
     * activity and its item and added in list order. An empty list shows a single InfoFragment
     * instead.
     */
    private void loadConnections(){
        clearFragments();
        List<Connections.Item> list = new Connections().getList();
        if(list.size()>0){
            for(Connections.Item item : list){
                ConnectionFragment connectionFragment = new ConnectionFragment();
                connectionFragment.setNavigationActivity(this);
                connectionFragment.setItem(item);
                try{
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    fm.add(R.id.container,connectionFragment);
                    fm.commit();
                }catch (Exception e){}
            }
        }else{
            InfoFragment infoFragment = new InfoFragment();
            try{
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.add(R.id.container,infoFragment);
                fm.commit();
            }catch (Exception e){}
        }
    }

    /**
     * Internal screens open with a slide from the right; SettingActivity and PurchaseActivity
     * slide back the other way when they close.
     */
    private void goToPurchase(){
        startActivity(new Intent(getBaseContext(),PurchaseActivity.class));
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    private void goToSetting(){
        startActivity(new Intent(getBaseContext(),SettingActivity.class));
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    private void goToFeedback(){
        startActivity(new Intent(getBaseContext(),FeedbackActivity.class));
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    /**
     * Opens the page in whatever app handles ACTION_VIEW for this URI.
     */
    private void goToCalvaNix(){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
    }

    private void goToWebsite(){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.vendor.example?Homepage=index&from=android")));
    }

    private void goToAbout(){
        startActivity(new Intent(getBaseContext(),AboutActivity.class));
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    private void onAddClick(){
        // A non-premium user may keep only one connection. Example: count 1 and not premium shows
        // the alert, whose callback opens the purchase screen; count 0, or a premium user, goes
        // straight to ConnectionActivity.
        if(new Connections().count()>=1 && !BotSyncPlus.getInstance().isPremium()){
            Misc.AlertInfo(context,t("Connections"),t("For more connections please buy package PREMIUM."), new Callback(){
                @Override public void Void(){
                    goToPurchase();
                }
            });
        }else{
            startActivity(new Intent(getBaseContext(),ConnectionActivity.class));
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }
    }

    private void loadFragmentsSync(){
        if(fragmentsSync==null){
            return;
        }
        clearFragments();
        for(HashMap.Entry<Integer, SyncFragment> item : fragmentsSync.entrySet()){
            // HashMap iteration order is not insertion order, so the fragments may come back in a
            // different order than the run added them.
            getSupportFragmentManager().beginTransaction().add(R.id.container,item.getValue()).commit();
        }
    }

    private void onStartClick(){
        // Runs a sync over every saved connection ID.
        syncing(new Connections().getIDs());
    }

    /**
     * Switches to syncing mode first, so add and start are disabled before the list is replaced.
     * It then adds one SyncFragment per given ID and starts the Synchronizer with the same IDs.
     */
    public void syncing(Integer[] connections){
        setMode(BotSyncPlus.MODE_SYNCING);
        Connections connectionsObject = new Connections();

        clearFragments();
        // Replaced on every run. If an ID appears twice, both fragments are added to the screen
        // but the map keeps only the last one.
        fragmentsSync = new HashMap<>();
        for(int connectionId : connections){
            SyncFragment fragment = new SyncFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container,fragment).commit();
            fragmentsSync.put(connectionId,fragment);
            // The name is set after the add is committed. connectionsObject.get must return an
            // item for every ID passed in.
            fragment.setName(connectionsObject.get(connectionId).name);
        }

        // Each callback looks up its fragment by the connection ID it reports, so the synchronizer
        // must report only IDs from the array given here.
        synchronizer = new Synchronizer(connections, new WiFi(this), new Synchronizer.SynchronizerListener() {
            @Override public void onFilesLocal(int connectionID,String filesLocal){
                fragmentsSync.get(connectionID).setFilesLocal(filesLocal);
            }
            @Override public void onFilesRemote(int connectionID,String filesRemote){
                fragmentsSync.get(connectionID).setFilesRemote(filesRemote);
            }
            @Override public void onFilesSyncing(int connectionID,String filesSyncing){
                fragmentsSync.get(connectionID).setFilesSyncing(filesSyncing);
            }
            @Override public void onFilesDeleted(int connectionID,String filesDeleted){
                fragmentsSync.get(connectionID).setFilesDeleted(filesDeleted);
            }
            @Override public void onStatus(int connectionID,String status){
                fragmentsSync.get(connectionID).setStatus(status);
            }
            @Override public void onProgress(int connectionID,int progress){
                fragmentsSync.get(connectionID).setProgressSyncing(progress);
            }
            // Completion is reported once for the whole run. Completed mode then shows the OK
            // button, which returns to ready mode and the connection list.
            @Override public void onCompleted(){
                setMode(BotSyncPlus.MODE_COMPLETED);
            }
        });
        synchronizer.start();
    }

    /**
     * Does nothing before the first run. Otherwise it only interrupts the synchronizer; the mode
     * is not changed here.
     */
    private void onStopClick(){
        if(synchronizer==null) return;
        synchronizer.interrupt();
    }

    private void onCheckOKClick(){
        setMode(BotSyncPlus.MODE_READY);
    }

    /**
     * Stores the mode in the shared instance before touching the buttons, so onResume can restore
     * it. The three blocks match exact constants, so any other value only stores the mode. In
     * every mode the hover icon marks an enabled button and the plain icon a disabled one.
     */
    private void setMode(int mode){
        BotSyncPlus.getInstance().currentMode = mode;
        int connectionsCount = new Connections().count();
        if(mode==BotSyncPlus.MODE_READY){
            buttonAdd.setEnabled(true);
            buttonAdd.setImageResource(R.drawable.icon_plus_hover);
            // Start needs at least one connection. Count 0 gives a disabled start with the plain
            // play icon; count 2 gives an enabled start with the hover icon.
            buttonStart.setEnabled(connectionsCount>0);
            buttonStart.setImageResource(connectionsCount>0 ? R.drawable.icon_play_hover:R.drawable.icon_play);
            buttonStop.setEnabled(false);
            buttonStop.setImageResource(R.drawable.icon_stop);
            buttonCheckOK.setEnabled(false);
            buttonCheckOK.setVisibility(View.INVISIBLE);
            // Only ready mode reloads the fragments; syncing and completed keep the SyncFragments
            // on screen.
            loadConnections();
        }
        if(mode==BotSyncPlus.MODE_SYNCING){
            buttonAdd.setEnabled(false);
            buttonAdd.setImageResource(R.drawable.icon_plus);
            buttonStart.setEnabled(false);
            buttonStart.setImageResource(R.drawable.icon_play);
            buttonStop.setEnabled(true);
            buttonStop.setImageResource(R.drawable.icon_stop_hover);
            buttonCheckOK.setEnabled(false);
            buttonCheckOK.setVisibility(View.INVISIBLE);
        }
        if(mode==BotSyncPlus.MODE_COMPLETED){
            buttonAdd.setEnabled(false);
            buttonAdd.setImageResource(R.drawable.icon_plus);
            buttonStart.setEnabled(false);
            buttonStart.setImageResource(R.drawable.icon_play);
            buttonStop.setEnabled(false);
            buttonStop.setImageResource(R.drawable.icon_stop);
            buttonCheckOK.setEnabled(true);
            buttonCheckOK.setVisibility(View.VISIBLE);
        }
    }

}
