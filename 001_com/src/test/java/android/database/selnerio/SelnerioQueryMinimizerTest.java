/*
 * Checks how SelnerioQueryMinimizer.minimizeConditional turns literals in SQL text into parameter
 * markers and returns them as selection arguments, and when it returns null instead.
 */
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
        // 5 and each quoted string become ?. like 'mi%' becomes begins(title,?) with argument mi,
        // and the doubled quote gives o'neil. 0=1 stays as written.
        assertEquals("select * from notes where id = ? and begins(title,?) and owner = ? and 0=1", s.selection);
        assertArrayEquals(new String[] {"5", "mi", "o'neil"}, s.selectionArgs);

        // Text without literals, holding only a marker, gives null rather than an unchanged
        // selection.
        assertNull(SelnerioQueryMinimizer.minimizeConditional("select * from notes where id = ?"));
    }

    @Test
    public void signsQuotedAliasesUnterminatedLiteralsMatchAndLeftOverParameters() {
        // In 5 -3 the minus stays outside the markers, giving two parameters, and the same holds
        // after a string literal.
        assertEquals("select * from t where a = ? -?",
                SelnerioQueryMinimizer.minimizeConditional("select * from t where a = 5 -3").selection);
        assertEquals("select * from t where a = ? -?",
                SelnerioQueryMinimizer.minimizeConditional("select * from t where a = 'x' -3").selection);
        // The double-quoted alias is an identifier and stays in place; only 5 becomes a marker.
        assertEquals("select ? as \"five\"", SelnerioQueryMinimizer.minimizeConditional("select 5 as \"five\"").selection);
        // An unterminated quote makes the whole result null.
        assertNull(SelnerioQueryMinimizer.minimizeConditional("select * from t where a = 5 and b = 'x"));
        // For match 'ab:cd' the argument is cd, the part after the colon, followed by 3 from id =
        // 3.
        assertArrayEquals(new String[] {"cd", "3"}, SelnerioQueryMinimizer.minimizeConditional(
                "select * from t where body match 'ab:cd' and id = 3").selectionArgs);
        // Arguments passed in come after those taken from the text: 5 first, then extra.
        assertArrayEquals(new String[] {"5", "extra"}, SelnerioQueryMinimizer.minimizeConditional(
                "select * from t where a = 5", new String[] {"extra"}).selectionArgs);
    }
}
