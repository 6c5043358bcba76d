/*
 * Keeps a list of routine entries (name, stm, sysid) paired with items in the frame's routine
 * menu. Choosing an item sends descriptor message 12 with that entry's sysid. The list position
 * and the menu item's action command stay equal because both come from itemOffset. itemOffset
 * grows with each add, and clear resets it together with the list. add2 is the entry point and
 * makes the menu change on the Swing event thread.
 */
package com.selnerio.PSMdebug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Breakpoint {

    private static class BreakpointItem {

        String name;
        int stm;
        int sysid;
    };
    static Vector breakpointItemList = new Vector();
    static int itemOffset = 0;

    static void clear() {

        breakpointItemList = new Vector();
        itemOffset = 0;
        PSMdebug.psmdebug.frame.jRoutineMenu.removeAll();
    }

    /**
     * Linear scan that returns the first matching name, or null if no entry has this stm.
     */
    static String getName(int stm) {

        for (int i=0; i < breakpointItemList.size(); i++) {

            BreakpointItem bi = (BreakpointItem)breakpointItemList.get(i);

            if (bi.stm == stm) return bi.name;
        }
        return null;
    }

    /**
     * Returns 0 when no entry has the name; name must not be null.
     */
    static int getStm(String name) {

        for (int i=0; i < breakpointItemList.size(); i++) {

            BreakpointItem bi = (BreakpointItem)breakpointItemList.get(i);

            if (name.equals(bi.name)) return bi.stm;
        }
        return 0;
    }

    static void add2B(String name,final int stm, final int sysid) {
        
        JMenuItem bi = new JMenuItem(name);
        BreakpointItem pi = new BreakpointItem();

        // The action command holds the list index; for example, the third add after clear gets
        // "2".
        bi.setActionCommand((new Integer(itemOffset++)).toString());
        bi.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int offset=Integer.valueOf(e.getActionCommand()).intValue();

                try {
                    // The entry is looked up by the index in the action command; an index past the
                    // list end is caught and reported.
                    Descriptor.send(12, ((BreakpointItem)breakpointItemList.get(Integer.valueOf(e.getActionCommand()).intValue())).sysid);
                }
                catch (ArrayIndexOutOfBoundsException e1) {
                    OutputMessage.Add2("Breakpoint.ActionListener: Index out of bounds ("+offset+")");
                }
            }
        });
        pi.name = name;
        pi.stm = stm;
        pi.sysid = sysid;
        breakpointItemList.addElement(pi);
        PSMdebug.psmdebug.frame.jRoutineMenu.add(bi);
    }

    static void add2(final String name,final int stm,final int sysid) {

        // Threads whose name starts with "AWT" are treated as the event thread and call directly.
        // Any other thread blocks in invokeAndWait, and its exceptions are dropped.
        if (Thread.currentThread().getName().startsWith("AWT")) {

            add2B(name,stm,sysid);
        }
        else {

            try {

                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {

                        add2B(name,stm,sysid);
                    }
                });
            }
            catch (Exception e) {}
        }
    }
}
