/*
 * Builds requests for a database server in packets made over this object's byte array, sends them
 * through the owning Connection and reads status and results back from those packets. Most request
 * methods follow the same pattern: get a PacketBuffer from newPacket or a ColumnBuffer from
 * createBlock, write numbered int fields, call connection.sendRequest with a length and a code,
 * then pass field 1 of a packet to checkError or raiseErrors. Several execute variants retry after
 * status -19053, enlarging the array with resize and creating fresh packets. ensureCapacity may
 * swap in a larger array and keep the old one in spareBuffer, and only fetchMetaData's finally
 * block puts it back. The LOB methods need protocol version 30 or above and use packets from
 * connection.smallBuffer.
 */
package com.selnerio.jdbc;

import java.io.InputStream;

class Protocol {
    /**
     * Working array that packets are built over; resize and ensureCapacity replace it with a new
     * array, which is why the retry loops create new packets after each resize.
     */
    byte[] buffer;
    /**
     * Only the constructors set this; resize and ensureCapacity leave it unchanged, and the copy
     * constructor leaves it 0.
     */
    int size;
    boolean autoCommit;
    Connection connection;
    /**
     * Holds the previous array while ensureCapacity's larger one is in use; fetchMetaData's
     * finally block restores it and sets this back to null.
     */
    byte[] spareBuffer;

    /**
     * Always allocates a plain heap array of the given size, never one from the pool.
     */
    Protocol(Connection connection, int size, boolean autoCommit) {
        initialize(connection, size, autoCommit, false);
    }

    Protocol(Connection connection, int size, boolean autoCommit, boolean block) {
        initialize(connection, size, autoCommit, block);
    }

    /**
     * With block true the array comes from connection.bufferPool, so connection must already be
     * non-null; otherwise it is a new zero-filled array.
     */
    private void initialize(Connection connection, int size, boolean autoCommit, boolean block) {
        if (block) {
            buffer = connection.bufferPool.allocByteBuffer(size);
        } else {
            buffer = new byte[size];
        }
        this.size = size;
        this.connection = connection;
        this.autoCommit = autoCommit;
    }

    /**
     * Shares the other object's array instead of copying it, so writes through either object
     * change the same bytes; size and spareBuffer keep their defaults.
     */
    Protocol(Protocol other) {
        buffer = other.buffer;
        connection = other.getConnection();
        autoCommit = other.getAutoCommit();
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }
    void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    boolean getAutoCommit() {
        return autoCommit;
    }

    /**
     * Copies only the first min(old length, len) bytes, so shrinking cuts off the tail and growing
     * leaves the new tail zero; growing 64 bytes to 100 keeps bytes 0 to 63. A new array is made
     * even when len equals the current length.
     */
    void resize(int len) {
        byte[] new_buffer = new byte[len];
        int copy_len = Math.min(buffer.length, len);
        System.arraycopy(buffer, 0, new_buffer, 0, copy_len);
        buffer = new_buffer;
    }

    /**
     * The test is strict, so a length equal to the array's length reports no capacity; 64 on a
     * 64-byte array returns false.
     */
    boolean hasCapacity(int length) {
        return length < buffer.length;
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * Writes the upper-cased user name from column 11 and stores its byte count in field 10, then
     * sends the current write position as the length with code -32. It returns the same packet, so
     * the caller reads the reply from it.
     */
    PacketBuffer buildUserRequest(final int key, final String user) throws SQLException {
        PacketBuffer a_buffer = newPacket(1);
        a_buffer.setFlag(true);
        a_buffer.writeInt(4, 25);
        a_buffer.writeInt(5, 0x20);
        a_buffer.writeInt(9, key);
        a_buffer.seekToColumn(11);
        a_buffer.writeInt(10, a_buffer.writeString(user.toUpperCase()));

        int buflen = a_buffer.getPosition();
        connection.sendRequest(this, null, buflen, -32);
        return a_buffer;
    }

    PacketBuffer buildLogonRequest(final int segment, final int stage, final int levels, final int decimal_comma,
                                   final int alignment_character, final String user, final String password,
                                   final String catalog) throws SQLException {

        // Reused to hold the byte count of each string written below; each count goes into fields
        // 7, 8 and 9 in turn.
        int	nomBytesUsed;

        PacketBuffer timbuff = newPacket(6);
        PacketBuffer buffer = newPacket(9);

        timbuff.writeInt(1, segment);
        timbuff.writeInt(2, stage);
        timbuff.writeInt(3, levels);

        String interchange = user.toUpperCase();

        // Both the user name and the password are padded to 18 characters before encoding;
        // xorBlocks reads index 17 of the first array and index 13 of the second, so each encoded
        // array must be at least that long.
        byte[] uidbuf = ErrorFactory.encode(ErrorFactory.pad(interchange, 18));

        byte[] encPassw = ErrorFactory.encode(ErrorFactory.pad(password, 18));

        // Mixes the encoded user bytes into the encoded password bytes; only the mixed password
        // bytes are written to the packet.
        xorBlocks(encPassw, uidbuf);

        buffer.writeInt(4, decimal_comma);                          // decimal comma
        buffer.writeInt(6, alignment_character);                    // alignment char.

        buffer.seekToColumn(10);

        nomBytesUsed = buffer.writeString(interchange);            // user id
        buffer.writeInt(7, nomBytesUsed);
        nomBytesUsed = buffer.writeBytes(encPassw);
        buffer.writeInt(8, nomBytesUsed);
        nomBytesUsed = buffer.writeString(catalog);                // database
        buffer.writeInt(9, nomBytesUsed);

        // Fields 1 and 3 both take the write position minus one, and the length sent adds 36; a
        // position of 101 stores 100 and sends 136.
        int obstacle = buffer.getPosition() - 1;
        buffer.writeInt(1, obstacle);
        buffer.writeInt(2, 10);
        buffer.writeInt(3, obstacle);

        int bufflen = obstacle + 36;
        connection.sendRequest(this, null, bufflen, 0x5F);
        // The reply is read from a new type 3 packet created after sending, not from either packet
        // written above.
        timbuff = newPacket(3);

        return timbuff;
    }

    /**
     * Uses createBlock's false flag, unlike the sized block methods below, with a fixed header of
     * 3, 3 and 0x67.
     */
    ColumnBuffer openBlock() {
        ColumnBuffer new_block = createBlock(6, false);
        new_block.writeHeader(3, 3, 0x67);
        new_block.setType(4);
        return new_block;
    }

    void sendEncrypted(StatementInfo sInfo, boolean block,
                  byte[] encrypted, byte[] hash) throws SQLException
    {
        // ret carries the status in field 1 and a value in field 3 that is pushed as a savepoint
        // once raiseErrors returns.
        PacketBuffer ret = newPacket(3);
        PacketBuffer buffer = newPacket(6);

        // padTo fills short arrays with spaces up to 128 and 18 bytes, so the later xorBlocks call
        // always has enough bytes; longer arrays pass through unchanged.
        encrypted = padTo(encrypted, 128);
        hash = padTo(hash, 18);
        xorBlocks(hash, encrypted);

        // Field 1 holds the aligned size of a 20-byte header plus both arrays; with minimum sizes
        // that is alignedLength(20 + 128 + 18) = alignedLength(166).
        buffer.writeInt(1, ErrorFactory.alignedLength(20 + encrypted.length + hash.length));
        buffer.writeInt(2, 5);
        buffer.writeInt(4, encrypted.length);
        buffer.writeInt(5, hash.length);

        // Data starts at byte offset 20, after the header fields; field 4 is the length of the
        // encrypted part and field 5 the length of the hash part.
        buffer.seekTo(20);
        buffer.writeBytes(encrypted);
        buffer.writeBytes(hash);

        ret.writeInt(1, 1);
        ret.writeInt(2, connection.sessionId());
        connection.sendRequest(this, sInfo, buffer.getFirstRecordOffset(), 0x63);
        connection.raiseErrors(ret.readInt(1), sInfo, null);
        // Reached only if raiseErrors did not throw, so a failed request never pushes a savepoint.
        connection.pushSavepoint(block, ret.readInt(3));
    }

    /**
     * Returns the same array when it already has n or more bytes; otherwise returns a new n-byte
     * copy with the tail filled with 32, the ASCII space. Five bytes padded to 18 gain 13 spaces.
     */
    private byte[] padTo(byte[] stream, int n) {
        if (stream.length < n) {
            byte[] temp = new byte[n];
            for (int i = 0; i < stream.length; i++) {
                temp[i] = stream[i];
            }
            for (int i = stream.length; i < temp.length; i++) {
                temp[i] = 32;
            }
            return temp;
        } else {
            return stream;
        }
    }

    /**
     * Field 1 is 1 when block is true and 0 otherwise; the savepoint is popped only after
     * raiseErrors accepts the status.
     */
    void sendAutoCommit(StatementInfo sInfo, boolean block) throws SQLException {
        PacketBuffer state = newPacket(3);

        state.writeInt(1, block ? 1 : 0);
        state.writeInt(2, connection.sessionId());
        connection.sendRequest(this, sInfo, 0x10, 0x33);
        connection.raiseErrors(state.readInt(1), sInfo, null);
        connection.popSavepoint(block);
    }

    PacketBuffer newStatementPacket() {
        return newPacket(5);
    }

    // Sends an execute request.
    PacketBuffer executeRequest(int stmtId) throws SQLException {
        // On status -19053 this only enlarges the array to 100 plus four times infoBuf field 3 and
        // does not resend; checkError then decides what happens. A field 3 of 50 gives 300 bytes.
        PacketBuffer controlBuf = newPacket(3);
        PacketBuffer infoBuf = newPacket(5);
        int status = 0;

        controlBuf.writeInt(1, stmtId);
        controlBuf.writeInt(2, connection.sessionId());

        connection.sendRequest(this, null, infoBuf.getFirstRecordOffset(), 0x70);

        status = controlBuf.readInt(1);
        if (status == -19053) {
            resize(100 + infoBuf.readInt(3) * 4);
        }
        connection.checkError(status);
        return infoBuf;
    }

    // Retries once with a larger buffer when the reply did not fit.
    PacketBuffer executeWithRetry(int stmtId) throws SQLException {
        // Runs at most two attempts; both packets are cleared or recreated before each send, and
        // if the second attempt also returns -19053 the loop ends and checkError receives that
        // status.
        PacketBuffer theBuffer = newPacket(3);
        PacketBuffer infoBuf = newPacket(5);
        int status = 0;

        for (int resizes = 0; resizes < 2; ++resizes) {
            theBuffer.writeInt(1, stmtId);
            theBuffer.writeInt(2, connection.sessionId());
            infoBuf.clear();
            connection.sendRequest(this, null, infoBuf.getFirstRecordOffset(), 0x46);

            status = theBuffer.readInt(1);
            if (status != -19053) {
                break;
            }
            // Grows to 500 plus four times infoBuf field 3; a count of 100 gives 900 bytes.
            resize(500 + infoBuf.readInt(3) * 4);
            theBuffer = newPacket(3);
            infoBuf = newPacket(5);
        }
        connection.checkError(status);
        return infoBuf;
    }

    // Retries up to five times with a larger buffer while the reply does not fit.
    PacketBuffer executeChecked() throws SQLException {
        PacketBuffer a_buffer = newPacket(3);
        PacketBuffer obstacle = newPacket(5);
        int status = 0;

        for (int resizes = 0; resizes < 5; ++resizes) {
            a_buffer.writeInt(2, connection.sessionId());
            obstacle.writeSegment(5, 5);
            // Field 3 is read before the request is sent, so the resize after a -19053 status uses
            // this value, not one from the reply.
            int size = obstacle.readInt(3);
            obstacle.writeInt(4, 0);
            obstacle.writeInt(5, 0);
            a_buffer.writeInt(1, 0);
            connection.sendRequest(this, null, obstacle.getFirstRecordOffset(), 0x64);
            status = a_buffer.readInt(1);

            if (status != -19053) {
                break;
            }
            // Grows to 16 times the value read from field 3 before sending; a value of 200 gives
            // 3200 bytes.
            resize(size * 4 * 4);
            a_buffer = newPacket(3);
            obstacle = newPacket(5);
        }
        if (status != 0) {
            throw new SQLException("", "HY000", status);
        }
        return obstacle;
    }

    void sendAbort(int statementNumber) throws SQLException {
        PacketBuffer a_buffer = newPacket(3);

        a_buffer.writeInt(1, statementNumber);
        a_buffer.writeInt(2, connection.sessionId());

        // The status goes through checkError first; a positive status that gets past it is then
        // reported as aborted with SQLState 0A000.
        connection.sendRequest(this, null, 0x10, 0x2F);
        int status = a_buffer.readInt(1);
        connection.checkError(status);
        if (status > 0) {
            throw new SQLException("Aborted by other user", "0A000");
        }
    }

    void ensureCapacity(String query_string) {
        // Version 30 and above sends SQL with writeUnicodeString, as fetchMetaData shows, so each
        // character is given three bytes instead of one.
        int bubu = (connection.protocolVersion() < 30) ? 1 : 3;
        // A 100-character query on version 30 needs 200 + 300 = 500 bytes; the array is only
        // replaced when it is smaller than that, never shrunk.
        int optimum_size = 200 + query_string.length() * bubu;
        if (buffer.length < optimum_size) {
            // The current array is kept here so fetchMetaData can switch back to it after the
            // request; callers should call fetchMetaData after this to undo the swap.
            spareBuffer = buffer;
            buffer = new byte[optimum_size];
        }
    }

    PacketBuffer newRequestPacket() {
        return newPacket(3);
    }

    // Sends a select request and gets the MetaData returned from
    // the server. The MetaData is used to create a ResultSetMetaData
    // instance.
    ResultSetMetaData[] fetchMetaData(StatementInfo sInfo,
									  PacketBuffer requestPacket, int statementNumber, boolean scrollable,
									  boolean readonly, boolean unique, int max_rows, int fetch_size,
									  boolean new_rsmd, boolean ucs2, int forward,
									  String sqlString) throws SQLException
    {
        // The finally block restores spareBuffer on every exit, including when raiseErrors throws.
        try
        {
            PacketBuffer version = null;
            PacketBuffer reqBuf = null;

            if (connection.protocolVersion() < 30) {
                reqBuf = newPacket(10);
                version = newPacket(7);
            } else {
                reqBuf = newPacket(10);
                version = newPacket(7);
            }

            // requestPacket is supplied by the caller; field 1 is the status and is read back
            // after the send.
            requestPacket.writeInt(1, 1);
            requestPacket.writeInt(2, connection.sessionId());
            requestPacket.writeInt(3, statementNumber);

            version.clear();

            reqBuf.writeInt(4, 7);

            // Field 5 combines 2 for scrollable or 7 otherwise, 0x100 times forward, and 0x80 for
            // ucs2; scrollable with forward 1 and ucs2 gives 0x2 + 0x100 + 0x80 = 0x182.
            reqBuf.writeInt(5, (scrollable ? 0x2 : 0x7)
									   + 0x100 * forward
									   + (ucs2 ? 0x80 : 0x00));

            reqBuf.writeInt(6, 0xFFFFFFFF);
            reqBuf.writeInt(7, readonly ? 0 : 1);
            reqBuf.writeInt(8, unique ? 1 : 0);
            reqBuf.writeInt(9, max_rows);
            reqBuf.writeInt(10, fetch_size);

            reqBuf.writeInt(11, new_rsmd ? 2 : 1);
            reqBuf.writeInt(12, -1);

            // SQL text starts at column 13; its byte count from writeString or writeUnicodeString,
            // chosen by protocol version, goes into field 3 after writeLengthPrefixed(12).
            reqBuf.seekToColumn(13);
            int blarg = 0;
            if (connection.protocolVersion() < 30) {
                blarg = reqBuf.writeString(sqlString);
            } else {
                blarg = reqBuf.writeUnicodeString(sqlString);
            }
            reqBuf.writeLengthPrefixed(12);
            reqBuf.writeInt(3, blarg);

            // Protocol versions below 30 send with code 0x55, later versions with 0x76.
            if (connection.protocolVersion() < 30) {
                connection.sendRequest(this, sInfo, reqBuf.getFirstRecordOffset(), 0x55);
            } else {
                connection.sendRequest(this, sInfo, reqBuf.getFirstRecordOffset(), 0x76);
            }

            connection.raiseErrors(requestPacket.readInt(1), sInfo, null);

            // The reply is read from the type 7 packet: field 2 plus one is where the entries
            // start, field 4 is how many to build, fields 5 to 7 are passed to each entry, and
            // field 8 plus one with length field 9 locates a status area.
            int columl = version.readInt(2) + 1;
            int nrOfColumn = version.readInt(4);
            int through = version.readInt(5);
            int number = version.readInt(6);
            int returns = version.readInt(7);
            int stupidl = version.readInt(8) + 1;

            int mrsmd_len = version.readInt(9);
            int roundabout = 0;
            // The first int of the status area is checked only when the area is non-empty; a
            // negative value is raised at once when new_rsmd is false and otherwise waits until
            // the per-entry values below are collected.
            if (mrsmd_len > 0) {
                roundabout = version.readInt(stupidl);					// The return status is in the first position.
                if (roundabout < 0) {
                    if (!new_rsmd) {
										connection.raiseErrors(roundabout, sInfo, null);
									}
                }
            }

            ResultSetMetaData[] rsmds = new ResultSetMetaData[nrOfColumn];
            int b = 0;

            int[] roundabouts = new int[nrOfColumn];
            for (int i = 0; i < nrOfColumn; ++i) {
                rsmds[i] = new ResultSetMetaData(version,
												 columl,
												 through,
												 number,
												 returns);
                // Each ResultSetMetaData reports where the next entry starts in nextOffset; that
                // value is moved into through and nextOffset is cleared so it can hold a different
                // value.
                through = rsmds[i].nextOffset;
                rsmds[i].nextOffset = 0;

                if (rsmds[i].getTypeCategory() == 5) {
                    // Category 5 entries take consecutive values from the status area at stupidl +
                    // 3 + b, with b stepping by 2 while it stays below mrsmd_len - 3; mrsmd_len 7
                    // allows two reads, at b = 0 and b = 2, and later entries get 0.
                    if (b < mrsmd_len - 3)
                    {
							rsmds[i].nextOffset = version.readInt(stupidl+3+b);
							b += 2;
							roundabouts[i] = rsmds[i].nextOffset;
                    }
                    else {
										roundabouts[i] = 0;
									}
                }
            }

            if (roundabout < 0)
            {
				// Reached when new_rsmd deferred the negative status, so raiseErrors also receives
				// the per-entry values gathered above.
				connection.raiseErrors(roundabout, sInfo, roundabouts);
            }

            return rsmds;
        }
        finally
        {
            if (spareBuffer != null) {
                buffer = spareBuffer;
                spareBuffer = null;
            }
        }
    }

    // Creates a ColumnBuffer for large object datatypes.
    ColumnBuffer openWideBlock(int length) {
        ColumnBuffer block = createBlock(8, true);
        // (length + 3) / 4 rounds a byte count up to whole four-byte words; a length of 10 gives 3
        // words and a header of 6, 3 and 8.
        block.writeHeader(3 + (length + 3) / 4, 3, 3 + (length + 3) / 4 + 2);
        block.setType(4);
        return block;
    }
    
    // Creates a ColumnBuffer sized for the larger of the local and incoming data.
    ColumnBuffer openSizedBlock(int localSize, int incomingSize) {
        ColumnBuffer new_block = createBlock(9, true);
        // The first header value covers only the local size while the third uses the larger size
        // plus 2; local 8 and incoming 20 give 5, 3 and 10.
        new_block.writeHeader(3 + (localSize + 3) / 4, 3, 3 + (Math.max(localSize, incomingSize) + 3) / 4 + 2);
        new_block.setType(4);
        return new_block;
    }

    ColumnBuffer openBlockWithSize(int space){
        ColumnBuffer new_block = createBlock(9, true);
        // Unlike openSizedBlock, the third header value is fixed at 3; a space of 5 gives 5, 3 and
        // 3.
        new_block.writeHeader(3 + (space + 3) / 4, 3, 3);
        new_block.setType(4);
        return new_block;
    }

    ColumnBuffer openCaseBlock(int size) {
        int	alloc = 3 + ErrorFactory.alignedLength(size);
        // Because hasCapacity is strict, the array also grows when its length exactly equals
        // roundUp(12 + alloc); the resize happens before the block is created over the array.
        if (!hasCapacity(ErrorFactory.roundUp(12 + alloc))) {
            resize(ErrorFactory.roundUp(12 + alloc));
        }
        ColumnBuffer new_block = createBlock(9, false);
        new_block.writeHeader(3, 3, alloc);
        new_block.setType(4);
        return new_block;
    }

    PacketBuffer sendWithBlock(StatementInfo sInfo, ColumnBuffer a_block, int statementNumber, int length,
									  int flag1) throws SQLException
    {
        PacketBuffer sibling = newPacket(3);
        sibling.writeInt(1, statementNumber);
        sibling.writeInt(2, connection.sessionId());
        sibling.writeInt(3, length);
        sibling.writeInt(4, flag1);
        sibling.writeInt(5, 0);
        // The block's length is the length sent; the returned packet lets the caller read reply
        // fields beyond the status.
        connection.sendRequest(this, sInfo, a_block.getLength(), 0x60);
        connection.raiseErrors(sibling.readInt(1), sInfo, null);
        return sibling;
    }

    int sendFetch(StatementInfo sInfo, ColumnBuffer itsBuf, int statementNumber, int order, int incomingOrder) throws SQLException {
        PacketBuffer buffer = newPacket(3);

        buffer.writeInt(1, statementNumber);
        buffer.writeInt(2, connection.sessionId());
        buffer.writeInt(3, order);
        buffer.writeInt(4, 0);
        buffer.writeInt(5, incomingOrder);

        connection.sendRequest(this, sInfo, itsBuf.getLength(), 0x49);

        //	      Exception int array is included in the same buffer so we need
        //	      to decode these contents now and then check the throw
        if (incomingOrder > 1) {
            int[] bbb = itsBuf.readIntArray(buffer.readInt(5));
            connection.raiseErrors(buffer.readInt(1), sInfo, bbb);
        } else {
            connection.raiseErrors(buffer.readInt(1), sInfo, null);
        }

        return buffer.readInt(5);
    }

    int sendBlockRequest(StatementInfo sInfo, ColumnBuffer itsBuf,
				int statementNumber, int length, int flag1) throws SQLException
    {
        PacketBuffer buffer = newPacket(3);

        buffer.writeInt(1, statementNumber);
        buffer.writeInt(2, connection.sessionId());
        buffer.writeInt(3, length);
        buffer.writeInt(4, flag1);

		// flag1 plays the same role here that incomingOrder plays in sendFetch: above 1 the reply
		// also carries an int array in itsBuf.
		connection.sendRequest(this, sInfo, itsBuf.getLength(), 0x5D);

        // Exception int array is included in the same buffer so we need
        // to decode these contents now and then check the throw
        if (flag1 > 1) {
            int[] bbb = itsBuf.readIntArray(buffer.readInt(5));
            connection.raiseErrors(buffer.readInt(1), sInfo, bbb);
        } else {
            connection.raiseErrors(buffer.readInt(1), sInfo, null);
        }

        return buffer.readInt(5);
    }


    void sendTransactionOptions(int iso_level, int option1, int option2, int option3) throws SQLException {
        PacketBuffer buffer = newPacket(5);
        int b_index = 3;
        // Each option that is not negative adds a pair of code and value starting at field 4, with
        // codes 12, 10 and 15; only option2 = 1 gives fields 4 = 10 and 5 = 1, so b_index is 5.
        if (option1 >= 0) {
            buffer.writeInt(++b_index, 12);
            buffer.writeInt(++b_index, option1);
        }
        if (option2 >= 0) {
            buffer.writeInt(++b_index, 10);
            buffer.writeInt(++b_index, option2);
        }
        if (option3 >= 0) {
            buffer.writeInt(++b_index, 15);
            buffer.writeInt(++b_index, option3);
        }

        // Nothing is sent when all three options are negative; otherwise the header uses the last
        // field written for all three values.
        if (b_index > 3) {
            buffer.writeHeader(b_index, b_index, b_index);
            PacketBuffer a_buffer = newPacket(3);
            a_buffer.writeInt(1, 0);
            a_buffer.writeInt(2, connection.sessionId());
            connection.sendRequest(this, null, buffer.getFirstRecordOffset(), 0x57);
            connection.checkError(a_buffer.readInt(1));
        }
    }

    void sendCommit() throws SQLException {
        PacketBuffer a_buffer = newPacket(3);
        a_buffer.writeInt(1, 0);
        a_buffer.writeInt(2, connection.sessionId());
        connection.sendRequest(this, null, 0x10, 0x58);
        connection.checkError(a_buffer.readInt(1));
    }

    void sendSavepoint(int level) throws SQLException {
        PacketBuffer a_buffer = newPacket(3);
        a_buffer.writeInt(1, 0);
        a_buffer.writeInt(2, connection.sessionId());
        a_buffer.writeInt(3, level);
        // The length is 0x14 instead of the 0x10 used by the two-field requests because field 3
        // holds the level.
        connection.sendRequest(this, null, 0x14, 0x3C);
        connection.checkError(a_buffer.readInt(1));
    }

    void sendCloseCursor(StatementInfo sInfo, int state) throws SQLException {
        PacketBuffer buffer = newPacket(3);
        buffer.writeInt(1, state);
        buffer.writeInt(2, connection.sessionId());

        connection.sendRequest(this, sInfo, 0x10, 0x27);
        connection.raiseErrors(buffer.readInt(1), sInfo, null);
    }

    /**
     * Sends the same code as sendCloseCursor but never reads the reply status, so server errors
     * from this call are not raised here.
     */
    void sendCursorRequest(StatementInfo sInfo, int status) throws SQLException {
        PacketBuffer buffer = newPacket(3);
        buffer.writeInt(1, status);
        buffer.writeInt(2, connection.sessionId());

        connection.sendRequest(this, sInfo, 0x10, 0x27);
    }

    public PacketBuffer newPacket(int packetType) {
        return new PacketBuffer(this, packetType);
    }

    ColumnBuffer createBlock(int size, boolean useSmallPool) {
        return new ColumnBuffer(this, size, useSmallPool);
    }

    // Mixes the second block into the first, each group in reversed byte order.
    private void xorBlocks(byte[] block_one, byte[] block_two) {
        // Bytes 0 to 7 of the second array go to indexes 7 down to 0 of the first; block_two[0]
        // lands on block_one[7].
        int i = 7;
        for (int x = 0; x < 8; ++x) {
            block_one[i--] ^= block_two[x];
        }

        // Bytes 8 to 13 go to indexes 13 down to 8, so block_two[8] lands on block_one[13].
        i = 13;
        for (int x = 8; x < 14; ++x) {
            block_one[i--] ^= block_two[x];
        }

        // The last two
        block_one[14] ^= block_one[16];
        block_one[15] ^= block_one[17];
    }

    /**
     * Leaves every field unset, including buffer, which must be assigned before any method that
     * builds packets or resizes.
     */
    protected Protocol() {}

    int sendBlockCommand(StatementInfo sInfo, ColumnBuffer itsBuf,
				int statementNumber, int length, int flag1, int flag2) throws SQLException
    {
        PacketBuffer buffer = newPacket(3);

        buffer.writeInt(1, statementNumber);
        buffer.writeInt(2, connection.sessionId());
        buffer.writeInt(3, length);
        buffer.writeInt(4, flag1);
        buffer.writeInt(5, flag2);

        // Both flags go out in fields 4 and 5, and field 5 of the reply is returned after
        // raiseErrors accepts field 1.
        connection.sendRequest(this, sInfo, itsBuf.getLength(), 0x48);
        connection.raiseErrors(buffer.readInt(1), sInfo, null);

        return buffer.readInt(5);
    }

    // Retries up to five times with a larger buffer while the reply does not fit.
    PacketBuffer executeQuery() throws SQLException {
        // Follows executeChecked's five-attempt loop but uses a type 6 packet, writeSegment(3, 3)
        // and code 0x2E, and passes the final status to checkError instead of throwing.
        PacketBuffer a_buffer = newPacket(3);
        PacketBuffer obstacle = newPacket(6);
        int status = 0;

        for (int resizes = 0; resizes < 5; ++resizes) {
            a_buffer.writeInt(2, connection.sessionId());
            a_buffer.writeInt(3, 0);
            obstacle.writeSegment(3, 3);
            // As in executeChecked, this value is read before sending and sets the size for a
            // retry, 16 times larger.
            int size = obstacle.readInt(3);
            connection.sendRequest(this, null, obstacle.getFirstRecordOffset(), 0x2E);
            status = a_buffer.readInt(1);
            if (status != -19053) {
                break;
            }
            resize(size * 4 * 4);
            a_buffer = newPacket(3);
            obstacle = newPacket(6);
        }
        connection.checkError(status);
        return obstacle;
    }

    /**
     * Write LOB data to the database.
     */
    long writeLob(StatementInfo sInfo, int lobId, int sessionId, byte[] lobbyData, int datumOffset, final long databaseLength_, final InputStream lob_stream, final long thence, long fromTheChoppingBlock) throws SQLException {

        // Packets come from connection.smallBuffer instead of this object, so the packets written
        // here are not built on this object's array.
        PacketBuffer aux_packet = connection.smallBuffer.newPacket(3);
        PacketBuffer obstacle = connection.smallBuffer.newPacket(6);

        if (connection.protocolVersion() < 30) {
            throw ErrorFactory.createError(-22075, "Large objects (BLOB and CLOB)", "8.2");
        }

        // Check if we should write or if the BLOB is empty.
        if (databaseLength_ > 0) {
            // Send the write lob request.
            aux_packet.writeInt(1, 1);
            aux_packet.writeInt(2, connection.sessionId());
            aux_packet.writeInt(3, lobId);
            obstacle.writeLong(4, databaseLength_);
            obstacle.writeInt(6, 0);
            obstacle.writeInt(11,sessionId);
            obstacle.seekToColumn(12);
            // The 12-byte locator at datumOffset in lobbyData goes to column 12; after the last
            // chunk it is read back into the same 12 bytes.
            obstacle.writeBytesRange(lobbyData, datumOffset, 12);
            long position = thence;
            int writeLen;
            // Each chunk is at most connection.timeout bytes; with 25000 bytes remaining and a
            // limit of 10000 the chunks are 10000, 10000 and 5000, and position advances from
            // thence by each chunk.
            for (long remaining = fromTheChoppingBlock; remaining > 0; remaining -= writeLen) {
                writeLen = connection.timeout;
                if (remaining < writeLen) {
                    writeLen = (int) remaining;
                }
                obstacle.writeLong(7, position);
                obstacle.writeInt(9, 0);
                obstacle.writeInt(10, writeLen);
                obstacle.writeInt(1, 14);
                int startPos = obstacle.getFirstRecordOffset();
                // The header reserves 14 fields plus the aligned chunk length, so each chunk gets
                // room sized to its own length.
                obstacle.writeHeader(14 + ErrorFactory.alignedLength(writeLen), 14,
                                     14 + ErrorFactory.alignedLength(writeLen));

                // Send the data.
                connection.sendRequestWithStream(obstacle, sInfo, startPos, lob_stream, writeLen, 0x73);

                // The status is checked after each chunk, so a failing chunk stops the loop before
                // later data is sent.
                connection.raiseErrors(aux_packet.readInt(1), sInfo, null);

                position += writeLen;
            }
            obstacle.seekToColumn(12);
            obstacle.readBytes(12, lobbyData, datumOffset);
            return fromTheChoppingBlock;
        } else {
            // The BLOB is empty, return the empty binary locator.
            for (int i = datumOffset; i < datumOffset + 12; i++) {
                lobbyData[i] = (byte) 0;
            }
            return 0;
        }

    }

    /**
    * Read some of the LOB data from the database.
    */
    int readLobChunk(StatementInfo sInfo, final int m, final int fileSize,
								final byte[] board, final int part, final long lobLength,
								final long addr,final long min_len) throws SQLException
    {
        // As in writeLob, these packets are built on connection.smallBuffer.
        PacketBuffer aux_packet = connection.smallBuffer.newPacket(3);
        PacketBuffer readPacket = connection.smallBuffer.newPacket(6);

        if (connection.protocolVersion() < 30) {
            throw ErrorFactory.createError(-22075, "Large objects (BLOB and CLOB)",
									   "8.2");
        }

        // Send the read lob request.
        aux_packet.writeInt(1, 1);
        aux_packet.writeInt(2, connection.sessionId());
        aux_packet.writeInt(3, m);
        readPacket.writeLong(4, lobLength);
        readPacket.writeInt(6, 0);
        readPacket.writeLong(7, addr);
        // Asks for at most the bytes from position addr to the end, treating positions as starting
        // at 1; lobLength 100, addr 91 and min_len 60000 ask for 10 bytes.
        readPacket.writeLong(9, Math.min(min_len, lobLength - addr + 1));
        readPacket.writeInt(11, fileSize);
        readPacket.seekToColumn(12);
        readPacket.writeBytesRange(board, part, 12);
        readPacket.writeHeader(14, 14, 14 + ErrorFactory.alignedLength((int)
																   min_len));

        // Send the request.
        int startPos = readPacket.getFirstRecordOffset();
        // finishRequest runs whether raiseErrors throws or not; a positive reply field 9 is then
        // reported as error -22046.
        try {
            connection.sendRequestSimple(readPacket, sInfo, startPos,startPos, 0x74);
            connection.raiseErrors(aux_packet.readInt(1), sInfo, null);
        }
        catch (SQLException supreme) {
			connection.finishRequest(sInfo);
			throw supreme;
        }
		connection.finishRequest(sInfo);

        if (readPacket.readInt(9) > 0) {
	    	connection.finishRequest(sInfo);
            throw ErrorFactory.errorFromCode(-22046);
        }
        // Field 10 of the reply is the number of bytes that follow; the caller reads them with
        // connection.readBytes.
        return readPacket.readInt(10);
    }

    protected void readLobData(int m, int fileSize, final long lobLength,
							   final byte[] board,
							   final byte[] it, 
			final int desperateMeasure,
			final long addr,
			final int numBytes)
								throws SQLException
    {
        // Counts bytes already copied into it starting at desperateMeasure; 150000 wanted bytes
        // from a long LOB arrive as 60000, 60000 and 30000.
        int collapsed = 0;

        while (collapsed < numBytes) {
            // Request no more than is still wanted, at most 60000 bytes at a time.
            long min_len = Math.min(numBytes - collapsed, Math.min(
					lobLength - (addr-1) - collapsed, 60000));
            // The locator is always read from offset 0 of board, and each chunk starts addr +
            // collapsed bytes into the LOB.
            int frag = readLobChunk(null, m, fileSize, board, 0, lobLength,
											addr + collapsed, min_len);
			int idx = 0;
			// readBytes may return fewer bytes than asked, so reading repeats until the whole
			// chunk reported by readLobChunk has been copied.
			while (idx < frag) {
				int len = connection.readBytes(null, it,
										   desperateMeasure + collapsed, frag-idx);
				collapsed += len;
				idx += len;
			}
	    }
	}
}
