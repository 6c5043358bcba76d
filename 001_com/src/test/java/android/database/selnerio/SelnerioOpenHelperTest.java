package android.database.selnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelnerioOpenHelperTest extends StandInServerBase {

    /** An app's helper: version 1 creates the table notes, version 2 adds the column done. */
    static class NotesHelper extends SelnerioOpenHelper {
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
        assertSame(db, v1.getReadableDatabase());
        v1.close();
        assertFalse(db.isOpen());

        NotesHelper v2 = new NotesHelper(context(), 2);
        db = v2.getReadableDatabase();
        assertEquals("[onUpgrade 1 2, onOpen]", v2.calls.toString());
        assertEquals(2, db.getVersion());
        Cursor c = new SelnerioDirectCursorDriver(db, "select title, done from notes", null).query(null, null);
        assertTrue(c.moveToFirst());
        assertEquals("milk", c.getString(0));
        assertTrue(c.isNull(1));
        c.close();
        v2.close();
    }
}
