/*
 * Runs one three-row query through each cursor the layer offers: the windowed cursor the direct
 * driver returns by default, SelnerioCursor from a factory, SelnerioDirectCursor,
 * SelnerioDirectCursorForwardOnly and SelnerioNativeCursor. Each cursor is checked by the shared
 * assertRows. fillItems gives every test a fresh items table and dropItems removes it. Row 1 fills
 * every column, row 2 only id and name, and row 3 holds values small enough for short and float.
 */
package android.database.selnerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWindow;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A query through each cursor the layer offers. */
@RunWith(RobolectricTestRunner.class)
public class SelnerioCursorsTest extends StandInServerBase {

    static final String QUERY = "select id, name, price, data, amount from items order by id";
    /**
     * These are upper case although the select list is lower case: getColumnNames is expected to
     * return the labels as the server reports them.
     */
    static final String[] COLUMNS = {"ID", "NAME", "PRICE", "DATA", "AMOUNT"};

    SelnerioDatabase db;

    @Before
    public void fillItems() {
        db = open("items.db");
        db.execSQL("create table items (id integer primary key, name varchar(20), price double,"
                + " data varbinary(8), amount bigint)", null);
        // 10000000000 is above the int range (about 2.1 billion), so reading it with getLong
        // checks that a bigint keeps its full value.
        db.execSQL("insert into items values (?, ?, ?, ?, ?)", new Object[] {1, "apple", 1.5, new byte[] {1}, 10000000000L});
        // Only id and name are given, so price, data and amount of row 2 are NULL, which
        // assertRows checks at column 2.
        db.execSQL("insert into items (id, name) values (?, ?)", new Object[] {2, "pear"});
        db.execSQL("insert into items values (?, ?, ?, ?, ?)", new Object[] {3, "plum", 0.25, new byte[] {2, 3}, 3L});
    }

    @After
    public void dropItems() {
        db.execSQL("drop table items", null);
        db.close();
    }

    /** The first row by type, the second's NULLs, the last row; ends after the last. */
    static void assertRows(Cursor c) {
        // The checks move forward, jump to position 2, step past the end and come back. Every
        // cursor passed in must therefore support backward and absolute moves.
        assertArrayEquals(COLUMNS, c.getColumnNames());
        assertEquals(3, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals("apple", c.getString(1));
        assertEquals(1.5, c.getDouble(2), 0);
        assertEquals(10000000000L, c.getLong(4));
        assertTrue(c.moveToNext());
        assertEquals("pear", c.getString(1));
        assertTrue(c.isNull(2));
        assertFalse(c.isNull(1));
        assertTrue(c.moveToPosition(2));
        // 3 and 0.25 are exact in short and float, so the narrowing getters are compared with a
        // tolerance of 0.
        assertEquals(3, c.getShort(0));
        assertEquals(0.25f, c.getFloat(2), 0);
        assertFalse(c.moveToNext());
        assertTrue(c.moveToPrevious());
        assertEquals("plum", c.getString(1));
    }

    @Test
    public void defaultWindowedCursor() {
        // With a null factory the driver builds its default windowed cursor. The single argument
        // is the string "1" and binds to id >= ?.
        Cursor c = new SelnerioDirectCursorDriver(db, "select id, name, price, data, amount from items"
                + " where id >= ? order by id", null).query(null, new String[] {"1"});
        assertTrue(c instanceof SelnerioCursorWindow);
        assertRows(c);
        assertArrayEquals(new byte[] {2, 3}, c.getBlob(3));
        assertEquals(Cursor.FIELD_TYPE_STRING, c.getType(1));
        assertEquals(Cursor.FIELD_TYPE_FLOAT, c.getType(2));

        // The update lands after the cursor was built, so PLUM is seen only if requery runs the
        // query again.
        db.execSQL("update items set name = ? where id = ?", new Object[] {"PLUM", 3});
        ((SelnerioCursorWindow) c).setSelectionArguments(new String[] {"3"});
        assertTrue(c.requery());
        assertEquals(1, c.getCount());
        assertTrue(c.moveToLast());
        assertEquals("PLUM", c.getString(1));
        c.close();
        assertTrue(c.isClosed());
    }

    @Test
    public void selnerioCursorFromAFactory() {
        // The factory passed to query decides the class of the cursor returned.
        Cursor c = new SelnerioDirectCursorDriver(db, QUERY, null).query(SelnerioCursor::new, null);
        assertRows(c);
        assertArrayEquals(new byte[] {2, 3}, c.getBlob(3));
        assertEquals(Cursor.FIELD_TYPE_BLOB, c.getType(3));

        // The count falls from 3 to 2 only because requery re-executes the query after the delete.
        db.execSQL("delete from items where id = ?", new Object[] {2});
        assertTrue(c.requery());
        assertEquals(2, c.getCount());
        c.close();
        assertTrue(c.isClosed());
    }

    /** NULL blobs, a clob copied into a window, and the self observer dropped at close. */
    @Test
    public void nullBlobsClobInAWindowAndSelfObserverAtClose() {
        db.execSQL("create table docs (id integer primary key, body blob, note clob)", null);
        db.execSQL("insert into docs values (?, ?, ?)", new Object[] {1, null, "hello"});
        SelnerioCursor c = (SelnerioCursor) new SelnerioDirectCursorDriver(db, "select body, note from docs", null)
                .query(SelnerioCursor::new, null);
        assertTrue(c.moveToFirst());
        // A NULL blob comes back as null, not as an empty array.
        assertNull(c.getBlob(0));
        // After setWindow the clob in column 1 is readable as a string from the window itself.
        c.setWindow(new CursorWindow("docs"));
        assertEquals("hello", c.getWindow().getString(0, 1));
        ContentResolver cr = context().getContentResolver();
        Uri uri = Uri.parse("content://items/docs");
        c.setNotificationUri(cr, uri);
        // The resolver has no observer left for the uri afterwards, so close undoes the
        // registration made by setNotificationUri.
        c.close();
        assertTrue(shadowOf(cr).getContentObservers(uri).isEmpty());

        // This cursor takes the JDBC connection and the SQL text directly, without a driver.
        Cursor d = new SelnerioDirectCursor(db.getConnection(), "select body from docs");
        assertTrue(d.moveToFirst());
        assertNull(d.getBlob(0));
        d.close();
        db.execSQL("drop table docs", null);
    }

    @Test
    public void directCursor() throws Exception {
        Cursor c = new SelnerioDirectCursor(db.getConnection(), QUERY);
        assertRows(c);
        assertEquals(Cursor.FIELD_TYPE_INTEGER, c.getType(4));
        assertTrue(c.requery());
        c.close();
    }

    @Test
    public void forwardOnlyCursor() throws Exception {
        // No result set type is given, so JDBC's default forward-only type applies.
        PreparedStatement ps = db.getConnection().prepareStatement(QUERY);
        Cursor c = new SelnerioDirectCursorForwardOnly(db, ps, null);
        assertTrue(c.isBeforeFirst());
        assertTrue(c.moveToNext());
        assertEquals("apple", c.getString(1));
        // assertRows calls moveToFirst after a move has already happened, so this cursor must
        // reach earlier rows again even over a forward-only result set.
        assertRows(c);
        assertTrue(c.moveToFirst());
        assertTrue(c.isFirst());
        assertFalse(c.isBeforeFirst());
        assertTrue(c.moveToLast());
        assertTrue(c.isLast());
        assertEquals("plum", c.getString(1));
        assertFalse(c.moveToNext());
        assertTrue(c.isAfterLast());
        assertEquals(Cursor.FIELD_TYPE_BLOB, c.getType(3));
        assertTrue(c.requery());
        c.close();
        ps.close();
    }

    /** A move back from the first row, a NULL blob, and the position after a scrolling move back. */
    @Test
    public void forwardOnlyCursorMovesBackAndNullBlob() throws Exception {
        PreparedStatement ps = db.getConnection().prepareStatement(QUERY);
        Cursor c = new SelnerioDirectCursorForwardOnly(db, ps, null);
        assertTrue(c.moveToFirst());
        // From the first row, move(-1) returns false and leaves the cursor before the first row,
        // not on row 0.
        assertFalse(c.move(-1));
        assertTrue(c.isBeforeFirst());
        assertTrue(c.moveToPosition(1));
        assertNull(c.getBlob(3));
        c.close();
        ps.close();

        // With a scrollable result set, moveToPrevious from the last row (position 2) lands on
        // position 1.
        ps = db.getConnection().prepareStatement(QUERY, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        c = new SelnerioDirectCursorForwardOnly(db, ps, null);
        assertTrue(c.moveToLast());
        assertTrue(c.moveToPrevious());
        assertEquals(1, c.getPosition());
        c.close();
        ps.close();
    }

    @Test
    public void nativeCursor() throws Exception {
        PreparedStatement ps = db.prepareStatement(QUERY);
        // The cursor gets the statement only as ps.hashCode(). The check after close shows it
        // still reaches and closes that statement through db.
        SelnerioNativeCursor c = new SelnerioNativeCursor(db, ps.hashCode(), 3);
        CursorWindow window = new CursorWindow("items");
        // The window is filled from row 0 before it is set, so assertRows reads every value out of
        // this window.
        c.fillWindow(0, window);
        c.setWindow(window);
        assertRows(c);
        assertArrayEquals(new byte[] {2, 3}, c.getBlob(3));
        assertEquals(Cursor.FIELD_TYPE_FLOAT, c.getType(2));
        assertTrue(c.requery());
        c.close();
        // executeQuery throwing on the statement is the proof that closing the cursor closed the
        // statement.
        try {
            ps.executeQuery();
            fail("closing the cursor closes its statement");
        } catch (SQLException expected) {
        }
    }
}
