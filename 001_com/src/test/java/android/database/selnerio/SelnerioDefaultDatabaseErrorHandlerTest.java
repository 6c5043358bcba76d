/*
 * Checks that SelnerioDatabase.onCorruption, handled by the default error handler, writes exactly
 * one ERROR entry under the tag DefaultDatabaseErrorHandler naming the database path. It also
 * checks that the database stays open, so the caller still has to close it.
 */
package android.database.selnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelnerioDefaultDatabaseErrorHandlerTest extends StandInServerBase {

    @Test
    public void corruptionIsLoggedWithThePathAndTheDatabaseStaysOpen() {
        SelnerioDatabase db = open("broken.db");
        db.onCorruption();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DefaultDatabaseErrorHandler");
        // Exactly one entry is required, so a handler that logged twice or added a second line
        // would fail here.
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("Corruption reported by Selnerio SQL on database: " + db.getPath(), logs.get(0).msg);
        assertTrue(db.isOpen());
        db.close();
    }
}
