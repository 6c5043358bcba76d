/*
 * Gives column code a statement's cancel flag, timeout, warning sink, statement id and
 * getCompNumber value.
 */
package com.selnerio.jdbc;

import java.sql.SQLWarning;

interface StatementContext {
    public void setCancelFlag(boolean flag);
    public boolean isCancelled();
    public int getTimeout();
    public void addWarning(SQLWarning warning);
    public int getStatementId();
    public long getCompNumber();
}
