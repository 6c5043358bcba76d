package com.selnerio.PSMdebug;

import static org.junit.Assert.assertSame;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A click on a source line's button sets a breakpoint there, a second click clears it. */
public class BreakpointTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void setAndClearABreakpoint() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=DBA\nLOOK_AND_FEEL=SYSTEM\n",
                "create procedure counter(out n int) begin atomic declare i int default 0; set i = i + 1; set n = i; end");
        Gui.loginAndLoad();
        Gui.choose("PUBLIC.COUNTER PROCEDURE");
        Gui.untilReloaded();
        JButton[] line3 = new JButton[1];
        Gui.onEdt(() -> {
            line3[0] = (JButton) Gui.source().buttons.get(2);
            assertSame(SourceCode.normalIconImage, line3[0].getIcon());
            line3[0].doClick();
        });
        Gui.onEdt(() -> {
            assertSame(SourceCode.breakIconImage, line3[0].getIcon());
            line3[0].doClick();
        });
        Gui.onEdt(() -> assertSame(SourceCode.normalIconImage, line3[0].getIcon()));
        // the Breakpoints menu has the server set one on line 1, which the view does not show; a click clears it
        JButton[] line1 = new JButton[1];
        Gui.onEdt(() -> {
            Gui.button(Gui.frame().jRoutineMenu.getPopupMenu(), "PUBLIC.COUNTER PROCEDURE").doClick();
            line1[0] = (JButton) Gui.source().buttons.get(0);
            line1[0].doClick();
        });
        Gui.onEdt(() -> assertSame(SourceCode.normalIconImage, line1[0].getIcon()));
    }
}
