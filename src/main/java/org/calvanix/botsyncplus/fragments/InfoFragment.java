/*
 * Fills a help screen: each label in the fragment_info layout gets fixed English text passed
 * through BotSyncPlus.t, so it appears in the chosen language, with one label for each button it
 * explains. Nothing is stored, so the text is set anew each time the view is created.
 */
package org.calvanix.botsyncplus.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;

public class InfoFragment extends Fragment {

    private TextView labelWelcome;
    private TextView labelDescription;
    private TextView labelPlus;
    private TextView labelPlay;
    private TextView labelStop;
    private TextView labelCheckOK;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, since the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // Welcome TextView
        this.labelWelcome = (TextView) rootView.findViewById(R.id.label_welcome);
        this.labelWelcome.setText(BotSyncPlus.t("Welcome!"));

        // Explanation TextView
        this.labelDescription = (TextView) rootView.findViewById(R.id.label_desciption);
        this.labelDescription.setText(BotSyncPlus.t("This app synchronizes files between smartphone and server via SFTP connection. After coping can automaticaly delete files older as interval in settings."));

        // Add button TextView
        this.labelPlus = (TextView) rootView.findViewById(R.id.label_plus);
        this.labelPlus.setText(BotSyncPlus.t("Click for add new connection"));

        // Sync button TextView
        this.labelPlay = (TextView) rootView.findViewById(R.id.label_play);
        this.labelPlay.setText(BotSyncPlus.t("Run synchronization"));

        // Stop button TextView
        this.labelStop = (TextView) rootView.findViewById(R.id.label_stop);
        this.labelStop.setText(BotSyncPlus.t("Stop synchronization"));

        // Check button TextView
        this.labelCheckOK = (TextView) rootView.findViewById(R.id.label_check_ok);
        this.labelCheckOK.setText(BotSyncPlus.t("After done of synchronization click for return to main screen"));

        // No listeners are set; the labels here are text only.
        return rootView;
    }
}
