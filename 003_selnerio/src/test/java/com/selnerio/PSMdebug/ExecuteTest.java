package com.selnerio.PSMdebug;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A call with the value entered in the parameter box: Go stops at a breakpoint, Go again runs the
 * call, whose OUT values, or result set, or a function's value, show in the output pane;
 * Parameters after the run binds a new value.
 */
public class ExecuteTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void callShowsOutValuesAndResults() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=DBA\nLOOK_AND_FEEL=SYSTEM\n",
                "create procedure addone(in a int, out b int) begin atomic declare c int default 0;"
                + " set c = a; set b = c + 1; end",
                "create procedure evens(in n int) reads sql data dynamic result sets 1 begin atomic"
                + " declare r cursor with return for select x from (values (2), (4), (5)) t(x) where x <= n and mod(x, 2) = 0;"
                + " open r; end",
                "create function twice(x int) returns int return x * 2");
        Gui.loginAndLoad();
        Gui.enter("PUBLIC.ADDONE PROCEDURE", "5");
        JButton[] line4 = new JButton[1];
        Gui.onEdt(() -> {
            line4[0] = (JButton) Gui.source().buttons.get(3);
            line4[0].doClick();
        });
        Gui.go("[break]");
        Gui.onEdt(() -> assertSame(SourceCode.currentBreakIconImage, line4[0].getIcon()));
        Gui.go("[finished]");
        assertTrue(Gui.output(), Gui.output().contains("Output values:\nB: 6"));

        // Parameters after the run: the new value, and the OUT value once
        SwingUtilities.invokeLater(() -> Gui.frame().jPar.doClick());
        Gui.value("9");
        Gui.go("[break]");
        Gui.go("[finished]");
        assertTrue(Gui.output(), Gui.output().endsWith("Output values:\nB: 10\n"));

        Gui.enter("PUBLIC.EVENS PROCEDURE", "4");
        Gui.go("[finished]");
        assertTrue(Gui.output(), Gui.output().contains("Resultset:\nRow 1\nX: 2\nRow 2\nX: 4\n"));

        Gui.enter("PUBLIC.TWICE FUNCTION", "21"); // called as {?=call PUBLIC.TWICE(?)}
        Gui.go("[finished]");
        assertTrue(Gui.output(), Gui.output().contains("Output values:\nTWICE: 42"));
    }
}
