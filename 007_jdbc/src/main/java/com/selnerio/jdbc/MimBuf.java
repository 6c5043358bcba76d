/*
 * MimBuf drives request/reply exchanges with the server over one PacketBuffer held in session,
 * which it shares with the IntMap and RowBuffer views it hands out. Each operation writes numbered
 * word slots through those views, calls connection.executeRequest with a byte length and an
 * opcode, and then usually reads a status from reply slot 1 and passes it to raiseError or
 * raiseServerError. Layouts and opcodes switch on connection.getServerVersion() thresholds of 30,
 * 45, 65 and 80. Several exchanges resend once after status -19053, growing the buffer through
 * backoff first. Login, user switching and transactions also update connection state such as
 * txActive, userStack, currentUser and the channel.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Cloneable is implemented so clone() can make a shallow copy; cloneWithState then gives that copy
 * the session returned by session.copyOf.
 */
public class MimBuf implements Cloneable
{
    /**
     * Holds the request and reply bytes, and every map built by createMap reads and writes through
     * it. The copy constructor and clone() share this object rather than duplicating it.
     */
    protected PacketBuffer session;
    Connection connection;
    /**
     * Twelve zero bytes that writeLobChunk sends in the 12-byte locator field when it writes a
     * chunk at position 0.
     */
    static final byte[] zeros = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * The value of connection.isBufferPooled() becomes the littleEndian flag of the new buffer.
     */
    MimBuf(final Connection connection, final int size) {
        this(connection, size, connection.isBufferPooled());
    }
    
    /**
     * The private constructor already makes an unsized PacketBuffer; it is replaced here with one
     * of the requested size, and setBuffer links the new buffer back to this MimBuf.
     */
    MimBuf(final Connection connection, final int size, final boolean littleEndian) {
        this(connection, littleEndian);
        this.session = new PacketBuffer(size, littleEndian);
        this.session.setBuffer(this);
    }
    
    /**
     * Shares the source's connection and session, so writes through either object land in the same
     * buffer.
     */
    MimBuf(final MimBuf mimBuf) {
        this.copyFrom(mimBuf);
    }
    
    final byte[] getBytes() {
        return this.session.getData();
    }
    
    protected void copyFrom(final MimBuf mimBuf) {
        this.connection = mimBuf.connection;
        this.session = mimBuf.session;
    }
    
    private MimBuf(final Connection connection, final boolean littleEndian) {
        this.connection = connection;
        this.session = new PacketBuffer(littleEndian);
        this.session.setBuffer(this);
    }
    
    /**
     * Passes both arguments straight to session.grow.
     */
    final void setIntPair(final int index, final int value) {
        this.session.grow(index, value);
    }
    
    /**
     * Called after a -19053 reply so the buffer can hold the size the server reported before the
     * request is sent again.
     */
    void backoff(final int size) {
        this.session.ensureCapacity(size);
    }
    
    /**
     * Keeps the four cached views in session.extra pointing at the same connection as this object;
     * views not yet created (null) are skipped. session.extra itself is dereferenced without a
     * null check.
     */
    final void setConnection(final Connection connection) {
        this.connection = connection;
        if (this.session != null) {
            if (this.session.extra.primaryMap != null) {
                this.session.extra.primaryMap.connection = connection;
            }
            if (this.session.extra.secondaryMap != null) {
                this.session.extra.secondaryMap.connection = connection;
            }
            if (this.session.extra.firstRow != null) {
                this.session.extra.firstRow.connection = connection;
            }
            if (this.session.extra.secondRow != null) {
                this.session.extra.secondRow.connection = connection;
            }
        }
    }
    
    final void setFlag(final boolean littleEndian) {
        this.session.littleEndian = littleEndian;
    }
    
    /**
     * Fills slots 4 to 7: kind, a zero, option, and the byte length returned when userName is
     * written at the current position. Servers below version 65 get the legacy string encoding.
     */
    private void writeStatementArgs(final IntMap intMap, final int kind, final int option, final String userName) throws SQLException {
        intMap.setInt(4, kind);
        intMap.setInt(5, 0);
        intMap.setInt(6, option);
        intMap.setInt(7, ((this.connection.getServerVersion() < 65) ? intMap.writeStringLegacy(userName) : intMap.writeString(userName)));
    }
    
    /**
     * Slot 8 receives the byte length of the encoded password, or 0 when password is null. In that
     * case nothing is written and userName is never read, which buildConnect relies on when it
     * passes null for both.
     */
    private void writePasswords(final IntMap intMap, final String userName, final String password) throws SQLException {
        int length = 0;
        if (password != null) {
            // User and password are each padded to 18 characters before conversion, so xorInto
            // receives arrays long enough for the indexes it touches.
            final byte[] userBytes = SqlErrors.toBytes(SqlErrors.padTo(userName, 18));
            byte[] passwordBytes;
            try {
                passwordBytes = SqlErrors.toPasswordBytes(SqlErrors.padTo(password, 18));
            }
            catch (SQLException ex) {
                // A -22052 error from password conversion is reported as -14006; any other error
                // propagates unchanged.
                if (ex.getErrorCode() != -22052) {
                    throw ex;
                }
                throw SqlErrors.error(-14006);
            }
            xorInto(passwordBytes, userBytes);
            length = intMap.writeBytes(passwordBytes);
        }
        intMap.setInt(8, length);
    }
    
    /**
     * Builds the login request in the 9-word view, sends it, and returns a fresh 3-word view over
     * the reply. words counts header slots: it starts at 9, becomes 10 when the new protocol adds
     * slot 10, and the pre-increment in seek moves it to 10 or 11. Slot 2 then gets 9 or 10.
     */
    final IntMap authenticate(final int protocolVersion, final int clientVersion, final int flags, final int reserved, final int options, final String user, final String password, final String database) throws SQLException {
        final IntMap intMap = this.intMap(6);
        final IntMap intMap2 = this.intMap(9);
        intMap.setInt(1, protocolVersion);
        intMap.setInt(2, clientVersion);
        intMap.setInt(3, flags);
        // The user name is uppercased before both the name field and the password mixing use it.
        final String upperCase = user.toUpperCase();
        int words = 9;
        if (this.connection.supportsNewProtocol()) {
            intMap2.setInt(10, 1);
            ++words;
        }
        intMap2.seek(++words);
        this.writeStatementArgs(intMap2, 1, options, upperCase);
        this.writePasswords(intMap2, upperCase, password);
        intMap2.setInt(9, intMap2.writeStringLegacy(database));
        // Slots 1 and 3 both carry the payload size in words, as SqlErrors.toWords computes it
        // from the byte count.
        int length = intMap2.byteCount();
        intMap2.setInt(1, SqlErrors.toWords(length));
        intMap2.setInt(2, words - 1);
        intMap2.setInt(3, SqlErrors.toWords(length));
        // 36 bytes are added to the payload byte count to give the request length passed to
        // executeRequest.
        length += 36;
        if (this.connection.getServerVersion() < 65) {
            this.connection.executeRequest(this, null, length, 95);
        }
        else {
            this.connection.executeRequest(this, null, length, 127);
        }
        return this.intMap(3);
    }
    
    /**
     * Switches the session to another user: sends the name and mixed password, checks the reply
     * status, and then stores the new user identifier from reply slot 3. Unless replace is true,
     * that identifier is also pushed on a user stack, which is created on first use.
     */
    final void changePassword(final StatementHandle statement, final boolean replace, final String user, final String password) throws SQLException {
        final Connection connection = this.connection;
        final IntMap intMap2 = this.createMap(null, 3);
        final IntMap intMap3 = this.intMap(6);
        final String upperCase = user.toUpperCase();
        // The name is padded to 128 characters for the mixing key, while the password is padded to
        // 18.
        final byte[] userBytes = SqlErrors.toBytes(SqlErrors.padTo(upperCase, 128));
        final byte[] passwordBytes = SqlErrors.toPasswordBytes(SqlErrors.padTo(password, 18));
        xorInto(passwordBytes, userBytes);
        if (connection.getServerVersion() < 65) {
            intMap3.setInt(1, SqlErrors.toWords(20 + userBytes.length + passwordBytes.length));
            intMap3.setInt(4, userBytes.length);
        }
        else {
            // Servers at version 65 or later get the name as a string, so space is reserved at
            // three bytes per character. For example, "BOB" gives 20 + 9 + passwordBytes.length
            // bytes before toWords, and slot 4 holds 3.
            intMap3.setInt(1, SqlErrors.toWords(20 + upperCase.length() * 3 + passwordBytes.length));
            intMap3.setInt(4, upperCase.length());
        }
        intMap3.setInt(2, 5);
        intMap3.setInt(5, passwordBytes.length);
        // Name and password bytes start at byte offset 20 of the request.
        intMap3.seekByte(20);
        if (connection.getServerVersion() < 65) {
            intMap3.writeBytes(userBytes);
        }
        else {
            intMap3.writeString(upperCase);
        }
        intMap3.writeBytes(passwordBytes);
        intMap2.setInt(1, 1);
        intMap2.setInt(2, connection.getUserId());
        if (connection.getServerVersion() < 65) {
            connection.executeRequest(this, statement, intMap3.requestLength(), 99);
        }
        else {
            connection.executeRequest(this, statement, intMap3.requestLength(), 128);
        }
        connection.raiseServerError(intMap2.getInt(1), statement);
        final int ident = intMap2.getInt(3);
        if (connection.userStack == null) {
            connection.userStack = new UserStack();
        }
        if (!replace) {
            connection.userStack.push(ident);
        }
        // currentUser changes, and userChanged is called, only after raiseServerError has accepted
        // the status.
        connection.currentUser = ident;
        connection.userChanged();
    }
    
    /**
     * Sends the commit flag, then removes the current user from the stack; connection.userStack
     * must already be non-null here. When the stack becomes empty it is dropped, and currentUser
     * falls back to 0 whenever no active stack remains, even though it was just set from reply
     * slot 3.
     */
    final void setCommitMode(final StatementHandle statement, final boolean commit) throws SQLException {
        final IntMap map = this.createMap(null, 3);
        map.setInt(1, commit ? 1 : 0);
        map.setInt(2, this.connection.getUserId());
        this.connection.executeRequest(this, statement, 16, 51);
        this.connection.raiseServerError(map.getInt(1), statement);
        final Connection connection = this.connection;
        final int ident = map.getInt(3);
        connection.userStack.remove(connection.currentUser, commit);
        if (connection.userStack.size() == 0) {
            connection.userStack = null;
        }
        connection.currentUser = ident;
        if (connection.userStack == null || !connection.userStack.isActive()) {
            connection.currentUser = 0;
        }
        connection.userChanged();
    }
    
    /**
     * Returns a 5-word view with header values (3, 3), positioned at word 4 so the caller can
     * append words.
     */
    final IntMap beginRequest() {
        final IntMap intMap = this.intMap(5);
        intMap.setHeader(3, 3);
        intMap.seek(4);
        return intMap;
    }
    
    /**
     * Status -19053 makes backoff reserve four bytes per word reported in reply slot 3, plus 100.
     * For example, 50 words gives 300 bytes. The same status is still passed to raiseError
     * afterwards.
     */
    final IntMap requestRows(final int requestFlag) throws SQLException {
        final IntMap map = this.createMap(null, 3);
        final IntMap intMap = this.intMap(5);
        map.setInt(1, requestFlag);
        map.setInt(2, this.connection.getUserId());
        this.connection.executeRequest(this, null, intMap.requestLength(), 112);
        final int status;
        if ((status = map.getInt(1)) == -19053) {
            this.backoff((intMap.getInt(3) << 2) + 100);
        }
        this.connection.raiseError(status);
        return intMap;
    }
    
    /**
     * The capacity asked for after -19053 is slot 3 × 4 + 500 bytes. Fresh 3-word and 5-word views
     * are made before the second pass. If that pass also returns -19053, the loop ends and
     * raiseError receives it.
     */
    final IntMap fetchWithRetry(final int requestFlag) throws SQLException {
        IntMap map = this.createMap(null, 3);
        IntMap intMap = this.intMap(5);
        int status = 0;
        // -19053: the reply did not fit; grow the buffer by the reported size and retry once
        for (int i = 0; i < 2; ++i) {
            map.setInt(1, requestFlag);
            map.setInt(2, this.connection.getUserId());
            intMap.clear();
            this.connection.executeRequest(this, null, intMap.requestLength(), 70);
            if ((status = map.getInt(1)) != -19053) {
                break;
            }
            this.backoff((intMap.getInt(3) << 2) + 500);
            map = this.intMap(3);
            intMap = this.intMap(5);
        }
        this.connection.raiseError(status);
        return intMap;
    }
    
    /**
     * resetMaps(3) prepares secondaryMap for this short 16-byte request. txActive and txDirty are
     * cleared only if raiseError returns. A positive status then still raises an SQLException with
     * state 0A000.
     */
    final void abort(final int requestFlag) throws SQLException {
        this.session.extra.resetMaps(3);
        final IntMap secondaryMap = this.session.extra.secondaryMap;
        secondaryMap.setInt(1, requestFlag);
        secondaryMap.setInt(2, this.connection.getUserId());
        this.connection.executeRequest(this, null, 16, 47);
        final int status = secondaryMap.getInt(1);
        this.connection.raiseError(status);
        this.connection.txActive = false;
        this.connection.txDirty = false;
        if (status > 0) {
            throw new SQLException("Aborted by other user", "0A000");
        }
    }
    
    /**
     * Below version 30 the timeout adds one byte per unit and the whole sum is tripled. For
     * example, timeout 10 gives (200 + 10) × 3 = 630. From version 30 on, it gives 200 + 10 × 3 =
     * 230.
     */
    final void setTimeout(final int timeout) {
        int size = 200 + timeout * ((this.connection.getServerVersion() < 30) ? 1 : 3);
        if (this.connection.getServerVersion() < 30) {
            size *= 3;
        }
        this.session.ensureSize(size);
    }
    
    final IntMap prepareRequest() {
        this.session.extra.ensureSecondRow(3, 10, 7);
        return this.session.extra.secondaryMap;
    }
    
    /**
     * Writes the statement header into secondaryMap and the options and SQL text into firstRow,
     * then sends them. The reply is read through secondRow, which is returned. The loop sends at
     * most twice; a -19053 status grows the buffer by secondRow slot 3 × 4 + 100 bytes before the
     * resend.
     */
    final IntMap executeStatement(final StatementHandle statement, final int statementId, final boolean prepareOnly, final boolean readOnly, final boolean scrollable, final boolean holdable, final int resultSetType, final int concurrency, final boolean returnKeys, final boolean escapeProcessing, final int options, final char[] sql, final int sqlLength) throws SQLException {
        int opcode = 139;
        final IntMap secondaryMap = this.session.extra.secondaryMap;
        final IntMap firstRow = this.session.extra.firstRow;
        final IntMap secondRow = this.session.extra.secondRow;
        for (int i = 0; i < 2; ++i) {
            secondaryMap.setInt(1, 1);
            secondaryMap.setInt(2, this.connection.getUserId());
            secondaryMap.setInt(3, statementId);
            // Slot 4 is filled only for servers at version 65 or later; it merges bit 0x40 of
            // options with connection.explainMode.
            if (this.connection.getServerVersion() >= 65) {
                secondaryMap.setInt(4, (options & 0x40) | this.connection.explainMode);
            }
            secondRow.clear();
            firstRow.setInt(4, 7);
            final int kind = prepareOnly ? 2 : 7;
            // Packs kind (2 to prepare only, 7 otherwise), the low two option bits shifted into
            // bits 8 and 9, and 128 for escape processing. For example, kind 7 with options 3 and
            // escape on gives 7 | 768 = 775, plus 128 = 903.
            firstRow.setInt(5, (kind | (options & 0x3) << 8) + (escapeProcessing ? 128 : 0));
            firstRow.setInt(6, holdable ? -4 : -1);
            firstRow.setInt(7, readOnly ? 0 : 1);
            firstRow.setInt(8, scrollable ? 1 : 0);
            firstRow.setInt(9, resultSetType);
            firstRow.setInt(10, concurrency);
            firstRow.setInt(11, returnKeys ? 2 : 1);
            // Slot 12 starts at -1 and is overwritten by markEnd after the SQL text has been
            // written from word 13.
            firstRow.setInt(12, -1);
            firstRow.seek(13);
            int textLength;
            if (this.connection.getServerVersion() < 30) {
                textLength = firstRow.writeCharsLegacy(sql, sqlLength);
            }
            else {
                textLength = firstRow.writeChars(sql, sqlLength);
            }
            firstRow.markEnd(12);
            firstRow.setInt(3, textLength);
            // Picks the opcode by server version: 139 at 80 or above, 126 from 65, 118 from 30,
            // and 85 below that.
            if (this.connection.getServerVersion() < 80) {
                if (this.connection.getServerVersion() >= 65) {
                    opcode = 126;
                }
                else if (this.connection.getServerVersion() >= 30) {
                    opcode = 118;
                }
                else {
                    opcode = 85;
                }
            }
            this.connection.executeRequest(this, statement, firstRow.requestLength(), opcode);
            if (secondaryMap.getInt(1) != -19053) {
                break;
            }
            this.backoff((secondRow.getInt(3) << 2) + 100);
        }
        this.connection.raiseServerError(secondaryMap.getInt(1), statement);
        return secondRow;
    }
    
    /**
     * Sizes the shared row views: 10 words with header (4, 3) and slot 4 set to 4 at version 80 or
     * later, otherwise 8 words cleared. The returned secondaryMap is the view the caller fills.
     */
    final IntMap openCursor() {
        if (this.hasModernProtocol()) {
            this.session.extra.ensureRow(3, 10);
        }
        else {
            this.connection.canUseFastPath();
            this.session.extra.ensureRow(3, 8);
        }
        if (this.hasModernProtocol()) {
            this.session.extra.firstRow.setHeader(4, 3);
            this.session.extra.firstRow.setInt(4, 4);
        }
        else {
            this.session.extra.firstRow.clear();
        }
        return this.session.extra.secondaryMap;
    }
    
    final RowBuffer release() {
        return this.session.extra.prepareRow(true);
    }
    
    /**
     * Runs a prepared statement with batchSize rows already placed in firstRow, and returns reply
     * slot 5. The opcode is 138 at version 80 or later; older servers get 136 on the fast path and
     * 73 otherwise.
     */
    final int executePrepared(final StatementHandle statement, final int requestFlag, final int statementId, final int batchSize, final boolean detailed) throws SQLException {
        final IntMap secondaryMap = this.session.extra.secondaryMap;
        final RowBuffer firstRow = this.session.extra.firstRow;
        int attempt = 0;
        do {
            final boolean modernProtocol = this.hasModernProtocol();
            int opcode = 138;
            if (!modernProtocol) {
                if (this.connection.canUseFastPath()) {
                    opcode = 136;
                }
                else {
                    opcode = 73;
                }
            }
            secondaryMap.setInt(1, requestFlag);
            secondaryMap.setInt(2, this.connection.getUserId());
            secondaryMap.setInt(3, statementId);
            secondaryMap.setInt(4, 0);
            secondaryMap.setInt(5, batchSize);
            this.connection.txActive = true;
            this.connection.executeRequest(this, statement, firstRow.requestLength(), opcode);
            // On the fast-path opcode, status -18551 turns the statement cache off and resends.
            // Because continue jumps to the loop test, there are at most two sends, and the second
            // pass chooses its opcode again.
            if (opcode == 136 && secondaryMap.getInt(1) == -18551) {
                this.connection.disableStatementCache();
                continue;
            }
            break;
        } while (++attempt < 2);
        try {
            this.connection.raiseServerError(secondaryMap.getInt(1), statement);
        }
        catch (SQLException ex) {
            // For batches, reply slot 5 is a zero-based row index. The message reports it
            // one-based: slot 5 = 2 reads "On row number 3", and describeRow gets that same row 2
            // for detail.
            if (batchSize > 1) {
                final int row = secondaryMap.getInt(5);
                throw SqlErrors.withContext(ex, "On row number " + (row + 1) + " in a batch", firstRow.describeRow(row, detailed));
            }
            throw ex;
        }
        if (this.connection.canUseFastPath()) {
            statement.setLastSequence(firstRow.readSequence());
        }
        else if (this.connection.supportsNewProtocol()) {
            // Without the fast path, the row's sequence is built from two consecutive words at 4 +
            // 2 × slot 5. For example, slot 5 = 3 reads words 10 and 11.
            statement.setLastSequence(SqlErrors.toLong(firstRow.getInt(4 + (secondaryMap.getInt(5) << 1)), firstRow.getInt(4 + (secondaryMap.getInt(5) << 1) + 1)));
        }
        // Callback entries are taken from firstRow and invoked one by one until firstCallback or
        // nextCallback returns null.
        if (this.connection.canUseFastPath() && this.connection.hasCallbacks()) {
            CallbackEntry entry = firstRow.firstCallback();
            while (entry != null) {
                this.connection.invokeCallback(entry.target, entry.argument);
                entry = firstRow.nextCallback();
            }
        }
        return secondaryMap.getInt(5);
    }
    
    /**
     * Reuses the given row by copying this buffer's state into it, or creates a new one when row
     * is null. The row is then set up with 9 words, header (3, 3) and its full capacity, and
     * positioned at word 4.
     */
    final RowBuffer initCursor(RowBuffer row) {
        if (row == null) {
            row = new RowBuffer(this);
        }
        else {
            row.copyFrom(this);
        }
        this.hasModernProtocol();
        row.prepare(9, false);
        row.setHeaderLimits(3, 3, row.capacity());
        row.seek(4);
        return row;
    }
    
    /**
     * Sends a single execution (slot 4 = 1) for the statement whose rows are in row, and returns
     * reply slot 5 once the status in slot 1 passes. The opcode is 140 at version 80 or later, 93
     * otherwise.
     */
    final int executeScalar(final StatementHandle statement, final RowBuffer row, final int requestFlag, final int statementId, final int rowCount) throws SQLException {
        final IntMap intMap = this.intMap(3);
        intMap.setInt(1, 0);
        intMap.setInt(2, this.connection.getUserId());
        intMap.setInt(3, statementId);
        this.hasModernProtocol();
        intMap.setInt(4, 1);
        this.connection.txActive = true;
        this.connection.executeRequest(this, statement, row.requestLength(), this.hasModernProtocol() ? 140 : 93);
        try {
            this.connection.raiseServerError(intMap.getInt(1), statement);
        }
        catch (SQLException ex) {
            throw ex;
        }
        return intMap.getInt(5);
    }
    
    /**
     * Version 80 is the line this class uses to choose between newer and older opcodes and word
     * layouts.
     */
    final boolean hasModernProtocol() {
        return this.connection.getServerVersion() >= 80;
    }
    
    final boolean hasModernProtocolAlt() {
        return this.connection.getServerVersion() >= 80;
    }
    
    /**
     * Both branches size the shared row views to 9 words. Only the newer protocol writes header
     * (4, 4) and slot 4 = 4; older servers get a cleared row. Both leave firstRow positioned at
     * word 4.
     */
    final IntMap prepareDescribe() {
        if (this.hasModernProtocol()) {
            this.session.extra.ensureRow(3, 9);
            this.session.extra.firstRow.setHeader(4, 4);
            this.session.extra.firstRow.setInt(4, 4);
        }
        else {
            this.session.extra.ensureRow(3, 9);
            this.session.extra.firstRow.clear();
        }
        this.session.extra.firstRow.seek(4);
        return this.session.extra.secondaryMap;
    }
    
    final RowBuffer openDescribeCursor() {
        return this.session.extra.prepareRow(true);
    }
    
    /**
     * requestFlag must be non-negative, which the assert checks when assertions are enabled. Slot
     * 6 exists only in the newer layout. The opcode is 137 at version 80 or later, 96 otherwise.
     */
    final IntMap fetchRows(final StatementHandle statement, final RowBuffer row, final int requestFlag, final int statementId, final int fetchSize) throws SQLException {
        assert requestFlag >= 0;
        final IntMap secondaryMap = this.session.extra.secondaryMap;
        secondaryMap.setInt(1, requestFlag);
        secondaryMap.setInt(2, this.connection.getUserId());
        secondaryMap.setInt(3, statementId);
        secondaryMap.setInt(4, fetchSize);
        secondaryMap.setInt(5, 0);
        if (this.hasModernProtocol()) {
            secondaryMap.setInt(6, 0);
        }
        this.connection.txActive = true;
        this.connection.executeRequest(this, statement, row.requestLength(), this.hasModernProtocol() ? 137 : 96);
        this.connection.raiseServerError(secondaryMap.getInt(1), statement);
        this.connection.txActive = true;
        return secondaryMap;
    }
    
    /**
     * A negative argument means that option is left out. For example, firstOption 5 and
     * thirdOption 1 with the others negative fill words 4 to 7 with 11, 5, 10, 1, and words ends
     * at 7. When all four are negative, nothing is sent.
     */
    final void setOptions(final int firstOption, final int secondOption, final int thirdOption, final int fourthOption) throws SQLException {
        this.session.extra.ensureRow(3, 5);
        final IntMap firstRow = this.session.extra.firstRow;
        // each option that is set is sent as a (code, value) pair
        int words = 3;
        if (firstOption >= 0) {
            firstRow.setInt(++words, 11);
            firstRow.setInt(++words, firstOption);
        }
        if (secondOption >= 0) {
            firstRow.setInt(++words, 12);
            firstRow.setInt(++words, secondOption);
        }
        if (thirdOption >= 0) {
            firstRow.setInt(++words, 10);
            firstRow.setInt(++words, thirdOption);
        }
        if (fourthOption >= 0) {
            firstRow.setInt(++words, 15);
            firstRow.setInt(++words, fourthOption);
        }
        // The header limits are set to the last word written, so the request length covers exactly
        // the pairs that were added.
        if (words > 3) {
            firstRow.setHeaderLimits(words, words, words);
            final IntMap secondaryMap = this.session.extra.secondaryMap;
            secondaryMap.setInt(1, 0);
            secondaryMap.setInt(2, this.connection.getUserId());
            this.connection.executeRequest(this, null, firstRow.requestLength(), 87);
            this.connection.raiseError(secondaryMap.getInt(1));
        }
    }
    
    /**
     * Sends flag 1, the user and statementId in a request whose size comes from
     * SqlErrors.requestSize(5), then checks the reply status.
     */
    final void setCursorState(final int statementId, final int state) throws SQLException {
        final IntMap map = this.createMap(null, 3);
        map.setInt(1, 1);
        map.setInt(2, this.connection.getUserId());
        map.setInt(3, statementId);
        this.connection.executeRequest(this, null, SqlErrors.requestSize(5), 119);
        this.connection.raiseError(map.getInt(1));
    }
    
    /**
     * A fixed 20-byte request carrying the user and statementId in the shared secondaryMap.
     */
    final void releaseStatement(final int statementId) throws SQLException {
        this.session.extra.resetMaps(3);
        final IntMap secondaryMap = this.session.extra.secondaryMap;
        secondaryMap.setInt(1, 0);
        secondaryMap.setInt(2, this.connection.getUserId());
        secondaryMap.setInt(3, statementId);
        this.connection.executeRequest(this, null, 20, 60);
        this.connection.raiseError(secondaryMap.getInt(1));
    }
    
    /**
     * Creates the 1-word view on first use and returns the same instance afterwards, until
     * setConnection or other code replaces it.
     */
    final IntMap getCachedMap() {
        if (this.session.extra.primaryMap == null) {
            this.session.extra.primaryMap = this.intMap(1);
        }
        return this.session.extra.primaryMap;
    }
    
    /**
     * Each call returns a new IntMap over this buffer, initialised with size.
     */
    final IntMap createMap(final IntMap intMap, final int size) {
        final IntMap intMap3 = new IntMap(this);
        intMap3.init(size);
        return intMap3;
    }
    
    public IntMap intMap(final int size) {
        return this.createMap(null, size);
    }
    
    /**
     * The copy is bound to this buffer and takes its row content from source.
     */
    final RowBuffer cloneCursor(final RowBuffer row, final RowBuffer source) {
        final RowBuffer copy = new RowBuffer(this);
        copy.copyRow(source);
        return copy;
    }
    
    /**
     * Object.clone copies fields shallowly, so the clone shares connection and session. Because
     * the class implements Cloneable, the catch branch is not reached.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new Error(ex.getMessage());
        }
    }
    
    /**
     * The clone keeps this object's connection but receives the session returned by
     * session.copyOf(size).
     */
    final MimBuf cloneWithState(final int size) {
        final MimBuf mimBuf = (MimBuf)this.clone();
        mimBuf.session = this.session.copyOf(size);
        return mimBuf;
    }
    
    /**
     * Sends a call for statementId with parameter in slot 4 and returns reply slot 5. The opcode
     * is 145 at version 80 or later, 72 otherwise.
     */
    final int executeCall(final StatementHandle statement, final RowBuffer row, final int requestFlag, final int statementId, final int parameter, final int reserved) throws SQLException {
        this.hasModernProtocol();
        final IntMap map = this.createMap(null, 3);
        map.setInt(1, requestFlag);
        map.setInt(2, this.connection.getUserId());
        map.setInt(3, statementId);
        map.setInt(4, parameter);
        map.setInt(5, 1);
        map.setInt(6, 0);
        this.connection.txActive = true;
        this.connection.executeRequest(this, statement, row.requestLength(), this.hasModernProtocol() ? 145 : 72);
        this.connection.raiseServerError(map.getInt(1), statement);
        return map.getInt(5);
    }
    
    /**
     * Newer servers get 11 words with capacity 1005, header (4, 3) and slot 4 = 4. Older servers
     * get 9 words with header (3, 3) and capacity 5, or 7 when the new protocol is supported.
     */
    final RowBuffer openResultSet() {
        final RowBuffer row = new RowBuffer(this);
        int words = 11;
        int capacity = 1005;
        if (!this.hasModernProtocol()) {
            words = 9;
            capacity = 5 + (this.connection.supportsNewProtocol() ? 2 : 0);
        }
        row.prepare(words, false);
        if (this.hasModernProtocol()) {
            row.setHeaderLimits(4, 3, capacity);
            row.setInt(4, 4);
        }
        else {
            row.setHeaderLimits(3, 3, capacity);
        }
        row.seek(4);
        return row;
    }
    
    /**
     * Sends the requested ids at words 4 onward and decodes the reply, which gives one count
     * followed by that many values for each id. A count of 0 or less gives null, 1 gives an
     * Integer, and more gives an int[]. For example, words 2, 7, 9 become {7, 9}. The extra last
     * element is a string read from the reply.
     */
    final Object[] readOutParams(final int[] array) throws SQLException {
        final IntMap intMap = this.createMap(null, 3);
        final int length = array.length;
        intMap.setInt(1, 0);
        intMap.setInt(2, this.connection.getUserId());
        final int words = length + 3;
        final IntMap map = this.intMap(5);
        map.setHeader(words, words);
        for (int i = 0; i < length; ++i) {
            map.setInt(i + 4, array[i]);
        }
        this.connection.executeRequest(this, null, map.requestLength(), 71);
        this.connection.raiseError(intMap.getInt(1));
        final Object[] result = new Object[length + 1];
        int position = 4;
        for (int j = 0; j < length; ++j) {
            final int count;
            if ((count = map.getInt(position++)) <= 0) {
                result[j] = null;
            }
            else if (count == 1) {
                result[j] = new Integer(map.getInt(position++));
            }
            else {
                final int[] values = new int[count];
                for (int k = 0; k < count; ++k) {
                    values[k] = map.getInt(position++);
                }
                result[j] = values;
            }
        }
        // The string is read with readStr(16), starting one word past the value in reply slot 2.
        map.seek(map.getInt(2) + 1);
        result[length] = map.readStr(16);
        if (this.connection.getServerVersion() <= 45) {
            // older servers: take the second string when only it starts with a year near the current one
            final String s = (String)result[length];
            // The -1 and +1 cancel, so this reads a second candidate string starting exactly at
            // the word in slot 2.
            map.seek(map.getInt(2) - 1 + 1);
            final String str = map.readStr(16);
            // Calendar field 1 is Calendar.YEAR. The second string replaces the first only when
            // its first four characters parse as a year within one of the current year (or the
            // fixed year in the test) and the first string's year does not. If the first string
            // does not start with a number, the second is taken whatever it holds.
            final int year = Calendar.getInstance().get(1);
            try {
                final int firstYear = Integer.parseInt(s.substring(0, 4));
                try {
                    final int secondYear;
                    if ((secondYear = Integer.parseInt(str.substring(0, 4))) == year - 1 || secondYear == year || secondYear == year + 1 || secondYear == 1990) {
                        if (firstYear != year - 1 && firstYear != year && firstYear != year + 1) {
                            result[length] = str;
                        }
                    }
                }
                catch (NumberFormatException ex2) {}
            }
            catch (NumberFormatException ex) {
                result[length] = str;
            }
        }
        return result;
    }
    
    // Mixes the padded user name bytes into the password bytes.
    private static void xorInto(final byte[] target, final byte[] key) {
        // Key bytes 0 to 7 go into target bytes 7 down to 0, so key[0] is mixed into target[7].
        for (int i = 0; i < 8; ++i) {
            final int index = 7 - i;
            target[index] ^= key[i];
        }
        // Key bytes 8 to 13 go into target bytes 13 down to 8, since index 21 - j runs from 13 to
        // 8.
        for (int j = 8; j < 14; ++j) {
            final int index2 = 21 - j;
            target[index2] ^= key[j];
        }
        final int index3 = 14;
        // Target bytes 14 and 15 are mixed with target bytes 16 and 17, so target needs at least
        // 18 bytes and key at least 14.
        target[index3] ^= target[16];
        final int index4 = 15;
        target[index4] ^= target[17];
    }
    
    /**
     * Sends two byte arrays, whose lengths are in slots 7 and 8, starting at byte offset 32. The
     * returned value is reply slot 3.
     */
    final int sendAuthData(final int requestFlag, final int kind, final int option, byte[] firstPart, byte[] secondPart) throws SQLException {
        final IntMap map = this.createMap(null, 3);
        final IntMap map2 = this.intMap(7);
        map.setInt(1, requestFlag);
        map.setInt(2, this.connection.getUserId());
        map.setInt(3, 0);
        map.setInt(4, 0);
        map2.setInt(4, 3);
        map2.setInt(5, kind);
        map2.setInt(6, option);
        map2.setInt(7, firstPart.length);
        map2.setInt(8, secondPart.length);
        map2.seekByte(32);
        map2.writeBytes(firstPart);
        map2.writeBytes(secondPart);
        // The payload is rounded up to whole words. For example, 5 + 6 bytes gives (11 - 1) / 4 +
        // 1 = 3, so words is 11. With two empty arrays, integer division of -1 by 4 gives 0, so
        // words is 9.
        final int words = 8 + ((firstPart.length + secondPart.length - 1) / 4 + 1);
        map2.setHeader(words, 8);
        this.connection.txActive = true;
        this.connection.executeRequest(this, null, map2.requestLength(), 114);
        return map.getInt(3);
    }
    
    /**
     * Sends value with the user, and returns both the 3-word view and the 7-word view (header
     * limits up to 365) over the reply, without checking the status.
     */
    final IntMap[] requestPair(final int requestFlag, final int value) throws SQLException {
        final IntMap map = this.createMap(null, 3);
        final IntMap map2 = this.intMap(7);
        map.setInt(1, requestFlag);
        map.setInt(2, this.connection.getUserId());
        map.setInt(3, 0);
        map.setInt(4, value);
        map2.setHeaderLimits(3, 3, 365);
        this.connection.txActive = true;
        this.connection.executeRequest(this, null, map2.requestLength(), 113);
        final IntMap[] array = new IntMap[2];
        array[0] = map;
        array[1] = map2;
        return array;
    }
    
    /**
     * The new 6-word view has a 14-word header and is positioned at word 15, where the LOB data
     * begins.
     */
    final IntMap newLobMap(final IntMap intMap) {
        final IntMap intMap2 = new IntMap(this);
        intMap2.init(6);
        intMap2.setHeaderLimits(14, 14, intMap2.capacity());
        intMap2.seek(15);
        return intMap2;
    }
    
    /**
     * Sends one chunk of LOB data already placed after word 14 of the request view. lobMap holds
     * the 12-byte locator. Servers below version 30 are rejected with an unsupported-feature
     * error.
     */
    final void writeLobChunk(final StatementHandle statement, final int lobType, final IntMap lobMap, final long length, final long position, final int chunkSize, final boolean extended) throws SQLException {
        final IntMap map = this.createMap(null, 3);
        final IntMap map2 = this.intMap(6);
        final int statementId = statement.getStatementId();
        if (this.connection.getServerVersion() < 30) {
            throw SqlErrors.unsupported(-22075, "Large objects (BLOB and CLOB)", "8.2");
        }
        assert chunkSize > 0;
        map.setInt(1, 1);
        map.setInt(2, this.connection.getUserId());
        map.setInt(3, statementId);
        map2.setInt(6, extended ? 4 : 0);
        map2.setInt(11, lobType);
        map2.seek(12);
        // Later chunks send the locator stored in lobMap; the first chunk sends zeros and
        // afterwards copies the locator from the reply back into lobMap, so later calls can refer
        // to the same object.
        if (position > 0L) {
            map2.putBytes(lobMap.session.getData(), lobMap.offset, 12);
        }
        else {
            map2.putBytes(MimBuf.zeros, 0, 12);
        }
        map2.setLong(4, length);
        // The position sent to the server is one-based, so position 0 is sent as 1.
        map2.setLong(7, position + 1L);
        map2.setInt(9, 0);
        map2.setInt(10, chunkSize);
        map2.setHeaderLimits(14 + SqlErrors.toWords(chunkSize), 14, 14 + SqlErrors.toWords(chunkSize));
        final int requestLength = map2.requestLength();
        this.connection.txActive = true;
        // The request goes out through map2 rather than this, with opcode 144 in extended mode and
        // 115 otherwise.
        this.connection.executeRequest(map2, statement, requestLength, extended ? 144 : 115);
        this.connection.raiseServerError(map.getInt(1), statement);
        map2.seek(12);
        if (position == 0L) {
            map2.readBytes(12, lobMap.session.getData(), lobMap.offset);
        }
    }
    
    /**
     * Asks for up to count bytes of a LOB starting at one-based position, using a new MimBuf made
     * with the connection's default timeout. It returns reply slot 10, the number of bytes
     * readLobStream then reads from the connection.
     */
    final int readLobChunk(final StatementHandle statement, final int statementId, final int lobType, final byte[] locator, final int offset, final long length, final long position, final long count, final boolean extended) throws SQLException {
        final Connection connection = this.connection;
        final MimBuf mimBuf = connection.newMimBuf(connection.defaultTimeout);
        final IntMap map = mimBuf.createMap(null, 3);
        final IntMap map2 = mimBuf.intMap(6);
        if (this.connection.getServerVersion() < 30) {
            throw SqlErrors.unsupported(-22075, "Large objects (BLOB and CLOB)", "8.2");
        }
        map.setInt(1, 1);
        map.setInt(2, this.connection.getUserId());
        map.setInt(3, statementId);
        map2.setLong(4, length);
        map2.setInt(6, extended ? 4 : 0);
        map2.setLong(7, position);
        // The request never runs past the end. For example, length 100, position 91 and count 50
        // ask for 100 - 91 + 1 = 10 bytes.
        map2.setLong(9, Math.min(count, length - position + 1L));
        map2.setInt(11, lobType);
        map2.seek(12);
        map2.putBytes(locator, 0, 12);
        map2.setHeaderLimits(14, 14, 14 + SqlErrors.toWords((int)count));
        final int requestLength = map2.requestLength();
        try {
            this.connection.sendRequest(map2, null, requestLength, requestLength, extended ? 143 : 116);
            this.connection.endRequest((StatementHandle)null);
            this.connection.raiseServerError(map.getInt(1), null);
        }
        catch (SQLException ex) {
            throw ex;
        }
        // A positive reply slot 9 ends the request again and raises error -22046 instead of
        // returning a count.
        if (map2.getInt(9) > 0) {
            this.connection.endRequest((StatementHandle)null);
            throw SqlErrors.error(-22046);
        }
        return map2.getInt(10);
    }
    
    /**
     * Reads count bytes into target in chunks of at most 60000, never beyond the LOB end. For
     * example, 150000 bytes are read as 60000, 60000 and 30000.
     */
    protected final void readLobStream(final int statementId, final int lobType, final long length, final byte[] locator, final byte[] target, final int targetOffset, final long position, final int count, final boolean extended) throws SQLException {
        int done = 0;
        while (done < count) {
            final long min = Math.min(count - done, Math.min(length - (position - 1L) - done, 60000L));
            final int chunk = this.readLobChunk(null, statementId, lobType, locator, 0, length, position + done, min, extended);
            int read;
            // readChunk may return fewer bytes than asked, so each chunk is read in a loop until
            // all of it has arrived; done advances with every part.
            for (int received = 0; received < chunk; received += read) {
                read = this.connection.readChunk(null, target, targetOffset + done, chunk - received);
                done += read;
            }
        }
    }
    
    /**
     * The returned value is session.getLength().
     */
    final int getSessionId() {
        return this.session.getLength();
    }
    
    /**
     * Logs in with two round trips. The first request (opcode 141) carries the user and database
     * but no password, and its reply lists the login methods available in slot 11. The second
     * request (opcode 147) carries an SRP proof, the mixed password, or no password, according to
     * the method chosen. User names longer than 384 UTF-8 bytes are refused with -14006.
     */
    final IntMap buildConnect(final int protocolVersion, final int clientVersion, final int flags, final int reserved, final int connectFlags, final int connectMode, final int options, final String database, final String user, final String password) throws SQLException {
        byte[] userBytes = SqlErrors.toUtf8(user);
        final byte[] passwordBytes = SqlErrors.toUtf8(password);
        if (userBytes.length > 384) {
            throw SqlErrors.error(-14006);
        }
        final IntMap intMap = this.intMap(4);
        intMap.seek(13);
        this.writeStatementArgs(intMap, 1, options, user);
        this.writePasswords(intMap, null, null);
        intMap.setInt(9, intMap.writeStringLegacy(database));
        intMap.setInt(10, connectFlags);
        intMap.setInt(11, 7);
        intMap.setInt(12, connectMode);
        // The first request's header count is byteCount - 1, and 16 bytes are added for the
        // request length.
        int length = intMap.byteCount() - 1;
        intMap.setHeader(length, 12);
        length += 16;
        this.connection.executeRequest(this, null, length, 141);
        final IntMap intMap2 = this.intMap(4);
        SrpSession srp = null;
        byte[] sessionKey = null;
        // bit 4: SRP, bit 2: no password, bit 1: plain password exchange
        final int methods = intMap2.getInt(11);
        int method;
        // The checks run in order, so SRP is chosen when its bit is set, ahead of the no-password
        // and plain methods. A mask with none of the three bits raises error 323 with the mask in
        // the message.
        if ((methods & 0x4) != 0x0) {
            method = 4;
            intMap2.seek(intMap2.position() + 1);
            // The reply gives the user name length in characters in slot 7, and three bytes are
            // read for each; the SRP parameters begin at the current offset, with their length in
            // slot 8.
            final int nameLength = intMap2.getInt(7) * 3;
            if (nameLength != userBytes.length) {
                userBytes = new byte[nameLength];
            }
            intMap2.readBytes(nameLength, userBytes, 0);
            try {
                srp = new SrpSession(this.session.getData(), intMap2.offset, intMap2.getInt(8), userBytes, passwordBytes);
            }
            catch (Exception ex) {
                throw SqlErrors.wrapError("SRPCli", ex.getMessage());
            }
            sessionKey = srp.getSessionKey();
        }
        else if ((methods & 0x2) != 0x0) {
            method = 2;
        }
        else {
            if ((methods & 0x1) == 0x0) {
                throw SqlErrors.errorWith(323, String.valueOf(methods));
            }
            method = 1;
        }
        final IntMap intMap3 = this.intMap(10);
        final IntMap intMap4 = this.intMap(7);
        intMap4.setInt(1, protocolVersion);
        intMap4.setInt(2, clientVersion);
        intMap4.setInt(3, flags);
        final IntMap intMap5 = this.intMap(3);
        // Slot 4 of the reply view is set to 1 before sending. After the reply, slot 4 equal to 1
        // together with an SRP session key wraps the channel in a PacketCipher.
        intMap5.setInt(1, 0);
        intMap5.setInt(4, 1);
        intMap3.seek(13);
        this.writeStatementArgs(intMap3, 1, options, user);
        if (srp != null) {
            // The proof is written directly into the buffer at the view's offset, so the offset is
            // advanced by hand before the database name is appended.
            final int proofLength = srp.writeProof(intMap3.session.getData(), intMap3.offset);
            intMap3.offset += proofLength;
            intMap3.setInt(8, proofLength);
        }
        else if (method == 1) {
            this.writePasswords(intMap3, user, password);
        }
        else {
            intMap3.setInt(8, 0);
        }
        intMap3.setInt(9, intMap3.writeStringLegacy(database));
        intMap3.setInt(10, connectFlags);
        intMap3.setInt(11, method);
        intMap3.setInt(12, connectMode);
        // The header holds the payload size in words, and 36 is added to the byte count for the
        // request length, as in authenticate.
        int length2 = intMap3.byteCount();
        intMap3.setHeader(SqlErrors.toWords(length2), 12);
        length2 += 36;
        this.connection.executeRequest(this, null, length2, 147);
        final int encrypt = intMap5.getInt(4);
        if (sessionKey != null && encrypt == 1) {
            this.connection.chan = new PacketCipher(sessionKey, this.connection.chan);
        }
        return this.intMap(3);
    }
    
    /**
     * Writes a fixed five-word body (words 4 to 8, header 8) into the shared row, sends it with
     * flag 2, and checks the reply status.
     */
    final void setIsolation() throws SQLException {
        this.session.extra.ensureRow(3, 5);
        final IntMap firstRow = this.session.extra.firstRow;
        firstRow.setHeader(8, 8);
        firstRow.setInt(4, 2);
        firstRow.setInt(5, 2);
        firstRow.setInt(6, 90);
        firstRow.setInt(7, 3);
        firstRow.setInt(8, 1);
        final IntMap secondaryMap = this.session.extra.secondaryMap;
        secondaryMap.setInt(1, 2);
        secondaryMap.setInt(2, this.connection.getUserId());
        this.connection.executeRequest(this, null, firstRow.requestLength(), 117);
        this.connection.raiseError(secondaryMap.getInt(1));
    }
}
