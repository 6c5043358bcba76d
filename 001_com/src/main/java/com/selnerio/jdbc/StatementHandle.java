/*
 * Statement-side interface columns call: it holds warnings and exposes statement id, timeout, a
 * sequence setter and paired enter/leave calls.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface StatementHandle extends WarningHolder
{
    void enterProgramIdent(int usingSelectRowSet) throws SQLException;

    void leaveProgramIdent(boolean usingSelectRowSet) throws SQLException;

	long getCompNumber();

    void setLastSequence(long lastSeq);

	int getTimeout();

	int getStatementId();

}
