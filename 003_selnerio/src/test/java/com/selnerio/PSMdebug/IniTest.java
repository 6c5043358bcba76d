/*
 * Starts the debugger from an ini that asks for the Motif look and feel, then checks that look and
 * feel and the database the login box took. It then logs in as dba and reads psmdebug.ini back
 * from the temporary home folder. The saved file must keep the database and look and feel, and
 * must hold the user name as DBA although it was typed in lower case.
 */
package com.selnerio.PSMdebug;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** psmdebug.ini in the home folder: read at the start, written at the login. */
public class IniTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void lookAndFeelAndDatabaseAreKept() throws Exception {
        Gui.start(home.getRoot(), "DATABASE=%DB%\nUSERNAME=\nLOOK_AND_FEEL=MOTIF\n");
        assertEquals("Motif", UIManager.getLookAndFeel().getID());
        Gui.onEdt(() -> assertEquals(Gui.database(), ConnectBox.database));
        // the fields of the login box: database, user name, password
        Gui.onEdt(() -> Gui.textFields(Gui.frame().connectBox.box.getContentPane()).get(1).setText("dba"));
        Gui.login("dba");
        // The file is read only after the output reports the login, because the settings are
        // written at that point.
        Gui.until("the login", () -> Gui.output().contains("logged in"));
        Properties ini = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home.getRoot(), "psmdebug.ini"))) {
            ini.load(in);
        }
        assertEquals(Gui.database(), ini.getProperty("DATABASE"));
        assertEquals("DBA", ini.getProperty("USERNAME"));
        assertEquals("MOTIF", ini.getProperty("LOOK_AND_FEEL"));
    }
}
