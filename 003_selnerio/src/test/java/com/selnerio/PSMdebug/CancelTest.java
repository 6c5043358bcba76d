package com.selnerio.PSMdebug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cancel at a break ends the call without running the rest of it. */
public class CancelTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void cancelAtABreak() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=DBA\nLOOK_AND_FEEL=SYSTEM\n",
                "create procedure addone(in a int, out b int) begin atomic set b = a + 1; end");
        Gui.loginAndLoad();
        Gui.enter("PUBLIC.ADDONE PROCEDURE", "5");
        Gui.onEdt(() -> ((JButton) Gui.source().buttons.get(1)).doClick());
        Gui.go("[break]");
        Gui.onEdt(() -> Gui.frame().jCancel.doClick());
        Gui.until("[finished]", () -> Gui.frame().getTitle().endsWith("[finished]"));
        assertTrue(Gui.output(), Gui.output().contains("SQLState: HY008"));
        assertFalse(Gui.output(), Gui.output().contains("Output values:"));
    }
}
