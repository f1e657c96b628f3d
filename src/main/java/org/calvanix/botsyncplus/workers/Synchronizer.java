/*
 * Runs one-way file synchronization over SSH on a background thread for a list of stored
 * connection records. For each id, runOne walks fixed steps in order: load and normalize the
 * record, check Wi-Fi, open and authenticate the connection, list local and remote files into maps
 * keyed by relative path, copy files missing on the target side, delete old source files, and
 * record the sync time. Each step returns false to stop work on that id; run then closes the
 * connection and moves to the next id. The steps share conn, sftpClient, connection and both file
 * maps for the current id, and progress goes to an optional listener on its UI thread.
 */
package org.calvanix.botsyncplus.workers;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.ArrayMap;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3DirectoryEntry;
import ch.ethz.ssh2.SFTPv3FileAttributes;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.calvanix.botsyncplus.BotSyncPlus.t;

import org.calvanix.botsyncplus.models.Connections;
import org.calvanix.botsyncplus.models.WiFi;

public class Synchronizer extends Thread
{

    /**
     * Callback surface with empty defaults. The synchronizer calls these only through
     * runOnUiThread, so overriding code runs on the UI thread. Each text is either a status
     * message or a count rendered as a string.
     */
    public static class SynchronizerListener extends Activity
    {
        public void onFilesLocal(int connection_id, String text) {}
        public void onFilesRemote(int connection_id, String text) {}
        public void onFilesSyncing(int connection_id, String text) {}
        public void onFilesDeleted(int connection_id, String text) {}
        public void onStatus(int connection_id, String text) {}
        public void onProgress(int connection_id, int value) {}
        public void onCompleted() {}
    }

    /**
     * Open SSH connection for the current id. It is null between ids, set by initConnection and
     * cleared by closeConnection.
     */
    private Connection      conn;
    private SCPClient       scpClient;
    /**
     * Created in stepLoadRemote and reused by the copy, directory and delete steps, so those steps
     * depend on that order.
     */
    private SFTPv3Client    sftpClient;


    /**
     * Written by interrupt from another thread and read by the worker, hence volatile. Once false
     * it stays false, so every later step and id stops at its next check.
     */
    private volatile boolean run = true;
    private Integer[]       connection_ids;
    private WiFi            wifi;
    private SynchronizerListener listener;


    /**
     * Keys are paths relative to the configured directory with '/' separators, e.g. "a/b.jpg".
     * Local values are absolute paths and remote values are full remote paths. Only key presence
     * is compared, so an existing file of a different size or age is never copied again.
     */
    private Map<String, String> files_local;
    private Map<String, String> files_remote;

    private Connections.Item  connection;
    private Integer           connection_id;

    /**
     * Without a listener every notification helper does nothing.
     */
    public Synchronizer(Integer[] connection_ids, WiFi wifi)
    {
        this.connection_ids = connection_ids;
        this.wifi = wifi;
    }

    public Synchronizer(Integer[] connection_ids, WiFi wifi, SynchronizerListener listener)
    {
        this.connection_ids = connection_ids;
        this.wifi = wifi;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        try
        {
            // runOne's result is ignored so one failing id does not prevent the rest. Closing
            // after each id also covers steps that returned false with the connection still open.
            for (int connection_id : connection_ids)
            {
                runOne(connection_id);
                closeConnection();
            }
        }
        finally {
            // In finally so the listener hears about completion even when a step throws, for
            // example on a non-numeric direction.
            onCompleted();
        }
    }

    private boolean runOne(int connection_id)
    {
        // Set before the steps because all of them, and every notification, read this field rather
        // than a parameter.
        this.connection_id = connection_id;

        if(!stepCheckDirectories())
            return false;


        if(!stepCheckWiFi())
            return false;


        if(!stepConnection())
            return false;


        if(!stepLoadLocal())
            return false;


        if(!stepLoadRemote())
            return false;


        if(!stepCopy())
            return false;

        if(!stepDelete())
            return false;

        if(!stepFinalize())
            return false;

        return true;
    }

    // 1, check directories
    private boolean stepCheckDirectories()
    {
        if(checkInterrupt())
            return false;

        // A missing record ends this id without any notification.
        Connections connections = new Connections();
        if(!connections.exist(connection_id))
            return false;

        connection = connections.get(connection_id);

        if(checkInterrupt())
            return false;

        if(connection.dir_local.length()<=0)
        {
            onFilesLocal(connection_id, t("Local directory not configured"));
            return false;
        }

        // The trailing slash lets later code build paths by plain concatenation, e.g.
        // "/sdcard/DCIM" + "/" + "a/b.jpg". The change is made on the in-memory record only.
        if(connection.dir_local.charAt(connection.dir_local.length()-1)!='/')
            connection.dir_local += "/";

        if(connection.dir_remote.length()<=0)
        {
            onFilesRemote(connection_id, t("Remote directory not configured"));
            return false;
        }

        if(connection.dir_remote.charAt(connection.dir_remote.length()-1)!='/')
            connection.dir_remote += "/";

        return true;
    }

    // 2, check wifi connection
    private boolean stepCheckWiFi()
    {
        // When only_wifi is false the check is skipped entirely.
        if(connection.only_wifi)
        {
            onStatus(connection_id, t("Check Wi-Fi"));

            if(!wifi.isWifiOnAndConnected()) {
                onStatus(connection_id, t("Skipped, Wi-Fi is not connected."));
                return false;
            }

            // An empty string clears the Wi-Fi message once the check has passed.
            onStatus(connection_id, "");
        }

        return true;
    }


    // 3, init connection
    private boolean stepConnection()
    {
        if (checkInterrupt())
            return false;

        onStatus(connection_id, t("Connecting..."));

        // Authentication failure and I/O errors both land here without detail. The connection may
        // already be open; run closes it afterward.
        if(!initConnection(connection.host, connection.port, connection.username, connection.password))
        {
            onStatus(connection_id, t("Connection to server failed"));
            return false;
        }

         onStatus(connection_id, t("Connected"));

        return true;
    }

    // 4, scan local
    private boolean stepLoadLocal()
    {
        if (checkInterrupt())
            return false;

        onFilesLocal(connection_id, t("processing..."));

        File localDirectory = new File(connection.dir_local);

        if(!localDirectory.exists()) {
            onFilesLocal(connection_id, t("Local directory not exist"));
            return false;
        }

        // Write access is required as well because downloads and local deletions write into this
        // directory.
        if(!localDirectory.canRead() || !localDirectory.canWrite()) {
            onFilesLocal(connection_id, t("Local directory cat not read or write"));
            return false;
        }

        files_local = scandirLocal("", connection.recursively);

        onFilesLocal(connection_id, String.valueOf(files_local.size()));

        return true;
    }

    /**
     * Builds each relative key by appending the directory name and '/' to subdir. With recursively
     * false, directories fail both branches and are skipped, so only top-level files are listed.
     * listFiles returns null for an unreadable or missing directory, which yields an empty map
     * instead of an error.
     */
    private ArrayMap<String, String> scandirLocal(String subdir, boolean recursively)
    {
        ArrayMap<String, String> files = new ArrayMap<>();

        File localDirectory = new File(connection.dir_local + subdir);
        File[] entries = localDirectory.listFiles();
        if(entries == null)
            return files;

        for(File entry : entries)
        {
            if(recursively && entry.isDirectory())
                files.putAll(this.scandirLocal(subdir + entry.getName() + "/", recursively));

            else if(entry.isFile())
                files.put(subdir + entry.getName(), entry.getAbsolutePath());
        }

        return files;
    }

    // 5, scan remote
    private boolean stepLoadRemote()
    {
        if (checkInterrupt())
            return false;

        onFilesRemote(connection_id, t("processing..."));
        // Reset first so a failed SFTP start leaves an empty map rather than the previous id's
        // listing.
        files_remote = new ArrayMap<>();

        try {
            sftpClient = new SFTPv3Client(conn);
            files_remote = scandirRemote("", connection.recursively);
        }
        catch (IOException io)
        {
            onFilesRemote(connection_id, t("SFTP client failed") + ": " + io.getMessage());
            return false;
        }

        onFilesRemote(connection_id, String.valueOf(files_remote.size()));
        return true;
    }


    /**
     * A listing failure at any level reports a message and returns what was collected so far, so
     * an unreadable subdirectory drops only its own subtree and the step still succeeds. The "."
     * and ".." entries are skipped to avoid recursing into the same or parent directory. Entries
     * that are neither directories nor regular files are ignored.
     */
    private ArrayMap<String, String> scandirRemote(String dir, boolean recursively)
    {
        ArrayMap<String, String> files= new ArrayMap<>();

        Vector vector_entries;
        try
        {
            vector_entries = sftpClient.ls(connection.dir_remote + dir);
        }
        catch (Exception e)
        {
            onFilesRemote(connection_id, t("Remote directory not exist or permission denied"));
            return files;
        }

        for (SFTPv3DirectoryEntry entry : (Vector<SFTPv3DirectoryEntry>) vector_entries)
        {
            if(recursively && entry.attributes.isDirectory())
            {
                if (!entry.filename.equals(".") && !entry.filename.equals(".."))
                    files.putAll(this.scandirRemote(dir + entry.filename + "/", recursively));
            }
            else if(entry.attributes.isRegularFile())
            {
                files.put(dir + entry.filename, connection.dir_remote + dir + entry.filename);
            }
        }

        return files;
    }



    // 6, copy
    private boolean stepCopy()
    {
        if(checkInterrupt())
            return false;

        // Direction "0" uploads local to remote and "1" downloads remote to local. Any other
        // number returns false, which skips deletion and finalize.
        scpClient = new SCPClient(conn);

        switch (Integer.parseInt(connection.direction))
        {
            case 0: return copyUpload();
            case 1: return copyDownload();
        }

        return false;
    }

    /**
     * First collects the files that pass the extension filters and whose relative path is absent
     * remotely, then transfers them one by one. Any failure stops the remaining uploads and the
     * following steps for this id.
     */
    private boolean copyUpload()
    {
        onFilesSyncing(connection_id, t("processing..."));

        List<String> upload_files = new ArrayList<>();

        for (Map.Entry<String, String> local_item : files_local.entrySet() )
        {
            String fileL = local_item.getKey();
            if(!this.checkExtension(fileL))
                continue;

            if(!files_remote.containsKey(fileL))
                upload_files.add(fileL);

            if(checkInterrupt())
                return false;
        }

        onFilesSyncing(connection_id, String.valueOf(upload_files.size()));

        int count_files = 0;
        int count_total = upload_files.size();
        for(String filename : upload_files) {
            count_files++;

            onStatus(connection_id, t("Uploading") + " ["+count_files+"/"+count_total+"] "+filename);

            try
            {
                if(!this.checkRemoteDir(filename))
                    return false;

                // The file is written under a ".part" name into its remote subdirectory
                // (relativeDir). The final name appears only after the transfer and attribute
                // changes succeed, and a leftover ".part" never matches a local key.
                scpClient.put(connection.dir_local+filename, new File(filename).getName() + ".part", connection.dir_remote + relativeDir(filename), "0655");

                SFTPv3FileAttributes attribs = new SFTPv3FileAttributes();
                attribs.permissions = 0660;
                // Copies the local modification time, in seconds, to the remote file so
                // deleteRemote's age test sees the source's age. atime gets the same value.
                attribs.mtime = (int) (new File(connection.dir_local + filename).lastModified() / 1000);
                attribs.atime = attribs.mtime;
                sftpClient.setstat(connection.dir_remote + filename + ".part", attribs);
            }
            catch (IOException e) {
                onStatus(connection_id, String.format(t("Upload file %s failed"), filename));
                return false;
            }

            try
            {
                // The rename sits in a separate try so that a rename failure reports its own
                // message.
                sftpClient.mv(connection.dir_remote+filename + ".part", connection.dir_remote+filename);
            }
            catch (IOException e) {
                onStatus(connection_id, String.format(t("Rename uploaded file %s failed"), filename));
                return false;
            }

            // Example: the third of eight files gives 3/8*100 = 37.5, rounded to 38. count_total
            // is at least 1 inside the loop, so there is no division by zero.
            onProgress(connection_id, Math.round((float)count_files/(float)count_total*100.0f));

            if (checkInterrupt())
                return false;
        }

        return true;
    }


    /**
     * A name passes when the allow list is empty or any entry is a case-insensitive suffix of it,
     * and no skip entry is. Example: with allowed "jpg, PNG" and skip "raw.png", "a/x.raw.png"
     * passes the allow list via "png" but is rejected by the skip entry. Entries are matched as
     * plain suffixes of the whole relative path.
     */
    private boolean checkExtension(String file_name)
    {
        if(connection.extensions_allowed.length()>0)
        {
            int pass_limit = 0;

            for(String ext_a : connection.extensions_allowed.split(","))
            {
                ext_a = ext_a.trim().toLowerCase();
                if(file_name.toLowerCase().endsWith(ext_a))
                {
                    pass_limit++;
                }
            }

            if(pass_limit<=0)
                return false;

        }

        if(connection.extensions_skip.length()>0)
        {
            for(String ext_s : connection.extensions_skip.split(","))
            {
                ext_s = ext_s.trim().toLowerCase();
                if(file_name.toLowerCase().endsWith(ext_s))
                {
                    return false;
                }
            }
        }


        return true;
    }

    /**
     * Returns the directory part of a relative path with a trailing slash, e.g. "a/b/c.txt" gives
     * "a/b/" and "c.txt" gives "".
     */
    private String relativeDir(String file_name)
    {
        String[] dirs = file_name.split("/");

        if(dirs.length<=1)
            return "";

        return TextUtils.join("/", Arrays.copyOf(dirs, dirs.length-1)) + "/";
    }

    /**
     * Walks each parent prefix from the top; for "a/b/c.txt" it checks "a/" then "a/b/", creating
     * "a" and then "a/b" so each parent exists before its child. The trailing slash is removed for
     * mkdir, and 0755 is an octal mode.
     */
    private boolean checkRemoteDir(String filename)
    {
        String[] dirs = filename.split("/");

        if(dirs.length<=1)
            return true;

        String dir = "";
        for(int i=0; i<dirs.length-1; i++)
        {
            dir +=  dirs[i] + "/";

            // create the directory only when it can not be stat-ed
            try {
                // Only whether stat throws matters; the returned flag is not used.
                sftpClient.stat(connection.dir_remote+dir).isDirectory();
            }
            catch (IOException ee) {
                try {
                    sftpClient.mkdir(connection.dir_remote+dir.substring(0, dir.length()-1), 0755);
                }
                catch (IOException e) {
                    onStatus(connection_id, String.format(t("Creating directory %s failed"), dir));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Mirrors copyUpload with the roles swapped and creates local subdirectories through
     * checkLocalDir. Files go directly to their final names, so a failed transfer is removed in
     * the catch.
     */
    private boolean copyDownload()
    {
        List<String> download_files = new ArrayList<>();

        for (Map.Entry<String, String> remote_item : files_remote.entrySet() )
        {
            String fileR = remote_item.getKey();
            if(!this.checkExtension(fileR))
                continue;

            if(!files_local.containsKey(fileR))
                download_files.add(fileR);

            if (checkInterrupt())
                return true;
        }

        onFilesSyncing(connection_id, String.valueOf(download_files.size()));

        int count_files = 0;
        int count_total = download_files.size();
        for(String filename : download_files) {
            count_files++;

            onStatus(connection_id, t("Downloading") + " ["+count_files+"/"+count_total+"] "+filename);
            try
            {
                if(!this.checkLocalDir(filename))
                    return false;

                // SCP get takes a target directory, and the file keeps its remote name inside it.
                scpClient.get(connection.dir_remote + filename, connection.dir_local + relativeDir(filename));
            }
            catch (IOException e) {
                // A partly written file would count as downloaded on the next run.
                new File(connection.dir_local + filename).delete();
                onStatus(connection_id, String.format(t("Download file %s failed"), filename));
                return false;
            }

            onProgress(connection_id, Math.round((float)count_files/(float)count_total*100f));

            if (checkInterrupt())
                return false;
        }

        return true;
    }

    /**
     * mkdirs creates every missing parent at once; an existing directory needs no work.
     */
    private boolean checkLocalDir(String filename)
    {
        String dir = relativeDir(filename);
        File localDir = new File(connection.dir_local + dir);
        if(!localDir.exists() && !localDir.mkdirs() )
        {
            onStatus(connection_id, String.format(t("Creating directory %s failed"), dir));
            return false;
        }

        return true;
    }

    // 7, delete
    private boolean stepDelete()
    {
        if(checkInterrupt())
            return false;

        scpClient = new SCPClient(conn);

        switch (Integer.parseInt(connection.direction))
        {
            case 0: return deleteLocal();
            case 1: return deleteRemote();
        }

        return false;
    }


    /**
     * Returns the cutoff in Unix seconds; files with an older modification time get deleted.
     * Example: delete_source "3" at time 1,000,000 gives 1,000,000 - 86,400 = 913,600. Any value
     * outside 1 to 10, such as "0", returns -1, which the delete methods treat as keeping
     * everything.
     */
    private int deleteOlderAs()
    {
        int current_time = (int) (new Date().getTime() / 1000);

        switch (Integer.parseInt(connection.delete_source))
        {
            case 1: return current_time - (60);                 //After 1 minute
            case 2: return current_time - (3600);               //After 1 hour
            case 3: return current_time - (24/*h*/* 3600/*s*/);              //After 1 day
            case 4: return current_time - (3*24 * 3600);        //After 3 day
            case 5: return current_time - (7*24 * 3600);        //After 1 week
            case 6: return current_time - (14*24 * 3600);       //After 2 week
            case 7: return current_time - (30*24 * 3600);       //After 1 month
            case 8: return current_time - (90*24*3600);         //After 3 month
            case 9: return current_time - (180*24 * 3600);      //After 6 month
            case 10: return current_time - (365*24 * 3600);      //After 1 year
        }

        return -1;
    }

    /**
     * Runs only after every upload succeeded, because a failure in copyUpload stops runOne first.
     * Among the listed files, the age cutoff alone decides which ones are removed.
     */
    private boolean deleteLocal()
    {
        int delete_older_as = deleteOlderAs();
        if(delete_older_as<0)
            return true;

        onFilesDeleted(connection_id, t("processing..."));

        int count_deleted = 0;
        for (Map.Entry<String, String> item_local : files_local.entrySet())
        {
            // Only files that pass the filters were copied.
            if(!this.checkExtension(item_local.getKey()))
                continue;

            File local_file = new File( connection.dir_local + item_local.getKey());
            // Milliseconds are converted to seconds for comparison with the cutoff.
            if ((int)( local_file.lastModified()/ 1000) < delete_older_as)
            {
                onStatus(connection_id, t("Deleting local file")+" "+item_local.getKey());
                // The first failed delete stops the loop and leaves the count unreported.
                if (local_file.delete() == false) {
                    onStatus(connection_id, String.format(t("Delete local file %s failed"), item_local.getKey()));
                    return false;
                }
                count_deleted++;
            }
        }

        onStatus(connection_id, "");
        onFilesDeleted(connection_id, String.valueOf(count_deleted));

        return true;
    }


    /**
     * Deletes remote source files after a download. Each file is stat-ed for its current mtime
     * rather than relying on the listing. The first stat or remove error stops the rest.
     */
    private boolean deleteRemote()
    {
        int delete_older_as = deleteOlderAs();
        if(delete_older_as<0)
            return true;

        onFilesDeleted(connection_id, t("processing..."));

        int count_deleted = 0;
        for (Map.Entry<String, String> item_remote : files_remote.entrySet())
        {
            if(!this.checkExtension(item_remote.getKey()))
                continue;

            try {
                SFTPv3FileAttributes attr = sftpClient.stat(connection.dir_remote + item_remote.getKey());
                if(attr.mtime < delete_older_as)
                {
                    onStatus(connection_id, t("Deleting remote file")+" "+item_remote.getKey());
                    sftpClient.rm(connection.dir_remote + item_remote.getKey());
                    count_deleted++;
                }
            }
            catch (IOException e) {
                onStatus(connection_id, String.format(t("Delete remote file %s failed "), item_remote.getKey()));
                return false;
            }
        }

        onStatus(connection_id, "");
        onFilesDeleted(connection_id, String.valueOf(count_deleted));

        return true;
    }

    // 8, finalize, update last sync time
    private boolean stepFinalize()
    {
        ContentValues values = new ContentValues();
        // The pattern "yyyy-MM-dd H:mm:ss" gives local time with hours lacking a leading zero.
        values.put("last_sync", new SimpleDateFormat("yyyy-MM-dd H:mm:ss").format(new Date()));

        new Connections().update(connection_id, values);

        // Closed here already; the later call in run then sees null and returns.
        closeConnection();

        this.onProgress(connection_id, 100);
        this.onStatus(connection_id, t("DONE"));

        return true;
    }

    //-----------------------------------------------------
    private boolean initConnection(String host, int port, String username, String password)
    {
         try {
             conn = new Connection(host, port);
            // The two 30000 values are the connect and key-exchange timeouts in milliseconds.
            conn.connect(null, 30000, 30000);
            boolean isAuthenticated = conn.authenticateWithPassword(username, password);
            if (isAuthenticated == false) {
                return false;
            }
        }
        catch (IOException e)
        {
            return false;
        }

        return true;
    }

    private void closeConnection()
    {
        if(conn==null)
            return;

        conn.close();
        conn = null;
    }

    /**
     * Besides setting the thread's interrupt flag, this clears run. The steps read only run, and
     * only at their checkInterrupt points, so a file transfer already in progress is not stopped
     * by the flag.
     */
    public void interrupt()
    {
        super.interrupt();
        run = false;
    }

    private boolean checkInterrupt()
    {
        return !run;
    }

    /**
     * Each helper captures its arguments in final parameters used by a Runnable posted to the
     * listener's UI thread, so the worker does not wait for the UI. With no listener the call is
     * dropped.
     */
    private void onFilesLocal(final int connection_id, final String files)
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onFilesLocal(connection_id, files);}});
    }

    private void onFilesRemote(final int connection_id, final String files)
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onFilesRemote(connection_id, files);}});
    }

    private void onFilesSyncing(final int connection_id, final String files)
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onFilesSyncing(connection_id, files);}});
    }

    private void onFilesDeleted(final int connection_id, final String files)
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onFilesDeleted(connection_id, files);}});
    }

    private void onStatus(final int connection_id, final String status)
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onStatus(connection_id, status);}});
    }

    private void onProgress(final int connection_id, final int percent)
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onProgress(connection_id, percent);}});
    }

    private void onCompleted()
    {
        if(listener!=null)
        listener.runOnUiThread(new Runnable() { @Override public void run() { listener.onCompleted();}});
    }

}
