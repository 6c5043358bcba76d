/*
 * Starts with user DBA preset and logs in twice. The first try uses a wrong password and must
 * bring up an error dialog titled as the main window; its JOptionPane message is copied out and OK
 * is pressed, all on the event thread. The second try uses the right password and must print the
 * login line and Connected! to the output.
 */
package com.selnerio.PSMdebug;

import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Log in through the login box: a wrong password shows the driver's error, the right one connects. */
public class LoginTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** The driver's error in a dialog of PSMdebug.displayError, titled as the main window. */
    private static JDialog errorDialog() {
        // Hidden windows are skipped, so a dialog that has already been dismissed is not found
        // again. The method returns null while no such dialog shows.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && "SELNERIO PSM Debugger".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    public void wrongPasswordShowsTheErrorThenTheUserLogsIn() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=DBA\nLOOK_AND_FEEL=SYSTEM\n");
        Gui.login("wrong");
        Gui.until("the error dialog", () -> errorDialog() != null);
        // A one-element array lets the lambda that runs on the event thread hand the message back,
        // since the lambda can only capture effectively final locals.
        String[] message = new String[1];
        Gui.onEdt(() -> {
            JOptionPane pane = (JOptionPane) errorDialog().getContentPane().getComponent(0);
            message[0] = String.valueOf(pane.getMessage());
            Gui.button(errorDialog().getContentPane(), "OK").doClick();
        });
        assertTrue(message[0], message[0].contains("ErrorCode: -14006"));

        Gui.login("dba");
        Gui.until("the login", () -> Gui.output().contains("User DBA logged in"));
        assertTrue(Gui.output(), Gui.output().contains("Connected!\n"));
    }
}
