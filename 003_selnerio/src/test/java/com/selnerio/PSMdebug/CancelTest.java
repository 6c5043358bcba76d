/*
 * Checks cancellation two ways. One test drives the debugger window to a breakpoint, presses
 * Cancel, and checks that the call ends with a cancel state and no OUT values. The other test
 * bypasses the window: it sets the shared statement to a proxy that counts cancel calls and wakes
 * the cancel thread before starting it. It then checks that the early request leads to exactly one
 * cancel.
 */
package com.selnerio.PSMdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.util.concurrent.atomic.AtomicInteger;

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
        // The second line's button sets the breakpoint where Go then stops.
        Gui.onEdt(() -> ((JButton) Gui.source().buttons.get(1)).doClick());
        Gui.go("[break]");
        Gui.onEdt(() -> Gui.frame().jCancel.doClick());
        Gui.until("[finished]", () -> Gui.frame().getTitle().endsWith("[finished]"));
        // HY008 is the SQL state for a cancelled operation. The next line's check shows that the
        // rest of the call, which would print OUT values, never ran.
        assertTrue(Gui.output(), Gui.output().contains("SQLState: HY008"));
        assertFalse(Gui.output(), Gui.output().contains("Output values:"));
    }

    /** A cancel asked for before the cancel thread waits is sent all the same. */
    @Test
    public void aCancelAskedForBeforeTheThreadWaitsIsSent() throws Exception {
        AtomicInteger cancels = new AtomicInteger();
        // The proxy returns null for every call and counts only calls to cancel.
        JFunc.cs = (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
                    if (method.getName().equals("cancel")) {
                        cancels.incrementAndGet();
                    }
                    return null;
                });
        PSMdebug.icThread = new ICConnection();
        PSMdebug.cancelThread = new CancelConnection();
        // As a daemon, the thread cannot keep the JVM running after the test if it is still
        // waiting.
        PSMdebug.cancelThread.setDaemon(true);
        // The wake is asked for before the thread starts, so the request is already pending when
        // the thread first waits.
        PSMdebug.wakeThread(2);
        PSMdebug.cancelThread.start();
        // Polls up to 100 times every 100 ms, about 10 s, and stops at the first cancel.
        for (int i = 0; i < 100 && cancels.get() == 0; i++) {
            Thread.sleep(100);
        }
        // Exactly one cancel: the early request must be sent once, neither lost nor repeated.
        assertEquals(1, cancels.get());
    }
}
