/*
 * Creates and migrates the connections table on the database handled by BaronDBH. maintenance runs
 * the base class's maintenance first, then creates the table if it is missing and marks schema
 * version 1, then applies each later step only while the stored version is below it, raising the
 * version after each step. A fresh database therefore passes through every step in order, and an
 * existing one runs only the steps it lacks. A new column needs a new numbered step at the end,
 * plus a read in Connections.buildItemFromCursor.
 */
package org.calvanix.botsyncplus.models;

import org.calvanix.baron.models.BaronDBH;
import org.calvanix.botsyncplus.BotSyncPlus;

public class bspDBH extends BaronDBH {

    public bspDBH() {
        super(BotSyncPlus.class.getPackage().getName());
    }

    @Override
    protected void maintenance() {

        super.maintenance();

        // Create connection table
        if (!tableExist("connections")) {

            String sql = "CREATE TABLE 'connections' ( ";
            sql += " connection_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += " name VARCHAR(64) DEFAULT NULL,";
            sql += " host VARCHAR(255) DEFAULT NULL,";
            // The port becomes 22 when an insert leaves it out.
            sql += " port INT(11) DEFAULT 22,";
            sql += " username VARCHAR(255) DEFAULT NULL,";
            sql += " password VARCHAR(255) DEFAULT NULL,";
            sql += " dir_local VARCHAR(255) DEFAULT NULL,";
            sql += " dir_remote VARCHAR(255) DEFAULT NULL,";
            sql += " direction VARCHAR(32) DEFAULT 'upload',";
            sql += " only_wifi INT(1) DEFAULT 1";
            sql += ")";
            // The created table has only the version 1 columns; last_sync and the later columns
            // come from the steps below even on a fresh install.
            this.sqlite.execSQL(sql);

            setSchemaVersion(1);
        }

        // Schema version 2
        if (getSchemaVersion() < 2) {
            // ALTER TABLE ADD gives existing rows the column default, NULL here.
            this.sqlite.execSQL("ALTER TABLE 'connections' ADD 'last_sync' DATETIME DEFAULT NULL");
            setSchemaVersion(2);
        }

        // Schema version 3
        if (getSchemaVersion() < 3) {
            this.sqlite.execSQL("ALTER TABLE 'connections' ADD 'delete_source' VARCHAR(32) DEFAULT NULL");
            setSchemaVersion(3);
        }

        // Schema version 4
        if (getSchemaVersion() < 4) {
            this.sqlite.execSQL("ALTER TABLE 'connections' ADD 'recursively' INT(1) DEFAULT 0");
            setSchemaVersion(4);
        }

        // Schema version 5: store direction and deleting as indexes
        if (getSchemaVersion() < 5) {
            // Stored English labels become their index in Constants.directions and
            // Constants.deleting, so 'Older as 1 week' becomes '5'; a value that matches none of
            // these labels is left unchanged.
            this.sqlite.execSQL("UPDATE 'connections' SET direction = '0' WHERE direction = 'Upload'");
            this.sqlite.execSQL("UPDATE 'connections' SET direction = '1' WHERE direction = 'Download'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '0' WHERE delete_source = 'No delete'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '1' WHERE delete_source = 'Older as 1 minute'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '2' WHERE delete_source = 'Older as 1 hour'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '3' WHERE delete_source = 'Older as 1 day'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '4' WHERE delete_source = 'Older as 3 days'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '5' WHERE delete_source = 'Older as 1 week'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '6' WHERE delete_source = 'Older as 2 weeks'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '7' WHERE delete_source = 'Older as 1 month'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '8' WHERE delete_source = 'Older as 3 months'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '9' WHERE delete_source = 'Older as half year'");
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '10' WHERE delete_source = 'Older as 1 year'");
            // Rows older than version 3 never chose one: they keep no delete.
            this.sqlite.execSQL("UPDATE 'connections' SET delete_source = '0' WHERE delete_source IS NULL");
            // The version is raised only after all the updates, and running them again would
            // change nothing, because converted values match no label and no delete_source is NULL
            // any more.
            setSchemaVersion(5);
        }

        // Schema version 6
        if (getSchemaVersion() < 6) {
            this.sqlite.execSQL("ALTER TABLE 'connections' ADD 'extensions_allowed' VARCHAR(255) DEFAULT NULL");
            this.sqlite.execSQL("ALTER TABLE 'connections' ADD 'extensions_skip' VARCHAR(255) DEFAULT NULL");
            // Existing rows filter nothing, as a new connection saved with empty fields does.
            this.sqlite.execSQL("UPDATE 'connections' SET extensions_allowed = '', extensions_skip = ''");
            setSchemaVersion(6);
        }
    }
}
