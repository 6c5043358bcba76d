package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;

public class PreparedStatement extends Statement implements java.sql.PreparedStatement {

    /**
     * Per-parameter flags; true once a setter has completed for that parameter. Cleared by
     * addBatch and clearParameters.
     */
    private boolean [] parameterSet;
    /**
     * Per-parameter status; 0 means no value for unicode and binary parameters, which
     * checkAllParametersSet rejects.
     */
    protected short [] parameterStatus;
    /**
     * True after any setter since the last addBatch or clear. executeBatch refuses to run while it
     * is set.
     */
    private boolean dirty = false;
    /**
     * Holds a BatchState while rows are being collected, otherwise null. Non-null keeps argBuffer
     * from being released by clearParameters.
     */
    private Object batchState = null;

    @Override
    protected final void executeAndProcess (char [] stmtChars, int sqlLength, boolean includeColumnMetas, int fetchSize)
        throws java.sql.SQLException {
        synchronized (connection) {
            // The finally block records statementId from resultMap even when sending or processing
            // throws, and only then drops the map.
            try {
                sendQuery (stmtChars, sqlLength, includeColumnMetas, fetchSize);
                // Column metadata is read from responseMap before processResponse runs.
                columnMetas = ResultSetMetaData.readAll(responseMap);
                processResponse ();
            } catch (java.sql.SQLException e) { throw e; } finally {
                // Take the statement id from the result map, then drop the map
                statementId=resultMap.getInt(3);
                resultMap = null;
            }
        } // synchronized
    }

    /**
     * Sends the text once to prepare it. The type category of the first column meta in the reply
     * decides which argument buffer is built; category 8 gets none, and unknown types throw.
     */
    PreparedStatement (Connection conn, char [] stmtChars, int sqlLength, int fetchSize, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        super(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
        stateCode = 212;

        sqlChars = stmtChars;
        this.sqlLength = sqlLength;

        // 0|fetchSize equals fetchSize.
        executeAndProcess (stmtChars, sqlLength, true, 0|fetchSize);

        //  Allocate space for variables
        switch (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type)) {
        case 1: // query
            {
                int rowLen = firstColumnMeta().getRowLength (1);
                // Each buffer sized from the row length gets 100 bytes of slack beyond it.
                argBuffer = connection.newMimBuf (rowLen+100).newReadRequest (rowLen);
                // Header slot 1 holds 3 + ceilDiv4(rowLen), plus 7 for buffered types.
                // allocateBuffer and prepareParameter write the same value.
                argBuffer.setInt (1, 3+DriverUtil.ceilDiv4(rowLen)+(isBufferedType()?7:0));
            }
            break;
        case 2:
            {
                argBuffer = connection.newMimBuf(firstColumnMeta().rowLength+100).newGetRequest(firstColumnMeta().rowLength);
            }
            break;
        case 3:
            argBuffer = connection.newMimBuf(firstColumnMeta().rowLength+100).newWriteRequest (firstColumnMeta().rowLength, firstColumnMeta().rowAlignedLength);
            break;
        case 4: // command
            {
                // Use a dummy argBuffer instead of 'null'
                argBuffer = new ColumnValueCodec(connection.newMimBuf (1), 1, false);
                // paramChars and charOffset let execute resend the statement text, its sqlLength
                // characters.
                paramChars = stmtChars;
                charOffset = sqlLength;
            }
            break;
        case 5: // update
            argBuffer = connection.newMimBuf(firstColumnMeta().rowLength+100).prepareBatch (firstColumnMeta().rowLength);
            break;
        case 7:
            argBuffer = connection.newMimBuf (550).newRequest ();
            break;
        case 8:
            break;
        default:
            if (firstColumnMeta().type > 0 && 
                    firstColumnMeta().type <= 126) {
                // Example: type 1 uses error text 93 and type 126 uses 218. Types outside 1..126
                // report the raw number.
                throw DriverUtil.createExceptionWithArg(-22054, ErrorTextLoader.getErrorText(firstColumnMeta().type-1+93));
            } else {
                throw DriverUtil.createExceptionWithArg(-22054, "Type " + firstColumnMeta().type);
            }
        }

        // Space for extra parameters if any, default value false (means not set).
        parameterSet = new boolean[firstColumnMeta().extraColumnCount];
        // One set flag and one status per parameter, indexed from 0 for parameter 1. All start
        // unset with status 0.
        parameterStatus = new short [firstColumnMeta().extraColumnCount];
    }

    @Override
    public void clearParameters () throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen ();
            // Clears every flag and status, so execute needs all parameters set again.
            for (int i=0;i<parameterSet.length;i++) {
                parameterSet[i] = false;
                parameterStatus[i] = 0;
            }
            dirty = false;
            // Do not release argBuffer if we have a batch!
            if (argBuffer != null && argBuffer.data != null && batchState == null) {
                // A released buffer is reallocated by the next setter or execute.
                argBuffer.releaseBuffer ();
            }
        } // synchronized
    }

    @Override
    public void close () throws java.sql.SQLException {
        synchronized (connection) {
            // The buffer is released before the arrays are dropped and before super.close runs.
            if (argBuffer != null && argBuffer.data != null) {
                argBuffer.releaseBuffer ();
            }
            argBuffer = null;
            parameterSet = null;
            parameterStatus = null;
            super.close ();
        } // synchronized
    }

    @Override
    public boolean execute (String sql) throws java.sql.SQLException {
        // Behaviour according to spec:
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.execute");
    }

    @Override
    public boolean execute () throws java.sql.SQLException {
        boolean result = false;
        synchronized (connection) {
            // A batch with rows not yet drained shares argBuffer with single execution, so
            // executing now is refused.
            if (batchState != null &&
                !((ReadBuffer)batchState).isDrained ()) {
                throw DriverUtil.createException (-22066);
            }
            checkOpen ();
            checkAllParametersSet ();
            clearStatement ();
            //
            switch (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type)) {
            case 1:
                {
                    if (argBuffer.data == null) {
                        allocateBuffer ();
                    }
                    // Compute the fetch size
                    int actualFetchSize = computeFetchSize ();

                    // Example: a computed fetch size of 100 with maxRows 20 requests 20 rows.
                    if (maxRows>0 && actualFetchSize > maxRows)
                        actualFetchSize = maxRows;
                    int parameterSize = firstColumnMeta().getBufferSize(actualFetchSize);
                    // Ensure that we have a buffer for this (parameter size/row data size might have changed)
                    int rowDataSize = firstColumnMeta().getRowLength(1);
                    //             Standard sized buffer    Small for this statement     Large for this client
                    int bufSize = Math.max(Math.max(2048,rowDataSize),parameterSize);
                    if (sendBuffer==null) {
                        sendBuffer = connection.newMimBuf(bufSize+100).
                            newReadRequest (parameterSize);
                    } else if ( sendBuffer.data == null ) {
                        sendBuffer.allocateBuffer ();
                    }
                    sendBuffer = sendBuffer.
                        newReadRequest (parameterSize);
                    // Copies the parameter row plus 7 bytes for buffered types, the same extra
                    // that header slot 1 accounts for.
                    sendBuffer.copyFromMap (4, argBuffer, 4, rowDataSize+(isBufferedType()?7:0));
                    //
                    currentResultSet = createResultSet(actualFetchSize,sendBuffer, sendBuffer);
                    result = true;
                    updateCount = 0;
                }
                break;
                
            case 5:
                {
                    byte [] alternate;
                    // alternate keeps the caller's parameter data. The execute runs on a copy, and
                    // the finally block releases the copy and puts the original back, so the
                    // parameters stay set for the next execute. If there was no data, the freshly
                    // allocated buffer is released and data is null again.
                    alternate = argBuffer.data;
                    if (argBuffer.data == null) {
                        allocateBuffer ();
                    } else {
                        // Execute from a copy of the parameter data; the original is put back afterwards
                        argBuffer.data = connection.protocol.takeBytes(argBuffer.capacity);
                        System.arraycopy(alternate,0,argBuffer.data,0,argBuffer.capacity);
                    }

                    try {
                        updateCount = 0;
                        int response = argBuffer.executeBatch (this, argBuffer,
                                                          connection.supportsExtendedTypes()?1:0,
                                                          statementId,
                                                          1);
                        // Only response 1 carries an update count; any other response leaves
                        // updateCount at 0.
                        if (response == 1) {
                            updateCount = argBuffer.getUpdateCount ();
                        }
                    } finally {
                        argBuffer.releaseBuffer ();
                        argBuffer.data = alternate;
                    }
                }
                break;

            case 4:
                {
                    // Commands resend the original text, since charOffset is the statement length,
                    // and ask for no column metadata.
                    executeAndProcess (paramChars, charOffset, false, 0);
                }
                break;

            default:
                result = executeCommand ();
                break;
            }
        } // synchronized
        return result;
    }

    @Override
    public java.sql.ResultSet executeQuery (String sql) throws java.sql.SQLException {
        // Behaviour according to spec:
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.executeQuery");
    }

    @Override
    public java.sql.ResultSet executeQuery () throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen ();
            // Only a query (category 1) may return a result set.
            if (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type) != 1) {
                throw DriverUtil.createException (-22004);
            } else {
                execute ();
                return currentResultSet;
            }
        } // synchronized

    }

    @Override
    public int executeUpdate (String sql) throws java.sql.SQLException {
        // Behaviour according to spec:
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.executeUpdate");
    }

    @Override
    public int executeUpdate () throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen ();
            // A query cannot be run through executeUpdate.
            if (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type) == 1) {
                throw DriverUtil.createException (-22003);
            } else {
                execute ();
                return updateCount;
            }
        } // synchronized
    }

    @Override
    public void setAsciiStream (int index, InputStream binaryStream, int lengthBytes) 
        throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setBinaryStream (this, argBuffer, binaryStream, lengthBytes);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setBigDecimal (int index, BigDecimal x)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setBigDecimal (argBuffer, x);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setBinaryStream (int index, InputStream binaryStream, int lengthBytes) 
        throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setAsciiStream (this, argBuffer, binaryStream, lengthBytes);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setBoolean (int index, boolean value) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setBoolean (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setByte (int index, byte value) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setByte (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setBytes (int index, byte value[]) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setBytes (this, argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setDate (int index, java.sql.Date date) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setDate (argBuffer, date);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setDouble (int index, double value) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setDouble (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setFloat (int index, float value) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setFloat (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setInt (int index, int value) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setInt (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setLong (int index, long value) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setLong (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setNull (int index, int sqlType) throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setNull (argBuffer);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setObject (int index, Object x) throws java.sql.SQLException {
        synchronized (connection) {

            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setObject (this, argBuffer, x);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setObject (int index, Object x, int targetSqlType)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setObjectVariant (this, argBuffer, x);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setObject (int index, Object x, int targetSqlType, int  scale)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setObjectWrapper (this, argBuffer, x);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setShort (int index, short value)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setShort (argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setString (int index, String value)  throws java.sql.SQLException {
        synchronized (connection) {
            // Checks open itself so the error names stateCode and, when lastStatus is positive,
            // the reason. Otherwise the second argument is empty.
            if (!open) {
                throw DriverUtil.createExceptionWithTwoArgs (-22088,
                                                     ErrorTextLoader.getErrorText(stateCode),
                                                     lastStatus>0?"because " + ErrorTextLoader.getErrorText(lastStatus):""
                                                     );
            }
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setString (this, argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setTime (int index, java.sql.Time time)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setTime (argBuffer, time);
            parameterSet[index-1] = true;
        }
    }

    @Override
    public void setTimestamp (int index, java.sql.Timestamp timestamp)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setTimestamp (argBuffer, timestamp);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setUnicodeStream (int index, InputStream unicodeStream, int lengthBytes)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setUnicodeStream (this, argBuffer, unicodeStream, lengthBytes);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void leaveProgramIdent (boolean check) throws java.sql.SQLException {
        // With check false, the current result and the statement are closed with status 293
        // instead of going through the superclass.
        if ( check ) {
            super.leaveProgramIdent (check);
        } else {
            closeCurrentResult (293);
            closeWithStatus (293);
        }
    }

    @Override
    protected final void checkOpen () throws java.sql.SQLException {
        super.checkOpen ();
        // Besides the superclass checks, every use is refused while inProgramIdent.
        if (inProgramIdent) {
            throw DriverUtil.createExceptionWithArg (-22071,
                                             ErrorTextLoader.getErrorText(stateCode));
        }
    }

    /**
     * Always throws an {@code SQLException}, because use of the
     * {@code addBatch(String)} method with a {@code PreparedStatement} object
     * is not allowed.
     * 
     * @param sql The SQL statement to add to this {@code PreparedStatement}.
     * @throws SQLException always
     */
    @Override
    public void addBatch (String sql) throws java.sql.SQLException {
        // Behaviour according to spec:
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.addBatch");
    }


    /**
     * Appends the current parameter row to the batch held inside argBuffer. The batch fills
     * forwards when done is set and backwards from the end of the buffer otherwise, with position
     * stepping by paddedSize. The values stay where the setters wrote them; only the flags are
     * reset.
     */
    protected final void clearResults () throws java.sql.SQLException {

        checkAllParametersSet ();
    
        if (argBuffer.data == null) {
            allocateBuffer ();
        }
        if (batchState==null) {
            batchState = new ReadBuffer(argBuffer, firstColumnMeta().rowLength, false);
        }
        dirty = false;
            
        ReadBuffer ams = (ReadBuffer)batchState;
        // pending now counts the row being added, so actualUsage covers every row so far. For
        // paddedSize 16 and a third row, actualUsage is 48 and the first bound is 64, which leaves
        // room for one more row.
        ams.pending++;
        int actualUsage = ams.pending*ams.paddedSize;
        // The second bound grows with pending by a per-row header size that depends on
        // large-object and extended-type support. The buffer must hold the larger of the two
        // bounds.
        int requiredLength =
            Math.max(actualUsage+ams.paddedSize,
                     DriverUtil.times4(2*(ams.pending+1)+(ams.owner.connection.supportsLargeObjects()?2:0)*(ams.pending+1)+(ams.owner.connection.supportsExtendedTypes()?1:0)*(ams.pending+1)));
        // A backward-filling batch at position 0 has no room below its newest row, so it is grown
        // even when the length check passes.
        if (!ams.owner.isAvailable(requiredLength) ||
            (!ams.done && ams.position == 0) ) {
            // Grows to ten times the requirement plus a fixed tail, so the following rows do not
            // each force another growth.
            int grown = requiredLength*10+DriverUtil.times4(3);
            if (ams.done) {
                ams.owner.grow(grown);
            } else {
                // Grow the buffer and move the batch entries to its end
                ams.owner.growTo(grown,grown-actualUsage-DriverUtil.times4(3));
                ams.position = grown-actualUsage-DriverUtil.times4(3);
                ams.limit = ams.position+actualUsage-ams.paddedSize;
            }
        }
        // Header values are 3 plus ceilDiv4 of the byte lengths; the same form is used for the
        // single-row length in header slot 1.
        ams.owner.setHeader(3+DriverUtil.ceilDiv4(actualUsage), 3, 3+DriverUtil.ceilDiv4(requiredLength));
        // Steps position to the slot the next row's setters write into: upwards when filling
        // forwards, downwards otherwise. prepareParameter reads this position.
        if (ams.done) {
            ams.position = ams.position + ams.paddedSize;
        } else {
            ams.position = ams.position - ams.paddedSize;
        }
        // Reset the parameter flags; the values stay in the buffer
        for (int i=0;i<parameterSet.length;i++) {
            parameterSet[i] = false;
            parameterStatus[i] = 0;
        }
    }
    
    /**
     * Adds the current set of parameters to this {@code PreparedStatement}
     * object's batch of commands.
     * 
     * @throws java.sql.SQLException if this statement is closed or
     * can't be batched.
     */
    @Override
    public void addBatch () throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen ();
            // Only category 5 statements can be batched. Any other gets a BatchUpdateException
            // with no counts.
            if (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type) != 5) {
                throw DriverUtil.toBatchUpdateException (DriverUtil.createException (-22067),new int [0]);
            }
            // Move the data from the argument buffer.
            clearResults ();
        } // synchronized
    }

    @Override
    public int[] executeBatch () throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen ();
            // With no rows added, or all rows already drained, nothing is sent and an empty array
            // is returned.
            if (batchState == null ||
                ((ReadBuffer)batchState).isDrained ()) {
                return (new int[0]);
            }
            // A setter ran after the last addBatch, and that row is not counted in pending, so the
            // batch is refused rather than sent without it.
            if (dirty) {
                // Parameters were set after the last addBatch
                throw DriverUtil.createException (-22065);
            }
            int batchCount = ((ReadBuffer)batchState).pending;
            // When filling backwards, position already sits one slot below the newest row.
            // position+paddedSize is therefore where the newest row starts, and the range covers
            // pending rows upwards from there.
            if (!((ReadBuffer)batchState).done) {
                // Reset the map entry
                int len = ((ReadBuffer)batchState).position+((ReadBuffer)batchState).paddedSize;
                ((ReadBuffer)batchState).owner.copyRangeFromMap (12,
                                                        ((ReadBuffer)batchState).owner,
                                                        len+12,
                                                        (((ReadBuffer)batchState).pending*((ReadBuffer)batchState).paddedSize));
            }
            int[] result;
            try {
                switch (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type)) {
                case 3:
                    {
                        PreparedStatement ps = this;
                        checkOpen ();
                        int nof_parameters = ps.firstColumnMeta().extraColumnCount;
                        // Every parameter is checked before any row is sent, so a rejected
                        // statement sends nothing.
                        for (int i=0;i<nof_parameters;i++) {
                            if (ps.firstColumnMeta().extraColumns[i].isUnicode() || ps.firstColumnMeta().extraColumns[i].isBinary()) {
                                // Parameter values were already sent, can't perform pipelined execution
                                throw DriverUtil.createException(-22069);
                            }
                        }
                        
                        argBuffer.executeBatchUpdate (this, argBuffer,
                                     0,
                                     statementId,
                                     batchCount);
                        // 
                        result = new int [batchCount];
                        for (int j=0;j<batchCount;j++) {
                            result[j] = Statement.SUCCESS_NO_INFO;
                        }
                    }
                    break;
                case 5:
                    {
                        int response = argBuffer.executeBatch (this, argBuffer, 0, statementId, batchCount);
                        result = argBuffer.getUpdateCounts (response);

                    }
                    break;
                default:
                    throw DriverUtil.createException (-22046);
                }
            } finally {
                // The batch and its buffer are discarded even when execution throws. After a
                // failure the rows must be added again with addBatch.
                batchState = null;
                argBuffer.releaseBuffer ();
            }
            // Accumulate the rows affected as the update count; unknown if any
            // command reports SUCCESS_NO_INFO.
            updateCount = 0;
            // Example: counts {2, 0, 3} give updateCount 5; {2, SUCCESS_NO_INFO, 3} give
            // SUCCESS_NO_INFO.
            for (int i=0;i<result.length;i++) {
                if (result[i] == Statement.SUCCESS_NO_INFO) {
                    updateCount = Statement.SUCCESS_NO_INFO;
                    break;
                } else if (result [i] > 0) {
                    // Other zero or negative values are discarded
                    updateCount = updateCount+result [i];
                }
            }
            return result;
        } // synchronized
    }
    
    @Override
    public void setArray (int index, java.sql.Array array)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setUnsupported ();
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setBlob (int index, java.sql.Blob value)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setBlob (this, argBuffer, value);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setCharacterStream (int index, Reader reader, int lengthChars) 
        throws java.sql.SQLException {
        synchronized (connection) {
            
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setCharacterStream (this, argBuffer, reader, lengthChars);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData () throws java.sql.SQLException {
        checkOpen ();
        // Statements that are not queries have no result columns, so null is returned.
        if (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type) != 1) {
            return null;
        } else {
            return firstColumnMeta();
        }
    }

    @Override
    public void setClob (int index, java.sql.Clob clob)  throws java.sql.SQLException {
        synchronized (connection) {

            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setClob (this, argBuffer, clob);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setDate (int index, java.sql.Date date, java.util.Calendar calendar)
        throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setDate (argBuffer, date, calendar);
            parameterSet[index-1] = true;
        }
    }

    @Override
    public void setNull (int index, int sqltype, String typename) 
        throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setNullOfType (argBuffer, sqltype);
            parameterSet[index-1] = true;
        } // synchronized
    }
        
    @Override
    public void setRef (int index, java.sql.Ref ref)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setArray ();
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setTime (int index, java.sql.Time time, java.util.Calendar calendar) 
        throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setTime (argBuffer, time, calendar);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void setTimestamp (int index, java.sql.Timestamp value, java.util.Calendar calendar)  throws java.sql.SQLException {
        synchronized (connection) {
            prepareParameter (index);
            firstColumnMeta().extraColumns[index-1].setTimestamp (argBuffer, value, calendar);
            parameterSet[index-1] = true;
        } // synchronized
    }

    @Override
    public void clearBatch () throws java.sql.SQLException {
        checkOpen ();
        dirty = false;
        // Resets the batch to empty. A forward batch, or one with paddedSize 0, restarts at 0; the
        // zero check keeps the division below from dividing by zero. Otherwise limit is the
        // highest whole slot that leaves one row plus 12 bytes free. Example: remaining 1000 and
        // paddedSize 16 give (1000-16-12)/16 = 60, so limit is 960.
        if (batchState!=null) {
            ((ReadBuffer)batchState).pending = 0;
            // Reset the base index of the buffer
            if (((ReadBuffer)batchState).done || ((ReadBuffer)batchState).paddedSize==0) {
                ((ReadBuffer)batchState).limit = 0;
            } else {
                ((ReadBuffer)batchState).limit = (((ReadBuffer)batchState).owner.remaining()-((ReadBuffer)batchState).paddedSize-12)/((ReadBuffer)batchState).paddedSize*((ReadBuffer)batchState).paddedSize ;
            }
            ((ReadBuffer)batchState).position = ((ReadBuffer)batchState).limit;
        }
        // batchState is still non-null here, so clearParameters keeps argBuffer.
        clearParameters ();
    }

    /*
    * Support functions
    */
    
    private void checkAllParametersSet () throws java.sql.SQLException {
        checkOpen ();
        int nof_parameters = firstColumnMeta().extraColumnCount;
        for (int i=0;i<nof_parameters;i++) {
            // Unicode parameters are exempt from the set flag, but, like binary ones, they need a
            // nonzero status. Both errors carry the 1-based index, so array slot 0 reports 1.
            if (!parameterSet[i] && !firstColumnMeta().extraColumns[i].isUnicode()) {
                throw DriverUtil.createExceptionWithLong (-22031, (long)(i+1));
            }
            if (parameterStatus[i]== 0 && (firstColumnMeta().extraColumns[i].isUnicode() || firstColumnMeta().extraColumns[i].isBinary())) {
                throw DriverUtil.createExceptionWithLong (-22051, (long)(i+1));
            }
        }
    }
    
    /**
     * Rebuilds argBuffer in place after its data was released, mirroring the constructor for
     * categories 1, 2, 3, 5 and 7. Any other category throws, including commands, which keep their
     * dummy buffer.
     */
    private void allocateBuffer () throws java.sql.SQLException {
        argBuffer.allocateBuffer ();

        switch (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type)) {
        case 1:
            {
                int rowLen = firstColumnMeta().getRowLength (1);
                argBuffer = argBuffer.newReadRequest (rowLen);
                argBuffer.setInt (1, 3+DriverUtil.ceilDiv4(rowLen)+(isBufferedType()?7:0));
            }
            break;
        case 2:
            {
                argBuffer = argBuffer.newGetRequest(firstColumnMeta().rowLength);
            }
            break;
        case 3:
            argBuffer = argBuffer.newWriteRequest (firstColumnMeta().rowLength, firstColumnMeta().rowAlignedLength);
            break;
        case 5:
            argBuffer = argBuffer.prepareBatch (firstColumnMeta().rowLength);
            break;
        case 7:
            argBuffer = argBuffer.newRequest ();
            break;
        default:
            throw DriverUtil.createException(-22046);
        }
    }
    
    private void prepareParameter (int index) throws java.sql.SQLException {
        // Same checks as checkOpen, so setters fail when closed or while inProgramIdent.
        super.checkOpen ();
        if (inProgramIdent) {
            throw DriverUtil.createExceptionWithArg (-22071,
                                             ErrorTextLoader.getErrorText(stateCode));
        }
        // The index is validated before it is used as index-1 in the arrays.
        firstColumnMeta().checkExtraColumnIndex (index);
        
        // Every category that accepts parameters has an argBuffer from the constructor.
        assert argBuffer != null;
        if (argBuffer.data == null) {
            allocateBuffer ();
        }
        // Set parameter length
        int rowDataSize = firstColumnMeta().getRowLength (1);
        // Rewrites the row length in header slot 1 on every setter, so a buffer reallocated by
        // allocateBuffer carries it too.
        argBuffer.setInt(1, 3+DriverUtil.ceilDiv4(rowDataSize)+(isBufferedType()?7:0));
        if (batchState==null) {
            // No batch: write at the start of the row
            argBuffer.seekAbsolute(DriverUtil.times4(IntMap.tailLength)+(isBufferedType()?7:0));
        } else {
            // With batches write at the current batch position
            argBuffer.seekAbsolute(DriverUtil.times4(IntMap.tailLength)+((ReadBuffer)batchState).position);
        }
        
        dirty = true;
        // The flag stays false until the setter completes. If the setter throws, the parameter
        // counts as unset and execute rejects it.
        parameterSet[index-1] = false;
    }
    
    /**
     * Releases the statement and drops the current result set.
     * @throws java.sql.SQLException
     */
    @Override
    protected final void releaseResources(boolean skipServerCall) throws java.sql.SQLException {

        if (skipServerCall)
        {
            connection.queueStatementClose(statementId);
        }
        // The current result set is dropped whether or not skipServerCall is set.
        currentResultSet = null;
    }
    
    /**
     * Nothing to reset.
     * @throws java.sql.SQLException
     */
    @Override
    protected final void resetState() throws java.sql.SQLException {
        
    }
    
    /**
     * Retrieves the number, types and properties of this PreparedStatement 
     * object's parameters.
     *
     * @return a ParameterMetaData object that contains information about the number, 
     *         types and properties for each parameter marker of this PreparedStatement 
     *         object.
     * @throws java.sql.SQLException
     */
    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        checkOpen ();
        return (new ParameterMetaData (firstColumnMeta()));
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x the java.net.URL object to set
     * @throws java.sql.SQLException always
     */
    @Override
    public void setURL(int parameterIndex, java.net.URL x) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "SQL DATALINK type");
    }
    
    /**
     * Not allowed on a {@code PreparedStatement}; always throws an {@code SQLException}.
     *
     * @param sql an SQL statement
     * @param autoGeneratedKeys a flag indicating whether auto-generated keys should be 
     * returned
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.executeUpdate");
    }
    
    /**
     * Not allowed on a {@code PreparedStatement}; always throws an {@code SQLException}.
     *
     * @param sql an SQL statement
     * @param columnIndexes an array of column indexes indicating the columns with auto-generated 
     * keys that should be returned from the inserted row
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.executeUpdate");
    }
    
    /**
     * Not allowed on a {@code PreparedStatement}; always throws an {@code SQLException}.
     *
     * @param sql an SQL statement
     * @param columnNames an array of the names of the columns in the inserted 
     * row that should be returned from the inserted row
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public int executeUpdate(String sql, String[] columnNames) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.executeUpdate");
    }
    
    /**
     * Not allowed on a {@code PreparedStatement}; always throws an {@code SQLException}.
     *
     * @param sql any SQL statement
     * @param autoGeneratedKeys a constant indicating whether auto-generated keys should 
     * be made available for retrieval
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.execute");
    }
    
    /**
     * Not allowed on a {@code PreparedStatement}; always throws an {@code SQLException}.
     *
     * @param sql any SQL statement
     * @param columnIndexes an array of the indexes of the columns in the inserted 
     * row that should be returned from the inserted row
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public boolean execute(String sql, int[] columnIndexes) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.execute");
    }
    
    /**
     * Not allowed on a {@code PreparedStatement}; always throws an {@code SQLException}.
     *
     * @param sql any SQL statement
     * @param columnNames an array of the names of the columns in the inserted 
     * row that should be returned from the inserted row
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public boolean execute(String sql, String[] columnNames) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22001,
                                         "PreparedStatement.execute");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param iface a Class defining an interface.
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public boolean isWrapperFor(Class iface) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "wrapper interface");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param iface a Class defining an interface
     * @return never returns normally
     * @throws java.sql.SQLException always
     */
    @Override
    public Object unwrap(Class iface) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "wrapper interface");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     * 
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x the parameter value
     * @throws java.sql.SQLException always
     */
    @Override
    public void setRowId(int parameterIndex, RowId x) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "rowid");
    }
    
    /**
     * Sets the designated parameter to the given String object.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param value the parameter value
     * @throws java.sql.SQLException
     */
    @Override
    public void setNString(int parameterIndex, String value) throws java.sql.SQLException {
        setString(parameterIndex, value);
    }
    
    /**
     * Sets the designated parameter to a Reader object.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param value the parameter value
     * @param length the number of characters in the parameter data.
     * @throws java.sql.SQLException 
     */
    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws java.sql.SQLException {
        setCharacterStream(parameterIndex, value, length);
    }
    
    /**
     * Sets the designated parameter to a java.sql.NClob object.
     *
     * @param parameterIndex of the first parameter is 1, the second is 2, ...
     * @param x the parameter value
     * @throws java.sql.SQLException
     */
    @Override
    public void setNClob(int parameterIndex, NClob x) throws java.sql.SQLException {
        setClob(parameterIndex, x);
    }
    
    /**
     * Sets the designated parameter to a Reader object.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param reader the parameter value
     * @param length the number of characters in the parameter data.
     * @throws java.sql.SQLException
     */
    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws java.sql.SQLException {
        setCharacterStream(parameterIndex, reader, (int) length);
    }
    
    /**
     * Sets the designated parameter to a InputStream object.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param inputStream the parameter value
     * @param length the number of bytes in the parameter data
     * @throws java.sql.SQLException
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws java.sql.SQLException {
        setBinaryStream(parameterIndex, inputStream, (int) length);
    }
    
    /**
     * Sets the designated parameter to a Reader object.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param reader the parameter value
     * @param length the number of characters in the parameter data
     * @throws java.sql.SQLException
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws java.sql.SQLException {
        setClob(parameterIndex, reader, length);
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     * 
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param xmlObject a SQLXML object that maps an SQL XML value
     * @throws java.sql.SQLException always
     */
    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "SQLXML datatype");
    }
    
    /**
     * Sets the designated parameter to a Reader object.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param value the parameter value
     * @throws java.sql.SQLException
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws java.sql.SQLException {
        setCharacterStream(parameterIndex, value);
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x the Java input stream that contains the ASCII parameter value
     * @throws java.sql.SQLException always
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x the java input stream that contains the ASCII parameter value
     * @param length the number of bytes in the stream
     * @throws java.sql.SQLException always
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
   
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x the java input stream that contains the binary parameter value
     * @throws java.sql.SQLException always
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
   
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x the java input stream that contains the binary parameter value
     * @param length the number of bytes in the stream
     * @throws java.sql.SQLException always
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param reader the java reader which contains the UNICODE data
     * @throws java.sql.SQLException always
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
   
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param reader the java reader which contains the UNICODE data
     * @param length the number of characters in the stream
     * @throws java.sql.SQLException always
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
   
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2...
     * @param reader the java reader which contains the UNICODE data
     * @throws java.sql.SQLException always
     */
    @Override
    public void setClob(int parameterIndex, Reader reader) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param inputStream an object that contains the data to set the parameter value to
     * @throws java.sql.SQLException always
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
    
    /**
     * Not supported; always throws an {@code SQLException}.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param reader java.io.Reader object that contains the UNICODE data used as 
     * the designated parameter
     * @throws java.sql.SQLException always
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader) throws java.sql.SQLException {
        throw DriverUtil.createExceptionWithArg (-22000, "");
    }
    
    /**
     * Changes the type of the ResultSet created by this statement. Only changes
     * between the types 1003 (forward only), -1009 and -1010 are allowed.
     *
     * @param resultSetType the new result set type
     * @throws java.sql.SQLException if the change is not allowed
     */
    @Override
    public void setResultSetType(int resultSetType) throws java.sql.SQLException {
        checkResultSetType(this,resultSetType);
        // The type may change only when both old and new types are TYPE_FORWARD_ONLY, -1009 or
        // -1010; setting the same type always passes. Example: FORWARD_ONLY to -1009 is allowed,
        // while -1009 to TYPE_SCROLL_INSENSITIVE throws.
        if (this.resultSetType != resultSetType && 
                 ((this.resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY &&
                   this.resultSetType != ResultSet.TYPE_BUFFERED_FORWARD_ONLY &&
                   this.resultSetType != ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) ||
                  (resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY &&
                   resultSetType != ResultSet.TYPE_BUFFERED_FORWARD_ONLY &&
                   resultSetType != ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY))) {
            throw DriverUtil.createExceptionWithArg (-22083,
                                String.valueOf(resultSetType));
        }
        this.resultSetType = resultSetType;
    }
    
    public byte [] getNamingDescriptor () throws java.sql.SQLException {
        // Marks a transaction in progress and returns the response map's own array, to be read
        // from getNamingDescriptorOffset.
        connection.txInProgress = true;
        return responseMap.data;
    }
    
    public int getNamingDescriptorOffset () throws java.sql.SQLException {
        connection.txInProgress = true;
        return responseMap.baseOffset;
    }
    
    public byte [] getParamDescriptor () throws java.sql.SQLException {
        // All parameters must be set, and the buffer allocated, before the array is handed out.
        // Like the naming descriptor, this marks a transaction in progress.
        checkAllParametersSet ();
        if (argBuffer.data == null) {
            allocateBuffer ();
        }
        connection.txInProgress = true;
        return argBuffer.data;
    }
    
    public int getParamDescriptorOffset () throws java.sql.SQLException {
        // Marks a transaction in progress, then returns the base offset of argBuffer's data.
        connection.txInProgress = true;
        return argBuffer.baseOffset;
    }
}
