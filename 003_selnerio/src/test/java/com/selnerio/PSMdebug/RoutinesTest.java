/*
 * Creates procedure ADDONE before the debugger starts, logs in, and chooses it from the routine
 * list. The test checks that the shown source is the normalized CREATE text with Courier at every
 * character, then cancels the parameter box. A function created afterwards through Gui.sql must
 * not be listed until the Refresh entry is selected.
 */
package com.selnerio.PSMdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The routine list holds the stand-in's procedures, choosing one shows its source in one font, Refresh reloads it. */
public class RoutinesTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Returns the entry's position in the combo box model, or -1 when the entry is absent, as
     * DefaultComboBoxModel.getIndexOf reports it.
     */
    private static int indexOf(String routine) {
        return ((DefaultComboBoxModel<?>) Gui.frame().jRoutineComboBox.getModel()).getIndexOf(routine);
    }

    @Test
    public void listSourceAndRefresh() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=DBA\nLOOK_AND_FEEL=SYSTEM\n",
                "create procedure addone(in a int, out b int) begin atomic declare c int default 0;"
                + " set c = a; set b = c + 1; end");
        Gui.loginAndLoad();
        Gui.choose("PUBLIC.ADDONE PROCEDURE");
        Gui.until("the parameter box", () -> Gui.window("Input parameters") != null);
        String[] source = new String[1];
        Gui.onEdt(() -> source[0] = Gui.shownSource());
        assertTrue(source[0], source[0].contains("CREATE PROCEDURE PUBLIC.ADDONE(IN A INTEGER,OUT B INTEGER)"));
        assertTrue(source[0], source[0].contains("\n  SET B=C+1;\n"));
        Gui.onEdt(() -> {
            StyledDocument doc = Gui.source().jTextPane1.getStyledDocument();
            // The font is checked at every character offset, so a single run in another font
            // anywhere fails the test. An empty document passes.
            for (int i = 0; i < doc.getLength(); i++) {
                assertEquals("every line in one font", "Courier",
                        StyleConstants.getFontFamily(doc.getCharacterElement(i).getAttributes()));
            }
        });
        Gui.onEdt(() -> Gui.button(((JDialog) Gui.window("Input parameters")).getContentPane(), "Cancel").doClick());
        Gui.untilReloaded();

        Gui.sql("create function twice(x int) returns int return x * 2");
        // The pause gives the list time to change on its own. The -1 that follows therefore shows
        // that the new function arrives only through Refresh.
        Thread.sleep(500);
        Gui.onEdt(() -> assertEquals(-1, indexOf("PUBLIC.TWICE FUNCTION")));
        Gui.onEdt(() -> Gui.frame().jRoutineComboBox.setSelectedItem("Refresh"));
        Gui.until("the new function after Refresh", () -> indexOf("PUBLIC.TWICE FUNCTION") > 2);
    }
}
