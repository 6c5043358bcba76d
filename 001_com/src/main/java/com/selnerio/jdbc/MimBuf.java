/*
 * Builds requests for a database wire protocol in a pooled byte array, sends them through the
 * owning Connection, and reads each reply back through the same views that wrote the request. Each
 * operation lays IntMap views (at a start row) or ColumnValueCodec views over data, fills numbered
 * rows, and calls sendRequest with the request's byte length and a function code. It then reads
 * the status from row 1 and passes it to handleStatus or handleServerError. Several fetch and
 * execute methods treat reply code -19053 as "did not fit": they grow the array with resize,
 * rebuild their views and, in the looping methods, send again. Arrays come from and go back to the
 * pool of connection.protocol through takeBytes and offerBytes, and ensureCapacity can park the
 * pooled array in spareBuffer until executeStatement restores it.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Buffer used to build Selnerio protocol requests and to read the replies.
 * Every MimBuf instance holds a byte buffer obtained from the connection's transport.
 */
public class MimBuf implements Cloneable {

    /**
     * Byte buffer which contains all Selnerio protocol for the MimBuf instance
     */
    byte[] data;

    /**
     * A second buffer which may be used as a temporary buffer
     */
    byte[] spareBuffer;

    /**
     * Size of buffer in bytes
     */
    int capacity;

    /**
     * True if integers are written and read big-endian (the byte order of the connect reply)
     */
    boolean bigEndian;

    /**
     * Connection to which this MimBuf belongs
     */
    Connection connection;

    /**
     * Twelve zero bytes; writeLobBytes sends them as the 12-byte head when a write starts at
     * position 0 and the caller has no head yet.
     */
    private static byte zeroBlock[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0
    };


    /**
     * The array is taken from the connection's pool at the requested capacity, and the capacity
     * and byte order are recorded beside it.
     */
    MimBuf(Connection connection, int capacity, boolean bigEndian) {
        data = connection.protocol.takeBytes(capacity);
        this.capacity = capacity;
        this.connection = connection;
        this.bigEndian = bigEndian;
    }

    /**
     * Shares the source's data array instead of copying it, so writes, resizes and releases
     * through either object reach the same bytes; spareBuffer is not carried over.
     */
    MimBuf(MimBuf source) {
        data = source.data;
        capacity = source.capacity;
        connection = source.connection;
        bigEndian = source.bigEndian;
    }
    
    /**
     * data is cleared only when the pool accepts the array; if offerBytes returns false this
     * object keeps its reference. After a release that succeeds, allocateBuffer must run before
     * any view or request touches data.
     */
    final void releaseBuffer() {
        if (connection.protocol.offerBytes(data))
            data = null;
    }

    /**
     * Replaces data with a new pooled array of the recorded capacity; whatever array data held
     * before is not offered back here.
     */
    final void allocateBuffer() {
        data = connection.protocol.takeBytes(capacity);
    }

    
    /**
     * Later pool calls and requests made by this buffer go through the new connection.
     */
    final void setConnection(Connection connection) {
        this.connection = connection;
    }

    final void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /**
     * Copies only the bytes that fit, then returns the old array to the pool. Shrinking from 1000
     * bytes to 400 keeps bytes 0 to 399; growing from 400 to 1000 keeps all 400 bytes. Views built
     * before the call were built against the old array, so callers build new ones afterwards.
     */
    final void resize(int newBufferSize) {
        byte[] newBuf = connection.protocol.takeBytes(newBufferSize);
        int size = Math.min(data.length, newBufferSize);
        System.arraycopy(data, 0, newBuf, 0, size);
        connection.protocol.offerBytes(data);
        data = newBuf;
        capacity = newBufferSize;
    }
    
    /**
     * The comparison is strict, so a request equal to data.length counts as not fitting, and
     * callers then resize to that same length.
     */
    final boolean hasCapacity(int requested) {
        if (requested < data.length)
            return true;
        return false;
    }


    final Connection getConnection() {
        return connection;
    }

    /**
     * Builds the connect request in a map at row 1, forced to big-endian whatever this buffer's
     * order is. Row 5 selects between two login forms, and the bad flag also decides how the
     * upper-cased name is encoded. The map is returned so that the caller can read the reply
     * fields.
     */
    final IntMap authenticate(int userId, String authentication, boolean bad) throws SQLException {
        IntMap req = intMap(1);
        req.bigEndian = true;
        req.setInt(4, 25);
        if(bad)
            req.setInt(5, 68);
        else
            req.setInt(5, 55);
        // The letter is taken from the literal "b", not from ver, so top becomes 'B' (66) whenever
        // ver is non-empty, rm becomes 1, falls inside 0..14 and is incremented to 2.
        String ver = "3.35b(19427) ";
        char top = '\0';
        if(ver.length() > 0)
            top = Character.toUpperCase("b".charAt(0));
        int rm = top - 65;
        if(rm < 0 || rm >= 15)
            rm = 0;
        else
            rm++;
        // Math.min(35, 127) is 35, and shifted left by 4 it is 560 (0x230), so with rm = 2 row 6
        // holds 0x40001800 + 0x230 + 2 = 0x40001A32.
        req.setInt(6, 0x40001800 + (Math.min(35, 127) << 4) + rm);
        req.setInt(9, 1);
        // In the first form, row 11 is zeroed and the name is written as an nchar string from row
        // 12; in the other form it is written as a plain string from row 11. In both, row 10 takes
        // the value the write call returns.
        if(bad)
        {
            req.setInt(11, 0);
            req.seekToRow(12);
            req.setInt(10, req.writeNcharString(authentication.toUpperCase()));
        } else
        {
            req.seekToRow(11);
            req.setInt(10, req.writeString(authentication.toUpperCase()));
        }
        // The write position after the string is the request length; the request goes out with
        // function code -32, and no status is checked here.
        int size = req.getPosition();
        connection.sendRequest(this, null, size, -32);
        return req;
    }

    /**
     * The head map at row 6 carries the caller's ids, and the body map at row 9 carries flags, the
     * name, the masked password and the full name. Servers before version 65 get the name as a
     * plain string and function code 0x5f; later servers get an nchar string and 0x7f. The
     * returned map is a fresh view at row 3 for reading the reply.
     */
    final IntMap createUser(int user, int newUserSize, int newUserID, int newUserPrivilege, int start, String newUser, String newPassword, String newUserFullName)
            throws SQLException {
        IntMap headIntMap = intMap(6);
        IntMap bodyIntMap = intMap(9);
        headIntMap.setInt(1, user); // UserId
        headIntMap.setInt(2, newUserSize); 
        headIntMap.setInt(3, newUserID); 
        String upperUpperUser = newUser.toUpperCase();
        // The upper-cased name is padded or cut to 18 characters so that it can act as the 18-byte
        // mask key for xorKeys.
        byte[] text = DriverUtil.toAsciiBytes(DriverUtil.fixedLength(upperUpperUser, 18));

        byte[] passwd;
        try {
            // Error -22052 from the ASCII conversion of the password is reported to the caller as
            // -14006; any other error passes through unchanged.
            passwd = DriverUtil.toAsciiBytes(DriverUtil.fixedLength(newPassword, 18));
        } catch (SQLException ex) {
            if (ex.getErrorCode() == -22052)
                throw DriverUtil.createException(-14006);
            else
                throw ex;
        }

        xorKeys(passwd, text);
        
        // Newer servers get one extra flag row (row 10), which moves the start of the variable
        // data from row 10 to row 11.
        int offset = 9;
        if (connection.isVersionAbove65()) {
            bodyIntMap.setInt(10, 1);
            offset++;
        }
        
        bodyIntMap.setInt(5, 0);
        bodyIntMap.setInt(4, 1);
        bodyIntMap.setInt(6, start);

        int bodySize = offset + 1;
        bodyIntMap.seekToRow(bodySize);
        if (connection.getServerVersion() < 65)
            bodyIntMap.setInt(7, bodyIntMap.writeString(upperUpperUser));
        else
            bodyIntMap.setInt(7, bodyIntMap.writeNcharString(upperUpperUser));
        bodyIntMap.setInt(8, bodyIntMap.writeBytes(passwd));
        bodyIntMap.setInt(9, bodyIntMap.writeString(newUserFullName));
        
        // Rows 1 and 3 get the body length, measured from the write position after the last
        // string; 36 bytes, nine 4-byte rows, are then added to form the length that is sent.
        bodySize = bodyIntMap.getPosition() - 1;
        bodyIntMap.setInt(1, bodySize);
        bodyIntMap.setInt(2, offset);
        bodyIntMap.setInt(3, bodySize);
        bodySize += 9 * 4;
        if (connection.getServerVersion() < 65)
            connection.sendRequest(this, null, bodySize, 0x5f);
        else
            connection.sendRequest(this, null, bodySize, 0x7f);
        return intMap(3);
    }

    /**
     * Sends the user and resultOffset with function code 56; status is read from row 1 of the same
     * map after the reply.
     */
    final void releaseSavepoint(int user, int resultOffset) throws SQLException {
        IntMap reportMap = intMap(3);
        IntMap bodyIntMap = intMap(6);
        reportMap.setInt(1, user); 
        reportMap.setInt(2, connection.getUserId());
        reportMap.setInt(3, resultOffset);
        bodyIntMap.setHeader(4, 4, 4);
        bodyIntMap.setInt(4, -4);
        int bodySize = bodyIntMap.getEnd();
        connection.sendRequest(this, null, bodySize, 56); 
        connection.handleStatus(reportMap.getInt(1));
    }

    
    /**
     * A codec of 6 rows with header (3, 3, 103), positioned at row 4 where the caller writes the
     * first value.
     */
    final ColumnValueCodec newRequest() {
        ColumnValueCodec cc = createCodec(6, false);
        cc.setHeader(3, 3, 103);
        cc.seekToRow(4);
        
        return cc;
    }
    
    /**
     * The new password, fixed to 18 bytes, is masked with the upper-cased user name fixed to 128
     * bytes. Servers before version 65 get those 128 bytes and function code 0x63; later ones get
     * the name as an nchar string and 0x80. After the error check, row 3 of the reply sets the
     * hold mode together with autoCommit.
     */
    final void changePassword(StatementContext statement, boolean autoCommit, String user, String newPassword)
            throws SQLException {
        IntMap reportMap = intMap(3);
        IntMap bodyMap = intMap(6);
        String upperUser = user.toUpperCase();
        byte[] passBuf = DriverUtil.toAsciiBytes(DriverUtil.fixedLength(upperUser, 128));
        byte[] newPassBuf = DriverUtil.toAsciiBytes(DriverUtil.fixedLength(newPassword, 18));
        xorKeys(newPassBuf, passBuf);
        if (connection.getServerVersion() < 65) {
            // Row 1 holds the body length passed through ceilDiv4: 20 header bytes plus both
            // fields. On older servers that is 20 + 128 + 18 = 166 bytes; newer servers reserve 3
            // bytes per name character, so a 5-character name gives 20 + 15 + 18 = 53.
            bodyMap.setInt(1, DriverUtil.ceilDiv4(20 + passBuf.length + newPassBuf.length));
            bodyMap.setInt(4, passBuf.length);
        } else {
            bodyMap.setInt(1, DriverUtil.ceilDiv4(20 + 3 * upperUser.length() + newPassBuf.length));
            bodyMap.setInt(4, upperUser.length());
        }
        bodyMap.setInt(2, 5);
        bodyMap.setInt(5, newPassBuf.length);
        // The variable fields start at byte 20, right after the five header rows.
        bodyMap.seekAbsolute(20);
        if (connection.getServerVersion() < 65)
            bodyMap.writeBytes(passBuf);
        else
            bodyMap.writeNcharString(upperUser);
        bodyMap.writeBytes(newPassBuf);
        reportMap.setInt(1, 1); 
        reportMap.setInt(2, connection.getUserId()); 
        if (connection.getServerVersion() < 65)
            connection.sendRequest(this, statement, bodyMap.getEnd(), 0x63); 
        else
            connection.sendRequest(this, statement, bodyMap.getEnd(), 0x80);
        connection.handleServerError(reportMap.getInt(1), statement);
        connection.setHoldMode(autoCommit, reportMap.getInt(3));
    }

    /**
     * A 16-byte request with function code 51 whose row 1 carries 1 or 0 for autoCommit. The
     * reply's row 3 goes to releaseHold together with the new mode.
     */
    final void setAutoCommit(StatementContext statement, boolean autoCommit) throws SQLException {
        IntMap reportMap = intMap(3);
        reportMap.setInt(1, autoCommit ? 1 : 0);
        reportMap.setInt(2, connection.getUserId());
        connection.sendRequest(this, statement, 16, 51); 
        connection.handleServerError(reportMap.getInt(1), statement);
        connection.releaseHold(reportMap.getInt(3), autoCommit);
    }

    final IntMap allocateMap() {
        return intMap(5);
    }

    /**
     * Sends once with function code 112. On -19053 the buffer grows to 100 + 4 × row 3 (row 3 = 50
     * gives 300 bytes) but nothing is sent again, and the code still goes to handleStatus.
     */
    final IntMap fetchResult(int index) throws SQLException {
        IntMap headMap = intMap(3);
        IntMap bodyMap = intMap(5);
        headMap.setInt(1, index);
        headMap.setInt(2, connection.getUserId());
        int bodySize = bodyMap.getEnd();
        connection.sendRequest(this, null, bodySize, 112); 
        int kk;
        if ((kk = headMap.getInt(1)) == -19053)
            resize(100 + bodyMap.getInt(3) * 4);
        connection.handleStatus(kk);
        return bodyMap;
    }

    /**
     * Tries at most twice. After a -19053 reply the array grows to 500 + 4 × row 3 of the reply,
     * and fresh views are built before the next send. The status of the last attempt goes to
     * handleStatus.
     */
    final IntMap fetchWithRetry(int index) throws SQLException {
        int k = 0;
        IntMap headMap = intMap(3);
        IntMap bodyMap = intMap(5);
        for (int j = 0; j < 2; j++) {
            headMap.setInt(1, index);
            headMap.setInt(2, connection.getUserId()); 
            // The body position is reset on each attempt so that getEnd measures the same request
            // again.
            bodyMap.resetPosition();
            int bodySize = bodyMap.getEnd();
            connection.sendRequest(this, null, bodySize, 0x46); 
            if ((k = headMap.getInt(1)) != -19053)
                break;
            resize(500 + bodyMap.getInt(3) * 4);
            headMap = intMap(3);
            bodyMap = intMap(5);
        }
        connection.handleStatus(k);
        return bodyMap;
    }

    /**
     * Tries at most five times with function code 100. Each time -19053 comes back, the array
     * grows to 16 times the row 3 value read before that send, so 50 grows it to 800 bytes. Any
     * nonzero final code, including -19053 after the fifth try, is thrown as SQLState HY000 with
     * that code as vendor code.
     */
    final IntMap fetchNext() throws SQLException {
        int k = 0;
        IntMap headMap = intMap(3);
        IntMap bodyMap = intMap(5);
        for (int j = 0; j < 5; j++) {
            headMap.setInt(2, connection.getUserId()); 
            bodyMap.setHeaderRanges(5, 5);
            int oldBufferSize = bodyMap.getInt(3);
            bodyMap.setInt(4, 0);
            bodyMap.setInt(5, 0);
            headMap.setInt(1, 0);
            connection.sendRequest(this, null, bodyMap.getEnd(), 100);
            if ((k = headMap.getInt(1)) != -19053)
                break;
            resize(oldBufferSize * 4 * 4);
            headMap = intMap(3);
            bodyMap = intMap(5);
        }

        if (k != 0)
            throw new SQLException("", "HY000", k);
        return bodyMap;
    }

    
    /**
     * The status goes to handleStatus before inTransaction is cleared, so if handleStatus throws,
     * the flag stays set. A positive status that handleStatus lets through is still raised as
     * SQLState 0A000.
     */
    final void abortTransaction(int abortType) throws SQLException {
        IntMap reportMap = intMap(3);
        reportMap.setInt(1, abortType);
        reportMap.setInt(2, connection.getUserId());
        connection.sendRequest(this, null, 16, 0x2f);
        int ret = reportMap.getInt(1);
        connection.handleStatus(ret);
        connection.inTransaction = false;
        if (ret > 0)
            throw new SQLException("Aborted by other user", "0A000");
    }

    /**
     * Older servers (below 30) need (200 + requested) × 3 bytes and newer ones 200 + 3 ×
     * requested; for requested = 100 that is 900 and 500. A larger array is allocated outside the
     * pool, and the current one is parked in spareBuffer until executeStatement's finally puts it
     * back.
     */
    final void ensureCapacity(int requested) {
        int maxRowSize = 200 + requested * (connection.getServerVersion() < 30 ? 1 : 3);
        if (connection.getServerVersion() < 30)
            maxRowSize *= 3;
        if (data.length < maxRowSize) {
            spareBuffer = data;
            data = new byte[maxRowSize];
        }
    }

    final IntMap newSmallMap() {
        return intMap(3);
    }

    /**
     * Writes the statement header and SQL text into a map at row 10, with the status fields in
     * conMap, and sends them. On -19053 it grows the array once, rebuilds the views and sends
     * again. Fresh status rows then sit in a new map, so rows 1 to 4 are copied back into conMap
     * for the caller.
     */
    final IntMap executeStatement(StatementContext statement, IntMap conMap, int resultSet, boolean querySupported, boolean autoCommit, boolean dataDescRequired,
            boolean catalogRequired, int minBatchSize, int maxBatchSize, boolean traceSql, boolean readLobCatalogs, int concurNode, char[] sql, int sqlLength) throws SQLException {
        try {
            int kk;
            IntMap retryMap = conMap, headMap = intMap(10), bodyMap = intMap(7);
            for (int j = 0; j < 2; j++) {
                retryMap.setInt(1, 1); 
                retryMap.setInt(2, connection.getUserId()); 
                retryMap.setInt(3, resultSet);
                if (connection.getServerVersion() >= 65)
                    retryMap.setInt(4, concurNode & 64 | connection.explainEnabled | 0x800);
                bodyMap.resetPosition();
                headMap.setInt(4, 7);
                // Example: querySupported true, concurNode 5 and readLobCatalogs true give 2 | (5
                // & 3) << 8 | 128 = 2 | 256 | 128 = 386.
                headMap.setInt(5, (querySupported ? 2 : 7) | (concurNode & 3) << 8 | (readLobCatalogs ? 128 : 0));
                headMap.setInt(6, catalogRequired ? -4 : -1);
                headMap.setInt(7, autoCommit ? 0 : 1);
                headMap.setInt(8, dataDescRequired ? 1 : 0);
                headMap.setInt(9, minBatchSize);
                headMap.setInt(10, maxBatchSize);
                headMap.setInt(11, traceSql ? 2 : 1);
                headMap.setInt(12, -1);
                headMap.seekToRow(13);
                // Servers below version 30 take one byte per character; later ones take nchar
                // text. The returned count goes into row 3.
                if (connection.getServerVersion() < 30)
                    kk = headMap.writeChars(sql, sqlLength);
                else 
                    kk = headMap.writeNchars(sql, sqlLength);
                headMap.setLengthPrefix(12);
                headMap.setInt(3, kk);
                // The function code depends on server version: 0x55 below 30, 0x76 from 30 to 64,
                // and 0x7e from 65.
                int fc = (connection.getServerVersion() >= 65) ? 0x7e : 0x76;
                if (connection.getServerVersion() < 30)
                    fc = 0x55;
                connection.sendRequest(this, statement, headMap.getEnd(), fc);
                if ((kk = retryMap.getInt(1)) != -19053)
                    break;
                // Reply did not fit: grow the data and send again
                resize(100 + bodyMap.getInt(3) * 4);
                headMap = intMap(10);
                bodyMap = intMap(7);
                retryMap = intMap(3);
            }

            connection.handleServerError(retryMap.getInt(1), statement);
            if (conMap != retryMap) {
                conMap.setInt(1, retryMap.getInt(1));
                conMap.setInt(2, retryMap.getInt(2));
                conMap.setInt(3, retryMap.getInt(3));
                conMap.setInt(4, retryMap.getInt(4));
            }
            return bodyMap;
        } finally {
            // Runs on every exit, including exceptions, so an array enlarged by ensureCapacity is
            // used for a single statement only.
            if (spareBuffer != null) {
                data = spareBuffer;
                spareBuffer = null;
            }
        }
    }

    /**
     * headSize covers three rows plus one row per four requests, passed through ceilDiv4. The body
     * is 1005 rows with the batch protocol, otherwise 5, or 7 above version 65. The larger of the
     * two plus 8, passed through times4, is the size checked before the codec is built.
     */
    final ColumnValueCodec prepareBatch(int requests) {
        int headSize = 3 + DriverUtil.ceilDiv4(requests); 
        int bodySize;
        if (connection.supportsBatch())
            bodySize = 1005; 
        else
            bodySize = 5 + (connection.isVersionAbove65() ? 2 : 0);
        int bufferSize = 8 + Math.max(headSize, bodySize);
        bufferSize = DriverUtil.times4(bufferSize);
        if (!hasCapacity(bufferSize))
            resize(bufferSize);
        ColumnValueCodec cc = createCodec(8, true);
        cc.setHeader(headSize, 3, bodySize);
        cc.seekToRow(4);
        return cc;
    }

    /**
     * Sends the batch with function code 136 under the batch protocol, otherwise 73. It repeats at
     * most once, only for code 136 answered with -18551, and calls disableAdHoc before that
     * repeat. The reply's row 5 is returned as the row count.
     */
    final int executeBatch(StatementContext statement, ColumnValueCodec cc, int userId, int cursorId, int errBatchSize) throws SQLException {
        int j = 0;
        IntMap map;
        do {
            int fc;
            if (connection.supportsBatch()) {
                map = intMap(3);
                fc = 136;
            } else {
                map = intMap(3);
                fc = 73;
            }
            map.setInt(1, userId);
            map.setInt(2, connection.getUserId());
            map.setInt(3, cursorId);
            map.setInt(4, 0);
            map.setInt(5, errBatchSize);

            connection.inTransaction = true;
            connection.sendRequest(this, statement, cc.getEnd(), fc);

            // Both exits depend on the last reply: any other function code or status ends the loop
            // at once.
            if (fc != 136 || map.getInt(1) != -18551)
                break;
            connection.disableAdHoc();
        } while (++j < 2);

        try {
            connection.handleServerError(map.getInt(1), statement);
        } catch (SQLException ex) {
            // For multi-row batches the failure is wrapped with its position: row 5 = 3 gives "On
            // row number 4 in a batch", with update counts for the first 3 rows taken from the
            // codec.
            if (errBatchSize > 1) {
                int nrows = map.getInt(5);
                throw DriverUtil.batchException(ex, "On row number " + (nrows + 1) + " in a batch", cc.getUpdateCounts(nrows));
            }
            throw ex;
        }

        if (connection.supportsBatch()) {
            statement.setLastSequence(cc.getRowsAffectedLong());
        } else if (connection.isVersionAbove65())
            statement.setLastSequence(DriverUtil.joinInts(cc.getInt(4 + (map.getInt(5) << 1)), cc.getInt(4 + (map.getInt(5) << 1) + 1)));
        // Each descriptor in the reply is passed to the connection's callbacks by name and values
        // until readDescriptor returns null.
        if (connection.supportsBatch() && connection.hasCallbacks()) {
            ParameterInfo columns = cc.readDescriptorFromStart();
            while (columns != null) {
                connection.fireCallback(columns.name, columns.values);
                columns = cc.readDescriptor();
            }
        }

        return map.getInt(5);
    }

    /**
     * Sizes are counted in 4-byte rows rounded up, plus three header rows. For start 10 and total
     * 20, the first header value is 3 + 13/4 = 6 and the third is 3 + 23/4 + 2 = 10.
     */
    final ColumnValueCodec newWriteRequest(int start, int total) {
        int initBufferSize = 3 + (start + 3) / 4; 
        int headSize = Math.max(start, total);
        int bufferSize = 3 + (headSize + 3) / 4 + 2;
        ColumnValueCodec cc = createCodec(9, true);
        cc.setHeader(initBufferSize, 3, bufferSize);
        cc.seekToRow(4);
        return cc;
    }

    /**
     * Function code 93 carries nRows and rowSize in rows 3 and 4; the reply's row 5 is the count
     * returned.
     */
    final int executeBatchUpdate(StatementContext statement, ColumnValueCodec cc, int startPosition, int nRows, int rowSize) throws SQLException {
        IntMap map;
        map = intMap(3);
        map.setInt(1, 0);
        map.setInt(2, connection.getUserId());
        map.setInt(3, nRows);
        map.setInt(4, rowSize);
        
        connection.inTransaction = true;
        connection.sendRequest(this, statement, cc.getEnd(), 93); 
        
        try {
            connection.handleServerError(map.getInt(1), statement); 
        } catch (SQLException ex) {
            // For multi-row requests each of the nrows entries is -2, the value of
            // java.sql.Statement.SUCCESS_NO_INFO, and the message names row nrows + 1.
            if (rowSize > 1) {
                int nrows = map.getInt(5);
                int updateCounts[] = new int[nrows];
                Arrays.fill(updateCounts, -2);
                throw DriverUtil.batchException(ex, "On row number " + (nrows + 1) + " in a batch", updateCounts);
            }
            throw ex;
        }
        return map.getInt(5);
    }

    
    /**
     * minSize becomes three header rows plus the data rounded up to rows. The array is grown when
     * minSize + 12, passed through times4, does not fit strictly.
     */
    final ColumnValueCodec newReadRequest(int minSize) {
        minSize = 3 + DriverUtil.ceilDiv4(minSize);
        if (!hasCapacity(DriverUtil.times4(minSize + 12)))
            resize(DriverUtil.times4(minSize + 12));
        ColumnValueCodec cc = createCodec(9, false);
        cc.setHeader(3, 3, minSize);
        cc.seekToRow(4);
        return cc;
    }

    /**
     * Function code 0x60 with the type, data type and result limit in rows 1, 3 and 4. The map is
     * returned so that the caller can read the locator from the reply.
     */
    final IntMap fetchLobLocator(StatementContext statement, ColumnValueCodec cc, int type, int dataType, int resultLimit) throws SQLException {
        assert type >= 0;
        IntMap map;
        int opcode = 0x60;
        map = intMap(3);
        map.setInt(1, type);
        map.setInt(2, connection.getUserId());
        map.setInt(3, dataType);
        map.setInt(4, resultLimit);
        map.setInt(5, 0);
        connection.inTransaction = true;
        connection.sendRequest(this, statement, cc.getEnd(), opcode);
        connection.handleServerError(map.getInt(1), statement);
        connection.inTransaction = true;
        return map;
    }

    /**
     * Each option that is not negative is appended after row 3 as a code row followed by a value
     * row: 11 for direction, 12 for fetch size, 10 for max rows and 15 for the buffer limit. With
     * only fetchSize = 50, rows 4 and 5 hold 12 and 50 and nColumns ends at 5. When every option
     * is negative, nothing is sent.
     */
    final void setFetchOptions(int fetchDirection, int fetchSize, int maxRows, int bufferLimit) throws SQLException {
        IntMap headIntMap = intMap(5);
        IntMap resultMap = null;
        int nColumns = 3;
        if (fetchDirection >= 0) {
            nColumns++;
            headIntMap.setInt(nColumns, 11);
            nColumns++;
            headIntMap.setInt(nColumns, fetchDirection);
        }
        if (fetchSize >= 0) {
            nColumns++;
            headIntMap.setInt(nColumns, 12);
            nColumns++;
            headIntMap.setInt(nColumns, fetchSize);
        }
        if (maxRows >= 0) {
            nColumns++;
            headIntMap.setInt(nColumns, 10);
            nColumns++;
            headIntMap.setInt(nColumns, maxRows);
        }
        if (bufferLimit >= 0) {
            nColumns++;
            headIntMap.setInt(nColumns, 15);
            nColumns++;
            headIntMap.setInt(nColumns, bufferLimit);
        }
        if (nColumns > 3) {
            headIntMap.setHeader(nColumns, nColumns, nColumns);
            resultMap = intMap(3);
            resultMap.setInt(1, 0);
            resultMap.setInt(2, connection.getUserId());
            connection.sendRequest(this, null, headIntMap.getEnd(), 0x57);
            connection.handleStatus(resultMap.getInt(1));
        }
    }

    /**
     * Sends times4(5) bytes with function code 0x77 (119) and checks the status row.
     */
    final void closeCursor(int blobCursor, int blobType) throws SQLException {
        IntMap headIntMap = intMap(3);
        headIntMap.setInt(1, 1);
        headIntMap.setInt(2, connection.getUserId());
        headIntMap.setInt(3, blobCursor);
        int oldBufferSize = DriverUtil.times4(5);
        connection.sendRequest(this, null, oldBufferSize, 119); 
        connection.handleStatus(headIntMap.getInt(1));
    }

    /**
     * A 16-byte request, function code 88, whose status is checked at once.
     */
    final void rollback() throws SQLException {
        IntMap reportMap = intMap(3);
        reportMap.setInt(1, 0);
        reportMap.setInt(2, connection.getUserId());
        connection.sendRequest(this, null, 16, 88); 
        connection.handleStatus(reportMap.getInt(1));
    }

    /**
     * The value goes in row 3 of a 20-byte request with function code 60.
     */
    final void setPosition(int status) throws SQLException {
        IntMap reportIntMap = intMap(3);
        reportIntMap.setInt(1, 0);
        reportIntMap.setInt(2, connection.getUserId());
        reportIntMap.setInt(3, status);
        connection.sendRequest(this, null, 20, 60); 
        connection.handleStatus(reportIntMap.getInt(1));
    }

    /**
     * Each call builds a new view over this buffer starting at the given row.
     */
    public IntMap intMap(int start) {
        return new IntMap(this, start);
    }

    private ColumnValueCodec createCodec(int nRows, boolean isDefault) {
        return new ColumnValueCodec(this, nRows, isDefault);
    }

    /**
     * clone copies the fields, then both arrays are replaced with pooled copies, so the duplicate
     * shares the connection but no byte array.
     */
    final Object duplicate() throws Exception {
        MimBuf copy = (MimBuf) this.clone();
        copy.data = connection.protocol.takeBytes(data.length);
        System.arraycopy(data, 0, copy.data, 0, data.length);
        if (spareBuffer != null) {
            copy.spareBuffer = connection.protocol.takeBytes(spareBuffer.length);
            System.arraycopy(spareBuffer, 0, copy.spareBuffer, 0, spareBuffer.length);
        }
        return copy;
    }

    /**
     * Function code 72 carries the start position, total rows, buffer size and a fixed 1 in rows 1
     * and 3 to 5; the reply's row 5 is returned.
     */
    final int executeUpdate(StatementContext statement, ColumnValueCodec cc, int startPosition, int totalRows, int bufferSize, int fc) throws SQLException {
        IntMap map = intMap(3);
        map.setInt(1, startPosition); 
        map.setInt(2, connection.getUserId());
        map.setInt(3, totalRows);
        map.setInt(4, bufferSize); 
        map.setInt(5, 1);

        connection.inTransaction = true;
        connection.sendRequest(this, statement, cc.getEnd(), 72); 
        connection.handleServerError(map.getInt(1), statement);
        return map.getInt(5); 
    }

    /**
     * The codec's first header value covers three rows plus one row per four columns, rounded up:
     * 10 columns give 3 + 13/4 = 6.
     */
    final ColumnValueCodec newGetRequest(int numCols) {
        ColumnValueCodec cc = createCodec(9, true);
        cc.setHeader(3 + (numCols + 3) / 4, 3, 3);
        cc.seekToRow(4);
        return cc;
    }

    /**
     * Sends one type per row from row 4, with function code 71. Each result slot in the reply is a
     * count row followed by that many values. Slots with counts 1, 0 and 2 over rows 42, 5, 6 give
     * {42, null, int[]{5, 6}}. The extra last element is a 16-unit string read just after the row
     * named by row 2.
     */
    final Object[] readParameters(int types[]) throws SQLException {
        IntMap headMap = intMap(3);
        int size = types.length;
        headMap.setInt(1, 0);
        headMap.setInt(2, connection.getUserId());
        IntMap bodyMap = intMap(5);
        bodyMap.setHeaderRanges(3 + size, 3 + size);
        for (int j = 0; j < size; j++)
            bodyMap.setInt(4 + j, types[j]);

        connection.sendRequest(this, null, bodyMap.getEnd(), 71); 
        connection.handleStatus(headMap.getInt(1));
        Object array[] = new Object[size + 1];
        int pos = 4;
        for (int i = 0; i < size; i++) {
            int nData = bodyMap.getInt(pos++);
            if (nData <= 0) {
                array[i] = null;
            } else if (nData == 1) {
                array[i] = Integer.valueOf(bodyMap.getInt(pos++));
            } else {
                int warnings[] = new int[nData];
                for (int i2 = 0; i2 < nData; i2++)
                    warnings[i2] = bodyMap.getInt(pos++);
                array[i] = warnings;
            }
        }
        bodyMap.seekToRow(bodyMap.getInt(2) + 1);
        array[size] = bodyMap.readStr(16);
        return array;
    }

    /**
     * A 16-byte request with function code 39 and a status check; userID is not written into it.
     */
    final void releaseBufferFor(int userID) throws SQLException {
        IntMap reportMap = intMap(3);
        reportMap.setInt(1, 0);
        reportMap.setInt(2, connection.getUserId());
        connection.sendRequest(this, null, 16, 39); 
        connection.handleStatus(reportMap.getInt(1));
    }

    /**
     * Sends the caller's map with function code 97. On -19053 the buffer grows to 100 + 4 × row 3
     * of the map without a resend, and the same map is returned.
     */
    final IntMap flushMap(IntMap map) throws SQLException {
        IntMap headMap = intMap(3);
        headMap.setInt(1, 0);
        headMap.setInt(2, connection.getUserId()); 
        connection.sendRequest(this, null, map.getEnd(), 97);
        int kk = headMap.getInt(1);
        if (kk == -19053)
            resize(100 + map.getInt(3) * 4);
        connection.handleStatus(kk);
        return map;
    }

    /**
     * Folds key bytes into data in reverse: key bytes 0 to 7 land on data bytes 7 down to 0, and
     * key bytes 8 to 13 on data bytes 13 down to 8. Data bytes 14 and 15 are then mixed with bytes
     * 16 and 17. So data needs at least 18 bytes and key at least 14, which the 18-byte and
     * 128-byte callers supply.
     */
    private static void xorKeys(byte[] data, byte[] key) {
        for (int i = 0; i < 8; i++)
            data[7 - i] ^= key[i];

        for (int i = 8; i < 14; i++)
            data[21 - i] ^= key[i];

        data[14] ^= data[16];
        data[15] ^= data[17];
    }

    /**
     * Writes the two byte arrays one after the other from byte 32. The second range value counts
     * 4-byte rows rounded up; 4 + 10 bytes give 8 + 13/4 + 1 = 12. No status is checked here, and
     * row 3 of the reply is returned.
     */
    final int sendDigest(int cursorId, int userId, int resultSet, byte[] size, byte msgBuffer[]) throws SQLException {
        IntMap headIntMap = intMap(3);
        IntMap bodyIntMap = intMap(7);
        headIntMap.setInt(1, cursorId);
        headIntMap.setInt(2, connection.getUserId()); 
        headIntMap.setInt(3, 0); 
        headIntMap.setInt(4, 0);
        bodyIntMap.setInt(4, 3); 
        bodyIntMap.setInt(5, userId); 
        bodyIntMap.setInt(6, resultSet); 
        bodyIntMap.setInt(7, size.length); 
        bodyIntMap.setInt(8, msgBuffer.length); 
        bodyIntMap.seekAbsolute(32);
        bodyIntMap.writeBytes(size);
        bodyIntMap.writeBytes(msgBuffer);
        bodyIntMap.setHeaderRanges(8 + (msgBuffer.length + size.length - 1) / 4 + 1, 8);
        connection.inTransaction = true;
        int argSize = bodyIntMap.getEnd();
        connection.sendRequest(this, null, argSize, 0x72); 
        return headIntMap.getInt(3);
    }

    /**
     * Sends function code 0x71 and returns the head and body maps without checking status, so the
     * caller reads both from the reply.
     */
    final IntMap[] readLobInfo(int res_nswitch, int finish) throws SQLException {
        IntMap headIntMap = intMap(3);
        IntMap bodyIntMap = intMap(7);
        headIntMap.setInt(1, res_nswitch);
        headIntMap.setInt(2, connection.getUserId());
        headIntMap.setInt(3, 0);
        headIntMap.setInt(4, finish);
        bodyIntMap.setHeader(3, 3, 365);
        connection.inTransaction = true;
        int dataSize = bodyIntMap.getEnd();
        connection.sendRequest(this, null, dataSize, 0x71); 
        IntMap results[] = new IntMap[2];
        results[0] = headIntMap;
        results[1] = bodyIntMap;
        return results;
    }

    /**
     * Streams length bytes into the object in blocks of at most connection.bufferSize, on a
     * separate buffer from connection.newBuffer. The 12-byte handle in sInt is sent first and the
     * reply's copy is written back at the end. When time is not positive, nothing is sent, the 12
     * handle bytes are zeroed and 0 is returned. For length 10000 and bufferSize 4096, blocks of
     * 4096, 4096 and 1808 go out at positions 1, 4097 and 8193.
     */
    final long writeLobStream(StatementContext statement, int description_nswitch, int cursor, byte sInt[], int sPointer, long time, InputStream stream,
            long offset, long length) throws SQLException {
        MimBuf sbuf = connection.newBuffer();
        IntMap headMap = sbuf.intMap(3);
        IntMap bodyMap = sbuf.intMap(6);
        if (connection.getServerVersion() < 30)
            throw DriverUtil.createExceptionWithTwoArgs(-22075, "Large objects (BLOB and CLOB)", "8.2");

        if (time > 0) {
            headMap.setInt(1, 1);
            headMap.setInt(2, connection.getUserId());
            headMap.setInt(3, description_nswitch);
            bodyMap.setLong(4, time);
            bodyMap.setInt(6, 0);
            bodyMap.setInt(11, cursor);
            bodyMap.seekToRow(12);
            bodyMap.copy12In(sInt, sPointer, 12);
            long startPos = 1L;
            int repbytes;
            // Send the stream in blocks of at most the default data size
            for (long i = length; i > 0; i -= repbytes) {
                // A source on this connection gets its next part before the block's request goes
                // out, so that no read of it is sent inside the request.
                if (stream instanceof PacketSource) {
                    PacketSource strm = (PacketSource) stream;
                    if (strm.usesSameConnection(connection)) {
                        if (strm.availableNoException() == 0)
                            strm.getAnotherPacket(connection.bufferSize);
                        strm.saveToBuffer();
                    }
                }
                repbytes = connection.bufferSize;
                if (i < repbytes)
                    repbytes = (int) i;
                bodyMap.setLong(7, startPos);
                bodyMap.setInt(9, 0);
                bodyMap.setInt(10, repbytes);
                bodyMap.setInt(1, 14);
                int headsize = bodyMap.getEnd();
                int bodysize = DriverUtil.ceilDiv4(repbytes); 
                bodyMap.setHeader(14 + bodysize, 14, 14 + bodysize); 
                connection.inTransaction = true;
                connection.sendRequestStream(bodyMap, statement, headsize, stream, repbytes, 0x73); 
                connection.handleServerError(headMap.getInt(1), statement);
                startPos += repbytes;
            }

            bodyMap.seekToRow(12);
            bodyMap.copy12Out(12, sInt, sPointer);
            return length;
        }
        for (int i = sPointer; i < sPointer + 12; i++) {
            sInt[i] = 0;
        }
        return 0L;
    }

    
    /**
     * The size is the byte offset of a map at row 6 plus 56 bytes of fixed request fields.
     */
    final int requestHeaderSize() {
        IntMap map = intMap(6);
        return map.getBaseOffset() + 56;
    }
    
    /**
     * Bytes left in the current array after that same fixed request part.
     */
    final int availableDataSize() {
        IntMap map = intMap(6);
        return data.length - (map.getBaseOffset() + 56);
    }

    /**
     * Writes one block of blockSize bytes from this buffer, at 1-based position fromPos + 1. A
     * write at position 0 sends the zero head and copies the 12-byte head returned by the reply
     * into the caller's array, so later blocks at positions above 0 send that head back.
     */
    final void writeLobBytes(StatementContext statement, int eiEvent, int cursor, byte castablehere[], int offset, long length, long startPos, int blockSize)
            throws SQLException {
        MimBuf sbuf = this;
        IntMap headMap = sbuf.intMap(3);
        IntMap bodyMap = sbuf.intMap(6);
        if (connection.getServerVersion() < 30)
            throw DriverUtil.createExceptionWithTwoArgs(-22075, "Large objects (BLOB and CLOB)", "8.2");
        long fromPos = startPos;
        assert blockSize > 0;
        
        headMap.setInt(1, 1);
        headMap.setInt(2, connection.getUserId());
        headMap.setInt(3, eiEvent);
        bodyMap.setLong(4, length);
        bodyMap.setInt(6, 0);
        bodyMap.setInt(11, cursor);
        bodyMap.seekToRow(12);
        if(fromPos > 0)
            bodyMap.copy12In(castablehere, offset, 12); //head buf
        else
            bodyMap.copy12In(zeroBlock, 0, 12); //head buf
        bodyMap.setLong(7, fromPos + 1); //startPos
        bodyMap.setInt(9, 0); //pad
        bodyMap.setInt(10, blockSize); //blockSize
        bodyMap.setInt(1, 14); //complete header
        int bodysize = DriverUtil.ceilDiv4(blockSize); 
        bodyMap.setHeader(14 + bodysize, 14, 14 + bodysize); //body
        int headsize = bodyMap.getEnd();
        connection.inTransaction = true;
        connection.sendRequest(bodyMap, statement, headsize, 0x73); 
        connection.handleServerError(headMap.getInt(1), statement);
        if(fromPos == 0) { //Copy part of the body to caller data
            bodyMap.seekToRow(12);
            bodyMap.copy12Out(12, castablehere, offset);
        }
    }

    /**
     * Asks for at most blockSize bytes, and never past the end. For length 100 and startPos 91
     * that is min(blockSize, 10) = 10. The request goes out with function code 0x74 and the
     * request is ended before the status check. A positive row 9 in the reply ends the request
     * again and raises -22046; otherwise row 10 is returned as the byte count.
     */
    final int writeLobPart(StatementContext statement, int eiEvent, int cursor, byte returnArray[], int offset, long length, long startPos, long blockSize)
        throws SQLException
    {
        MimBuf sbuf = connection.newBuffer();
        IntMap headMap = sbuf.intMap(3);
        IntMap bodyMap = sbuf.intMap(6);
        if(connection.getServerVersion() < 30)
            throw DriverUtil.createExceptionWithTwoArgs(-22075, "Large objects (BLOB and CLOB)", "8.2");
        headMap.setInt(1, 1);
        headMap.setInt(2, connection.getUserId());
        headMap.setInt(3, eiEvent);
        bodyMap.setLong(4, length);
        bodyMap.setInt(6, 0);
        bodyMap.setLong(7, startPos);
        bodyMap.setLong(9, Math.min(blockSize, (length - startPos) + 1));
        bodyMap.setInt(11, cursor);
        bodyMap.seekToRow(12);
        bodyMap.copy12In(returnArray, 0, 12); //head buf
        bodyMap.setHeader(14, 14, 14 + DriverUtil.ceilDiv4((int)blockSize)); //body
        int size = bodyMap.getEnd();
        try
        {
            connection.sendRequestSized(bodyMap, null, size, size, 0x74);
            connection.endRequest(null);
            connection.handleServerError(headMap.getInt(1), null);
        }
        catch(SQLException e)
        {
            throw e;
        }
        if(bodyMap.getInt(9) > 0)
        {
            connection.endRequest(null);
            throw DriverUtil.createException(-22046);
        } else
        {
            return bodyMap.getInt(10);//Actual number of bytes transferred
        }
    }

    /**
     * The parameter data hides the field and is passed on as writeLobPart's 12-byte head. Each
     * outer round requests min(bytes left, 60000, blockSize − totalbytes) and then reads that many
     * bytes from the channel into response at offset totalbytes. It stops once blockSize is
     * reached or a part reports no bytes. For length 100000, recpos 1 and blockSize 80000, the
     * rounds transfer 60000 and then 20000.
     */
    protected final void writeLobAll(int result_nswitch, int pos, long length, byte data[], byte response[], int clobType, long recpos, int blockSize)
            throws SQLException {
        int totalbytes = 0;
its:
        do {
            if (totalbytes >= blockSize)
                break;
            long bytesleft = length - (recpos - 1L) - totalbytes;
            long repbytes = Math.min(bytesleft, 60000L);
            repbytes = Math.min(blockSize - totalbytes, repbytes);
            int bytesread = writeLobPart(null, result_nswitch, pos, data, 0, length, (recpos + totalbytes), repbytes);
            if (bytesread <= 0)
                break;
            int intbytebuf = 0;
            do {
                if (intbytebuf >= bytesread)
                    continue its;
                int readbuff = connection.readChannel(null, response, totalbytes + 0, bytesread - intbytebuf);
                totalbytes += readbuff;
                intbytebuf += readbuff;
            } while (true);
        } while (true);
    }

    /**
     * Same retry pattern as fetchNext with function code 0x78 and ranges (3, 3): up to five sends,
     * growing to 16 times the row 3 value before each resend. Any nonzero final code is thrown as
     * HY000.
     */
    final IntMap fetchStatus() throws SQLException {
        int k = 0;
        IntMap headMap = intMap(3);
        IntMap bodyMap = intMap(5);
        for (int j = 0; j < 5; j++) {
            headMap.setInt(1, 0);
            headMap.setInt(2, connection.getUserId());
            bodyMap.setHeaderRanges(3, 3);
            int oldBufferSize = bodyMap.getInt(3);
            connection.sendRequest(this, null, bodyMap.getEnd(), 0x78); 
            if ((k = headMap.getInt(1)) != -19053)
                break;
            resize(oldBufferSize * 4 * 4);
            headMap = intMap(3);
            bodyMap = intMap(5);
        }

        if (k != 0)
            throw new SQLException("", "HY000", k);
        return bodyMap;
    }
}
