/*
 * Displays the progress of a running sync: a name, counts of local, remote, syncing and deleted
 * files, a status line and a progress bar. Each setter stores its value under a fixed key through
 * setData and also writes it to the view when the view has been created, while showData reads
 * every key back through getData with a default. Values set before onCreateView therefore appear
 * once the view is built, and again on each resume. The keys in the setters and in showData must
 * stay identical, including "progresbarSyncing".
 */
package org.calvanix.botsyncplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.calvanix.baron.fragments.BasicFragment;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;

public class SyncFragment extends BasicFragment {

    private TextView labelName;
    private TextView labelFilesLocal;
    private TextView labelFilesLocalTitle;
    private TextView labelFilesRemote;
    private TextView labelFilesRemoteTitle;
    private TextView labelFilesSyncing;
    private TextView labelFilesSyncingTitle;
    private TextView labelFilesDeleted;
    private TextView labelFilesDeletedTitle;
    private TextView labelStatus;
    private ProgressBar progressbarSyncing;

    /**
     * Fragments need a public no-argument constructor, which the platform uses when it recreates
     * them.
     */
    public SyncFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sync, container, false);

        // Elements
        this.labelName = (TextView) view.findViewById(R.id.label_name);
        this.labelFilesLocal = (TextView) view.findViewById(R.id.label_files_local);
        this.labelFilesLocalTitle = (TextView) view.findViewById(R.id.label_files_local_title);
        // Titles are fixed text, so they are set once here and not stored like the sync data.
        this.labelFilesLocalTitle.setText(BotSyncPlus.t("Count of local files:"));
        this.labelFilesRemote = (TextView) view.findViewById(R.id.label_files_remote);
        this.labelFilesRemoteTitle = (TextView) view.findViewById(R.id.label_files_remote_title);
        this.labelFilesRemoteTitle.setText(BotSyncPlus.t("Count of remote files:"));
        this.labelFilesSyncing = (TextView) view.findViewById(R.id.label_files_syncing);
        this.labelFilesSyncingTitle = (TextView) view.findViewById(R.id.label_files_syncing_title);
        this.labelFilesSyncingTitle.setText(BotSyncPlus.t("Files for syncing:"));
        this.labelFilesDeleted = (TextView) view.findViewById(R.id.label_files_deleted);
        this.labelFilesDeletedTitle = (TextView) view.findViewById(R.id.label_files_deleted_title);
        this.labelFilesDeletedTitle.setText(BotSyncPlus.t("Deleted files:"));
        this.labelStatus = (TextView) view.findViewById(R.id.label_status);
        this.progressbarSyncing = (ProgressBar) view.findViewById(R.id.progressbar_syncing);

        // Restores whatever the setters stored before the view existed; with nothing stored the
        // defaults show, "---" for each count and an empty status.
        showData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws every view from stored data on each resume, not only when the view is created.
        showData();
    }

    private void showData() {

        // Show elements
        this.labelName.setText(getData("labelName", "-- NO NAME --"));
        this.labelFilesLocal.setText(getData("labelFilesLocal", "---"));
        this.labelFilesRemote.setText(getData("labelFilesRemote", "---"));
        this.labelFilesSyncing.setText(getData("labelFilesSyncing", "---"));
        this.labelFilesDeleted.setText(getData("labelFilesDeleted", "---"));
        this.labelStatus.setText(getData("labelStatus", ""));

        // parseInt throws on text that is not a number. Only setProgressSyncing writes this key,
        // always through String.valueOf(int), and "0" is used when nothing is stored.
        int progress = Integer.parseInt(getData("progresbarSyncing", "0"));
        this.progressbarSyncing.setProgress(progress);
    }

    public void setName(String name) {

        // NULL check
        if (name == null)
            return;

        // Show data
        if (this.labelName != null)
            this.labelName.setText(name);

        // Store data
        setData("labelName", name);
    }

    public void setFilesLocal(String files) {

        // NULL check
        if (files == null)
            return;

        // Show data
        if (this.labelFilesLocal != null)
            this.labelFilesLocal.setText(files);

        // Store data
        setData("labelFilesLocal", files);
    }

    public void setFilesRemote(String files) {

        // NULL check
        if (files == null)
            return;

        // Show data
        if (this.labelFilesRemote != null)
            this.labelFilesRemote.setText(files);

        // Store data
        setData("labelFilesRemote", files);
    }

    public void setFilesSyncing(String files) {

        // NULL check
        if (files == null)
            return;

        // Show data
        if (this.labelFilesSyncing != null)
            this.labelFilesSyncing.setText(files);

        // Store data
        setData("labelFilesSyncing", files);
    }

    public void setFilesDeleted(String files) {

        // NULL check
        if (files == null)
            return;

        // Show data
        if (this.labelFilesDeleted != null)
            this.labelFilesDeleted.setText(files);

        // Store data
        setData("labelFilesDeleted", files);
    }

    public void setStatus(String status) {

        // NULL check
        if (status == null)
            return;

        // Show data
        if (this.labelStatus != null)
            this.labelStatus.setText(status);

        // Store data
        setData("labelStatus", status);
    }

    public void setProgressSyncing(int percent) {

        // Show data
        if (this.progressbarSyncing != null)
            this.progressbarSyncing.setProgress(percent);

        // Store data
        setData("progresbarSyncing", String.valueOf(percent));
    }
}
