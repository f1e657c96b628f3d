/*
 * Shows one stored connection as a row with its name and last sync time, opens that connection's
 * screen when the row is tapped, and asks the navigation activity to sync only that connection
 * when the start button is tapped. The owner must call setItem before onCreateView, because the
 * labels are filled once there and a null item leaves them as the layout has them, and must call
 * setNavigationActivity before a start tap can happen.
 */
package org.calvanix.botsyncplus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.calvanix.baron.fragments.BasicFragment;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;
import org.calvanix.botsyncplus.activities.ConnectionActivity;
import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.calvanix.botsyncplus.models.Connections;

public class ConnectionFragment extends BasicFragment {

    private NavigationActivity navigationActivity;

    private LinearLayout connectionLabel;

    private TextView labelName;
    private TextView labelLastsync;
    private ImageButton buttonStart;

    private Connections.Item item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_connection, container, false);

        // View
        this.labelName = (TextView) rootView.findViewById(R.id.label_name);
        this.labelLastsync = (TextView) rootView.findViewById(R.id.label_lastsync);
        // loadData writes to labelName and labelLastsync, so it must run after both are looked up
        // above.
        loadData();
        this.connectionLabel = (LinearLayout) rootView.findViewById(R.id.connection_label);
        this.connectionLabel.setOnClickListener(view -> OnConnectionLabelClick());
        this.buttonStart = (ImageButton) rootView.findViewById(R.id.button_start);
        this.buttonStart.setOnClickListener(view -> OnStartClick());

        return rootView;
    }

    public void setItem(Connections.Item item) {
        this.item = item;
    }

    public void setNavigationActivity(NavigationActivity activity) {
        this.navigationActivity = activity;
    }

    private void loadData() {

        // Check item
        if (this.item == null)
            return;

        // Name
        String name = "-- NO NAME --";
        // A null or empty name shows the placeholder instead of a blank row.
        if (this.item.name != null && this.item.name.length() > 0)
            name = this.item.name;
        this.labelName.setText(name);

        // Last sync
        String lastSync = "N/A";
        if (this.item.last_sync != null)
            lastSync = DateFormat.format(BotSyncPlus.t("yyyy-MM-dd 'at' HH:mm"), this.item.last_sync).toString();
        this.labelLastsync.setText(BotSyncPlus.t("Last synced") + " " + lastSync);
    }

    // Callbacks
    private void OnConnectionLabelClick() {
        Intent intent = new Intent(getActivity().getBaseContext(), ConnectionActivity.class);
        // The id travels as an extra under the key "connection_id", which ConnectionActivity has
        // to read with the same key.
        intent.putExtra("connection_id", this.item.connection_id);
        startActivity(intent);

        // Animation
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void OnStartClick() {
        // A one-element array asks for a sync of this connection alone.
        this.navigationActivity.syncing(new Integer[] {this.item.connection_id});
    }
}
