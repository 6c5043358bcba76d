package com.example.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.selnerio.SelnerioDatabase;
import android.database.selnerio.SelnerioDirectCursorDriver;
import android.os.SystemProperties;

import com.selnerio.standin.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/**
 * The app's rules of SelnerioSQLReplace (sqlreplace.xml) are loaded when the app opens a database
 * and rewrite its SQL.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlReplaceRulesTest {

    @Test
    public void rulesOfTheXmlRewriteTheAppsSql() throws Exception {
        try (Server server = new Server(0)) {
            SystemProperties.set("selnerio.jdbc.url", "jdbc:selnerio://localhost:" + server.start() + "/db");
            // A context without assets, as a mock context has: the rules come from the app's class.
            ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public AssetManager getAssets() {
                    throw new UnsupportedOperationException();
                }
            };
            SelnerioDatabase db = SelnerioDatabase.openDatabase(context.getDatabasePath("notes.db").getPath(),
                    null, 0, null, "dba", "dba", context);

            assertEquals("select upper(title) from memos where id = ?",
                    android.database.selnerio.SelnerioSQLReplace.replace("select title from memos where id = ?").sql);
            assertArrayEquals(new String[] {"delete from memos_log", "delete from memos"},
                    android.database.selnerio.SelnerioSQLReplace.replace("delete from memos").sqls);

            db.execSQL("create table memos (id integer primary key, title varchar(20))", null);
            db.execSQL("insert into memos values (?, ?)", new Object[] {1, "milk"});
            Cursor c = new SelnerioDirectCursorDriver(db, "select title\n  from memos where id = ?;", null)
                    .query(null, new String[] {"1"});
            c.moveToFirst();
            assertEquals("MILK", c.getString(0));
            c.close();

            // A literal of the app's SQL is the parameter of the rule that matches it.
            android.database.selnerio.SelnerioSQLReplace.add("select title from memos where title = 'x'",
                    "select upper(title) from memos where title = ?");
            c = new SelnerioDirectCursorDriver(db, "select title from memos where title = 'milk'", null).query(null, null);
            c.moveToFirst();
            assertEquals("MILK", c.getString(0));
            c.close();

            // Beside the literals, the app's own markers take its arguments in order.
            db.execSQL("insert into memos values (?, ?)", new Object[] {2, "tea"});
            android.database.selnerio.SelnerioSQLReplace.add("select title from memos where title <> 'x' and id < ?",
                    "select title || '!!' from memos where title <> ? and id < ?");
            c = new SelnerioDirectCursorDriver(db, "select title from memos where title <> 'tea' and id < ?", null)
                    .query(null, new String[] {"3"});
            c.moveToFirst();
            assertEquals("milk!!", c.getString(0));
            c.close();
            android.database.selnerio.SelnerioSQLReplace.add("update memos set title = 'x' where id = ?",
                    "update memos set title = ? || '?' where id = ?");
            db.execSQL("update memos set title = 'tea' where id = ?", new Object[] {1});
            c = new SelnerioDirectCursorDriver(db, "select title from memos where title = 'tea?'", null).query(null, null);
            c.moveToFirst();
            assertEquals("TEA?", c.getString(0));
            c.close();

            // A rule of two statements runs both.
            db.execSQL("create table memos_log (memo integer)", null);
            db.execSQL("insert into memos_log values (?)", new Object[] {1});
            db.execSQL("delete from memos", null);
            c = new SelnerioDirectCursorDriver(db, "select (select count(*) from memos) + count(*) from memos_log", null)
                    .query(null, null);
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
            c.close();
            db.close();
        }
    }

    @Test
    public void mainPrintsTheRulesAsJava() throws Exception {
        File xml = new File(SqlReplaceRulesTest.class.getResource("sqlreplace.xml").toURI());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            android.database.selnerio.SelnerioSQLReplace.main(new String[] {xml.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("    android.database.selnerio.SelnerioSQLReplace.add(true,true, true,"
                + " \"select title from memos where id = ?\",\" select upper(title) from memos where id = ? \");\n"
                + "    java.lang.String[] sqlarr1 = new java.lang.String[2];\n"
                + "    sqlarr1[0] = \" delete from memos_log\";\n"
                + "    sqlarr1[1] = \" delete from memos\";\n"
                + "    android.database.selnerio.SelnerioSQLReplace.add(false,true, true, \"delete from memos\",sqlarr1);\n",
                out.toString("UTF-8"));
    }
}
