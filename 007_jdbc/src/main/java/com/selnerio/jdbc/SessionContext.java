package com.selnerio.jdbc;

import java.sql.SQLException;

/** The calling session as seen by the decoders, e.g. for warnings.
 **/
interface
SessionContext
    extends WarningHolder
{
    /**
     * Decoders report warnings through the inherited addWarning, as DateType.setTimestamp does.
     * That method skips the warning when given a null context.
     */
    int
    getTimeout();

    int
    getStatementId();

    /** Determines whether this statement has the given compilation number. */
    boolean
    isSameCompilation(long compNumber);

    /** @return the compilation number of this statement */
    long
    getCompNumber();

    /** Notifies the session that a program identified by the given
     ** message id is entered.
     ** 
     ** @param maxIncomingMessageId The maximum identifier for incoming messages
     ** @exception	 SQLException  	encountered error at session level
     ** @see	 #leaveProgramIdent
     */
    void
    enterProgramIdent(int maxIncomingMessageId)
	throws SQLException
	;

    /** Notifies the session that the program is left.
     ** 
     ** @see	 #enterProgramIdent
     */
    void
    leaveProgramIdent(boolean flush)
	throws SQLException
	;

    /** Notes the last sequence number handled.
     ** 
     * @param sequenceNumber the new serial number
     */
    void
    setLastSequence(long sequenceNumber);
}
