/*
 * Checks how MediaOpenHelper picks the databank, schema and ident for an external media database.
 * createMappings fills a mappings table on an admin database and adds the procedures that rewrite
 * a path's row. The first test then opens the helper and reads back the values it chose. The
 * second test drops everything the mappings live in and checks that, after the open, the debug
 * statistics list exactly one database with the helper's path.
 */
package android.database.selnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.Statement;

@RunWith(RobolectricTestRunner.class)
public class MediaOpenHelperTest extends StandInServerBase {

    /**
     * Its onCreate and onUpgrade do nothing, so the only work left in getWritableDatabase is the
     * mapping done while opening.
     */
    static class ExternalMedia extends MediaOpenHelper {
        ExternalMedia(Context context) {
            super(context, "external.db", null, 1, "dba", "dba");
        }

        @Override
        public void onCreate(SelnerioDatabase db) {
        }

        @Override
        public void onUpgrade(SelnerioDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The server's part: the mappings of paths to databanks, and the procedures that map a path.
     */
    static void createMappings() throws Exception {
        SelnerioDatabase admin = open("admin.db");
        Connection con = admin.getConnection();
        Statement s = con.createStatement();
        s.execute("create schema compatibility");
        // The column order matters, because the procedures insert positionally (path, databank,
        // ident, schema, lru), and every row they write gets lru 0.
        s.execute("create table compatibility.database_mappings (path varchar(1024) primary key,"
                + " databank varchar(128), p_ident varchar(128), schema varchar(128), lru integer)");
        // Both procedures have the same body: delete the path's row, then insert it again. A path
        // therefore keeps at most one row, as the primary key also requires.
        for (String proc : new String[] {"map_database", "map_auxiliary_database"}) {
            s.execute("create procedure compatibility." + proc + " (in in_path varchar(1024),"
                    + " in in_databank varchar(128), in in_schema varchar(128), in in_ident varchar(128))"
                    + " modifies sql data begin atomic"
                    + " delete from compatibility.database_mappings where path = in_path;"
                    + " insert into compatibility.database_mappings values (in_path, in_databank, in_ident, in_schema, 0);"
                    + " end");
        }
        // There are two rows, with lru 2 and 1. The test below expects MEDIA1, the row with lru 1,
        // in every value it reads back.
        s.execute("insert into compatibility.database_mappings values"
                + " ('/sdcard/old/external.db', 'MEDIA2', 'media_external_2', 'EXT2', 2),"
                + " ('/sdcard/new/external.db', 'MEDIA1', 'media_external_1', 'EXT1', 1)");
        s.close();
        admin.close();
    }

    @Test
    public void externalDatabaseTakesTheLeastRecentlyUsedMediaMapping() throws Exception {
        createMappings();
        markDataCleared("EXT1");
        ExternalMedia helper = new ExternalMedia(context());
        SelnerioDatabase db = helper.getWritableDatabase();
        // Databank, default schema and schema name each come from the same row: MEDIA1, EXT1 and
        // media_external_1.
        assertTrue(helper.needsCleaning);
        assertEquals("MEDIA1", helper.defaultDatabank);
        assertEquals("MEDIA1", db.getDefaultDatabank());
        assertEquals("EXT1", db.getDefaultSchema());
        assertEquals("media_external_1", db.getSchemaName());
        helper.close();
    }

    @Test
    public void temporaryDatabaseIsClosedWhenTheMappingsCannotBeRead() throws Exception {
        SelnerioDatabase admin = open("admin.db");
        // Cascade removes the mappings table and both procedures together, so the helper finds no
        // mapping to read.
        admin.execSQL("drop schema compatibility if exists cascade", null);
        admin.close();
        markDataCleared("");
        ExternalMedia helper = new ExternalMedia(context());
        SelnerioDatabase db = helper.getWritableDatabase();
        // The count is taken over every entry in the debug statistics whose name is this path. A
        // count of 2 would mean that a second database on the same path was left open during the
        // open.
        int open = 0;
        for (SelnerioDebug.DbStats s : SelnerioDebug.getDatabaseInfo().dbStats) {
            if (s.dbName.equals(db.getPath())) {
                open++;
            }
        }
        // The helper is closed before the assertion, so a failing count still leaves no database
        // open.
        helper.close();
        assertEquals(1, open);
    }
}
