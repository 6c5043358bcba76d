package android.database.selnerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SelnerioQueryMinimizerTest {

    @Test
    public void literalsBecomeParameters() {
        SelnerioQueryMinimizer.SqlSelection s = SelnerioQueryMinimizer.minimizeConditional(
                "select * from notes where id = 5 and title like 'mi%' and owner = 'o''neil' and 0=1");
        assertEquals("select * from notes where id = ? and begins(title,?) and owner = ? and 0=1", s.selection);
        assertArrayEquals(new String[] {"5", "mi", "o'neil"}, s.selectionArgs);

        assertNull(SelnerioQueryMinimizer.minimizeConditional("select * from notes where id = ?"));
    }
}
