/*
 * Passes program-ident enter and leave events to every listener added through addListener, in the
 * order they were added. Both notify methods walk the same shared Vector.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

// This class handles call-backs between JDBC classes and classes in the Selnerio-package that implement 
// the ProgramIdentListener interface
final class ProgramIdentNotifier
{
    /**
     * Nothing stops the same listener being added twice, so it is then called twice for each
     * event.
     */
    private Vector /*<ProgramIdentListener*/ listeners = new Vector(10);

    ProgramIdentNotifier(Connection out_the_connection)
    {}

    /* package */
    final void notifyEnterProgramIdent(int           progrmid) throws SQLException
    {
    	for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
        {
            final ProgramIdentListener pilistener;
            pilistener = (ProgramIdentListener) e.nextElement();
            // A SQLException from one listener ends the loop, so later listeners miss this event.
            pilistener.enterProgramIdent(progrmid);
        }
    }

    
    /* package */
    final void notifyLeaveProgramIdent(boolean ClearExceptionMessage) throws SQLException
    {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
        {
        	final ProgramIdentListener pilistener;
            pilistener = (ProgramIdentListener) e.nextElement();
            // The flag is passed through unchanged.
            pilistener.leaveProgramIdent(ClearExceptionMessage);
        }
    }

    
    final void addListener(ProgramIdentListener l)
    {
        listeners.addElement(l);
    }



}
