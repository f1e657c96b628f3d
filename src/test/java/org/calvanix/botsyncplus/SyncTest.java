package org.calvanix.botsyncplus;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.calvanix.botsyncplus.activities.ConnectionActivity;
import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.calvanix.botsyncplus.activities.PurchaseActivity;
import org.calvanix.botsyncplus.fragments.SyncFragment;
import org.calvanix.botsyncplus.models.Connections;
import org.calvanix.botsyncplus.models.bspDBH;
import org.calvanix.botsyncplus.workers.Synchronizer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connections and their synchronization against a real SFTP/SCP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Shared by every test in the class; it is started in startServer and stopped in stopServer.
     */
    private static SshServer sshd;
    /**
     * The virtual file system maps this directory to the server's "/", so a test folder placed
     * under it is reached remotely as "/" plus its name.
     */
    private static File remoteRoot;
    /** Set by a test: the server breaks off the next download of a file named dropped.jpg. */
    private static final AtomicBoolean dropNext = new AtomicBoolean();

    /**
     * A new folder is created for each test and removed afterwards. Its root name differs per
     * test, which setUp uses as the remote folder name.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File local;
    private File remote;
    /**
     * Kept so that tests can pause, resume or destroy the navigation activity they are watching.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity navigation;

    @BeforeClass
    public static void startServer() throws Exception {
        remoteRoot = Files.createTempDirectory("sftp-root").toFile();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port. The real port is read back with sshd.getPort()
        // after start, as save() does.
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        keys.setKeySize(2048);
        sshd.setKeyPairProvider(keys);
        // Appends diffie-hellman-group14 to the default key exchanges. A client that offers only
        // that method can still negotiate with this server.
        List<KeyExchangeFactory> kex = new ArrayList<>(sshd.getKeyExchangeFactories());
        kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
        sshd.setKeyExchangeFactories(kex);
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(remoteRoot.toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // With one handle allowed, a second file or directory handle opened in the same session is
        // refused. An upload only gets through if each handle is closed before the next one is
        // opened.
        SftpModuleProperties.MAX_OPEN_HANDLES_PER_SESSION.set(sshd, 1); // below the upload test's two files
        ScpCommandFactory scp = new ScpCommandFactory();
        scp.addEventListener(new ScpTransferEventListener() {
            @Override
            public void startFileEvent(Session session, FileOperation op, Path file, long length,
                                       Set<PosixFilePermission> perms) throws IOException {
                // endsWith is checked first, so transfers of other files never consume the flag.
                // getAndSet clears it, so only one transfer of dropped.jpg fails and a later run
                // can fetch the file.
                if (file.endsWith("dropped.jpg") && dropNext.getAndSet(false)) throw new IOException("dropped");
            }
        });
        sshd.setCommandFactory(scp);
        // Only bot/secret logs in. failuresShowTheirStatus relies on the password "wrong" being
        // refused.
        sshd.setPasswordAuthenticator((user, password, session) -> "bot".equals(user) && "secret".equals(password));
        sshd.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // true stops at once, without waiting for open sessions to close on their own.
        sshd.stop(true);
    }

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        local = temp.newFolder("local");
        // The remote folder has the same name as this test's temp root, so every test starts with
        // an empty remote side.
        remote = new File(remoteRoot, temp.getRoot().getName());
        // mkdirs returns false if the folder already exists, so this also proves the name is
        // fresh.
        assertTrue(remote.mkdirs());
        // setup() takes the activity through create, start and resume, so its buttons and rows can
        // be used straight away.
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        navigation = controller.get();
    }

    /** Fills the form that + (or a row) opened, as a user does, and saves it. */
    private void save(Intent form, String name, String password, String localDir, int direction,
                      int deleteSource, boolean recursively, String allowed, String skip) {
        // The same path serves both cases. An add intent opens an empty form, and an edit intent
        // carrying a connection_id opens a filled one.
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class, form).setup().get();
        // edits and values are parallel arrays and must stay in the same order. For example, index
        // 2 puts the server's live port into edit_port.
        int[] edits = {R.id.edit_name, R.id.edit_host, R.id.edit_port, R.id.edit_username, R.id.edit_password,
                R.id.edit_dir_local, R.id.edit_dir_remote, R.id.edit_extensions_allowed, R.id.edit_extensions_skip};
        // The remote directory is given relative to the virtual root, as "/" plus the test
        // folder's name.
        String[] values = {name, "127.0.0.1", String.valueOf(sshd.getPort()), "bot", password, localDir,
                "/" + remote.getName(), allowed, skip};
        for (int i = 0; i < edits.length; i++) ((EditText) activity.findViewById(edits[i])).setText(values[i]);
        ((Spinner) activity.findViewById(R.id.spinner_direction)).setSelection(direction);
        ((Spinner) activity.findViewById(R.id.spinner_delete_source)).setSelection(deleteSource);
        ((Switch) activity.findViewById(R.id.switch_recursively)).setChecked(recursively);
        activity.findViewById(R.id.button_save).performClick();
        // Saving finishes the form. If validation keeps the form open, this fails before any row
        // check runs.
        assertTrue(activity.isFinishing());
        // Pausing and resuming the navigation activity stands in for coming back from the form.
        // The row assertions after save() depend on this.
        controller.pause().resume();
        Harness.idle();
    }

    private Intent add() {
        navigation.findViewById(R.id.button_add).performClick();
        // This is the Intent the add button started, not a running activity. The caller hands it
        // to save(), which builds the form from it.
        return shadowOf(navigation).getNextStartedActivity();
    }

    /**
     * Each connection row is a fragment, so the result holds one text per fragment that has the
     * view, in the fragment manager's order.
     */
    private List<String> shown(int id) {
        List<String> texts = new ArrayList<>();
        for (Fragment fragment : navigation.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView().findViewById(id);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The ▶ of the bottom bar; each row's own start button has the same id. */
    private void startAll() {
        ((View) navigation.findViewById(R.id.button_add).getParent()).findViewById(R.id.button_start).performClick();
    }

    private void runAll() {
        startAll();
        waitForEnd();
    }

    private void waitForEnd() {
        // A run counts as ended once the check-ok button shows. The idle afterwards lets the final
        // label updates land before anything is asserted.
        Harness.waitFor("the run to end", () -> navigation.findViewById(R.id.button_check_ok).getVisibility() == View.VISIBLE);
        Harness.idle();
    }

    /**
     * Each file's content is its own relative name, so copies can be told apart by content. Its
     * mtime is moved back by ageMillis, so passing twoDays makes the file 48 hours old.
     */
    private File file(File dir, String name, long ageMillis) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        // setLastModified returns false when it fails. The assert stops the test rather than
        // letting it run on with a fresh mtime.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMillis));
        return file;
    }

    @Test
    public void addShowsRowAndSecondNeedsPremium() {
        save(add(), "", "secret", local.getPath(), 0, 0, false, "", "");
        // An empty name is shown as a placeholder text.
        assertEquals(Collections.singletonList("-- NO NAME --"), shown(R.id.label_name));
        assertEquals(Collections.singletonList("Last synced N/A"), shown(R.id.label_lastsync));

        // With one connection and no premium order saved, a second add opens a dialog instead of
        // the form.
        navigation.findViewById(R.id.button_add).performClick();
        assertEquals("For more connections please buy package PREMIUM.", Harness.dialogMessage());
        Harness.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // The dialog's positive button leads to PurchaseActivity.
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(navigation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editShowsSavedValuesAndUpdatesRow() {
        // direction 1 and delete-source 3 are spinner positions, not stored values. The form must
        // show the same positions back.
        save(add(), "Photos", "secret", local.getPath(), 1, 3, true, "jpg", "tmp");
        // Tapping the row's label opens the edit form for that connection.
        navigation.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.connection_label).performClick();
        Intent edit = shadowOf(navigation).getNextStartedActivity();
        ConnectionActivity form = Robolectric.buildActivity(ConnectionActivity.class, edit).setup().get();
        assertEquals("Edit Connection", form.getSupportActionBar().getTitle().toString());
        assertEquals("Photos", ((EditText) form.findViewById(R.id.edit_name)).getText().toString());
        assertEquals(String.valueOf(sshd.getPort()), ((EditText) form.findViewById(R.id.edit_port)).getText().toString());
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinner_direction)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) form.findViewById(R.id.spinner_delete_source)).getSelectedItemPosition());
        assertTrue(((Switch) form.findViewById(R.id.switch_recursively)).isChecked());
        assertEquals("tmp", ((EditText) form.findViewById(R.id.edit_extensions_skip)).getText().toString());

        // Saving through the edit intent changes the existing row. The count stays at 1, not 2.
        save(edit, "Music", "secret", local.getPath(), 0, 0, false, "", "");
        assertEquals(Collections.singletonList("Music"), shown(R.id.label_name));
        assertEquals(1, (int) new Connections().count());
    }

    @Test
    public void deleteRemovesOnlyWhenConfirmed() {
        save(add(), "Photos", "secret", local.getPath(), 0, 0, false, "", "");
        // connection_id is the extra the form reads to load a saved connection.
        Intent edit = new Intent(navigation, ConnectionActivity.class)
                .putExtra("connection_id", new Connections().getIDs()[0]);
        // Cancel is tried first, so the same connection still exists for the confirm pass. After
        // cancel the count stays 1, and after confirm it drops to 0.
        for (int button : new int[]{android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_POSITIVE}) {
            ConnectionActivity form = Robolectric.buildActivity(ConnectionActivity.class, edit).setup().get();
            form.findViewById(R.id.button_delete).performClick();
            assertEquals("Are you sure?", Harness.dialogTitle());
            Harness.dialog().getButton(button).performClick();
            Harness.idle();
            assertEquals(button == android.app.AlertDialog.BUTTON_POSITIVE ? 0 : 1, (int) new Connections().count());
        }
    }

    @Test
    public void everyReadClosesItsCursor() {
        save(add(), "Photos", "secret", local.getPath(), 0, 0, false, "", "");
        // Clears earlier close-guard errors, so only the reads below can report a leak.
        ShadowCloseGuard.reset();
        BotSyncPlus.getInstance().dbh = new bspDBH();
        Connections connections = new Connections();
        int id = connections.getIDs()[0];
        assertTrue(connections.exist(id));
        assertEquals(1, (int) connections.count());
        assertEquals("Photos", connections.get(id).name);
        assertEquals(1, connections.getList().size());
        BotSyncPlus.getInstance().dbh.option("language");
        // Any close-guard error whose message mentions Cursor fails the test and shows that
        // message.
        for (Throwable leak : ShadowCloseGuard.getErrors()) {
            assertFalse(leak.getMessage(), leak.getMessage().contains("Cursor"));
        }
    }

    @Test
    public void uploadCopiesMissingFilteredFilesAndDeletesOldSources() throws Exception {
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms. The L suffix makes the multiplication use long
        // arithmetic.
        long twoDays = 2 * 24 * 3600 * 1000L;
        File old = file(local, "a.jpg", twoDays);
        // The mtime is kept in whole seconds because the remote copy is compared at that
        // precision. SFTP carries times in seconds.
        long mtime = old.lastModified() / 1000;
        file(local, "sub/deeper/b.png", 0);
        file(local, "c.txt", twoDays);
        file(local, "d_skip.jpg", 0);
        file(local, "e.jpg", 0);
        Files.write(new File(remote, "e.jpg").toPath(), "remote".getBytes());
        // Trace of this setup. a.jpg is allowed and old, so it is uploaded and deleted.
        // sub/deeper/b.png is uploaded through recursion. c.txt is not allowed and d_skip.jpg
        // matches the skip filter. e.jpg already exists remotely. That gives 5 local, 2 syncing
        // and 1 deleted.
        save(add(), "Photos", "secret", local.getPath(), 0, 3, true, "jpg, png", "_skip.jpg");

        runAll();
        assertEquals(Collections.singletonList("DONE"), shown(R.id.label_status));
        assertEquals(Collections.singletonList("5"), shown(R.id.label_files_local));
        assertEquals(Collections.singletonList("2"), shown(R.id.label_files_syncing));
        assertEquals(Collections.singletonList("1"), shown(R.id.label_files_deleted));
        assertEquals("a.jpg", new String(Files.readAllBytes(new File(remote, "a.jpg").toPath())));
        // The upload must carry the local modification time to the remote copy.
        assertEquals(mtime, new File(remote, "a.jpg").lastModified() / 1000);
        assertTrue(new File(remote, "sub/deeper/b.png").isFile());
        // The existing remote e.jpg keeps its own content and is not overwritten.
        assertEquals("remote", new String(Files.readAllBytes(new File(remote, "e.jpg").toPath())));
        assertFalse(new File(remote, "c.txt").exists());
        assertFalse(new File(remote, "d_skip.jpg").exists());
        // No a.jpg.part is left behind after the upload.
        assertFalse(new File(remote, "a.jpg.part").exists());
        assertFalse(old.exists());
        assertTrue(new File(local, "c.txt").exists());

        // Confirming the result is what sets the last-synced text.
        navigation.findViewById(R.id.button_check_ok).performClick();
        Harness.idle();
        assertNotEquals(Collections.singletonList("Last synced N/A"), shown(R.id.label_lastsync));
    }

    @Test
    public void downloadCopiesMissingFilesAndDeletesOldRemote() throws Exception {
        file(remote, "r1.jpg", 0);
        file(remote, "deep/r2.jpg", 2 * 24 * 3600 * 1000L);
        file(local, "r1.jpg", 0);
        file(remote, "x.txt", 2 * 24 * 3600 * 1000L);
        // Trace of this setup. r1.jpg already exists locally, so it is not fetched and stays on
        // the server. deep/r2.jpg is fetched and, being old, is deleted remotely. x.txt fails the
        // jpg filter, so it is neither fetched nor deleted.
        save(add(), "Camera", "secret", local.getPath(), 1, 3, true, "jpg", "");

        // This uses the row's own start button, unlike runAll, which uses the bottom bar's.
        navigation.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.button_start).performClick();
        waitForEnd();
        assertEquals(Collections.singletonList("DONE"), shown(R.id.label_status));
        assertEquals("deep/r2.jpg", new String(Files.readAllBytes(new File(local, "deep/r2.jpg").toPath())));
        assertFalse(new File(remote, "deep/r2.jpg").exists());
        assertTrue(new File(remote, "r1.jpg").exists());
        assertTrue(new File(remote, "x.txt").exists());
        assertFalse(new File(local, "x.txt").exists());
    }

    @Test
    public void droppedDownloadIsFetchedAgain() throws Exception {
        file(remote, "dropped.jpg", 0);
        save(add(), "Camera", "secret", local.getPath(), 1, 0, false, "", "");
        // The flag is set after save, so only the run's download of dropped.jpg trips it.
        dropNext.set(true);
        runAll();
        // The first run ends with this file's failure as the status, not DONE.
        assertEquals(Collections.singletonList("Download file dropped.jpg failed"), shown(R.id.label_status));

        navigation.findViewById(R.id.button_check_ok).performClick();
        // The flag was cleared by the failed transfer, so this second run fetches the file.
        runAll();
        assertEquals(Collections.singletonList("DONE"), shown(R.id.label_status));
        assertEquals("dropped.jpg", new String(Files.readAllBytes(new File(local, "dropped.jpg").toPath())));
    }

    @Test
    public void stopOrLeavingEndsTheRun() throws Exception {
        // Twenty files give the run enough work to still be going when stop is pressed.
        for (int i = 0; i < 20; i++) file(local, "f" + i + ".jpg", 0);
        save(add(), "Photos", "secret", local.getPath(), 0, 0, false, "", "");
        startAll();
        navigation.findViewById(R.id.button_stop).performClick();
        waitForEnd();
        assertNotEquals(Collections.singletonList("DONE"), shown(R.id.label_status));
        // Fewer than 20 remote files shows that the run ended before uploading everything.
        assertTrue(remote.list().length < 20);

        navigation.findViewById(R.id.button_check_ok).performClick();
        startAll();
        // Destroying the activity during a run must also end it. The wait passes once no
        // Synchronizer thread is alive.
        controller.pause().stop().destroy();
        Harness.waitFor("the run to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof Synchronizer));
        assertTrue(remote.list().length < 20);
    }

    @Test
    public void failuresShowTheirStatus() throws Exception {
        // A premium order id lets three connections be added without the premium dialog shown in
        // addShowsRowAndSecondNeedsPremium.
        BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID, "GPA.1");
        save(add(), "A wrong password", "wrong", local.getPath(), 0, 0, false, "", "");
        save(add(), "B missing folder", "secret", new File(local, "missing").getPath(), 0, 0, false, "", "");
        Intent wifiOnly = add();
        save(wifiOnly, "C Wi-Fi only", "secret", local.getPath(), 0, 0, false, "", "");
        android.content.ContentValues onlyWifi = new android.content.ContentValues();
        onlyWifi.put("only_wifi", 1);
        // only_wifi is not on the form, so it is written directly. The third id is taken to be
        // connection C's.
        new Connections().update(new Connections().getIDs()[2], onlyWifi);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, connection C is skipped instead of run.
        wifi.setWifiEnabled(false);

        runAll();
        List<String> status = shown(R.id.label_status);
        assertTrue(status.toString(), status.contains("Connection to server failed"));
        assertTrue(status.toString(), status.contains("Skipped, Wi-Fi is not connected."));
        // A missing local folder shows in the files-local label, not in the status.
        assertTrue(shown(R.id.label_files_local).contains("Local directory not exist"));
    }

    @Test
    public void olderSchemaIsUpgradedAndItsRowsOpen() {
        android.database.sqlite.SQLiteDatabase db = BotSyncPlus.getInstance().dbh.sqlite;
        // The table is rebuilt in its old shape. It has no delete-source, recursive or extension
        // columns, and stores the direction as a word.
        db.execSQL("DROP TABLE connections");
        db.execSQL("CREATE TABLE 'connections' ( connection_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name VARCHAR(64) DEFAULT NULL, host VARCHAR(255) DEFAULT NULL, port INT(11) DEFAULT 22,"
                + " username VARCHAR(255) DEFAULT NULL, password VARCHAR(255) DEFAULT NULL,"
                + " dir_local VARCHAR(255) DEFAULT NULL, dir_remote VARCHAR(255) DEFAULT NULL,"
                + " direction VARCHAR(32) DEFAULT 'upload', only_wifi INT(1) DEFAULT 1)");
        db.execSQL("INSERT INTO connections (name, host, direction) VALUES (?, ?, ?)", new Object[]{"Old up", "h", "Upload"});
        db.execSQL("INSERT INTO connections (name, host, direction) VALUES (?, ?, ?)", new Object[]{"Old down", "h", "Download"});
        // Marking the schema as version 1 makes the next helper run every upgrade step.
        BotSyncPlus.getInstance().dbh.setSchemaVersion(1);

        // Constructing a new helper performs the upgrade, to version 6 as asserted.
        BotSyncPlus.getInstance().dbh = new bspDBH();
        assertEquals(6, BotSyncPlus.getInstance().dbh.getSchemaVersion());
        // A fresh activity loads the rows from the upgraded table.
        navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Harness.idle();
        assertEquals(java.util.Arrays.asList("Old down", "Old up"), shown(R.id.label_name));

        Intent edit = new Intent(navigation, ConnectionActivity.class)
                .putExtra("connection_id", new Connections().getIDs()[0]);
        ConnectionActivity form = Robolectric.buildActivity(ConnectionActivity.class, edit).setup().get();
        // Position 1 is the download direction used by the download tests, so this id must belong
        // to Old down, whose "Download" word has to map there.
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinner_direction)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinner_delete_source)).getSelectedItemPosition());
        // The new extensions column must come back as empty text.
        assertEquals("", new Connections().get(new Connections().getIDs()[0]).extensions_allowed);
    }
}
