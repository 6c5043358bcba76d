/*
 * Runs the driver's main class in a new JVM with the current java binary, class path and library
 * path, and checks the text it prints for each command-line option. run builds that command,
 * merges the child's error output into its standard output, reads all of it, waits for the exit
 * and returns it as a string that each test matches.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the Driver command line as the README starts it: a new JVM on the built classes.
 */
public class DriverCommandLineTest {

    static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "com.selnerio.jdbc.Driver"));
        cmd.addAll(Arrays.asList(args));
        // Merging the error stream lets the tests see exception text printed on stderr, such as
        // the connect error in the ping test.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // The output is drained before waitFor, so the child cannot block on a full pipe while
            // the parent waits for it to end.
            in.transferTo(out);
        }
        p.waitFor();
        // ISO-8859-1 maps every byte to one char, so decoding never fails whatever the child
        // prints.
        return out.toString("ISO-8859-1");
    }

    @Test
    public void versionPrintsTheDriverVersion() throws Exception {
        assertTrue(run("-version").startsWith("Selnerio JDBC driver version 4.31"));
    }

    @Test
    public void errorsListEachDriverCodeWithStateAndText() throws Exception {
        String plain = run("-errors");
        assertTrue(plain, plain.contains("-22017 08"));
        assertTrue(plain, plain.contains("-22073 08003") && plain.contains("-22074 0A000"));
        // After trim, each line is one error entry and must match the pattern below: a code
        // starting with -22, a five-character state, then the exception text.
        String[] lines = plain.trim().split("\n");
        assertTrue(lines.length > 50);
        for (String line : lines) {
            assertTrue(line, line.matches("-22\\d\\d\\d \\S{5} com\\.selnerio\\.jdbc\\.SQLException: .+"));
        }
        String html = run("-errorshtml");
        assertTrue(html, html.startsWith("<tr><td>-22"));
        // The HTML listing must have exactly as many lines as the plain one.
        assertEquals(lines.length, html.trim().split("\n").length);
    }

    @Test
    public void syspropListsTheSystemProperties() throws Exception {
        String out = run("-sysprop");
        assertTrue(out.contains("-- listing properties --"));
        assertTrue(out.contains("java.version="));
    }

    @Test
    public void mimcommLoadsTheLibraryAndPrintsItsVersionAndMethod() throws Exception {
        String out = run("-mimcomm");
        // The printed path must equal the one this JVM passed down through -Djava.library.path.
        assertTrue(out, out.startsWith("System.getProperty(\"java.library.path\"):\n" + System.getProperty("java.library.path")));
        assertTrue(out, out.contains("mimcomm library Version: 1.0 (stand-in, TCP)\nJNI parameter method:    byte arrays"));
        assertFalse(out, out.contains("UnsatisfiedLinkError"));
    }

    @Test
    public void noOrUnknownArgumentPrintsUsage() throws Exception {
        assertTrue(run().startsWith("Usage: com.selnerio.jdbc.Driver <options>"));
        String out = run("-bogus");
        assertTrue(out.startsWith("-bogus: illegal argument\nUsage:"));
    }

    @Test
    public void pingWithoutServerPrintsTheConnectError() throws Exception {
        // Port 1 is expected to have no listener, so the connect fails before any protocol
        // exchange.
        String out = run("-ping", "jdbc:selnerio://localhost:1/db");
        assertTrue(out, out.startsWith("com.selnerio.jdbc.SQLException: "));
        assertTrue(out, out.contains("Connection refused"));
        // No line holds a stack frame, so only the exception's message is printed.
        assertFalse(out, out.contains("\tat "));
        assertFalse(out, out.contains("NoClassDefFoundError"));
    }
}
