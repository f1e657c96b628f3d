/*
 * Shows the About screen: the version from BuildConfig.VERSION_NAME, translated credit lines, and
 * two tappable views that open web pages. Every text passes through BotSyncPlus.t, so it appears
 * in the language picked by initLanguage, or as the English key when no dictionary is loaded. Back
 * navigation plays the same slide-out animation as the other screens.
 */
package org.calvanix.botsyncplus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.BuildConfig;
import org.calvanix.botsyncplus.R;

public class AboutActivity extends AppCompatActivity {


    private TextView labelVersion;
    private TextView labelWebsite;
    private ImageView imageCalvaNix;
    private TextView labelDeveloped;
    private TextView labelThanks;
    private TextView labelInspiration;
    private TextView labelCreated;
    private TextView labelKosice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.botsyncplus);
        getSupportActionBar().setTitle(BotSyncPlus.t("About"));

        labelVersion=(TextView) findViewById(R.id.label_version);
        // With VERSION_NAME "0.15" and the English dictionary this reads "Version 0.15".
        labelVersion.setText(BotSyncPlus.t("Version")+" "+BuildConfig.VERSION_NAME);

        labelWebsite=(TextView) findViewById(R.id.label_website);
        // The label acts as a link; a tap hands the homepage URL to the system.
        labelWebsite.setOnClickListener((view)-> goToWebsite() );



        imageCalvaNix=(ImageView) findViewById(R.id.image_calvanix);
        // The logo is tappable too and opens the vendor site.
        imageCalvaNix.setOnClickListener((view)-> goToCalvaNix() );


        labelDeveloped=(TextView) findViewById(R.id.label_developed);
        // This is the dictionary key and must match its entry verbatim, "&amp;" included.
        labelDeveloped.setText(BotSyncPlus.t("DEVELOPED &amp; DESIGNED BY"));

        labelThanks=(TextView) findViewById(R.id.label_thanks);
        labelThanks.setText(BotSyncPlus.t("SPECIAL THANKS TO"));

        labelInspiration=(TextView) findViewById(R.id.label_inspiration);
        labelInspiration.setText(BotSyncPlus.t("BotSync - as inspiration\nOld version 2010"));

        labelCreated=(TextView) findViewById(R.id.label_created);
        labelCreated.setText(BotSyncPlus.t("Created with"));

        labelKosice=(TextView) findViewById(R.id.label_kosice);
        labelKosice.setText(BotSyncPlus.t("in Košice"));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }





    private void goToWebsite(){
        // ACTION_VIEW lets the system pick an app that handles the http URI, usually a browser.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-home.example?Homepage=index&from=android"));
        startActivity(myIntent);
    }

    private void goToCalvaNix(){
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example"));
        startActivity(myIntent);
    }




}
