/*
 * Statement-side callbacks covering timeout, ids, paired enter and leave program-ident calls, and
 * the last sequence, plus warnings through WarningHolder.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface StatementContext extends WarningHolder
{
    public int getTimeout();
    public int getStatementId();
    public long getCompNumber();
    public void enterProgramIdent (int cursorMode) throws SQLException;
    public void leaveProgramIdent (boolean success) throws SQLException;
    public void setLastSequence (long seq);
}
