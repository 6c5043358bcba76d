/*
 * Runs statements through SelnerioQuery with values bound by position, then reads back through
 * cursors what reached the server. It also checks that a transaction keeps its changes only when
 * setTransactionSuccessful comes before endTransaction. createAccounts gives each test an empty
 * accounts table and dropAccounts removes it.
 */
package android.database.selnerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statements through SelnerioProgram (SelnerioQuery) with bound values, and transactions. */
@RunWith(RobolectricTestRunner.class)
public class SelnerioProgramTest extends StandInServerBase {

    SelnerioDatabase db;

    @Before
    public void createAccounts() {
        db = open("bank.db");
        db.execSQL("create table accounts (id integer primary key, owner varchar(20), balance double,"
                + " photo varbinary(8))", null);
    }

    @After
    public void dropAccounts() {
        db.execSQL("drop table accounts", null);
        db.close();
    }

    /**
     * Reads count(*) through the default cursor and closes it before returning.
     */
    int count() {
        Cursor c = new SelnerioDirectCursorDriver(db, "select count(*) from accounts", null).query(null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void boundValuesReachTheServer() {
        // The query is built with no arguments, so every value is bound explicitly, with indexes
        // starting at 1.
        SelnerioQuery insert = new SelnerioQuery(db, "insert into accounts values (?, ?, ?, ?)", null);
        insert.bindLong(1, 7);
        insert.bindString(2, "ann");
        insert.bindDouble(3, 12.5);
        insert.bindBlob(4, new byte[] {4, 2});
        assertEquals(1, insert.executeNonQuery());
        // The string "8" goes into the integer id column. Markers 3 and 4 are set to NULL
        // explicitly, and the later select expects balance NULL for id 8.
        insert.bindAllArgsAsStrings(new String[] {"8", "bob"});
        insert.bindNull(3);
        insert.bindNull(4);
        assertEquals(1, insert.executeNonQuery());
        try {
            // A second row with id 8 breaks the primary key, and executeNonQuery is expected to
            // raise this as SelnerioConstraintException.
            insert.bindAllArgsAsStrings(new String[] {"8", "eve"});
            insert.executeNonQuery();
            fail("a second row with id 8");
        } catch (SelnerioConstraintException expected) {
        }
        insert.close();

        Cursor c = new SelnerioDirectCursorDriver(db, "select owner, balance, photo from accounts where id = ?", null)
                .query(null, new String[] {"7"});
        assertTrue(c.moveToFirst());
        assertEquals("ann", c.getString(0));
        assertEquals(12.5, c.getDouble(1), 0);
        assertArrayEquals(new byte[] {4, 2}, c.getBlob(2));
        c.close();
        c = new SelnerioDirectCursorDriver(db, "select owner, balance from accounts where id = ?", null)
                .query(null, new String[] {"8"});
        assertTrue(c.moveToFirst());
        assertEquals("bob", c.getString(0));
        assertTrue(c.isNull(1));
        c.close();
    }

    @Test
    public void transactionCommitsOnlyWhenMarkedSuccessful() {
        db.beginTransaction();
        db.execSQL("insert into accounts (id, owner) values (?, ?)", new Object[] {1, "ann"});
        db.setTransactionSuccessful();
        db.endTransaction();
        assertEquals(1, count());

        // setTransactionSuccessful is never called in this transaction. endTransaction therefore
        // undoes both the insert of bob and the delete of ann, even though delete reported 1 row,
        // and only ann remains.
        db.beginTransaction();
        db.execSQL("insert into accounts (id, owner) values (?, ?)", new Object[] {2, "bob"});
        assertEquals(1, db.delete("accounts", "owner = ?", new String[] {"ann"}));
        db.endTransaction();
        Cursor c = new SelnerioDirectCursorDriver(db, "select owner from accounts", null).query(null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("ann", c.getString(0));
        c.close();
    }
}
