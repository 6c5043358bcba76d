/*
 * Clicks Help, Help topics on the event thread and passes once a frame titled SELNERIO PSM
 * Debugger Help shows text containing Step Into inside its scrolled editor pane.
 */
package com.selnerio.PSMdebug;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Help, Help topics opens the help window with its page. */
public class HelpTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void helpWindowShowsItsPage() throws Exception {
        Gui.start(home.getRoot(), null);
        Gui.onEdt(() -> Gui.frame().menuHelp.doClick());
        Gui.until("the help page", () -> {
            JFrame help = (JFrame) Gui.window("SELNERIO PSM Debugger Help");
            // The null check keeps the condition false, rather than throwing, while the help
            // window does not exist yet. The casts rely on the frame's content pane being a
            // JScrollPane that views a JEditorPane.
            return help != null && ((JEditorPane) ((JScrollPane) help.getContentPane()).getViewport().getView())
                    .getText().contains("Step Into");
        });
    }
}
