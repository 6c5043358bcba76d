/*
 * Implements a JDBC connection over one TCP socket to a database server, exchanging numbered-entry
 * packets through Mimbuf and RowBuffer objects. The constructor opens the socket and sends a
 * lookup, which may redirect it to another host, port or database. It then checks that the
 * protocol version ranges overlap, logs in and resets the session. Setters for auto-commit,
 * read-only and isolation only record values and set settingsChanged, and flushPendingState sends
 * them just before the next request. Each request passes protocolState through startRequest,
 * beginReply, readResponse and endRequest under stateLock, so sendCancel from another thread can
 * act on the current request.
 */
package com.selnerio.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.BatchUpdateException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Hashtable;
import java.util.Map;

/**
 * Cloneable is what lets reincarnate2 copy every field into a new instance that takes over the
 * socket and buffers.
 */
public final class Connection implements java.sql.Connection, Cloneable {
	private boolean closed = false;
	private boolean disposable = false;
	/**
	 * When set, close() only marks this instance closed and notifies the handler, leaving the
	 * socket open so reset() can reopen it.
	 */
	private CloseHandler closeHandler = null;


	public boolean isSameRM(Connection conn){
		return database.equals(conn.database) &&
			host.equals(conn.host) &&
			port.equals(conn.port);
	}

	public String toString(){
		// The port is shown only when it differs from "1360"; port "1361" gives "... at
		// host:1361".
		return "Connection to " + database + " at " + host +
		(port.equals("1360") ? "" : (":" + port)) + "\nForward byte order: " +
		forwardByteOrder + "\nProtocol version:   " + protocolVersion;
	}

   private String url = null;  // the connection URL
   private String host = "";
   private String port = "";
   private String database = "";
   private String userName = "";
   /**
    * Set only by the six-argument constructor; reincarnate2 logs in again with it.
    */
   private String password  = null;
   /**
    * Taken from the lookup reply; every buffer built by newMimBuf afterwards uses it.
    */
   private boolean forwardByteOrder   = true;
   private Socket socket  = null;
   private InputStream  input;
   private OutputStream output;
   /**
    * Chunk size for sendStream, read from the socket once it is connected.
    */
   private int sendBufferSize;
   /**
    * True while recorded settings have not yet reached the server; flushPendingState clears it.
    */
   private boolean settingsChanged = false;

	/**
	 * The last* fields hold what was last sent; -1 means never sent, so the first flush sends
	 * every setting.
	 */
	int lastAutoCommit = -1;
	private int lastReadOnly = -1;
	private int lastIsolation = -1;
	/**
	 * 89 means auto-commit, 88 manual, and -1 that setAutoCommit has not run yet.
	 */
	private int autoCommitMode = -1;
	private int readOnlyMode;
	private int transactionIsolation;

   private SQLWarning  warnings = null;
   private Object metaData = null;
   private int protocolVersion;
   private int serverStatus;
	Mimbuf mainBuffer;
	public Mimbuf dbgBuf = null;
	private Mimbuf statementBuffer;
	Mimbuf settingsBuffer = null;
	private Mimbuf cancelBuffer = null;
   private Statistics statistics;
   /**
    * Manual mode starts it at Long.MIN_VALUE and each commit or rollback adds one, so it stays
    * negative.
    */
   long txnCount;  // < 0 if manual commit
	Hashtable openStatements;
	/**
	 * Moves 1 → 2 in startRequest, 2 → 3 in beginReply, 3 → 4 on the first bytes of a reply, and
	 * back to 1 in endRequest; 5 and 6 record a pending or sent cancel.
	 */
	private int protocolState = 1;
	/**
	 * A separate lock object from the connection monitor, so sendCancel waits only for these short
	 * state updates.
	 */
	private Integer stateLock = new Integer(1);
	private StatementHandle currentRequest = null;
	private boolean encrypted = false;
	protected ArrayPool bufferPool;
	/**
	 * At most one at a time: setOccupant rejects a second, and flushPendingState saves and clears
	 * it.
	 */
	protected Occupant occupant = null;
	int socketTimeout = 60000;
    private Object xaResourceCache = null;
	private Map typeMap;
	StatementNode rootProgramIdent = null;
	StatementNode currentProgramIdent = null;
	int programIdentId = 0;
    
	int getServerStatus(){
		return serverStatus;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public Object[] getPerf(int[] perfTypes) throws SQLException {
		return mainBuffer.fetchArrays(perfTypes);
	}

	void setCloseHandler(boolean disposable, CloseHandler handler) {
		this.disposable = disposable;
		this.closeHandler = handler;
	}

	/**
	 * Resets the session settings of a connection that is reused.
	 */
	void reset() throws SQLException {

		// Must come first, because each setter below calls checkOpen and would throw on a closed
		// instance.
		closed = false; // reopen
		// 4 is JDBC's TRANSACTION_REPEATABLE_READ.
		setTransactionIsolation(4);
		// For a connection left in manual mode this sends a commit; on a new one the mode is still
		// -1, so nothing is sent.
		setAutoCommit(true);
		setReadOnly(false);
		clearWarnings();
		statistics.reincarnate();
		openStatements = new Hashtable();
	}

	/**
	 * Hands the server connection over to a fresh clone and closes this one.
	 */
	synchronized Connection reincarnate2() throws SQLException {
		Connection that;
		try {
			// Object.clone makes a shallow copy, so both instances refer to the same socket until
			// clearState runs.
			that = (Connection)clone();
		} catch (CloneNotSupportedException e) {
			throw ErrorFactory.createExceptionWithArg(-22046, "reincarnate(), clone()");
		}
		
		// Fix back references to connection in buffers
		if (this.mainBuffer != null) {
			this.mainBuffer.setConnection(that);
		}
		if (this.dbgBuf != null) {
			this.dbgBuf.setConnection(that);
		}
		if (this.statementBuffer != null) {
			this.statementBuffer.setConnection(that);
		}
		if (this.settingsBuffer != null) {
			this.settingsBuffer.setConnection(that);
		}
		if (this.cancelBuffer != null) {
			this.cancelBuffer.setConnection(that);
		}
		
		// Close this instance and reset the server session of the clone
		clearState();
		that.flushBuffer();
		
		// Attempt to login to server
		that.login(password, null, null, 0, "");
		
		// Now all good -- actually reset the client 
		that.reset(); // "reopen", abort txn, etc
		return that;
	}

	/**
	 * Without major, the version fields stay -1 and 0 and the time slot is 0. With major, minor is
	 * required and both are parsed as integers. Entry 2 of the reply is stored as the server
	 * status, and entry 1 is passed to checkResults, which throws on a non-zero error.
	 */
	void login(String ptxt, String major, String minor, int encrypt, String key) throws SQLException {
		int dbVers = -1;
		int dbMinorVers = 0;
		int timeSlot = 0;
		
		if (major != null) {
			if (minor == null) {
				throw ErrorFactory.createException(-22011);				
			}
			dbVers = Integer.parseInt(major);
			dbMinorVers = Integer.parseInt(minor);
			timeSlot = currentTimeSlot();
		}
		RowBuffer rbuf1 = mainBuffer.sendLogin(dbVers, dbMinorVers, timeSlot,
				1, encrypt, userName, ptxt, key);
		serverStatus = rbuf1.readInt(2);			
		checkResults(rbuf1.readInt(1));
	}

   /**
    * Delegates with no URL, versions or key, which gives an unencrypted session, and keeps the
    * password for reincarnate2.
    */
   Connection(String host, String port, String database, String userName, String pw, int ros) throws SQLException {
		this(null, host, port, database, userName, pw, null, null, "");
		password = pw;
	}

	Connection(String url, String host, String port, String database, String userName,  String ptxt, String major, String minor, String key)  throws SQLException {
		this.url = url;
		this.host = host;
		this.port = port;
		this.database = database;
		this.userName = userName;

		int localBufLen;
		int encrypt = 0;
		// Bounds how many lookups may be redirected before giving up.
		int tries = 10;
	
		mainBuffer = new Mimbuf(this, socketTimeout, true);

		statistics = new Statistics();
		this.bufferPool = new ArrayPool2();
		int portNr;
		if (key == null) key = "";
		// A 16-character key is used as it stands. A 14-character key such as "ABCDEFGHIJKLMN"
		// becomes "ABCDEFGHIJKLMN00". Any other length, the empty string included, turns
		// encryption off.
		if (key.length() == 16) {
			encrypt = 797590120;
			this.encrypted = true;
		} else if (key.length() == 14) {
			key += "00"; // pad the key to 16 characters
			encrypt = 797590129;
			this.encrypted = true;
		} else {
			encrypt = 0;
			this.encrypted = false;
			key = "";
		}

		try {
			// Each round connects to the current host and port; a redirect reply changes them,
			// closes the socket and goes round again.
			for (; tries > 0; tries--) {
				try {	
					// Parsed inside the loop because a redirect may have replaced this.port.
					portNr = Integer.parseInt(this.port);
				} catch (Exception e) {
					throw ErrorFactory.createExceptionWith2Args(-22016, this.port, e.toString());
				}
				
				try {
					socket = new Socket(this.host, portNr);
				} catch (Exception e) {
					throw ErrorFactory.createExceptionWith4Args(-22017, this.database, this.host, this.port, e.toString());
				}
	
				try {
					this.sendBufferSize = this.socket.getSendBufferSize();
					this.input  = new BufferedInputStream(this.socket.getInputStream());
					this.output = socket.getOutputStream();
					localBufLen = 1;
				} catch (Exception e) {
					try {
						this.socket.close();
					} catch (IOException ignore) {
					}
					throw ErrorFactory.createExceptionWith3Args(-22018, this.host, this.port, e.toString());
				}
	
				RowBuffer rbuf1;
				try {
					rbuf1 = mainBuffer.sendLookup(localBufLen, this.database);
				} catch (Exception e) {
					throw ErrorFactory.createExceptionWith4Args(-22019, this.database, this.host, this.port, e.toString());
				}
	
				rbuf1.readInt(2);
				rbuf1.readInt(3);
	
				if (rbuf1.readInt(2) !=	-32) {
					throw ErrorFactory.createException(-22007);
				}
	
				int maxProtocolVersion = rbuf1.readInt(5);
				int minProtocolVersion = rbuf1.readInt(4);
	
				// The client accepts 25..32, and the ranges must overlap. A server offering 20..28
				// gets version 28 and 30..40 gets 32. A server offering 10..20 fails with -22008
				// because its minimum is below 25, and 33..40 fails with -22079.
				if (!(25 <= maxProtocolVersion && 32 >= minProtocolVersion)){
					String versionRange =   "(25..32) vs (" + minProtocolVersion + ".." + maxProtocolVersion + ")";
					String[] errorParams = { "version2.12", this.database, this.host, this.port, versionRange};
					if (25 > minProtocolVersion) {
						throw ErrorFactory.buildSQLException(-22008, errorParams);
					} else {
						throw ErrorFactory.buildSQLException(-22079, errorParams);
					}
				} else {
					this.protocolVersion =  Math.min(32, maxProtocolVersion);
				}
				
				int errorCode = rbuf1.readInt(3);
				// This code makes the client read replacement database, host, port and protocol
				// strings from entry 11 on. Empty strings keep the current values, and a protocol
				// other than "tcp" (any case) is rejected.
				if (errorCode == -18513) {
					rbuf1.seekEntry(11);
					String newDbName = rbuf1.readCString(); // new db name
					if (newDbName.length() > 0) {
						this.database = newDbName;
					}
					String newHostName = rbuf1.readCString();
					if (newHostName.length() > 0) {
						this.host = newHostName;
					}
			
					String newHostPort = rbuf1.readCString();
					if (newHostPort.length() > 0) {
						this.port = newHostPort;
					}
			
					String newProtocol = rbuf1.readCString(); // must be TCP
			
					if (newProtocol.length() > 0 && !newProtocol.toLowerCase().equals("tcp")) {
						throw ErrorFactory.createExceptionWithArg(-22009, newProtocol); // diff protocol
					}
		
					closeSocket(false);
				} else if (errorCode < 0) {
					throw ErrorFactory.createExceptionWithArg(errorCode, this.database);
				} else {
					// A positive entry 7 selects forward byte order. The main buffer was built
					// before this was known, so it is told through setSendFlag.
					int forwardByteOrderResponse = rbuf1.readInt(7);
					this.forwardByteOrder = (forwardByteOrderResponse > 0);
					mainBuffer.setSendFlag(forwardByteOrder);
					break;
				}
			}
			// Reached only when all ten rounds were redirects.
			if (tries == 0) {
				throw ErrorFactory.createException(-22010);				
			}

			// Must exist before login, because checkResults reads error descriptions through this
			// buffer.
			statementBuffer = newMimBuf(1200);
			
			this.login(ptxt, major, minor, encrypt, key);
			settingsBuffer = newMimBuf(256);
			  
    		reset(); // open the connection
		} catch (SQLException e) {
			closeSocket(true); // Oops, don't leak
			throw e;
		}
	}

	/*** Sends a reset request to the server */
	void flushBuffer() throws SQLException {
	   mainBuffer.sendReset();
	}

    /**
     * Builds one ScratchBuffer on first use and returns the same one after that; synchronization
     * keeps two threads from creating two.
     */
    synchronized ScratchBuffer getXAResource() throws SQLException {
            if (xaResourceCache == null) {
                    xaResourceCache = new ScratchBuffer(this);
            }
        return (ScratchBuffer)xaResourceCache;
    }

	/**
	 * Does not close the socket; dispose closes it first, and reincarnate2 leaves it to the clone.
	 */
	private void clearState() {
		closed = true;
		closeHandler = null;
		socket = null;
		input = null;
		output = null;
		metaData = null;
		currentProgramIdent = null;
		rootProgramIdent = null;
		programIdentId = 0;
		warnings = null;
		openStatements = null;
		currentRequest = null;
	}
	
	/**
	 * The finally block closes the socket, logs the statistics to the DriverManager log and clears
	 * state even when the reset request fails; that failure still propagates.
	 */
	synchronized void dispose() throws SQLException {
	   try {
	   flushBuffer();  // just to kick the server off its behind...
	   } finally {
		closeSocket(true);
		DriverManager.println(statistics.toString());
		clearState();
	   }
	}

	public synchronized void clearWarnings() throws SQLException {
	   warnings = null;
	}

	/**
	 * Repeated calls do nothing once closed is true.
	 */
	public synchronized void close() throws SQLException {
		if (!closed) {
			if (closeHandler == null) {
				dispose();
			} else {
				closed = true;
				closeHandler.connectionClosed();
			}
		}
	}


	/**
	 * Commit and rollback send the same request and differ only in its argument, 0 here and 1 in
	 * rollback.
	 */
	public synchronized void commit() throws SQLException {
		checkOpen();
		mainBuffer.sendAbort(0);
		if (autoCommitMode == 88) txnCount++;
	}

	public java.sql.Statement createStatement() throws SQLException {
		checkOpen();
		return  new Statement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
	}

	public synchronized boolean getAutoCommit() throws SQLException {
	    checkOpen();
	    return (autoCommitMode == 89);
	}

	public String getCatalog() throws SQLException {
		checkOpen();
		return null;
	}

	public synchronized java.sql.DatabaseMetaData getMetaData() throws SQLException {
	    checkOpen();
		if (metaData == null) {
			metaData = new DatabaseMetaData(this);
		}
		return (java.sql.DatabaseMetaData) this.metaData;
	}

	/**
	 * The stored value goes through lengthFromCode on the way out, as setTransactionIsolation
	 * sends it through codeFromLength on the way in.
	 */
	public synchronized int getTransactionIsolation() throws SQLException {
	    checkOpen();
	    return ErrorFactory.lengthFromCode(transactionIsolation);
	}

	public synchronized SQLWarning getWarnings() throws SQLException {
	    return warnings;
	}

	public synchronized boolean	isClosed() throws SQLException {
	    return closed;
	}

	public synchronized boolean	isReadOnly() throws SQLException {
	    checkOpen();
	    return readOnlyMode == 31;
	}

	/**
	 * Sends the text and reads back the converted string. The buffer starts at twice the text
	 * length, and on error -12301 the request is retried with four times that room (100
	 * characters: 200, then 800, then 3200). Any other error is thrown.
	 */
	public synchronized String nativeSQL(String sql) throws SQLException {
		checkOpen();
		String natSql = "";
		int defaultBufLen; 
		defaultBufLen = sql.length() * 2;
		boolean noErr;
		do {
			Mimbuf b = mainBuffer;
			// The shared main buffer is used only when it is large enough; otherwise a new one of
			// the wanted size is built.
			if (b.buffer.length < defaultBufLen) {
				b = newMimBuf(defaultBufLen);
			}
			RowBuffer rb = b.newResponse();
			// Four fixed entries plus one per four characters, rounded up: 10 characters gives 4 +
			// 3 = 7.
			int sectionLen = 4 + (sql.length() - 1) / 4 + 1;
			rb.writeTrailer(sectionLen, 4);
			rb.writeInt(4, sql.length());
			rb.seekEntry(5);
			rb.appendString(sql);
			try {
				noErr = true;
				RowBuffer rbuf1 = b.fetchResult(27);
				rbuf1.seekEntry(5);
				natSql = rbuf1.readString(rbuf1.readInt(4)); // freeSqlLength
			} catch (SQLException se) {
				noErr = false;
				int errorCode = se.getErrorCode();
				if (errorCode == -12301){
					defaultBufLen *= 4; // allow 4 times longer strings to be returned next time
				} else {
					throw se;
				}
			}
		} while (!noErr);
		return natSql;
	}

	public synchronized java.sql.CallableStatement prepareCall(String sql) throws SQLException {
		checkOpen();
		return new CallableStatement(this, sql);
	}

	public synchronized java.sql.PreparedStatement prepareStatement( String sql) throws SQLException {
		checkOpen();
		return new PreparedStatement(this, sql);
	}

	public synchronized void rollback() throws SQLException {
		checkOpen();
		mainBuffer.sendAbort(1);
		if (autoCommitMode == 88) txnCount++;
	}

	/**
	 * Switching from manual to auto-commit commits open work at once. Switching off sends nothing
	 * now. settingsChanged is raised only when the mode actually changes, while txnCount is reset
	 * on every call.
	 */
	public synchronized void setAutoCommit(boolean ac) throws SQLException {
	    checkOpen();
	    if (ac) {
	    	int oldAutoCommitMode = autoCommitMode;
	    	if (autoCommitMode != 89) {
	    		autoCommitMode = 89;
	    		settingsChanged = true;
	    		if (oldAutoCommitMode != -1) commit();
	    	}
	    	txnCount = Long.MAX_VALUE;
	    } else {
	    	if (autoCommitMode != 88) {
	    		autoCommitMode = 88;
	    		settingsChanged = true;
	    	}
	    	txnCount = Long.MIN_VALUE;
	    }
	}

	public synchronized void setCatalog(String catalog) throws SQLException {
		checkOpen();
	}

	public synchronized void setReadOnly(boolean ro) throws SQLException {
	    checkOpen();
	    // Marked changed even when the value is the same; flushPendingState then sends -1 for an
	    // unchanged field.
	    readOnlyMode = ro ? 31 : 0;
	    settingsChanged = true;
	}

	public synchronized void setTransactionIsolation(int isolation) throws SQLException {
	    checkOpen();
	    isolation = ErrorFactory.codeFromLength(isolation);
	    transactionIsolation = isolation;
	    settingsChanged = true;
	}

	/**
	 * add a SQLWarning to the chain
	 * @param s The SQLWarning to add
	 */
	void addWarning(SQLWarning s) {
		if (this.warnings == null) {
			this.warnings = s;
		} else {
			this.warnings.setNextWarning(s);
		}
	}
	
	/**
	 * The current byte order is passed to each new buffer.
	 */
	public Mimbuf newMimBuf(int size) {
		return new Mimbuf(this, size, forwardByteOrder);
	}
	
	Mimbuf newMimBufFlagged(int size, boolean fl) {
		return new Mimbuf(this, size, forwardByteOrder, fl);
	}

	void sendRequest(Mimbuf rq, StatementHandle sh, int len, int pr) throws SQLException {
		sendRequestWithStream(rq, sh, len, null, 0, pr);
	}
	
	/**
	 * Pending settings are flushed first because sending them is itself a request through another
	 * buffer. The request then moves through the protocol states, and the bytes written and the
	 * reply length are recorded in the statistics.
	 */
	void sendRequestWithStream(Mimbuf rq, StatementHandle sh, int len, InputStream stream, int streamlen, int pr) throws SQLException {
		flushPendingState();
		RowBuffer curRb = rq.newPacket(1);
		startRequest(sh);
		writeHeader(sh, curRb, len, streamlen, pr);
		if (streamlen > 0) {
			sendStream(sh, stream, streamlen);
		}
		beginReply(sh);
		int max = readResponse(sh, curRb, 0);
		endRequest(sh);
		statistics.request(len + streamlen, max);
 }
	
	/**
	 * Does not call endRequest: the caller may still read or skip the rest of the reply, and must
	 * then call finishRequest to return the state to idle.
	 */
	void sendRequestNoStream(Mimbuf rq, StatementHandle sh, int len, int maxReceive, int prot) throws SQLException {
		flushPendingState();	
		RowBuffer curRb = rq.newPacket(1);
		startRequest(sh);
		writeHeader(sh, curRb, len, 0, prot);
		beginReply(sh);
		int max = readResponse(sh, curRb, maxReceive);
		statistics.request(len, max);
	}
	
	void finishRequest(StatementHandle sh) throws SQLException {
		endRequest(sh);
	}

	private void startRequest(StatementHandle sh) {
		synchronized(stateLock) {
			currentRequest = sh;
			protocolState = 2;
		}
	}
	
	/**
	 * A cancel requested while the request was still being written (state 5) is sent only now, so
	 * the cancel packet is never mixed into the request bytes.
	 */
	private void beginReply(StatementHandle sh) throws SQLException {
		synchronized(stateLock) {
			if (protocolState == 5) {
				protocolState = 3;
				sendCancel(sh);
			} else {
				protocolState = 3;
			}
		}
	}
	
	/**
	 * Entry 1 is the full length including the stream bytes that follow, so len 100 with a
	 * 5000-byte stream announces 5100. Only len bytes of the packet are written here.
	 */
	private void writeHeader(StatementHandle sh, RowBuffer curRb, int len, int streamlen, int pr) throws SQLException {
		// write length
		curRb.writeInt(1, len + streamlen);
		curRb.writeInt(2, pr);
		writeBytes(sh, curRb.data, 0, len);
	}
	
	/**
	 * Copies the stream in pooled chunks of sendBufferSize until streamlen bytes are sent or the
	 * stream ends.
	 */
	private void sendStream(StatementHandle sh, InputStream stream, int streamlen) throws SQLException {
		// copy the stream portion if available
		int localStreamLength;
		int nRead = 0;
		int remaining = streamlen;
		byte[] streamBuf;
			
		streamBuf = bufferPool.newByteArray(sendBufferSize);
		while (remaining > 0 && nRead >= 0) {
			try {
				nRead = stream.read(streamBuf, 0, Math.min(streamBuf.length, remaining));
			} catch (IOException e) {
				throw ErrorFactory.createException(-22046);
			}
			if (nRead > 0) {
				writeBytes(sh, streamBuf, 0, nRead);
				remaining -= nRead;
			}
		}
		// If the stream ends early, zero bytes fill the gap so the server still receives the
		// length announced in the header; 1000 promised with 600 read gives 400 zeros.
		if (remaining > 0) {
			// pad with 0x00.
			for (int i=0; i < streamBuf.length; i++) {
				streamBuf[i] = 0x00;
			}
			while (remaining > 0) {
				localStreamLength = Math.min(streamBuf.length, remaining);
				writeBytes(sh, streamBuf, 0, localStreamLength);
				remaining -= localStreamLength;
			}
		}
		bufferPool.releaseByteArray(streamBuf);
	}
	
	/**
	 * A write failure leaves the connection unusable, so the socket is closed before the error is
	 * thrown.
	 */
	private void writeBytes(StatementHandle sh, byte buffer[], int offset, int length) throws SQLException {

		try {
			output.write(buffer, offset, length);
		} catch (IOException e) {
			closeSocket(true);
			throw ErrorFactory.createExceptionWithArg(-22013, e.toString());		
		}
	}

	void setOccupant(Occupant o) throws SQLException {
	    	if (occupant != null){
			throw ErrorFactory.createExceptionWithArg(-22046, "enlistOccupiedHandler");
	    	}
	    	occupant = o;
    	}

	/**
	 * The header's packet length sets how many bytes to read.
	 */
	private int readResponse(StatementHandle sh, RowBuffer curRb, int maxReceive) throws SQLException {
		// This method is responsible for reading the response to a request
		// from the server, when appropriate interrupting an input operation
		// that has been waiting too long.
		// The maxReceive parameter is 0 if the response is to be read in full,
		// otherwise the number of bytes the caller would like to have.
		int bufLen;
		
		
		int nRead;
		byte[] bytesRead;
		// toReceive relates to the array of bytes that make up curRb.data,
		// curLength to bytes read from server
		int toReceive = 4;  // initially need header part of 4 bytes to read packetLength
		int curLength = 0;
		int packetLength = 0;
		boolean reuser = false;
		int totalRead = 0;
		bytesRead = curRb.data;
		bufLen = bytesRead.length;
		
		// A statement timeout in seconds becomes a socket timeout in milliseconds. It is cleared
		// after the first successful read, so it bounds only the wait for the reply to start.
		if (sh != null) {
			// set soTimeout, if the statement has a non-zero timeout.
			int timeout = sh.getTimeout();
			if (timeout > 0) {
				setSocketTimeout(timeout * 1000);
			}
		}
		if (maxReceive > 0) {
			bufLen = Math.min(bufLen, maxReceive);
		}
		// With maxReceive 100 and a 300-byte packet, the loop stops after 100 bytes and still
		// returns 300, leaving 200 bytes in the socket for the caller.
		while (totalRead < toReceive &&
				(totalRead < maxReceive || maxReceive == 0)) {
			nRead = readSocket(sh, bytesRead, curLength, Math.min(toReceive, bufLen) - curLength);
			// -99 means a timeout was handled and a cancel was sent; reading goes on without a
			// timeout, waiting for the server's answer.
			if (nRead == -99) {
				continue;
			}
			if (!reuser) {
				synchronized(stateLock) {
					protocolState = 4;
				}
				if (sh != null) {
					setSocketTimeout(0);
				}
				reuser=true;
			}
			if (nRead < 0) {
				throw ErrorFactory.createException(-22015);				
			}
			totalRead += nRead;
			curLength += nRead;
			// Once four header bytes are in, the packet length from entry 1 replaces the initial
			// target of 4.
			if (packetLength == 0 && curLength >= 4) {
				// read the packet length as soon as the header is in
				packetLength = curRb.readInt(1);
				toReceive = packetLength;
				// The packet, or the requested part of it, must fit the buffer, because it is read
				// in place into curRb.data.
				if ((maxReceive == 0 && packetLength > bytesRead.length) || (maxReceive > 0 && maxReceive > bytesRead.length)) {
					throw ErrorFactory.createExceptionWithArg(-22046, "Connection.readFromServer (packLen=" + packetLength + ", curLen=" + totalRead + ", bufLen=" + bytesRead.length + ", maxReceive=" + maxReceive	+ ")");				
				}
			}
		}
		return toReceive;
	}

	/**
	 * A timeout (an InterruptedIOException) sends a cancel for the statement, clears the socket
	 * timeout and returns -99. Any other I/O error closes the socket. End of stream returns -1,
	 * which readResponse turns into -22015.
	 */
	int readSocket(StatementHandle sh, byte buffer[], int offset, int length) throws SQLException {
		int nRead = 0;
		try {
			nRead = input.read(buffer, offset, length);
			} catch (InterruptedIOException e) {
				nRead = e.bytesTransferred;
				if (sh != null) {
					sendCancel(sh);
				}
				setSocketTimeout(0);
				nRead = -99;
			} catch (IOException e) {
				closeSocket(true);
				throw ErrorFactory.createExceptionWithArg(-22014, e.toString());				
			}
		return nRead;
	}
	
	/**
	 * currentRequest still holds the handle, but with state 1 sendCancel ignores it.
	 */
	private void endRequest(StatementHandle sh) throws SQLException {
		if (sh != null) {
			setSocketTimeout(0); // reset timeout
		}
		synchronized(stateLock) {
			protocolState = 1;
			currentRequest = sh;
		}
	}

	/**
	 * InputStream.skip may skip fewer bytes than asked, so it is called repeatedly. The loop
	 * allows 999 calls, and data still left after that raises an error.
	 */
	void skipServerData(StatementHandle sh, long total) throws SQLException {
		
		long singleTotal = total;
		int nTotal = 0;
		int nRead = 0;
		int iCount = 1000;  // just a precaution to avoid endless loop
		
		try {
			for (;singleTotal > 0 && --iCount > 0; singleTotal -= nRead) {
				nRead = (int)input.skip(singleTotal);
				nTotal += nRead;
			}
		statistics.request(nTotal, 0);
		} catch (IOException e) {
			closeSocket(true);
			throw ErrorFactory.createExceptionWithArg(-22014, e.toString());
		}
		if (iCount <= 0) {
			throw ErrorFactory.createExceptionWithArg(-22046, "skpSrv");			
		}
	}
	
	/**
	 * Milliseconds; 0 means reads wait without limit.
	 */
	private void setSocketTimeout(int timeout) throws SQLException {
	   try {
		   socket.setSoTimeout(timeout);
	   } catch (SocketException e) {
	   	throw ErrorFactory.createExceptionWithArg(-22056, e.toString());
		}
	}

	/**
	 * Only changed fields are sent, -1 marking the others. If read-only alone changed from 0 to
	 * 31, the call is sendParams(-1, 31, -1, -1).
	 */
	private void flushPendingState() throws SQLException {
		if (settingsChanged) {
			settingsChanged = false;
			settingsBuffer.sendParams(transactionIsolation == lastIsolation ? -1 : transactionIsolation,
					readOnlyMode == lastReadOnly ? -1 : readOnlyMode,
							autoCommitMode == lastAutoCommit ? -1 : autoCommitMode,
					-1);
			lastIsolation = transactionIsolation;
			lastReadOnly = readOnlyMode;
			lastAutoCommit = autoCommitMode;
		}
		if (occupant != null) {
			occupant.saveToBuffer();
			occupant = null;
		}
	}
	
	/** the methods below are used to access some of the private data
	 members of the connection */
	
	String getUrl() {
		return url;
	}
	
	String getDatabase() {
		return database;
	}
	
	void setBufferParams(int sql, int bs) throws SQLException {
		mainBuffer.sendSetting(sql,bs);
	}
	
	void checkResults(int errorCode) throws SQLException {
		processBatchResults(errorCode, null, null);
	}
	
	/**
	 * Does nothing on a zero code; otherwise it fetches the server's error list. Positive codes
	 * become warnings on the statement and are dropped when there is none. All others become
	 * exceptions, linked in order, and the first one is thrown. If every entry is a warning,
	 * nothing is thrown.
	 */
	void	processBatchResults(int errorCode, StatementHandle stmt, int[] updateCounts) throws SQLException {
		if (errorCode != 0) {
			SQLException sqle = null;
			RowBuffer rbuf1;
			rbuf1 = statementBuffer.fetchErrorDescription();
			int paramOffset = rbuf1.readInt(2);
			int nrEntries = rbuf1.readInt(6);
			int entryLength = rbuf1.readInt(7);
			int fixedLengthPart = rbuf1.readInt(8);
			for (int i = 0; i < nrEntries; i++) {
				// Each entry holds five ints at fixedLengthPart + entryLength * i: the code, the
				// message offset index and length, and the state offset index and length.
				int sqlError = rbuf1.readInt(fixedLengthPart + 0 + entryLength * i);
				if (sqlError == 		90) {
					// the server reports this code as 90; map it to -14006
					sqlError = -14006;
				}
				int index = rbuf1.readInt(fixedLengthPart + 1 + entryLength * i);
				rbuf1.seekEntryOffset(paramOffset, index);
				String sqlMessage  = rbuf1.readString(rbuf1.readInt(fixedLengthPart + 2 + entryLength * i));
				index = rbuf1.readInt(fixedLengthPart + 3 + entryLength * i);
				rbuf1.seekEntryOffset(paramOffset,index);
				String sqlState = rbuf1.readString(rbuf1.readInt(fixedLengthPart + 4 + entryLength * i));

				// The mapping of 90 happens before this sign test, so that code becomes an
				// exception, not a warning.
				if (sqlError > 0) {
					// The error information is for a warning.
					if (stmt != null) {
						stmt.addWarning(new SQLWarning(sqlMessage, sqlState, sqlError));
					}
				} else {
					SQLException nextExcep;
					if (updateCounts != null) {
						// When update counts are given, each error becomes a BatchUpdateException
						// carrying them.
						nextExcep = new BatchUpdateException(sqlMessage, sqlState, sqlError, updateCounts);
					} else {
						nextExcep = new SQLException(sqlMessage, sqlState, sqlError);
					}
					if (sqle != null) {
						sqle.setNextException(nextExcep);
					} else {
						sqle = nextExcep;
					}
				}
			}
			if (sqle != null) {
				throw sqle;
			}
		}
	}
	
	/**
	 * Errors from close are ignored, and socket is set to null, so a second call does nothing.
	 */
	private void closeSocket(boolean oops) {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {};
	}
	
	private int currentTimeSlot() {
		int timeSlot;
		java.util.Date now = new java.util.Date();
		// Minutes since the epoch, shifted by a fixed amount and divided by 10, so the value steps
		// once every ten minutes.
		timeSlot = ((int)(now.getTime() / 60000L) - 15171560) / 10;
		return timeSlot;
	}
	
	void checkOpen() throws SQLException {
		if (closed) {
			throw ErrorFactory.createException(-22042);
		}
	}
	
	protected String getUser() throws SQLException {
	    return userName;
	}
	
	int getProtocolVersion() {
		return protocolVersion;
	}
	
	/**
	 * Runs close on garbage collection, which notifies the close handler when one is set.
	 */
	protected void finalize() throws SQLException {
		close();
	}

	/**
	 * May be called from another thread or from readSocket after a timeout, and acts only on the
	 * current request. While the reply is awaited (state 3) it writes an 8-byte header-only packet
	 * and moves to state 6. While the request is still being written (state 2) it only records
	 * state 5, so beginReply sends it later. In any other state it does nothing.
	 */
	protected void sendCancel(StatementHandle sh) throws SQLException {
		// send a cancel message to the server.
		synchronized(stateLock) {
			if ((currentRequest != null) && currentRequest.equals(sh)) {
				if (protocolState == 3) {
					if (cancelBuffer == null) {
						cancelBuffer = newMimBuf(1000);
					}
		
					RowBuffer rb = cancelBuffer.newPacket(1);
					int prot = -184;
					
					// write out both fields of header
					rb.writeInt(1, 8);
					rb.writeInt(2, prot);
					try {
						output.write(rb.data, 0, 8);
						statistics.request(0, 8);
					} catch (IOException e) {
						closeSocket(true);
						throw ErrorFactory.createExceptionWithArg(-22013, e.toString());
					}
					protocolState = 6;
				} else if (protocolState == 2) {
					protocolState = 5;
				}
			}
		}
	}
	
	protected boolean isEncrypted() {
		return encrypted;
	}
	
	protected java.sql.Date getCurrentDate() {
		java.sql.Date currentDate;
		if (encrypted) {
			currentDate = java.sql.Date.valueOf("1990-12-24");
		} else {
			java.util.Date systemDate = new java.util.Date();
			currentDate = new java.sql.Date(systemDate.getTime());
		}
		return currentDate;
	}
	
	/**
	 * Delegates to dbgBuf, which starts null, so it must first be assigned through that public
	 * field.
	 */
	public RowBuffer DSDBG3(RowBuffer curRb)  throws SQLException {
	   return dbgBuf.fetchTail(curRb);
	}

	public java.sql.Statement createStatement(int rst, int rsc) throws SQLException {
		return new Statement(this, rst, rsc);
	}
	
	public java.sql.PreparedStatement prepareStatement(String sql, int rsType, int rsConcurrency) throws SQLException {
		return new PreparedStatement(this, sql, rsType, rsConcurrency);
	}
	
	public java.sql.CallableStatement prepareCall(String sql, int rsType, int rsConcurrency) throws SQLException {
		return new CallableStatement(this, sql, rsType, rsConcurrency);
	}

	public Map getTypeMap() throws SQLException {
		return typeMap;
	}
	
	public void setTypeMap(Map map) throws SQLException {
		typeMap = map; 
	}
	
	/**
	 * The first entry must not be a push. It creates the root with id 0, then each call descends
	 * to the child for id.
	 */
	void enterProgramIdent(boolean push, int id) throws SQLException {
		if (rootProgramIdent == null) {
			if (push) {
				throw ErrorFactory.createExceptionWithArg(-22046, "Connection.enterProgramIdent");
			}
			rootProgramIdent = new StatementNode(0, null);
			currentProgramIdent = rootProgramIdent;
		}
		currentProgramIdent = currentProgramIdent.getOrCreateChild(push, id);
		programIdentId = id;
	}

	/**
	 * Moves to the node returned by close. When that is the root and this is not a pop, the whole
	 * tree is dropped, so the next enter starts again from a new root.
	 */
	void leaveProgramIdent(boolean pop) throws SQLException {
		if (currentProgramIdent == null) {
			throw ErrorFactory.createExceptionWithArg(-22046, "Connection.leaveProgramIdent");
		}
		currentProgramIdent = currentProgramIdent.close(pop);
		programIdentId = currentProgramIdent.id;
		if ((currentProgramIdent == rootProgramIdent) && !pop) {
			rootProgramIdent = null;
			currentProgramIdent = null;
		}
	}
}
