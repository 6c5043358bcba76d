package com.selnerio.PSMdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Step Into on a line that calls another routine enters it and comes back to the caller; Step Over passes it. The variables show in the table. */
public class StepIntoTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Presses the button and waits until the routine with this text shows, standing on the line (from 1). */
    private static void press(JButton button, String text, int line) throws Exception {
        Gui.onEdt(button::doClick);
        Gui.until(text + " standing on line " + line, () -> {
            Icon icon = line <= Gui.source().buttons.size() ? ((JButton) Gui.source().buttons.get(line - 1)).getIcon() : null;
            return Gui.shownSource().contains(text)
                    && (icon == SourceCode.currentIconImage || icon == SourceCode.currentBreakIconImage);
        });
    }

    @Test
    public void stepIntoAndOverACall() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=DBA\nLOOK_AND_FEEL=SYSTEM\n",
                "create procedure square(in a int, out b int) begin atomic set b = a * a; end",
                "create procedure square_plus(in x int, out y int) begin atomic declare t int default 0;"
                + " call square(x, t); set y = t + 1; end");
        Gui.loginAndLoad();
        Gui.enter("PUBLIC.SQUARE_PLUS PROCEDURE", "3");
        Gui.onEdt(() -> ((JButton) Gui.source().buttons.get(2)).doClick());
        MainFrame f = Gui.frame();
        press(f.jGo, "CALL SQUARE(X,T);", 3);
        // The variables shown are gray until a value comes; the stand-in sends none.
        Gui.onEdt(() -> {
            StmObjectManager.getVariableChoice().jComboBox.setSelectedIndex(1);
            JTable t = StmObjectManager.getVariableTable();
            assertEquals("T", t.getValueAt(0, 0));
            assertEquals(Color.gray, t.prepareRenderer(t.getCellRenderer(0, 1), 0, 1).getForeground());
        });
        press(f.jStepInto, "SET B=A*A;", 1);
        press(f.jStepInto, "SET B=A*A;", 2);
        press(f.jStepOver, "SET B=A*A;", 3);
        press(f.jStepOver, "SET Y=T+1;", 4);
        Gui.go("[finished]");
        assertTrue(Gui.output(), Gui.output().endsWith("Output values:\nY: 10\n"));

        press(f.jGo, "CALL SQUARE(X,T);", 3);
        press(f.jStepOver, "CALL SQUARE(X,T);", 4);
    }
}
