/*
 * Drives SelnerioOpenHelper through the life of an app's notes.db. A first open at version 1
 * creates the table, a helper at version 2 upgrades it, and a helper at a lower version gets
 * onDowngrade. NotesHelper records each callback in calls, so the tests compare the exact order of
 * onCreate, onUpgrade, onDowngrade and onOpen. The second test also checks that a helper whose
 * first open failed can be opened again.
 */
package android.database.selnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelnerioOpenHelperTest extends StandInServerBase {

    /** An app's helper: version 1 creates the table notes, version 2 adds the column done. */
    static class NotesHelper extends SelnerioOpenHelper {
        /**
         * Callback names in call order, with versions for upgrades and downgrades, compared
         * through List.toString.
         */
        final List<String> calls = new ArrayList<String>();

        NotesHelper(Context context, int version) {
            super(context, "notes.db", null, version, "dba", "dba");
        }

        @Override
        public void onCreate(SelnerioDatabase db) {
            calls.add("onCreate");
            db.execSQL("create table notes (id integer primary key, title varchar(40))", null);
        }

        @Override
        public void onUpgrade(SelnerioDatabase db, int oldVersion, int newVersion) {
            calls.add("onUpgrade " + oldVersion + " " + newVersion);
            // Rows written at version 1 get NULL in the new column, as the check on done further
            // down expects.
            db.execSQL("alter table notes add column done boolean", null);
        }

        @Override
        public void onOpen(SelnerioDatabase db) {
            calls.add("onOpen");
        }
    }

    @Test
    public void createsThenUpgradesTheAppsDatabase() throws Exception {
        markDataCleared("");
        NotesHelper v1 = new NotesHelper(context(), 1);
        SelnerioDatabase db = v1.getWritableDatabase();
        db.execSQL("insert into notes values (?, ?)", new Object[] {1, "milk"});
        assertEquals("[onCreate, onOpen]", v1.calls.toString());
        // Once opened, the helper hands out the same database object from both getters.
        assertSame(db, v1.getReadableDatabase());
        v1.close();
        // Closing the helper closes the database it returned.
        assertFalse(db.isOpen());

        NotesHelper v2 = new NotesHelper(context(), 2);
        db = v2.getReadableDatabase();
        // onCreate does not run here: the stored version 1 leads only to onUpgrade(1, 2) and then
        // onOpen.
        assertEquals("[onUpgrade 1 2, onOpen]", v2.calls.toString());
        assertEquals(2, db.getVersion());
        Cursor c = new SelnerioDirectCursorDriver(db, "select title, done from notes", null).query(null, null);
        assertTrue(c.moveToFirst());
        assertEquals("milk", c.getString(0));
        assertTrue(c.isNull(1));
        c.close();
        v2.close();
    }

    /** NotesHelper without the table: onCreate may fail, and a downgrade is recorded. */
    static class BareNotesHelper extends NotesHelper {
        boolean failCreate;

        BareNotesHelper(int version) {
            super(context(), version);
        }

        /**
         * BareNotesHelper creates no table, and onCreate throws only while failCreate is set.
         */
        @Override
        public void onCreate(SelnerioDatabase db) {
            calls.add("onCreate");
            if (failCreate) {
                throw new RuntimeException("onCreate fails");
            }
        }

        @Override
        public void onDowngrade(SelnerioDatabase db, int oldVersion, int newVersion) {
            calls.add("onDowngrade " + oldVersion + " " + newVersion);
        }
    }

    @Test
    public void failedOpenIsRetriedFailedCreateKeepsVersionZeroAndLowerVersionDowngrades() throws Exception {
        BareNotesHelper h = new BareNotesHelper(1);
        h.failCreate = true;
        try {
            // This first attempt fails before onCreate runs, since calls holds a single onCreate
            // after the retry.
            h.getWritableDatabase();
            fail("the stand-in has no SET_DATABANK_OPTION, so clearing the data fails");
        } catch (SQLException expected) {
        }
        markDataCleared("");
        // failCreate is still true here. onCreate throws, yet the open succeeds with version 0 and
        // onOpen still runs.
        assertEquals(0, h.getWritableDatabase().getVersion());
        assertEquals("[onCreate, onOpen]", h.calls.toString());
        h.close();

        BareNotesHelper v2 = new BareNotesHelper(2);
        v2.getWritableDatabase();
        v2.close();
        // v2 left the stored version at 2, so a helper at version 1 gets onDowngrade(2, 1) instead
        // of onCreate or onUpgrade.
        BareNotesHelper v1 = new BareNotesHelper(1);
        v1.getWritableDatabase();
        assertEquals("[onDowngrade 2 1, onOpen]", v1.calls.toString());
        v1.close();
    }
}
