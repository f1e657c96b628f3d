/*
 * Lets the user pick the app language from Constants.languages(). The choice is stored as its
 * position in that list, as a string option named language; saving then calls initLanguage and
 * closes the screen.
 */
package org.calvanix.botsyncplus.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;
import org.calvanix.botsyncplus.models.Constants;

import static org.calvanix.botsyncplus.BotSyncPlus.t;

public class SettingActivity extends AppCompatActivity{

    private Button buttonSave;
    private Spinner spinnerLanguage;
    private TextView labelLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.botsyncplus);
        getSupportActionBar().setTitle(t("Settings"));

        labelLanguage = (TextView)findViewById(R.id.label_language);
        labelLanguage.setText(t("Language"));

        spinnerLanguage = (Spinner)findViewById(R.id.spinner_language);
        // The stored value is an index into this list, so it matches the same language only while
        // Constants.languages() keeps its order.
        spinnerLanguage.setAdapter(new ArrayAdapter<String>(this,R.layout.support_simple_spinner_dropdown_item,new ArrayList<String>(Arrays.asList(Constants.languages()))));

        buttonSave = (Button)findViewById(R.id.button_save);
        buttonSave.setText(t("Save"));
        buttonSave.setOnClickListener((View v)->onSaveClick());

        // The saved option is parsed as an int index, so it must hold a number before this screen
        // opens or parseInt throws.
        spinnerLanguage.setSelection(Integer.parseInt(BotSyncPlus.getInstance().dbh.option("language")));
    }

    @Override public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * Closing through finish, as after saving, gets the same slide-back animation as the back
     * button.
     */
    @Override public void finish(){
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    private void onSaveClick(){
        // The position is stored before initLanguage is called and before the screen closes.
        BotSyncPlus.getInstance().dbh.option("language",String.valueOf(spinnerLanguage.getSelectedItemPosition()));
        BotSyncPlus.getInstance().initLanguage(this);
        finish();
    }

}
