package com.selnerio.PSMdebug;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import com.selnerio.standin.Server;

/**
 * Test helper: starts the stand-in server and the debugger (PSMdebug.main, with user.home in a
 * temporary folder), and does what its user does. The debugger needs a display (Xvfb in CI).
 */
final class Gui {

    static Server server;
    static int port;

    private Gui() {
    }

    static String database() {
        return "localhost:" + port + "/db";
    }

    /** Runs the SQL on the stand-in through the driver, as user DBA. */
    static void sql(String... statements) throws Exception {
        Class.forName("com.selnerio.jdbc.Driver");
        try (Connection c = DriverManager.getConnection("jdbc:selnerio://" + database(), "dba", "dba");
             Statement s = c.createStatement()) {
            for (String q : statements) {
                s.execute(q);
            }
        }
    }

    /**
     * Starts the stand-in, runs the SQL on it, writes psmdebug.ini into home (when ini is not
     * null, with %DB% for the stand-in's database), and starts the debugger until its login box shows.
     */
    static void start(File home, String ini, String... statements) throws Exception {
        server = new Server(0);
        port = server.start();
        sql(statements);
        if (ini != null) {
            Files.writeString(new File(home, "psmdebug.ini").toPath(), ini.replace("%DB%", database()));
        }
        System.setProperty("user.home", home.getPath());
        PSMdebug.main(new String[0]);
        until("the login box", () -> frame().connectBox != null && frame().connectBox.box.isShowing());
    }

    static MainFrame frame() {
        return PSMdebug.psmdebug.frame;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to 30 s until the condition, read on the event thread, holds. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        AtomicBoolean holds = new AtomicBoolean();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            onEdt(() -> holds.set(condition.getAsBoolean()));
            if (holds.get()) {
                return;
            }
        }
        fail("waited in vain for " + what + "; output:\n" + frame().jOutputTextArea.getText());
    }

    /** The button with this text (blanks around it aside) in the container. */
    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getText().trim().equals(text)) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The text fields in the container, in order. */
    static List<JTextField> textFields(Container c) {
        List<JTextField> fields = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                fields.add((JTextField) child);
            } else if (child instanceof Container) {
                fields.addAll(textFields((Container) child));
            }
        }
        return fields;
    }

    /** Types the password into the login box and presses OK. */
    static void login(String password) throws Exception {
        until("the login box", () -> frame().connectBox.box.isShowing());
        onEdt(() -> {
            frame().connectBox.passwordField.setText(password);
            button(frame().connectBox.box.getContentPane(), "OK").doClick();
        });
    }

    /** Logs in as DBA and waits until the routine list is loaded. */
    static void loginAndLoad() throws Exception {
        login("dba");
        until("the routine list", () -> frame().jRoutineComboBox.isEnabled() && frame().jRoutineComboBox.getItemCount() > 3);
    }

    static String output() {
        return frame().jOutputTextArea.getText();
    }

    /** Chooses the routine in the list; the action may open the modal parameter box, so it runs later. */
    static void choose(String routine) throws Exception {
        until(routine + " in the routine list", () -> frame().jRoutineComboBox.isEnabled()
                && ((DefaultComboBoxModel<?>) frame().jRoutineComboBox.getModel()).getIndexOf(routine) > 2);
        SwingUtilities.invokeLater(() -> frame().jRoutineComboBox.setSelectedItem(routine));
    }

    /** Chooses the routine and enters the value of its one IN parameter. */
    static void enter(String routine, String value) throws Exception {
        choose(routine);
        value(value);
        untilReloaded();
    }

    /** Enters the value of the one IN parameter in the parameter box, once it shows. */
    static void value(String value) throws Exception {
        until("the parameter box", () -> window("Input parameters") != null);
        onEdt(() -> {
            frame().valueArray[0].setText(value);
            frame().valueArray[0].postActionEvent();
        });
    }

    /** Presses Go and waits for the status in the title. */
    static void go(String status) throws Exception {
        onEdt(() -> frame().jGo.doClick());
        until(status, () -> frame().getTitle().endsWith(status));
    }

    /** Choosing a routine ends in a reload of the list (ICConnection), which selects "Choose a routine". */
    static void untilReloaded() throws Exception {
        until("the reloaded routine list", () -> frame().jRoutineComboBox.isEnabled()
                && frame().jRoutineComboBox.getSelectedIndex() == 0 && frame().jRoutineComboBox.getItemCount() > 3);
    }

    /** The text of the source panel on screen (called on the event thread). */
    static String shownSource() {
        StringBuilder text = new StringBuilder();
        for (Component c : ((Container) frame().scrollPane2.getViewport().getView()).getComponents()) {
            if (c instanceof JTextPane) {
                text.append(((JTextPane) c).getText());
            }
        }
        return text.toString();
    }

    /** The shown window with this title, or null. */
    static Window window(String title) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && (w instanceof Dialog && title.equals(((Dialog) w).getTitle())
                    || w instanceof Frame && title.equals(((Frame) w).getTitle()))) {
                return w;
            }
        }
        return null;
    }

    /** The source view on screen (called on the event thread). */
    static SourceCode source() {
        return StmObjectManager.getSourceCode(0, SourceCode.choice);
    }
}
