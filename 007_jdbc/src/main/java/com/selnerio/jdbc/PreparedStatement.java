/*
 * Runs one SQL text many times with bound parameters on top of Statement. The constructor sends
 * the text once and, from the kind the server reports, sizes a parameter buffer. Each setter goes
 * through prepareParameter, which creates that buffer on first use, then writes its value through
 * the column descriptor for that index and marks it in paramSet. execute requires every described
 * parameter to be set, then processResults picks a path by kind, borrowing a connection buffer and
 * freeing it in a finally block. addBatch queues parameter rows in a batch buffer that
 * executeBatch sends and frees; most public operations hold the connection's monitor.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Ref;

/**
 * A <code>com.selnerio.jdbc.PreparedStatement</code> instance represents
 * a prepared SQL statement or stored procedure.
 */
public class PreparedStatement extends Statement
                               implements java.sql.PreparedStatement {

    /**
     * Prepares the statement text and sizes the parameter buffer
     * according to the kind of statement.
     */
    PreparedStatement(Connection c, char[] query, int query_len,
                      int flags, int a_resultSetType, int concurType,
                      int holdability)
        throws java.sql.SQLException {
        super(c, a_resultSetType, concurType, holdability);

        // stateCode is the message key that checkOpen, prepareParameter and setString use when
        // they build their error text.
        stateCode = 214;
        sqlText = query;
        sqlTextLength = query_len;
        // The switch below reads getStatementMetaData() after this call, so the kind and the
        // column descriptors it uses come from this send.
        sendQuery(query, query_len, true, flags);
        // processResults, executeQuery, executeUpdate, addBatch, executeBatch and getMetaData
        // switch on this same mapped kind, so a case added here must be handled there too.
        switch (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind)) {
        case 1:
            // Kind 1 is the only one executeQuery accepts. It reserves the summed parameter column
            // header lengths plus 100 bytes; headers summing to 40 give 140, and prepareParameter
            // later allocates 12 + 140 = 152 bytes.
            paramBufSize =
                RowDescriptor.sumHeaderLengths(getStatementMetaData().dataColumns) + 100;
            break;
        case 2:
        case 3:
        case 5:
            // Kinds 2, 3 and 5 use the same formula as kind 1.
            paramBufSize =
                RowDescriptor.sumHeaderLengths(getStatementMetaData().dataColumns) + 100;
            break;
        case 7:
            // Kind 7 takes a fixed 550 bytes and falls through to the break of kind 8, while kind
            // 8 leaves paramBufSize at 0.
            paramBufSize = 550;
        case 8:
            break;
        case 4:
            // Kind 4 keeps the text so processResults can send it again on each execution, and
            // spareLength records the length of the whole array.
            textBuffer = query;
            spareLength = query.length;
            break;
        default:
            // Any other kind fails construction. Outside 1..126 the message quotes the raw kind;
            // inside it, the message comes from table entry 95 + kind - 1, so kind 10 reads entry
            // 104.
            if (getStatementMetaData().objectKind <= 0 ||
                getStatementMetaData().objectKind > 126) {
                throw SqlErrors.create(-22054,
                                new StringBuffer("Type ")
                                .append(getStatementMetaData().objectKind).toString());
            } else {
                throw SqlErrors.create(-22054,
                    ErrorMessageTable.lookupMessage(95
                                                    + getStatementMetaData().objectKind -1));
            }
        }
    }


    /****************************************************************
     *
     * Parameter descriptor handling
     *
     ****************************************************************/

    /**
     * Clear parameter bindings.
     * @require requires open();
     */
    public void clearParameters() throws java.sql.SQLException {
        synchronized (connection) {
            // Only the flags are reset and the encoded values stay in paramBuf, so execute and
            // addBatch refuse to run until every parameter is set again.
            checkOpen();
            /* Mark all parameters as unset
             */
            if (paramSet != null)
                for (int i = 0; i < paramSet.length; i++)
                    paramSet[i] = false;
        }
    }

    
    /****************************************************************
     *
     * Object closing
     *
     ****************************************************************/

    /**
     * Close the Statement.
     * @require requires nothing;
     */
    public void close() throws java.sql.SQLException {
        synchronized (connection) {
            // The parameter buffer and its flags are dropped before the base close, and a pending
            // batch buffer goes back to the connection, so unsent batch rows are lost.
            paramBuf = null;
            paramSet = null;
            super.close();
            if (batchBuf != null) {
                connection.releaseBuffer(batchBuf);
                batchBuf = null;
            }
        }
    }

    
    /****************************************************************
     *
     * Query sending
     *
     ****************************************************************/

    public boolean execute(String s) throws java.sql.SQLException {
        // The text-taking overloads from Statement are refused; a prepared statement runs only the
        // text it was built with.
        throw SqlErrors.create(-22001, "PreparedStatement.execute");
    }

    public boolean execute() throws java.sql.SQLException {
        synchronized (connection) {
            // A pending batch blocks a single execution until executeBatch or clearBatch frees
            // batchBuf.
            if (batchBuf != null)
                throw SqlErrors.createCode(-22066);
            checkOpen();
            // Throws with the one-based index of the first unset parameter, so nothing is sent
            // with missing values.
            releaseIdIfUnused();
            clearStatement();
            return processResults();
        }
    }

    /**
     * Overrides Statement.processResults().
     */
    protected final boolean processResults() throws java.sql.SQLException {
        // Returns true only for kind 1, where a result set is built; kinds 2, 3, 4, 5 and 7 return
        // false with updateCount set or left at 0, and other kinds go to Statement.
        int bufSize = 0;

        // Reset first so that kind 7, and kind 5 when its request state is not 1, report 0 rather
        // than a count from an earlier run.
        updateCount = 0;
        switch (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind)) {
        case 1:
            bufSize = computeBufferSize(0);
            MimBuf buf = connection.acquireBuffer(bufSize + 100);
            buf.prepareDescribe();
            plan = buf.openDescribeCursor();
            plan.copyFrom(paramBuf);
            // The result set is built from the freshly copied plan together with paramBuf.
            resultSet = createResultSet(plan, paramBuf);
            return true;
        case 2:
            ResultSet rs;
            // Kind 2 needs a result set stored in the connection's statementCache under the
            // metadata table name. A missing entry throws -22050 naming the table, and the entry
            // must also pass checkReadable.
            if ((rs = (ResultSet)connection.statementCache.get(getStatementMetaData().tableName))
                == null)
                throw SqlErrors.create(-22050, getStatementMetaData().tableName);
            rs.checkReadable();

            MimBuf bufferDDL = connection.acquireDefaultBuffer();
            try {
                RowBuffer cursor;
                if (paramBuf == null) {
                    cursor = bufferDDL.openResultSet();
                } else {
                    // Any failure while copying the parameters is wrapped as -22046, keeping the
                    // original message after the method name.
                    try {
                        cursor = bufferDDL.openResultSet();
                        cursor.copyFrom(paramBuf);
                    } catch (Exception re) {
                        throw SqlErrors.create(-22046, "PreparedStatement.execute " + re.getMessage());
                    }
                }
                // Passes the cached result set's rowIndex and its statement's id next to this
                // statement's id, and the returned value becomes updateCount.
                updateCount = cursor.executeScalar(this, cursor, rs.rowIndex, statementId,
                		                               rs.statement.getStatementId(), 1);
            } finally {
                // The borrowed buffer goes back to the connection even when the send throws.
                connection.releaseBuffer(bufferDDL);
            }
            break;
        case 3:
            // Kind 3 sizes from the larger of the parameter and result column headers; 60 and 200
            // give a 300-byte buffer.
            int bufSize1 = Math.max(RowDescriptor.sumHeaderLengths(getStatementMetaData().dataColumns),
                                    RowDescriptor.sumHeaderLengths(getStatementMetaData().columns));
                                    
            bufSize = bufSize1 + 100;
            MimBuf bufferUpdate = connection.ensureBuffer(null, bufSize);
            try {
                // initCursor receives the current plan and its return value replaces it, so plan
                // always refers to the cursor used by the latest run.
                plan = bufferUpdate.initCursor(plan);
                plan.copyFrom(paramBuf);
                updateCount = plan.executePrepared(this, plan, 0, statementId, 1);
            } finally {
                connection.releaseBuffer(bufferUpdate);
            }
            break;
        case 4:
            // Kind 4 sends the stored text again with the third argument false and flags 0, unlike
            // the constructor's send.
            sendQuery(textBuffer, spareLength, false, 0);
            break;
        case 5:
            // Kind 5 adds 1100 bytes to paramBufSize, so a paramBufSize of 140 asks for a
            // 1240-byte buffer.
            bufSize = paramBufSize;
            bufSize += 100;
            bufSize += 1000;
            MimBuf bufferDyn = connection.ensureBuffer(null, bufSize);
            try {
                bufferDyn.prepareFetch();
                plan = bufferDyn.openCursor();
                plan.copyFrom(paramBuf);
                // The second argument is 1 only when the connection allows its fast path, and the
                // update count is read only when the returned state is 1.
                int requestState = bufferDyn.executeBatch(this, connection.canUseFastPath() ? 1 : 0,
                                                          statementId, 1, false);
                if (requestState == 1)
                    updateCount = plan.getUpdateCount();
            } finally {
                connection.releaseBuffer(bufferDyn);
            }
            break;
        case 7:
            // Kind 7 needs two strings. Each one comes from the metadata field when that field is
            // non-null, and otherwise from the parameter columns in order. i advances only when
            // the first string came from a parameter, so with baseTableName set and baseColumnName
            // null the second string is read from column 0. Without metadata values or a paramBuf,
            // both stay empty.
            String userCP = "", passwordCP = "";
            int i = 0;
            if (getStatementMetaData().baseTableName != null)
                userCP = getStatementMetaData().baseTableName;
            else if (paramBuf != null)
                userCP = getStatementMetaData().dataColumns.getColumn(i++).getString(paramBuf);
            if (getStatementMetaData().baseColumnName != null)
                passwordCP = getStatementMetaData().baseColumnName;
            else if (paramBuf != null)
                passwordCP = getStatementMetaData().dataColumns.getColumn(i).getString(paramBuf);

            MimBuf bufferCP = connection.acquireDefaultBuffer();
            try {
                // The boolean argument is true only when the raw object kind is 43.
                bufferCP.changePassword(this, getStatementMetaData().objectKind == 43,
                                        userCP, passwordCP);
            } finally {
                connection.releaseBuffer(bufferCP);
            }
            break;
        default:
            return super.processResults();
        }
        return false;
    }

    public java.sql.ResultSet executeQuery(String s) throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.executeQuery");
    }
        
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            // Only kind 1 may run as a query, and execute leaves its result in resultSet for the
            // return below.
            if (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind) != 1)
                throw SqlErrors.createCode(-22004);
            execute();
            return resultSet;
        }
    }

    public int executeUpdate(String s) throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.executeUpdate");
    }

    public int executeUpdate() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            // executeUpdate rejects exactly the kind that executeQuery requires, and returns the
            // updateCount that processResults stored.
            if (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind) == 1)
                throw SqlErrors.createCode(-22003);
            execute();
            return updateCount;
        }
    }


    /****************************************************************
     *
     * Parameter setting methods
     *
     ****************************************************************/

    public void setAsciiStream(int i, InputStream x, int l) throws java.sql.SQLException {
        synchronized (connection) {
            // Every setter follows the same order. prepareParameter validates the statement and
            // the index, creates paramBuf on first use and clears the flag. The column at
            // zero-based i-1 then encodes the value, and only after that succeeds is the flag set,
            // so a conversion that throws leaves the parameter unset.
            prepareParameter(i);
            // The column classes take character bytes in setBinaryStream and raw bytes in setAsciiStream.
            getStatementMetaData().dataColumns.getColumn(i-1).setBinaryStream(this, paramBuf, x, l);
            paramSet[i-1] = true;
        }
    }


    public void setBigDecimal(int i, BigDecimal x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setBigDecimal(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setBinaryStream(int i, InputStream x, int l) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setAsciiStream(this, paramBuf, x, l);
            paramSet[i-1] = true;
        }
    }

    public void setBoolean(int i, boolean x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setBoolean(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setByte(int i, byte x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // byte, short and int values are widened to long and share the column's setLong
            // encoding.
            getStatementMetaData().dataColumns.getColumn(i-1).setLong(paramBuf, (long)x);
            paramSet[i-1] = true;
        }
    }

    public void setBytes(int i, byte[] x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setBytes(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setDate(int i, java.sql.Date x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setDate(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setDouble(int i, double x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setDouble(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

   public void setFloat(int i, float x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setFloat(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setInt(int i, int x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setLong(paramBuf, (long)x);
            paramSet[i-1] = true;
        }
    }

    public void setLong(int i, long x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setLong(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setNull(int i, int sqlType) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // sqlType is not passed on, unlike the three-argument setNull.
            getStatementMetaData().dataColumns.getColumn(i-1).setNull(paramBuf);
            paramSet[i-1] = true;
        }
    }
    
    public void setObject(int i, Object x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // How x is converted depends entirely on the column descriptor's setObject.
            getStatementMetaData().dataColumns.getColumn(i-1).setObject(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    /**
     * The information in <code>targetSqlType</code> is ignored!
     */
    public void setObject(int i, Object x, int targetSqlType) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setObject(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    /**
     * The information in <code>targetSqlType</code> and
     * <code>scale</code> is ignored!
     */
    public void setObject(int i, Object x, int targetSqlType, int scale)
        throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setObject(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setShort(int i, short x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setLong(paramBuf, (long)x);
            paramSet[i-1] = true;
        }
    }
    
    public void setString(int i, String x) throws java.sql.SQLException {
        synchronized (connection) {
            // This open check comes before prepareParameter so the error can carry why the
            // statement closed. When closeReason is positive, "because " and that reason's message
            // are appended; otherwise the suffix is empty.
            if (!open) {
                throw SqlErrors.create(-22088,
                                       ErrorMessageTable.lookupMessage(stateCode), 
                                       (closeReason > 0)
                                       ? ("because "
                                          + ErrorMessageTable.lookupMessage(closeReason))
                                       : "");
            }
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setString(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setTime(int i, java.sql.Time x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setTime(paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setTimestamp(int i, java.sql.Timestamp x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setTimestamp(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    /**
     * This method is obsolete.
     */
    public void setUnicodeStream(int i, InputStream x, int l) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // The stream is handed to the column along with this statement and the length l.
            getStatementMetaData().dataColumns.getColumn(i-1).setUnicodeStream(this, paramBuf, x, l);
            paramSet[i-1] = true;
        }
    }


    /****************************************************************
     *
     * Internal methods
     *
     ****************************************************************/

    /**
     * When <code>commit</code> is false the statement is aborted
     * and closed.
     */
    public void leaveProgramIdent(boolean commit) throws java.sql.SQLException {
        // Committing defers to Statement, while not committing aborts and closes with reason 308,
        // so every later checkOpen-based call fails.
        if (commit) {
            super.leaveProgramIdent(commit);
        } else {
            abort(308);
            setClosed(308);
        }
    }

    /**
     * Check if the PreparedStatement is not closed. PreparedStatement
     * adds an additional check for not being inside a program ident.
     * @require requires nothing
     */
    protected final void checkOpen() throws java.sql.SQLException {
        // Adds the insideProgramIdent check to the base open check, and prepareParameter repeats
        // the same two checks inline.
        super.checkOpen();
        if (insideProgramIdent)
            throw SqlErrors.create(-22071, ErrorMessageTable.lookupMessage(stateCode));
    }

    
    /****************************************************************
     *
     * Methods for processing batches
     *
     ****************************************************************/

    public void addBatch(String s) throws java.sql.SQLException {
        // Batches take only the bound parameters; SQL text cannot be queued.
        throw SqlErrors.create(-22001, "PreparedStatement.addBatch");
    }

    public void addBatch() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            // Only kinds 3 and 5 can be batched, the same two kinds that executeBatch will send.
            if (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind) != 5 &&
                ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind) != 3) {
                throw SqlErrors.createCode(-22067);
            }
            // Each queued row must have every parameter set, checked before anything is appended.
            releaseIdIfUnused();

            if (batchBuf == null) {
                // The first addBatch borrows a connection buffer, opens the batch cursor, resets
                // the row count and sets the length to 3. The buffer stays held until
                // executeBatch, clearBatch or close releases it, and execute refuses to run while
                // it is held.
                batchBuf = connection.acquireDefaultBuffer();

                /* Start a batch run.
                 */
                batchBuf.prepareFetch();
                batchDesc = batchBuf.openCursor();
                
                batchCount = 0;
                batchDesc.setLength(3);
            }
            
            if (paramBuf != null) {
                // The parameter row is appended in one of two forms, chosen by hasBatchData.
                if (batchDesc.hasBatchData())
                    batchDesc.appendRow(paramBuf);
                else
                    batchDesc.appendRowAlt(paramBuf);
                /* Reset the parameter buffer and mark all parameters as unset. */
                paramBuf.clear();
                // paramBuf is rebuilt with the same header and row layout that prepareParameter
                // writes on first allocation, and every flag is cleared, so the next row must set
                // all its parameters again.
                paramBuf.writeHeader(SqlErrors.codeOf(IntMap.DEFAULT));
                RowDescriptor.encodeRowLayout(getStatementMetaData().dataColumns, paramBuf);
                for (int i = 0; i < paramSet.length; i++)
                    paramSet[i] = false;
            } else {
                // With no parameter buffer, a row with data gets the value 4 at the current
                // position and the length grows by one.
                if (batchDesc.hasBatchData()) {
                    int row = batchDesc.position();
                    batchDesc.setRowInt(row, 4);
                    batchDesc.setLength(row+1);
                }
            }
            // Each row moves the position on by 3 and adds one to batchCount, which executeBatch
            // sends as the row total; three addBatch calls send 3.
            batchDesc.setPosition(batchDesc.getPosition() + 3);
            batchCount++;
        }
    }

    public int[] executeBatch() throws java.sql.SQLException {
        int[] updateCountVector;
        synchronized (connection) {
            checkOpen();
            // With nothing queued, an empty array is returned and updateCount is left as it was.
            if (batchBuf == null)
                return new int[0];
            try {
            	// fastQuery is true only for kind 3, and the same flag goes both to the send and
            	// to decoding the counts.
            	boolean fastQuery = ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind) == 3;
                switch (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind)) {
                case 3:
                case 5:
                    int state =
                        batchBuf.executeBatch(this, 0,
                                              statementId, batchCount, fastQuery);
                    updateCountVector = batchDesc.readBatchCounts(state, fastQuery);
                    break;
                default:
                    throw SqlErrors.createCode(-22067);
                }
            } finally {
                // The batch buffer is freed even when sending or decoding throws, so a failed
                // batch cannot be sent again and must be rebuilt.
                connection.releaseBuffer(batchBuf);
                batchBuf = null;
            }

            /* Sum up the counts. A count of -2 makes the total -2. */
            updateCount = 0;
            // {1, 3, 0} totals 4 and {1, -2, 5} gives -2. Other negative counts add nothing, so
            // {-3, 2} totals 2.
            for (int i = 0; i < updateCountVector.length; i++) {
                if (updateCountVector[i] == -2) {
                    updateCount = -2;
                    break;
                } else if (updateCountVector[i] > 0)
                    updateCount += updateCountVector[i];
            }
            return updateCountVector;
        }
    }


    /****************************************************************
     *
     * JDBC-2 parameter setting methods
     *
     ****************************************************************/
    public void setArray(int i, java.sql.Array x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // The column's unsupported handler decides the outcome, and the flag is set only if
            // that handler returns normally.
            getStatementMetaData().dataColumns.getColumn(i-1).setArrayUnsupported();
            paramSet[i-1] = true;
        }
    }

    public void setBlob(int i, java.sql.Blob x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setBlob(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setCharacterStream(int i, java.io.Reader x, int l) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setCharacterStream(this, paramBuf, x, l);
            paramSet[i-1] = true;
        }
    }

    public java.sql.ResultSetMetaData getMetaData()
        throws java.sql.SQLException {
        // Returns result column metadata only for kind 1 and null for every other kind. It runs
        // without taking the connection's monitor.
        checkOpen();
        if (ResultSetMetaData.toJdbcType(getStatementMetaData().objectKind) != 1)
            return null;
        return getStatementMetaData();
    }

    public void setClob(int i, java.sql.Clob x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setClob(this, paramBuf, x);
            paramSet[i-1] = true;
        }
    }

    public void setDate(int i, java.sql.Date x, java.util.Calendar cal) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // Both offsets are subtracted from a copy of the caller's Date before encoding. For
            // example, a zone offset of 3600000 plus a DST offset of 3600000 moves the value back
            // by 7200000 ms, two hours.
            int tz = cal.get(cal.ZONE_OFFSET);
            int dstoffset = cal.get(cal.DST_OFFSET);
            java.sql.Date adjusted = new java.sql.Date(x.getTime() - tz - dstoffset);
            getStatementMetaData().dataColumns.getColumn(i-1).setDate(paramBuf, adjusted);
            paramSet[i-1] = true;
        }
    }

    public void setNull(int i, int sqlType, String sqlTypeName) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // Unlike the two-argument setNull, sqlType is passed to the column; sqlTypeName is not
            // used.
            getStatementMetaData().dataColumns.getColumn(i-1).setNullWithType(paramBuf, sqlType);
            paramSet[i-1] = true;
        }
    }

    public void setRef(int i, Ref x) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            getStatementMetaData().dataColumns.getColumn(i-1).setRefUnsupported();
            paramSet[i-1] = true;
        }
    }

    public void setTime(int i, java.sql.Time x, java.util.Calendar cal) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // Both offsets are subtracted from a copy of the caller's Time, in the same way as in
            // setDate with a Calendar.
            int tz = cal.get(cal.ZONE_OFFSET);
            int dstoffset = cal.get(cal.DST_OFFSET);
            java.sql.Time adjusted = new java.sql.Time(x.getTime() - tz - dstoffset);
            getStatementMetaData().dataColumns.getColumn(i-1).setTime(paramBuf, adjusted);
            paramSet[i-1] = true;
        }
    }

    public void setTimestamp(int i, java.sql.Timestamp x, java.util.Calendar cal) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter(i);
            // Both offsets are subtracted from a copy of the caller's Timestamp, in the same way
            // as in setDate with a Calendar.
            int tz = cal.get(cal.ZONE_OFFSET);
            int dstoffset = cal.get(cal.DST_OFFSET);
            java.sql.Timestamp adjusted = new java.sql.Timestamp(x.getTime() - tz - dstoffset);
            getStatementMetaData().dataColumns.getColumn(i-1).setTimestamp(this, paramBuf, adjusted);
            paramSet[i-1] = true;
        }
    }

    /**
     * Clears information about the current batch.
     */
    public void clearBatch()throws java.sql.SQLException {
        // Frees any pending batch buffer, and clearParameters then marks every parameter unset
        // while the encoded values stay in paramBuf.
        checkOpen();
        connection.releaseBuffer(batchBuf);
        batchBuf = null;
        clearParameters();
    }


    /****************************************************************
     *
     * Helper methods
     *
     ****************************************************************/

    /**
     * Throws if any existing parameter has not been set.
     */
    protected void releaseIdIfUnused() throws java.sql.SQLException {
        checkOpen();
        // The loop covers dataColumnCount and throws -22031 with the one-based index of the first
        // existing column whose flag is unset. If no setter has run, paramSet is null and the
        // first existing column fails; with zero parameters nothing is checked.
        int parameterCount = getStatementMetaData().dataColumnCount;
        for (int i = 0; i < parameterCount; i++) {
            if ((paramSet == null || !paramSet[i]) &&
                getStatementMetaData().dataColumns != null &&
                getStatementMetaData().dataColumns.getColumn(i) != null)
                throw SqlErrors.create(-22031, i+1);
        }
    }

    /**
     * Resets the server-side cursor state when <code>really</code> is set.
     */
    protected final void markRecompile(boolean really)
        throws java.sql.SQLException {

        // Only when really is true does this borrow the default buffer to set cursor state 1 for
        // statementId; false does nothing.
        if (really)
            {
                MimBuf buf = connection.acquireDefaultBuffer();
                try {
                    buf.setCursorState(statementId, 1);
                } finally {
                    // The buffer is returned even if setting the cursor state throws.
                    connection.releaseBuffer(buf);
                }
            }
    }

    protected final void releaseStatement() throws java.sql.SQLException {
    }

    private void prepareParameter(int i) throws java.sql.SQLException {
        /* Test for open/closed using super, to
         * avoid checking for insideProgramIdent.
         */
        super.checkOpen();
        // Same two checks as checkOpen, written against super so that this class's override is not
        // called.
        if (insideProgramIdent)
            throw SqlErrors.create(-22071, ErrorMessageTable.lookupMessage(stateCode));
        // Validating the index first keeps paramSet[i-1] and getColumn(i-1) in range for the
        // caller.
        getStatementMetaData().checkDataColumnIndex(i);
        if (paramBuf == null) {
            // Allocated once with 12 bytes more than paramBufSize. The header and row layout are
            // written before any value, and paramSet gets one flag per described parameter.
            paramBuf = new RowBuffer(connection, 1,
                              12 + paramBufSize, true);
            paramSet = new boolean[getStatementMetaData().dataColumnCount];
            paramBuf.clear();
            paramBuf.writeHeader(SqlErrors.codeOf(IntMap.DEFAULT));
            RowDescriptor.encodeRowLayout(getStatementMetaData().dataColumns, paramBuf);
        }
        // Clearing the flag before encoding means a setter that throws leaves this parameter
        // unset, even if it had a value before.
        paramSet[i-1] = false;
    }


    /****************************************************************
     *
     * JDBC-3 methods
     *
     ****************************************************************/

    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        checkOpen();
        // Each call wraps the statement metadata in a new ParameterMetaData.
        return new com.selnerio.jdbc.ParameterMetaData(getStatementMetaData());
    }

    public void setURL(int i, java.net.URL x) throws java.sql.SQLException {
        // setURL always throws, whatever index or value is given.
        throw SqlErrors.create(-22000, "SQL DATALINK type");
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
        throws java.sql.SQLException {
        // As with the other text-taking overloads, passing SQL is refused.
        throw SqlErrors.create(-22001, "PreparedStatement.executeUpdate");
    }
    
    public int executeUpdate(String sql, int[] columnIndexes)
        throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.executeUpdate");
    }
    
    public int executeUpdate(String sql, String[] columnNames)
        throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.executeUpdate");
    }
    
    public boolean execute(String sql, int autoGeneratedKeys)
        throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.execute");
    }
    
    public boolean execute(String sql, int[] columnIndexes)
        throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.execute");
    }
    public boolean execute(String sql, String[] columnNames)
        throws java.sql.SQLException {
        throw SqlErrors.create(-22001, "PreparedStatement.execute");
    }
        

    /****************************************************************
     *
     * SelnerioSQL extensions
     *
     ****************************************************************/

    public void setResultSetType(int resultSetType)
        throws java.sql.SQLException {

        // The type is validated first, then the change is accepted only if the type is unchanged
        // or both old and new are in the group 1003, -1009, -1010. For example, 1003 may become
        // -1010, while any move out of that group throws -22083 with the requested type.
        validateResultSetType(this, resultSetType);
        if (this.resultSetType == resultSetType ||
            ((this.resultSetType == 1003 ||
              this.resultSetType == -1009 ||
              this.resultSetType == -1010) &&
             (resultSetType == 1003 ||
              resultSetType == -1009 ||
              resultSetType == -1010)))
            this.resultSetType = resultSetType;
        else
            throw SqlErrors.create(-22083, String.valueOf(resultSetType));
    }


    /**
     * Obtain the result set descriptor for this statement.
     * @require requires nothing
     */
    public byte[] getNamingDescriptor() throws java.sql.SQLException {
        // The connection is marked as being in a transaction before the result descriptor bytes
        // are returned.
        connection.txActive = true;
        return resultDescriptor.getBytes();
    }
    
    public int getNamingDescriptorOffset() throws java.sql.SQLException {
        connection.txActive = true;
        return resultDescriptor.offset;
    }


    /**
     * Obtain the parameter descriptor for this statement.
     * @require requires nothing
     */
    public byte[] getParamDescriptor() throws java.sql.SQLException {
        // Every parameter must be set before the encoded parameter bytes are exposed, and the
        // transaction is marked active after that check passes.
        releaseIdIfUnused();
        connection.txActive = true;
        return paramBuf.getBytes();
    }
    
    public int getParamDescriptorOffset() throws java.sql.SQLException {
        connection.txActive = true;
        // Unlike getParamDescriptor, the offset is returned without checking that the parameters
        // are set.
        return paramBuf.offset;
    }


    /****************************************************************
     *
     * Local fields
     *
     ****************************************************************/

    /**
     * Buffer/descriptor holding parameter data for this query.
     * Used to produce ResultSet for describe commands.
     */
    protected RowBuffer paramBuf = null;
    
    /**
     * MessageBuffer holding values for batch paramBuf.
     * null if no calls have been made to addBatch().
     */
    protected MimBuf batchBuf = null;
    
    /**
     * Cursor of batchBuf holding the batch rows.
     */
    private RowBuffer batchDesc = null;
    
    /**
     * Size (number of rows) of current batch.
     */
    private int batchCount = 0;

    /**
     * Base size used when allocating the paramBuf buffer
     */
    private int paramBufSize = 0;
    
    /**
     * A vector holding information about whether the parameter with a
     * specific index has been set with a call
     * setXXX(). <i>paramSet[i-1]</i> == <b>true</b> means that the
     * <i>i</i>th parameter has been set.
     */
    private boolean[] paramSet;
}
