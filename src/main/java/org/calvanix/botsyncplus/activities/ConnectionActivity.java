/*
 * Creates or edits one sync connection. onCreate translates the labels, fills both spinners from
 * Constants.directions() and Constants.deleting(), and reads "connection_id" from the intent: a
 * positive id loads that record into the form and shows Delete, otherwise the form starts empty
 * with Delete hidden. Save gathers every field into ContentValues and either updates the record or
 * adds a new one; Delete asks for confirmation first. Both paths leave through the overridden
 * finish(), which adds the slide animation.
 */
package org.calvanix.botsyncplus.activities;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.calvanix.baron.Misc;
import org.calvanix.baron.callbacks.Callback;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;
import org.calvanix.botsyncplus.models.Connections;
import org.calvanix.botsyncplus.models.Constants;

public class ConnectionActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous Callback in OnDeleteClick can pass this activity to the
     * alert helper.
     */
    private Context context=this;


    // Labels
    private TextView labelNickname;
    private TextView labelHost;
    private TextView labelPort;
    private TextView labelUsername;
    private TextView labelPassword;
    private TextView labelDirLocal;
    private TextView labelDirRemote;
    private TextView labelDirection;
    private TextView labelDeleteSource;
    private TextView labelOnlyWifi;
    private TextView labelRecursively;
    private TextView labelExtensionsAllowed;
    private TextView labelExtensionsSkip;

    // Fields
    private EditText editName;
    private EditText editHost;
    private EditText editPort;
    private EditText editUsername;
    private EditText editPassword;
    private EditText editDirLocal;
    private EditText editDirRemote;
    private Spinner spinnerDirection;
    private Switch switchOnlyWifi;
    private Spinner spinnerDeleteSource;
    private Switch switchRecursively;
    private EditText editExtensionsAllowed;
    private EditText editExtensionsSkip;
    private Button buttonSave;
    private Button buttonDelete;

    /**
     * -1 marks a new connection until onCreate reads the intent extra.
     */
    private int connection_id=-1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.botsyncplus);
        getSupportActionBar().setTitle(BotSyncPlus.t("New Connection"));



        labelNickname=(TextView) findViewById(R.id.label_nickname);
        labelNickname.setText(BotSyncPlus.t("Nickname"));

        labelHost=(TextView) findViewById(R.id.label_host);
        labelHost.setText(BotSyncPlus.t("Host"));

        labelPort=(TextView) findViewById(R.id.label_port);
        labelPort.setText(BotSyncPlus.t("Port"));

        labelUsername=(TextView) findViewById(R.id.label_username);
        labelUsername.setText(BotSyncPlus.t("Username"));

        labelPassword=(TextView) findViewById(R.id.label_password);
        labelPassword.setText(BotSyncPlus.t("Password"));

        labelDirLocal=(TextView) findViewById(R.id.label_dir_local);
        labelDirLocal.setText(BotSyncPlus.t("Local Directory"));

        labelDirRemote=(TextView) findViewById(R.id.label_dir_remote);
        labelDirRemote.setText(BotSyncPlus.t("Remote Direct."));

        labelDirection=(TextView) findViewById(R.id.label_direction);
        labelDirection.setText(BotSyncPlus.t("Direction"));

        labelDeleteSource=(TextView) findViewById(R.id.label_delete_source);
        labelDeleteSource.setText(BotSyncPlus.t("Delete source"));

        labelOnlyWifi=(TextView) findViewById(R.id.label_only_wifi);
        labelOnlyWifi.setText(BotSyncPlus.t("Only Wi-Fi"));

        labelRecursively=(TextView) findViewById(R.id.label_recursively);
        labelRecursively.setText(BotSyncPlus.t("Recursively"));

        labelExtensionsAllowed=(TextView) findViewById(R.id.label_extensions_allowed);
        labelExtensionsAllowed.setText(BotSyncPlus.t("Allowed ext."));

        labelExtensionsSkip=(TextView) findViewById(R.id.label_extensions_skip);
        labelExtensionsSkip.setText(BotSyncPlus.t("Skip extensions"));


        buttonSave=(Button) findViewById(R.id.button_save);
        buttonSave.setText(BotSyncPlus.t("Save"));
        buttonSave.setOnClickListener((view)-> OnSaveClick() );

        buttonDelete=(Button) findViewById(R.id.button_delete);
        buttonDelete.setText(BotSyncPlus.t("Delete"));
        buttonDelete.setOnClickListener((view)-> OnDeleteClick() );




        editName=(EditText) findViewById(R.id.edit_name);
        editName.setHint(BotSyncPlus.t("Backup my photos"));


        editHost=(EditText) findViewById(R.id.edit_host);
        editHost.setHint(BotSyncPlus.t("your.server.com"));


        editPort=(EditText) findViewById(R.id.edit_port);
        editUsername=(EditText) findViewById(R.id.edit_username);
        editPassword=(EditText) findViewById(R.id.edit_password);
        editDirLocal=(EditText) findViewById(R.id.edit_dir_local);
        editDirRemote=(EditText) findViewById(R.id.edit_dir_remote);


        spinnerDirection=(Spinner) findViewById(R.id.spinner_direction);
        // A spinner's position is the stored value: Save writes getSelectedItemPosition() as
        // "direction" and onCreate restores it with setSelection, so reordering
        // Constants.directions() changes what stored records mean.
        spinnerDirection.setAdapter(new ArrayAdapter<String>(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, new ArrayList<String>(Arrays.asList(Constants.directions()))));

        switchOnlyWifi=(Switch) findViewById(R.id.switch_only_wifi);

        spinnerDeleteSource=(Spinner) findViewById(R.id.spinner_delete_source);
        // Same position-as-value scheme for "delete_source", using Constants.deleting().
        spinnerDeleteSource.setAdapter(new ArrayAdapter<String>(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, new ArrayList<String>(Arrays.asList(Constants.deleting()))));

        switchRecursively=(Switch) findViewById(R.id.switch_recursively);

        editExtensionsAllowed=(EditText) findViewById(R.id.edit_extensions_allowed);
        editExtensionsSkip=(EditText) findViewById(R.id.edit_extensions_skip);


        // Inicialize data

        connection_id=getIntent().getIntExtra("connection_id",-1);
        // Any id of 0 or less is treated as new. INVISIBLE hides Delete but keeps its space in the
        // layout.
        if(connection_id<=0){
            buttonDelete.setVisibility(View.INVISIBLE);
        }else{
            getSupportActionBar().setTitle(BotSyncPlus.t("Edit Connection"));
            Connections connections=new Connections();
            Connections.Item connection=connections.get(connection_id);
            editName.setText(connection.name);
            editHost.setText(connection.host);
            // The port is held as a number and shown as text; Save writes it back as the field's
            // text.
            editPort.setText(String.valueOf(connection.port));
            editUsername.setText(connection.username);
            editPassword.setText(connection.password);
            editDirLocal.setText(connection.dir_local);
            editDirRemote.setText(connection.dir_remote);
            // Direction comes back as a string of the spinner index, so "1" selects the second
            // entry of Constants.directions().
            spinnerDirection.setSelection(Integer.parseInt(connection.direction));
            switchOnlyWifi.setChecked(connection.only_wifi);
            // Parsed the same way as direction, as an index into Constants.deleting().
            spinnerDeleteSource.setSelection(Integer.parseInt(connection.delete_source));
            switchRecursively.setChecked(connection.recursively);
            editExtensionsAllowed.setText(connection.extensions_allowed);
            editExtensionsSkip.setText(connection.extensions_skip);
        }



    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }




    /**
     * Text fields are saved as strings, the port included; spinners as their position and switches
     * as 1 or 0. Whether to update or add is decided by connections.exist at save time, so an id
     * whose record has since been deleted is saved as a new record.
     */
    private void OnSaveClick(){
        Connections connections=new Connections();

        ContentValues data=new ContentValues();
        data.put("name",String.valueOf(editName.getText()));
        data.put("host",String.valueOf(editHost.getText()));
        data.put("port",String.valueOf(editPort.getText()));
        data.put("username",String.valueOf(editUsername.getText()));
        data.put("password",String.valueOf(editPassword.getText()));
        data.put("dir_local",String.valueOf(editDirLocal.getText()));
        data.put("dir_remote",String.valueOf(editDirRemote.getText()));
        // Stored as an int here, while onCreate reads it back through Integer.parseInt, so the
        // loaded Item exposes it as a string.
        data.put("direction",spinnerDirection.getSelectedItemPosition());
        data.put("only_wifi",(switchOnlyWifi.isChecked()?1:0));
        data.put("delete_source",spinnerDeleteSource.getSelectedItemPosition());
        data.put("recursively",(switchRecursively.isChecked()?1:0));
        data.put("extensions_allowed",String.valueOf(editExtensionsAllowed.getText()));
        data.put("extensions_skip",String.valueOf(editExtensionsSkip.getText()));

        if(connections.exist(connection_id)){
            connections.update(connection_id,data);
        }else {
            connections.add(data);
        }

        // Goes through the overridden finish(), so saving closes the screen with the slide
        // animation.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    private void OnDeleteClick(){
        // The first Callback deletes the record and closes the screen; the second is a bare
        // Callback with no action of its own.
        Misc.AlertInfo(context,"Are you sure?","Connection will be removed.", new Callback(){
            @Override
            public void Void() {
                Connections connections=new Connections();
                connections.delete(connection_id);
                // Qualified because this code runs inside the anonymous Callback; it reaches the
                // overridden finish() and so its animation.
                ConnectionActivity.this.finish();
            }
        },new Callback());
    }

}
