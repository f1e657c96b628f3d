/*
 * Opens or creates a SQLite database file in the app's data directory when constructed, and
 * records the new object as the shared instance. The constructor then runs maintenance, which
 * creates the options name/value table when it is absent. Reads and writes of named options go
 * through that table, including the schema version stored under schema_version. Each write is an
 * update-then-insert upsert.
 */
package org.calvanix.baron.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BaronDBH {

    private static final String TAG = "DBH";

    /**
     * Set by the constructor, so getInstance returns null until a BaronDBH or subclass has been
     * built; each later construction replaces it.
     */
    protected static BaronDBH ourInstance;
    public static BaronDBH getInstance() {
        return ourInstance;
    }

    private String dbfile;

    public SQLiteDatabase sqlite;

    protected BaronDBH(String pkgName) {
        ourInstance = this;
        // For example, package name com.x gives /data/data/com.x/sqlite.db.
        this.dbfile = "/data/data/" + pkgName + "/sqlite.db";
        Log.d(TAG, "dbfile = " + this.dbfile);
        this.sqlite = SQLiteDatabase.openOrCreateDatabase(this.dbfile, null);
        // maintenance is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers have run.
        maintenance();
    }

    /**
     * Closes the database only when the collector finalizes this object, so the timing is up to
     * the garbage collector.
     */
    @Override
    protected void finalize() {
        Log.d(TAG, "Konci DBH");
        if (this.sqlite != null) {
            this.sqlite.close();
            this.sqlite = null;
        }
    }

    public int getSchemaVersion() {
        Cursor res = sqlite.rawQuery("SELECT value FROM options WHERE name = 'schema_version'", null);
        try {
            // With no schema_version row the result is 0, so a fresh database reports version 0.
            if (res.moveToFirst()) {
                return res.getInt(0);
            }
            return 0;
        } finally {
            res.close();
        }
    }

    public void setSchemaVersion(int version) {
        ContentValues values = new ContentValues();
        values.put("value", version);
        // update returns the number of changed rows; 0 means no row existed, so the name is added
        // and a new row is inserted.
        if (sqlite.update("options", values, "name = 'schema_version'", null) <= 0) {
            values.put("name", "schema_version");
            sqlite.insert("options", null, values);
        }
    }

    public String option(String name) {
        Cursor res = this.sqlite.rawQuery("SELECT value FROM options WHERE name = ?", new String[] {name});
        try {
            if (res.moveToFirst()) {
                return res.getString(0);
            }
            return null;
        } finally {
            res.close();
        }
    }

    public boolean option(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Returns true after an update; otherwise it returns whether insert produced a row id
        // above 0, since insert returns -1 on failure.
        if (this.sqlite.update("options", values, "name = ?", new String[] {name}) <= 0) {
            values.put("name", name);
            return this.sqlite.insert("options", null, values) > 0;
        }
        return true;
    }

    protected void maintenance() {
        if (!tableExist("options")) {
            this.sqlite.execSQL("CREATE TABLE 'options' ( name VARCHAR(64) NOT NULL PRIMARY KEY, value TEXT DEFAULT NULL )");
        }
    }

    protected boolean tableExist(String name) {
        // sqlite_master is SQLite's catalog of schema objects, filtered here to tables with this
        // exact name.
        Cursor res = this.sqlite.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", new String[] {name});
        try {
            if (res.moveToFirst() && res.getString(0).equals(name)) {
                return true;
            }
            return false;
        } finally {
            res.close();
        }
    }
}
