/*
 * Reads and writes rows of the connections table through the SQLite handle held by
 * BotSyncPlus.getInstance().dbh, returning rows as Item objects. get and getList both build items
 * with buildItemFromCursor, which reads each column by name, so a column added to the table must
 * also be read there. getIDs returns ids in the same name order as getList. The write methods take
 * ContentValues whose keys are the column names created in bspDBH.
 */
package org.calvanix.botsyncplus.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calvanix.botsyncplus.BotSyncPlus;

public class Connections {

    protected String tableName = "connections";

    public Connections() {
    }

    // Methods ----------------------------------------------------------------

    public boolean exist(int id) {

        // True only when exactly one row has the id; a count of 0, or no result row at all, gives
        // false.
        boolean result = true;

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;

        String sql = "SELECT COUNT(*) FROM '" + this.tableName + "' WHERE connection_id = ?";
        // The id goes in as a bound argument, not concatenated into the SQL.
        Cursor cursor = sqlite.rawQuery(sql, new String[]{String.valueOf(id)});

        if (cursor.moveToFirst()) {

            boolean exist = (cursor.getInt(0) == 1);

            if (!exist)
                result = false;

        } else
            result = false;

        cursor.close();
        return result;
    }

    public Integer count() {

        // -1 stays only if the query yields no row, which keeps that case apart from an empty
        // table's 0.
        Integer result = -1;

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;
        String sql = "SELECT COUNT(*) FROM '" + this.tableName + "'";
        Cursor cursor = sqlite.rawQuery(sql, null);

        if (cursor.moveToFirst()) {

            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    public Item get(int id) {

        // null when no row has the id, so callers must check for it.
        Item result = null;

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;

        String sql = "SELECT * FROM '" + this.tableName + "' WHERE connection_id = ?";
        Cursor cursor = sqlite.rawQuery(sql, new String[]{String.valueOf(id)});

        if (cursor.moveToFirst())
            result = buildItemFromCursor(cursor);

        cursor.close();
        return result;
    }

    private Item buildItemFromCursor(Cursor cursor) {

        // Item is an inner class and needs an enclosing Connections instance, given here with
        // this.new.
        Item item = this.new Item();

        item.connection_id = cursor.getInt(cursor.getColumnIndex("connection_id"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.host = cursor.getString(cursor.getColumnIndex("host"));
        item.port = cursor.getInt(cursor.getColumnIndex("port"));
        item.username = cursor.getString(cursor.getColumnIndex("username"));
        item.password = cursor.getString(cursor.getColumnIndex("password"));
        item.dir_local = cursor.getString(cursor.getColumnIndex("dir_local"));
        item.dir_remote = cursor.getString(cursor.getColumnIndex("dir_remote"));
        item.direction = cursor.getString(cursor.getColumnIndex("direction"));
        // Booleans are stored as INT 1 or 0; any value other than 1 reads as false.
        item.only_wifi = (cursor.getInt(cursor.getColumnIndex("only_wifi")) == 1);
        try {
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            // A null or unparsable last_sync throws into the empty catch and the field stays null,
            // which ConnectionFragment shows as "N/A".
            item.last_sync = format.parse(cursor.getString(cursor.getColumnIndex("last_sync")));
        } catch (Exception ex) {}
        item.delete_source = cursor.getString(cursor.getColumnIndex("delete_source"));
        item.recursively = (cursor.getInt(cursor.getColumnIndex("recursively")) == 1);
        item.extensions_allowed = cursor.getString(cursor.getColumnIndex("extensions_allowed"));
        item.extensions_skip = cursor.getString(cursor.getColumnIndex("extensions_skip"));

        return item;
    }

    public int add(ContentValues values) {

        int result = 0;

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;
        // insert returns the new row id, or -1 on failure, cast to int.
        result = (int) sqlite.insert(this.tableName, null, values);

        return result;
    }

    public boolean update(int id, ContentValues values) {

        boolean result = false;

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;
        int affected = sqlite.update(this.tableName, values, "connection_id = ?", new String[]{String.valueOf(id)});

        // True only when exactly one row changed; an unknown id changes 0 rows and gives false.
        if (affected == 1)
            result = true;

        return result;
    }

    public boolean delete(int id) {

        boolean result = false;

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;
        // Same exactly-one-row rule as update.
        int affected = sqlite.delete(this.tableName, "connection_id = ?", new String[]{String.valueOf(id)});

        if (affected == 1)
            result = true;

        return result;
    }

    public List<Item> getList() {

        List<Item> result = new ArrayList<>();

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;
        String sql = "SELECT * FROM '" + this.tableName + "' ORDER BY name ASC";
        Cursor cursor = sqlite.rawQuery(sql, null);

        // moveToNext from the start position visits every row, and on an empty table it adds
        // nothing, so the list comes back empty.
        while (cursor.moveToNext())
            result.add(buildItemFromCursor(cursor));

        cursor.close();
        return result;
    }

    public Integer[] getIDs() {

        List<Integer> list = new ArrayList<>();

        SQLiteDatabase sqlite = BotSyncPlus.getInstance().dbh.sqlite;
        String sql = "SELECT connection_id FROM '" + this.tableName + "' ORDER BY name ASC";
        Cursor cursor = sqlite.rawQuery(sql, null);

        while (cursor.moveToNext())
            list.add(cursor.getInt(0));

        cursor.close();
        // Copied to an Integer array, the type that NavigationActivity.syncing takes in
        // ConnectionFragment.
        Integer[] result = new Integer[list.size()];
        list.toArray(result);

        return result;
    }

    // Item -------------------------------------------------------------------

    public class Item {

        /**
         * Mirrors one row, with field names matching the column names; direction and delete_source
         * hold index strings from schema version 5 on, matching positions in Constants.directions
         * and Constants.deleting.
         */
        public int connection_id;
        public String name;
        public String host;
        public int port;
        public String username;
        public String password;
        public String dir_local;
        public String dir_remote;
        public String direction;
        public boolean only_wifi;
        public Date last_sync;
        public String delete_source;
        public boolean recursively;
        public String extensions_allowed;
        public String extensions_skip;

        public Item() {
        }
    }
}
