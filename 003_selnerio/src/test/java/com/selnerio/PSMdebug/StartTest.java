package com.selnerio.PSMdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start shows the main window and the login box; Cancel there ends the program. */
public class StartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Run in a JVM of its own (the program ends it): starts the debugger and presses Cancel in the login box. */
    public static void main(String[] args) throws Exception {
        try {
            System.setProperty("user.home", args[0]);
            PSMdebug.main(new String[0]);
            Gui.until("the login box", () -> Gui.frame().isShowing() && Gui.frame().connectBox != null
                    && Gui.frame().connectBox.box.isShowing());
            Gui.onEdt(() -> {
                System.out.println("shown: " + Gui.frame().getTitle() + " / " + Gui.frame().connectBox.box.getTitle());
                Gui.button(Gui.frame().connectBox.box.getContentPane(), "Cancel").doClick();
            });
            Thread.sleep(20000);
        } finally {
            System.exit(7); // the program did not end
        }
    }

    @Test
    public void cancelInTheLoginBoxEndsTheProgram() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), StartTest.class.getName(),
                home.getRoot().getPath()).redirectErrorStream(true).start();
        assertTrue("the program still runs", p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.contains("shown: SELNERIO PSM Debugger / Please log in\n"));
        assertEquals(out, 0, p.exitValue());
    }

    /** Run in a JVM of its own: starts the debugger with a missing home folder and prints the text of the error box. */
    public static class MissingHome {
        public static void main(String[] args) throws Exception {
            System.setProperty("user.home", args[0]);
            new Thread(() -> PSMdebug.main(new String[0])).start(); // the box blocks the caller
            Gui.until("the error box", () -> Gui.window("SELNERIO PSM Debugger") instanceof JDialog);
            Gui.onEdt(() -> System.out.println(((JOptionPane) ((JDialog) Gui.window("SELNERIO PSM Debugger")).getContentPane().getComponent(0)).getMessage()));
            System.exit(0);
        }
    }

    @Test
    public void settingsThatCannotBeSavedAreReportedFirst() throws Exception {
        File missing = new File(home.getRoot(), "missing");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), MissingHome.class.getName(), missing.getPath()).redirectErrorStream(true).start();
        assertTrue("the program still runs", p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.contains("Settings could not be saved to " + new File(missing, "psmdebug.ini")));
    }
}
