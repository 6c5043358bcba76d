/*
 * Statement callbacks for timeout, warnings, identifiers and the program-ident events that
 * ProgramIdentNotifier forwards to each registered context.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

interface StatementContext {

	int getTimeout();

	void addWarning(SQLWarning warning);

	int getStatementId();

	long getCompNumber();

	void enterProgramIdent(int programIdent);

	void leaveProgramIdent(boolean rollback) throws SQLException;

}
