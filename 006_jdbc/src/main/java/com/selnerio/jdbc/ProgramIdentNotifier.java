/*
 * Keeps the StatementContext listeners registered through addListener and forwards program-ident
 * enter and leave events to each of them in registration order.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

final class ProgramIdentNotifier {
		
	private Vector listeners = new Vector(10);

	ProgramIdentNotifier(HandleTable ht) {
		
	}
	
	final void notifyEnter(int programIdent) throws SQLException {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			StatementContext ctx = (StatementContext)elements.nextElement(); 
			ctx.enterProgramIdent(programIdent);
		}
	}

	/**
	 * The flag is passed to each listener unchanged; if a listener throws SQLException, the
	 * remaining listeners are not notified.
	 */
	final void notifyLeave(boolean success) throws SQLException {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			StatementContext ctx = (StatementContext)elements.nextElement();
			ctx.leaveProgramIdent(success);
		}
	}
	
	final void addListener(StatementContext ctx) {
		listeners.addElement(ctx);
	}

}
