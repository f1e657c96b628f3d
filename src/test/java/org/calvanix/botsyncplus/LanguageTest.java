/*
 * Checks translation in four ways: each catalog in src/main/po against its compiled raw resource
 * read through MO.translate, the language stored at first start from the device locale, the
 * setting screen switching the whole UI, and MO reading a large file built on the spot. The
 * language option holds an index in the same order as the raw resources en_, sk_ and cs_.
 */
package org.calvanix.botsyncplus;

import android.content.ContentValues;
import android.widget.Spinner;
import android.widget.TextView;

import org.calvanix.baron.models.MO;
import org.calvanix.botsyncplus.activities.ConnectionActivity;
import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.calvanix.botsyncplus.activities.SettingActivity;
import org.calvanix.botsyncplus.models.Connections;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The catalogs, the language picked at first start, and the language setting. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    private static String language() {
        return BotSyncPlus.getInstance().dbh.option("language");
    }

    /** The single-line entries of a catalog in src/main/po. */
    private static Map<String, String> po(String name) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(Paths.get("src/main/po", name + ".po"), StandardCharsets.UTF_8);
        // Only entries whose msgid line is directly followed by a msgstr line are taken.
        // substring(6) and substring(7) keep the opening quote, which unquote removes. An empty
        // msgid, as in the header entry, is skipped.
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).startsWith("msgid \"") && lines.get(i + 1).startsWith("msgstr \"")) {
                String id = unquote(lines.get(i).substring(6));
                if (!id.isEmpty()) entries.put(id, unquote(lines.get(i + 1).substring(7)));
            }
        }
        return entries;
    }

    private static String unquote(String text) {
        // Drops the outer quotes, then turns the escapes \n and \" into a newline and a quote, so
        // "say \"hi\"" becomes say "hi".
        return text.substring(1, text.length() - 1).replace("\\n", "\n").replace("\\\"", "\"");
    }

    @Test
    public void firstStartPicksDeviceLanguageAndKeepsIt() {
        Locale saved = Locale.getDefault();
        try {
            String[][] cases = {{"de", "0"}, {"cs", "2"}, {"sk", "1"}};
            for (String[] c : cases) {
                // Clearing the option to "" makes the next start choose from the locale. German
                // has no catalog and gives "0", Czech gives "2" and Slovak gives "1".
                BotSyncPlus.getInstance().dbh.option("language", "");
                Locale.setDefault(new Locale(c[0]));
                Harness.start();
                assertEquals(c[0], c[1], language());
            }
            NavigationActivity navigation = Harness.start();
            assertEquals("Vitajte!", ((TextView) navigation.findViewById(R.id.label_welcome)).getText().toString());

            // The language is already stored, so a Czech locale on a later start leaves Slovak
            // ("1") in place.
            Locale.setDefault(new Locale("cs"));
            Harness.start();
            assertEquals("1", language());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void settingSwitchesEveryScreen() {
        ContentValues values = new ContentValues();
        values.put("name", "Photos");
        values.put("dir_local", "");
        values.put("dir_remote", "");
        // With one connection stored, the main screen shows the connection labels instead of the
        // welcome help.
        new Connections().add(values);
        NavigationActivity navigation = Harness.start();

        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        Spinner spinner = setting.findViewById(R.id.spinner_language);
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(2);
        setting.findViewById(R.id.button_save).performClick();
        assertTrue(setting.isFinishing());
        assertEquals("2", language());

        assertEquals("Nastavení", Harness.menu(navigation).findItem(R.id.menu_setting).getTitle().toString());
        navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Harness.idle();
        assertEquals("Naposledy synchronizováno N/A",
                ((TextView) navigation.findViewById(R.id.label_lastsync)).getText().toString());
        ConnectionActivity form = Robolectric.setupActivity(ConnectionActivity.class);
        assertEquals("Nové připojení", form.getSupportActionBar().getTitle().toString());
        assertEquals("Místní složka", ((TextView) form.findViewById(R.id.label_dir_local)).getText().toString());

        // A run over that connection, whose local folder is empty, must end in MODE_COMPLETED. Its
        // labels then use the Czech texts, including the one for an unset local folder.
        navigation.syncing(new Connections().getIDs());
        Harness.waitFor("the run to end", () -> BotSyncPlus.getInstance().currentMode == BotSyncPlus.MODE_COMPLETED);
        assertEquals("Počet místních souborů:",
                ((TextView) navigation.findViewById(R.id.label_files_local_title)).getText().toString());
        assertEquals("Místní složka není nastavena",
                ((TextView) navigation.findViewById(R.id.label_files_local)).getText().toString());
    }

    @Test
    public void everyCatalogEntryIsReadRight() throws Exception {
        int[] raws = {R.raw.en_, R.raw.sk_, R.raw.cs_};
        String[] names = {"en_", "sk_", "cs_"};
        for (int i = 0; i < raws.length; i++) {
            MO mo = new MO(RuntimeEnvironment.getApplication(), raws[i]);
            Map<String, String> entries = po(names[i]);
            // The English catalog holds a single entry and the others hold over a hundred, so an
            // empty or failed parse is caught.
            assertTrue(names[i], i == 0 ? entries.size() == 1 : entries.size() > 100);
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                assertEquals(entry.getValue(), mo.translate(entry.getKey()));
            }
        }
    }

    /** A catalog far larger than the 8 KiB the stream buffers at first. */
    @Test
    public void largeCatalogIsReadPastTheFirstBuffer() throws Exception {
        int n = 400;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // Builds a .mo file in three parts. First come seven little-endian header ints: magic,
        // revision 0, count n, key table at 28, translation table at 28 + 8n, and no hash table.
        // Then comes one length and offset pair per string, then the strings. With n = 400 the
        // strings start at base = 6428.
        ByteBuffer tables = ByteBuffer.allocate(28 + 16 * n).order(ByteOrder.LITTLE_ENDIAN);
        tables.putInt(0x950412de).putInt(0).putInt(n).putInt(28).putInt(28 + 8 * n).putInt(0).putInt(0);
        int base = 28 + 16 * n;
        int[] offsets = new int[2 * n];
        // The first n strings are the keys "key i" and the next n are their translations; each
        // ends in a NUL byte.
        for (int i = 0; i < 2 * n; i++) {
            offsets[i] = base + strings.size();
            strings.write(((i < n ? "key " : "translation of key ") + (i % n)).getBytes(StandardCharsets.UTF_8));
            strings.write(0);
        }
        for (int i = 0; i < 2 * n; i++) {
            // The length is the gap to the next string minus its NUL. "key 0" at 6428 puts the
            // next string at 6434, so its length is 6434 - 6428 - 1 = 5.
            int length = (i + 1 < 2 * n ? offsets[i + 1] : base + strings.size()) - offsets[i] - 1;
            tables.putInt(length).putInt(offsets[i]);
        }
        File file = temp.newFile("large.mo");
        Files.write(file.toPath(), tables.array());
        Files.write(file.toPath(), strings.toByteArray(), java.nio.file.StandardOpenOption.APPEND);
        assertTrue(file.length() > 16 * 1024);

        MO mo = new MO(file.getPath());
        for (int i = 0; i < n; i++) assertEquals("translation of key " + i, mo.translate("key " + i));

        // Cut short, it still loads and ends.
        Files.write(file.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(file.toPath()), 12 * 1024));
        // At 12 KiB many table offsets point past the end of the data. The load runs on a daemon
        // thread, so if it never returns, the join times out after 20 seconds and the thread
        // cannot keep the JVM alive.
        Thread load = new Thread(() -> new MO(file.getPath()));
        load.setDaemon(true);
        load.start();
        load.join(20000);
        assertFalse(load.isAlive());
    }
}
