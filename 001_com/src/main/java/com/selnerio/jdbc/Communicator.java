/*
 * Declares a package-private contract of six methods: getters for a timeout, statement id and comp
 * number, a warning sink, and paired enter/leave program-ident calls that may throw SQLException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

interface Communicator {
   
   public int  getTimeout                     ();
   public void addWarning                     (SQLWarning w);
   public int  getStatementId                 ();
   public long getCompNumber                  ();
   public void enterProgramIdent              (int programIdent) throws SQLException;
   public void leaveProgramIdent              (boolean waitOnServer) throws SQLException;
   
}
