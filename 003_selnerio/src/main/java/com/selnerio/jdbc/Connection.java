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
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
   A connection has a physical connection to the database 
   server and thus represents the physical connection 
   (session) created when an application connects to a 
   Selnerio SQL database.
   <p>
   Connection objects are used to configure a logical 
   connection (session) and for instance set it to read-only. Connection
   objects are also factories of Statement objects.
   <p>
   Instances of Connection are returned by the establish methods 
   of class DriverManager when a connection is established.
*/

public final class Connection implements java.sql.Connection, Cloneable {

	private boolean closed         = false;
	private boolean supportsXA     = false;
	private MimConnectionEventListener connectionEventListener = null;
	private String url             = null;
	private String host            = "";
	private String port            = "";
	private String database        = "";
	private String user            = "";
	private String pw              = null;
	private boolean forwardByteorder = true;
	private Socket sock            = null;
	private InputStream iStream;
	private OutputStream oStream;
	private int socketSendBufferSize;
	private boolean checkBufferedActions = false;
	
	/** Autocommit mode last sent to the server */
	int dbAutoCommit = -1;
	/** Read-only mode last sent to the server */
	private int dbReadOnly  = -1;
	/** Isolation last sent to the server */
	private int dbIsolation = -1;
	/** Current autocommit mode, as set by setAutoCommit() */
	private int autoCommit       = -1;
	/** Current read-only mode, as set by setReadOnly() */
	private int readOnly;
	/** Current isolation, as set by setTransactionIsolation() */
	private int isolation;
	private SQLWarning warnings = null;
	private Object metaData = null;
	private int protocolVersion;
	private int userId;
	MimBuf stdBuf;
	public MimBuf dbgBuf = null;
	private MimBuf ddiBuf;
	MimBuf smallBuf = null;
	private MimBuf cancelBuf = null;
	private Statistics stats;
	long txNumber;
	Hashtable cursors;
	/**
	 * Request state, guarded by stateLock: 1 idle, 2 sending, 3 sent and awaiting reply, 4 reply
	 * started and cancel no longer possible, 5 cancel wanted while sending, 6 cancel sent.
	 */
	private int executionState = 1;
	/**
	 * This monitor is shared with a cancelling thread, so state changes do not depend on the
	 * connection's own synchronized methods.
	 */
	private Integer stateLock = new Integer(1);
	private Communicator currentCommunicator = null;
	private boolean tmMode = false;
	protected MemBufLean memBuf;
	protected MimConnectionOccupiedHandler occupiedHandler = null;
	int max_packet_size = 60000;
	private Object siia = null;
	private Map typeMap;

	MimEnterLevel topEnterLevel = null;
	MimEnterLevel currentEnterLevel = null;
	int currentEnterId = 0;

	/**
	 * @return TRUE if the resource manager to which the given connection has an
	 * open connection to the same database as this connection.
	 * @param connection a <code>Connection</code> value
	 */
	public boolean isSameRM(Connection connection) {
		// Compares the fields as they stand after any server redirect, not the values first given.
		return database.equals(connection.database)
			&& host.equals(connection.host)
			&& port.equals(connection.port);
	}

	/**
	 * Creates a string representation of this Connection.
	 *
	 */
	public String toString() {
		// The port is left out when it is "1360".
		return "Connection to "+database+" at "+host
			+(port.equals("1360")?"":":"+port)+"\n"
			+"Forward byte order: "+forwardByteorder+"\n"
			+"Protocol version:   "+protocolVersion;
	}

	/** Get current user ID */
	int getUserId() {
		return userId;
	}
	
	/**
	 * Returns a <code>Statistics</code> object which holds the statistics
	 * for this Connection object. The counters are incremented as
	 * methods are called using this object. Counters are reset to zero
	 * using the <code>reset</code> method on <code>Statistics</code>
	 *
	 * the <code>getStatistics</code> method means that the values can
	 * be updated dynamically without having to call the <code>getStatistics</code>
	 * method again.
	 *
	 * @return a Statistics object
	 * @see Statistics
	 */
	public Statistics getStatistics() {
		return stats;
	}

	/* -----------------------------------------------------------------------------
	 *
	 *  Selnerio specific methods
	 *
	 */

	/**
	 * Returns the value of the specified performance counters
	 *
	 * @param counters an array with the requested performance counter indicators
	 * @return an array with the same length as <code>counters</code> containing the counter values 
	 * @exception SQLException thrown if an error occurs
	 */
	public  Object[] getPerf(int counters[])
		throws SQLException {
		return stdBuf.DSGST3(counters);
	}

	
	/* -----------------------------------------------------------------------------
	 *
	 *  Connection implementation specific methods
	 *
	 */

	/** Indicate pool connection */
	void setPoolInfo(boolean supportsXA,
					 MimConnectionEventListener connectionEventListener)
	{
		this.supportsXA = supportsXA;
		this.connectionEventListener = connectionEventListener;
	}

	/** Initialize DB parameters */
	void init()
		throws SQLException
	{
		// Reset first because every setter below calls checkOpen; a clone from reincarnate copies
		// closed from its source, which close() may have set.
		closed = false;
		
		// These setters only buffer values, which reach the server with the next request. On a
		// fresh connection autoCommit is still -1, so setAutoCommit(true) does not commit.
		setTransactionIsolation(TRANSACTION_REPEATABLE_READ);
		setAutoCommit(true);
		setReadOnly(false);
		clearWarnings ();
		
		// increment statistics counters
		stats.reincarnate();

		// initialize cursor hashtable
		cursors = new Hashtable();
	}

	/** Reincarnate this physical connection, i.e. clone the connection except
	 * for fields of reusable types
	 */
	synchronized Connection reincarnate()
		throws SQLException
	{
		// Object.clone copies fields shallowly, so the clone shares the buffers, socket and
		// streams. The buffers are pointed at the clone. Then this object's references are cleared
		// and it is marked closed, so its methods that call checkOpen fail while the clone owns
		// the physical connection. The clone ends the old logical session and logs in again with
		// pw on the same socket.
		Connection con;
		
		try {
			con = (Connection)clone();
		}
		catch (CloneNotSupportedException ex) {
			throw JDBC.newException(-22046, "reincarnate(), clone()");
		}
		if (stdBuf != null)  stdBuf.setConnection(con);
		if (dbgBuf != null)  dbgBuf.setConnection(con);
		if (ddiBuf != null)  ddiBuf.setConnection(con);
		if (smallBuf != null)  smallBuf.setConnection(con);
		if (cancelBuf != null)  cancelBuf.setConnection(con);
		releaseResources();
		
		// End the current logical session
		con.disconnect();
		
		// Create a complete new logical connection on top of the existing physical connection
		con.connect(pw,null,null,0,"");
		// Re-initialize parameters in the new logical connection
		con.init();
		
		return con;
	}

	/** Create new connection */
	void connect(String pw, String operator, String operatorPassword,
				 int mtsFlags, String mtsId)
		throws SQLException
	{
		/* In operator mode DSBVC3() gets the operator id, the operator
		 * password and a time stamp.
		 */
		int  int_operator         = -1;
		int  int_operatorPassword = 0;
		int  int_timeStamp        = 0;
		// Operator id and password must be decimal integers, or Integer.parseInt throws
		// NumberFormatException. Without an operator, -1, 0 and 0 are sent.
		if (operator!=null) {
			if (operatorPassword==null)
				throw JDBC.newException(-22011);
			int_operator         = Integer.parseInt(operator);
			int_operatorPassword = Integer.parseInt(operatorPassword);
			int_timeStamp        = timeStamp();
		}

		IntMap m = stdBuf.DSBVC3(int_operator, int_operatorPassword,
								 int_timeStamp, 1, mtsFlags, user, pw, mtsId);
		// userId is stored before checkErrors, so it is set even when login reports an error.
		userId = m.getInt(2);
		checkErrors(m.getInt(1));
	}
	

	Connection(String    host,
			   String    port,
			   String    database,
			   String    user,
			   String    pw,
			   int       timeOut /* timeOut currently not used */)
		throws SQLException
	{
		this(null, host, port, database, user, pw, null, null, "");
		// The delegated constructor does not keep the password; it is stored here so reincarnate
		// can log in again. timeOut is ignored.
		this.pw = pw;
	}
	
	/** Connects to the database */
	Connection(String    url,
			   String    host,
			   String    port,
			   String    database,
			   String    user,
			   String    pw,
			   String    operator,
			   String    operatorPassword,
			   String    mtsId)
		throws SQLException
	{
		this.url              = url;
		this.host             = host;
		this.port             = port;
		this.database         = database;
		this.user             = user;
		stdBuf                = new MimBuf(this, max_packet_size, true);
		stats                 = new Statistics();
		memBuf                = new MemBuf();

		int mtsFlags = 0;
		// An mtsId of 16 characters is used as is, and one of 14 is padded with "00" to 16. Any
		// other length, including null, clears it and leaves TM mode off.
		if (mtsId==null)
			mtsId = "";
		int len = mtsId.length();
		if (len==16) {
			mtsFlags = 797590120;
			tmMode   = true;
		}
		else if (len==14) {
			mtsId   += "00";
			mtsFlags = 797590129;
			tmMode   = true;
		}
		else {
			mtsFlags = 0;
			mtsId    = "";
			tmMode   = false;
		}
		
		try {
			int version;
			int status;
			IntMap m;

			// At most 10 handshakes. Each redirect closes the socket and retries with the new
			// address, and an empty redirect field keeps the previous value. A successful
			// handshake leaves by break with i still above 0, so i==0 below means ten redirects in
			// a row.
			int i=10;
			while (i>0) {
				int port_num;
				
				try {
					port_num = Integer.parseInt(this.port);
				}
				catch (Exception ex) {
					throw JDBC.newException(-22016, this.port, ex.toString());
				}
				
				try {
					sock = new Socket(this.host, port_num);
				}
				catch (Exception ex) {
					throw JDBC.newException(-22017, this.database, this.host, this.port, ex.toString());
				}
				
				try {
					socketSendBufferSize = sock.getSendBufferSize();
					iStream = new BufferedInputStream(sock.getInputStream());
					oStream = sock.getOutputStream();
				}
				catch (Exception ex) {
					try {
						sock.close();
					}
					catch (IOException ignore) {
					}
					throw JDBC.newException(-22018, this.host, this.port, ex.toString());
				}
				
				int request_version = 32;
				try {
					m = stdBuf.DSHND3(1, this.database);
				}
				catch (Exception ex) {
					throw JDBC.newException(-22019, this.database, this.host, this.port, ex.toString());
				}
				version          = m.getInt(2);
				if (version != -32)
					throw JDBC.newException(-22007);
				int serverMaxVersion = m.getInt(5);
				int serverMinVersion = m.getInt(4);
				// The client accepts protocol 25 through 32. If the ranges do not overlap, -22008
				// is raised when the server's minimum is below 25 and -22079 otherwise.
				if ((25 > serverMaxVersion)
					||
					(request_version < serverMinVersion))
				{
					String errDetails = "("+25+".."+request_version+")"
						+" vs "+"("+serverMinVersion+".."+serverMaxVersion+")";
					String[] e_msg = {"version2.11", this.database, this.host, this.port, errDetails};
					if (25 > serverMinVersion)
						throw JDBC.newException(-22008, e_msg);
					else
						throw JDBC.newException(-22079, e_msg);
				}
				// Takes the highest version both sides support; e.g. a server range of 20..30
				// gives 30, and 28..40 gives 32.
				protocolVersion = Math.min(request_version, serverMaxVersion);

				status = m.getInt(3);
				if (status == -18513) { // server redirects to another address
					m.setIntPos(11);
					String s = m.readNulltermStr();
					if (s.length() > 0) this.database = s;
					s = m.readNulltermStr();
					if (s.length() > 0) this.host = s;
					s = m.readNulltermStr();
					if (s.length() > 0) this.port = s;
					s = m.readNulltermStr();
					// A redirect may only name tcp, compared case-insensitively; an empty protocol
					// is accepted.
					if (s.length() > 0  &&  !s.toLowerCase().equals("tcp"))
						throw JDBC.newException(-22009, s);
					closeSocket(false);
				}
				else {
					if (status < 0)
						throw JDBC.newException(status, this.database);
					forwardByteorder = m.getInt(7) > 0;
					// stdBuf was built before the byte order was known, so it is switched here;
					// buffers made later by newMimBuf take forwardByteorder directly.
					stdBuf.setByteorder(forwardByteorder);
					break;
				}
				--i; // return to the beginning of the loop
			}
			if (i==0)
				throw JDBC.newException(-22010); // too many server redirects

			// ddiBuf must exist before connect, because connect calls checkErrors, which reads
			// diagnostics through ddiBuf.
			ddiBuf     = newMimBuf(1200);
			connect(pw, operator, operatorPassword, mtsFlags, mtsId);
			
			// smallBuf must exist before the first request after init, since
			// performBufferedActions sends the settings init buffers through it.
			smallBuf = newMimBuf(256);
			init();  // initialize DB parameters
		}

		catch (SQLException ex) {
			// Any SQLException from the handshake, login or init closes the socket before
			// rethrowing.
			closeSocket(true);
			throw ex;
		}
		catch (RuntimeException ex) {
			closeSocket(true);
			throw ex;
		}
	}
	
	
	/** Disconnect from the DB while keeping the socket connection open */
	void disconnect()
		throws SQLException
	{
		stdBuf.DSEUC3();  
	}

	/**
	 * Created once per connection and reused on later calls.
	 */
	synchronized MimSIIA MimAcquireSIIA()
		throws SQLException
	{
		if (siia == null) {
			siia = new MimSIIA(this);
		}
		return (MimSIIA)siia;
	}
	
	private void releaseResources() {
		closed             = true;
		connectionEventListener = null;
		sock               = null;
		iStream            = null;
		oStream            = null;
		metaData           = null;
		currentEnterLevel  = null;
		topEnterLevel      = null;
		currentEnterId     = 0;
		warnings           = null;
		cursors            = null;
		currentCommunicator = null;
	}
	
	/**
	 * Destroys the current connection.
	 */
	synchronized void destroy()
		throws SQLException
	{
		// The logical session is ended over the socket before the socket is closed.
		try {
			disconnect();
		}
		finally {
			closeSocket(true);
			DriverManager.println(stats.toString());
			releaseResources();
		}
	}


	/*---------------------------------------------------------------------
	 *
	 *  java.sql.Connection implementation
	 *
	 */
	
	
	/**
	 * Clears all warnings reported for this <code>Connection</code>
	 * object. After a call to this method, the method <code>getWarnings</code>
	 * returns null until a new warning is reported for this Connection.
	 *
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized void clearWarnings()
		throws SQLException
	{
		warnings = null;
	}


	/**
	 * Releases this <code>Connection</code> objects database and
	 * JDBC resources immediately instead of waiting for them to
	 * be automatically released.
	 * The application should explicitly commit or rollback when
	 * auto-commit isn't set.
	 * <p>
	 * Calling the method <code>close()</code> on a <code>Connection</code>
	 * object that is already closed is a no-op.
	 * <p>
	 * <b>It is strongly recommended that a Connection object's
	 * <code>close()</code>  method is called when it is no longer needed
	 * so that its database and JDBC resources
	 * are released within the DBMS immediately.</b>
	 *
	 * @exception SQLException thrown if a database access error occurs
	 * @see DriverManager#getConnection
	 * @see DriverManager#getLoginTimeout
	 */
	public synchronized void close()
		throws SQLException
	{
		// With a pool listener set, only this handle is marked closed and the listener told, and
		// the socket stays open. Otherwise the session and socket are torn down. A second call
		// does nothing.
		if (!closed) {
			if (connectionEventListener == null)
				destroy();
			else {
				closed = true;
				connectionEventListener.connectionClosed();
			}
		}
	}


	/**
	 * Commits all changes made since the previous commit/rollback and
	 * release any JDBC database locks currently held by the Connection.
	 * <p>
	 * This method should only be used when auto-commit has been
	 * disabled.
	 *
	 * @exception SQLException thrown if a database access error occurs
	 * @see DatabaseMetaData#supportsTransactions
	 * @see #setAutoCommit
	 * @see #rollback
	 */
	public synchronized void commit()
		throws SQLException
	{
		checkOpen();
		stdBuf.DSETR3(0);
		// txNumber advances only in manual-commit mode ('X').
		if (autoCommit == 'X')
			++txNumber;
	}


	/**
	 * Creates a <code>Statement</code> object
	 * for sending SQL statements to the database.
	 * SQL statements without parameters are normally
	 * executed using Statement objects.
	 * If the same SQL statement is executed many
	 * times, it is more efficient to use a
	 * <code>PreparedStatement</code> object.
	 * <p>
	 * Result sets created using the returned <code>Statement</code>
	 * object will by default be type <code>TYPE_FORWARD_ONLY</code>
	 * and have a concurrency level of <code>CONCUR_READ_ONLY</code>.
	 *
	 * @return a new Statement object
	 * @exception SQLException thrown if a database access error occurs
	 */
	public java.sql.Statement createStatement()
		throws SQLException
	{
		checkOpen();
		return new Statement(this,
							 java.sql.ResultSet.TYPE_FORWARD_ONLY,
							 java.sql.ResultSet.CONCUR_READ_ONLY);
	}
	

	/**
	 * Gets the current auto-commit state.
	 *
	 * @return the current state of auto-commit mode
	 * @exception SQLException thrown if a database access error occurs
	 * @see #setAutoCommit
	 */
	public synchronized boolean getAutoCommit()
		throws SQLException
	{
		checkOpen();
		return (autoCommit == 'Y');
	}


	/**
	 * Currently unsupported, returns null.
	 *
	 * @return null
	 * @exception SQLException thrown if a database access error occurs
	 */
	public String getCatalog()
		throws SQLException
	{
		checkOpen();
		return null;
	}


	/**
	 * Gets the metadata regarding this
	 * <code>Connection</code>'s database.
	 * <P>
	 *
	 * @return a DatabaseMetaData object for this Connection
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized java.sql.DatabaseMetaData getMetaData()
		throws SQLException
	{
		checkOpen();
		// Created on first use and cached; releaseResources clears it.
		if (metaData == null)
			metaData = new DatabaseMetaData(this);
		return (java.sql.DatabaseMetaData)metaData;
	}


	/**
	 * Gets this Connection's current transaction isolation level.
	 *
	 * @return the current TRANSACTION_* mode value
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized int getTransactionIsolation()
		throws SQLException
	{
		checkOpen();
		return JDBC.islToJdbc(isolation);
	}


	/**
	 * Gets the first warning reported by calls on this Connection.
	 *
	 * <P>Subsequent Connection warnings will be chained to this
	 * SQLWarning.
	 *
	 * @return the first SQLWarning or null
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized SQLWarning getWarnings()
		throws SQLException
	{
		return warnings;
	}


	/**
	 * Returns true if Connection has been closed.
	 *
	 * @return true if the Connection is closed
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized boolean isClosed()
		throws SQLException
	{
		return closed;
	}


	/**
	 * Returns true if the Connection is in read-only mode
	 *
	 * @return true if Connection is read-only
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized boolean isReadOnly()
		throws SQLException
	{
		checkOpen();
		return (readOnly == 31);
	}


	/**
	 * Translates an SQL string into the native SQL of the database.
	 * <P>
	 * All native calls internally store the original native SQL,
	 * so there is no point in converting to to native SQL and
	 * submitting the result to an "executeXXXX" call. The RDBMS
	 * will internally translate the original native SQL to the
	 * internal format.
	 *
	 * @param sql an SQL statement that may contain one or more
	 * '?' parameter placeholders
	 * @return the native form of this statement
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized String nativeSQL(final String sql)
		throws SQLException
	{
		checkOpen();
		boolean success;
		String s="";
		IntMap m;
		MimBuf b;
		// Buffer size starts at two bytes per character. When the server answers -12301, the size
		// is quadrupled and the request repeated; e.g. 10 characters gives 20, then 80, then 320
		// bytes. Any other error is thrown.
		int len= sql.length()*2;
		do {
			if (stdBuf.buf.length < len) {
				b = newMimBuf(len);
			}
			else {
				b = stdBuf;
			}
			m = b.DSINFO3_dscp();
			// 4 plus (length-1)/4+1, which for length 10 is 4 + 2 + 1 = 7. An empty string gives 4
			// + 0 + 1 = 5, since -1/4 truncates to 0.
			m.setDescriptor(4 + (sql.length()-1)/4 + 1, 4); /* String */
			m.setInt(4, sql.length());
			m.setIntPos(5);
			m.print(sql);
			try {
				success = true;
				m = b.DSINFO3(27);
				m.setIntPos(5);
				s = m.readStr(m.getInt(4));
			}
			catch (SQLException ex) {
				success = false;
				if (ex.getErrorCode() == -12301) {
					len *= 4;
				}
				else {
					throw ex;
				}
			}
		}
		while (!success);
		return s;
	}


	/**
	 * Creates a <code>CallableStatement</code>
	 * object for calling database stored procedures.
	 * The <code>CallableStatement</code> object provides methods for
	 * setting up its IN and OUT parameters and calling it.
	 * <p>
	 * Note: This method is optimized for handling stored
	 * procedure call statements. Some drivers may send
	 * the call statement to the database when the method
	 * <code>prepareCall</code> is called; others may
	 * optimize it by sending it to the database only
	 * when the <code>CallableStatement</code> object is
	 * executed.
	 *
	 * @param sql an SQL statement that may contain one or more
	 * '?' parameter placeholders.
	 * Typically this statement is spcecifed using JDBC call
	 * escape syntax.
	 * @return a new CallableStatement object containing the
	 * pre-compiled SQL statements
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized java.sql.CallableStatement prepareCall(String s)
		throws SQLException
	{
		checkOpen();
		return new CallableStatement(this, s);
	}


	/**
	 * Creates a <code>PreparedStatement</code> object for sending
	 * parameterized SQL statements to the database.
	 * <p>
	 * A SQL statement with or without IN parameters can be
	 * pre-compiled and stored in a PreparedStatement object. This
	 * object can then be used to efficiently execute this statement
	 * multiple times.
	 *
	 * Note: This method is optimized for handling
	 * parametric SQL statements that benefit from precompilation. If
	 * the driver supports precompilation,
	 * the method <code>prepareStatement</code> will send
	 * the statement to the database for precompilation. Some drivers
	 * may not support precompilation. In this case, the statement may
	 * not be sent to the database until the <code>PreparedStatement</code> is
	 * executed.  This has no direct effect on users; however, it does
	 * affect which method throws certain SQLExceptions.
	 *
	 * Result sets created using the returned PreparedStatement will have
	 * type <code>TYPE_FORWARD_ONLY</code> and concurrency <code>CONCUR_READ_ONLY</code>.
	 *
	 * @param sql an SQL statement that may contain one or more '?' IN
	 * parameter placeholders
	 * @return a new PreparedStatement object containing the pre-compiled
	 * SQL statement
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized java.sql.PreparedStatement prepareStatement(String s)
		throws SQLException
	{
		checkOpen();
		return new PreparedStatement(this, s);
	}


	/**
	 * Drops all changes made since the previous
	 * commit/rollback and releases any JDBC database locks currently held by
	 * this <code>Connection</code>. This method is meant to be
	 * used only when auto-commit has been disabled.
	 *
	 * @exception SQLException thrown if a database access error occurs
	 * @see #setAutoCommit
	 */
	public synchronized void rollback()
		throws SQLException
	{
		checkOpen();
		stdBuf.DSETR3(1);
		if (autoCommit == 'X')
			++txNumber;
	}


	/**
	 * Sets this connection's auto-commit mode.
	 * If a connection is in auto-commit mode, then all its SQL
	 * statements will be executed and committed as individual
	 * transactions.  Otherwise, its SQL statements are grouped into
	 * transactions that are terminated by a call to either
	 * the method <code>commit</code> or the method <code>rollback</code>.
	 * By default, new connections are in auto-commit
	 * mode.  The commit occurs when the statement completes or the next
	 * execute occurs, whichever comes first. In the case of
	 * statements returning a ResultSet, the statement completes when
	 * the last row of the ResultSet has been retrieved or the
	 * ResultSet has been closed. In advanced cases, a single
	 * statement may return multiple results as well as output
	 * parameter values. Here the transaction commit
	 * occurs when all results and output param values have been
	 * retrieved.
	 *
	 * @param autoCommit true enables auto-commit;
	 * false disables auto-commit.
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized void setAutoCommit(boolean b)
		throws SQLException
	{
		checkOpen();
		
		// Switching auto-commit on commits the open transaction, except on the first call after
		// construction, when autoCommit is still -1. txNumber is pinned to Long.MAX_VALUE in
		// auto-commit mode and restarts at Long.MIN_VALUE in manual mode.
		if (b) {
			int old = autoCommit;
			if (autoCommit != 'Y') {
				autoCommit = 'Y';
				checkBufferedActions = true;
				if (old != -1) /* Not first call after connect or reset */
					commit();  /* Commit current TX */
			}
			txNumber = Long.MAX_VALUE;
		}
		else {
			if (autoCommit != 'X') {
				autoCommit = 'X';
				checkBufferedActions = true;
			}
			txNumber = Long.MIN_VALUE;
		}
	}


	/**
	 * Currently unsupported, will not catch SQLException but don't
	 * use it anyway.
	 *
	 * @param catalog
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized void setCatalog(String catalog)
		throws SQLException
	{
		checkOpen();
	}

	
	/**
	 * Puts this connection in read-only mode as a hint to enable
	 * database optimizations.
	 *
	 * @param readOnly true enables read-only mode;
	 * false disables read-only mode.
	 * @exception SQLException thrown if a database access error occurs
	 */
	public synchronized void setReadOnly(boolean b)
		throws SQLException
	{
		checkOpen();
		readOnly = b ? 31 : 0;
		checkBufferedActions = true;
	}


	/**
	 * Attempts to change the transaction isolation level to the one given.
	 *
	 * @param level one of the TRANSACTION_* isolation values with
	 * the exception of TRANSACTION_NONE; some databases may
	 * not support other values
	 * @exception SQLException thrown if a database access error occurs
	 * @see DatabaseMetaData#supportsTransactionIsolationLevel
	 */
	public synchronized void setTransactionIsolation(int level)
		throws SQLException
	{
		checkOpen();
		isolation = JDBC.jdbcToIsl(level);
		checkBufferedActions = true;
	}

	
	/*---------------------------------------------------------------------
	 *
	 *  NON-java.sql.Connection methods
	 *
	 */

	
	void addWarning(SQLWarning w)
	{
		// setNextWarning appends to the end of the chain, so warnings stay in arrival order.
		if (warnings == null)
			warnings = w;
		else
			warnings.setNextWarning(w);
	}

	
	public MimBuf newMimBuf(int minSize)
	{
		return new MimBuf(this       ,
						  minSize    ,
						  forwardByteorder);
	}

	
	MimBuf newMimBuf(int minSize, boolean byteorder)
	{
		return new MimBuf(this       ,
						  minSize    ,
						  forwardByteorder ,
						  byteorder);
	}

	void request(MimBuf buf, Communicator communicator, int packLen, int function)
		throws SQLException
	{
		request(buf, communicator, packLen, null, 0, function);
	}
		
	/**
	 * Buffered settings go out first, then the request, then the reply is read. packLen2 stream
	 * bytes follow the packLen1 buffer bytes within one packet.
	 */
	void request(MimBuf buf, Communicator communicator, int packLen1, InputStream stream, int packLen2, int function)
		throws SQLException
	{
		IntMap m;
		int maxReceive;
		
		performBufferedActions();
		
		m  = buf.intMap(1);
		
		sendToServerBegin(communicator);
		sendToServer(communicator, m, packLen1, packLen2, function);
		if (packLen2 > 0)
			sendToServer(communicator, stream, packLen2);
		sendToServerEnd(communicator);
		
	 	maxReceive = readFromServer(communicator, m, 0);
		readFromServerEnd(communicator);

		/* Increment statistics counters */
		stats.request(packLen1+packLen2, maxReceive);
	}

	/**
	 * Like request, but reads at most reserved bytes and does not end the exchange; request_end
	 * must be called afterwards to reset the state.
	 */
	void request_begin(MimBuf buf, Communicator communicator, int packLen, int reserved, int function)
		throws SQLException
	{
		IntMap m;
		int maxReceive;
		
		performBufferedActions();
		
		m  = buf.intMap(1);
		
		sendToServerBegin(communicator);
		sendToServer(communicator, m, packLen, 0, function);
		sendToServerEnd(communicator);
		
	 	maxReceive = readFromServer(communicator, m, reserved);

		/* Increment statistics counters */
		stats.request(packLen, maxReceive);
	}

	void request_end(Communicator communicator)
		throws SQLException
	{
		readFromServerEnd(communicator);
	}

	private void sendToServerBegin(Communicator communicator)
	{
		synchronized (stateLock) {
			this.currentCommunicator = communicator;
			executionState = 2;
		}
	}
	/**
	 * A cancel asked for while writing (state 5) is sent here, after the whole request is out. The
	 * state is set to 3 first because sendCancel only writes in state 3.
	 */
	private void sendToServerEnd(Communicator communicator)
		throws SQLException
	{
		synchronized (stateLock) {
			if (executionState == 5) {
				executionState = 3;
				sendCancel(communicator);
			}
			else
				executionState = 3;
		}
	}
	
	/**
	 * The header holds the total length of both parts, but only the first packLen1 bytes of the
	 * buffer are written here; the packLen2 stream bytes follow separately.
	 */
	private void sendToServer(Communicator communicator, IntMap m, int packLen1, int packLen2, int function) throws SQLException
	{
		m.setInt(1, packLen1 + packLen2);
		m.setInt(2, function);
		sendToServer(communicator, m.buf, 0, packLen1);
	}
	
	/**
	 * Streams packLen bytes after the header, in chunks no larger than the socket send buffer. If
	 * the stream ends early (read returns -1), the rest is sent as zero bytes, so the server
	 * always gets exactly the length declared in the header; e.g. packLen 10000 with a stream that
	 * ends after 6000 bytes sends 4000 zeros. A read that returns 0 just loops again.
	 */
	private void sendToServer(Communicator communicator, InputStream stream, int packLen) throws SQLException
	{
		int packRest, len;
		byte[] buffer;
	
		buffer = memBuf.acquireByte(socketSendBufferSize);
		int nBytes = 0;
		packRest = packLen;
		
		while (packRest > 0  &&  nBytes >= 0) {
			try {
				nBytes = stream.read(buffer, 0, (int)Math.min(buffer.length, packRest));
			} catch (IOException ex) {
				throw JDBC.newException(-22046);
			}
			if (nBytes > 0) {
				sendToServer(communicator, buffer, 0, nBytes);
				packRest -= nBytes;
			}
		}

		if (packRest > 0) {
			for (int i=0; i < buffer.length; i++)
				buffer[i] = 0;

			while (packRest > 0) {
				len = (int)Math.min(buffer.length, packRest);
				sendToServer(communicator, buffer, 0, len);
				packRest -= len;
			}
		}
		memBuf.release(buffer);
	}
	
	private void sendToServer(Communicator communicator, byte[] buffer, int offset, int len)
		throws SQLException
	{
		try {
			oStream.write(buffer, offset, len);
		}
		catch (IOException ex) {
			closeSocket(true);
			throw JDBC.newException(-22013, ex.toString());
		}
	}
	
	/**
	 * Only one occupied handler may be outstanding; enlisting a second before the next request
	 * raises -22046.
	 */
	void enlistOccupiedHandler(MimConnectionOccupiedHandler handler)
		throws SQLException
	{
		if (occupiedHandler != null)
			throw JDBC.newException(-22046, "enlistOccupiedHandler");
		occupiedHandler = handler;
	}

	/**
	 * Reads one reply packet into m.buf. packLen starts at 4, so the first reads fetch only the
	 * header. Once 4 bytes are in, the first int gives the full length, and reading goes on until
	 * that many bytes have arrived; e.g. with reserved 0 and a header value of 1000, reading stops
	 * at curLen 1000. With reserved > 0, at most reserved bytes are read and the rest of the
	 * packet stays unread on the stream. Returns the length from the header, not the bytes read.
	 */
	private int readFromServer(Communicator communicator, IntMap m, int reserved)
		throws SQLException
	{
		byte[] buffer;
		int    maxReceive, packLen = 4, curLen = 0, maxLen, nBytes;
		boolean firstRead=true, headerRead=false;
	
		buffer = m.buf;
		maxReceive = maxLen = buffer.length;

		if (communicator != null) {
			int timeout = communicator.getTimeout();
			// The timeout is given in seconds, e.g. 30 becomes 30000 ms. It applies only until the
			// first data arrives and is then removed with 0, which means no timeout.
			if (timeout > 0)
				setSocketTimeout(timeout * 1000);  // seconds to ms
		}
		
		/* Limit the read to the reserved size, if given */
		if (reserved > 0)  maxReceive = Math.min(maxReceive, reserved);
		while (curLen < packLen  &&  (curLen < reserved || reserved == 0))  {
			nBytes = readFromServer(communicator, buffer, curLen, Math.min(packLen, maxReceive) - curLen);
			
			// -99 means the socket timed out and a cancel was sent. The timeout has been removed,
			// so the next read blocks until the server answers.
			if (nBytes == -99) continue;  /* Timeout */
			
			// Timeouts skip this block, so it runs on the first real read result, even an
			// end-of-stream one.
			if (firstRead) {
				/* Notify cancel thread that cancel is no longer possible. */
				synchronized (stateLock) {
					executionState = 4;
				}
				/* Remove timeout */
				if (communicator != null)
					setSocketTimeout(0);
				firstRead = false;
			}
			
			if (nBytes < 0)
				throw JDBC.newException(-22015);
			
			curLen += nBytes;
			if (!headerRead  &&  curLen >= 4) {
				packLen = m.getInt(1);
				// A packet longer than the buffer, or a reserved size longer than the buffer, is
				// rejected rather than read.
				if ((reserved == 0  &&  packLen > maxLen)
					||
					(reserved > 0  &&  reserved > maxLen))
				{
					throw JDBC.newException(-22046,
											"Connection.readFromServer (packLen="+packLen+", curLen="+curLen+", bufLen="+maxLen+", maxReceive="+reserved+")");
				}
				headerRead = true;
			}
		}
		return packLen;
	}
	
	/**
	 * Returns the byte count, -1 at end of stream, or -99 when the socket timeout expired. On
	 * timeout the running request is cancelled and the timeout cleared, so the caller can wait for
	 * the server's answer. Any other I/O error closes the socket.
	 */
	int readFromServer(Communicator communicator, byte[] buffer, int offset, int len)
		throws SQLException
	{
		int nBytes = 0;
		try {
			try {
				nBytes = iStream.read(buffer, offset, len);
			}
			catch (InterruptedIOException ex) {
				int penaltyTime = ex.bytesTransferred;
				if (communicator != null)
					sendCancel(communicator);  // may throw SQLException
				setSocketTimeout(0);
				nBytes = -99;
			}
		}
		catch (IOException ex) {
			closeSocket(true);
			throw JDBC.newException(-22014, ex.toString());
		}
		return nBytes;
	}
		
	/**
	 * Clears the timeout and returns to state 1, so a later sendCancel for this communicator does
	 * nothing.
	 */
	private void readFromServerEnd(Communicator communicator)
		throws SQLException
	{
		if (communicator != null)
			setSocketTimeout(0);
		synchronized (stateLock) {
			executionState = 1;
			currentCommunicator = communicator;
		}
	}
	
	void skipFromServer(Communicator communicator, long skipLen)
		throws SQLException
	{
		long packRest = skipLen;
		int  nBytes   = 0;
		int  count    = 1000;
		int  skipped;

		/* The skip() method in Java is not guaranteed to skip over all bytes.
		 * We add a counter to avoid endless loops.
		 */
		try {
			// --count > 0 allows at most 999 skip calls. The error below is raised only when bytes
			// still remain, after the skipped bytes are counted in statistics.
			while (packRest > 0  &&  --count > 0) {
				skipped = (int)iStream.skip(packRest);
				nBytes += skipped;
				packRest -= skipped;
			}
			/* Increment statistics counters */
			stats.request(nBytes, 0);
			if (count <= 0)
				throw JDBC.newException(-22046, "skpSrv");
		}
		catch (IOException ex) {
			closeSocket(true);
			throw JDBC.newException(-22014, ex.toString());
		}
	}
	
	
	private void setSocketTimeout(int ms)
		throws SQLException
	{
		try {
			sock.setSoTimeout(ms);
		}
		catch (SocketException ex) {
			throw JDBC.newException(-22056, ex.toString());
		}
	}


	/** Send buffered setting changes and save an outstanding occupied handler */
	private void performBufferedActions()
		throws SQLException
	{
		/*
		 * Execute pending setIsolation/setReadOnly/setAutoCommit
		 * if the value has changed since the last check.
		 */
		if (checkBufferedActions) {
			// Only values that differ from those last sent are passed; -1 means unchanged. E.g.
			// after setReadOnly(true) alone, only 31 goes out for read-only. The flag is cleared
			// before DSSTR3, so any request made during that call skips this block.
			checkBufferedActions = false;
			smallBuf.DSSTR3(
				isolation  == dbIsolation  ? -1 : isolation ,
				readOnly   == dbReadOnly   ? -1 : readOnly  ,
				autoCommit == dbAutoCommit ? -1 : autoCommit,
				-1);
			// The db* fields now mirror what was sent, so repeating the same values later sends -1
			// for them.
			dbIsolation   = isolation;
			dbReadOnly    = readOnly;
			dbAutoCommit  = autoCommit;
		}
		/*
		 * Save an outstanding occupied handler to its buffer
		 */
		if (occupiedHandler != null) {
			// Cleared after saving, so each handler is saved once, before the next request goes
			// out.
			occupiedHandler.saveToBuffer();
			occupiedHandler = null;
		}
	}

	String getURL()
	{
		return url;
	}
	
	String getDatabase()
	{
		return database;
	}
	
	void ping(int int_operator, int int_operator_password)
		throws SQLException
	{
		stdBuf.DSPIN3(int_operator, int_operator_password);
	}

	
	void checkErrors(int sqlcode) throws SQLException {
		checkErrors(sqlcode, null, null);
	}

	/**
	 * For a non-zero sqlcode, diagnostics are fetched through ddiBuf. Each entry is tupleLen ints
	 * at arrayPos + i*tupleLen: code, message position, message length, SQLSTATE position,
	 * SQLSTATE length. Positive codes become warnings on the communicator and are dropped when
	 * there is none. All others become exceptions chained in order, and the first is thrown only
	 * after every entry is read. If every entry is a warning, nothing is thrown.
	 */
	void checkErrors(int sqlcode,
					 Communicator communicator,
					 int updateCounts[])
		throws SQLException
	{
		SQLException se  = null;
		SQLWarning   swn = null;

		if (sqlcode != 0) {
			IntMap ddi      = ddiBuf.DSDDI3();
			int    dataPos0 = ddi.getInt(2);
			int    tupleNo  = ddi.getInt(6);  /* tupleNo  = interface.errWrnNum */
			int    tupleLen = ddi.getInt(7);  /* tupleLen = interface.errWrnSize */
			int    arrayPos = ddi.getInt(8);  /* arrayPos = interface.errWrnPacket */
			int    i;

			for (i=0 ; i < tupleNo ; ++i) {
				int msgcode = ddi.getInt(arrayPos + 0 + i * tupleLen);
				// Mapping 90 to a negative code makes this entry an exception rather than a
				// warning.
				if (msgcode == 90) msgcode = -14006;  /* NOT_FOUND */
				ddi.setIntPos(dataPos0, ddi.getInt(arrayPos + 1 + i * tupleLen));
				String msg = ddi.readStr(ddi.getInt(arrayPos + 2 + i * tupleLen));
				ddi.setIntPos(dataPos0, ddi.getInt(arrayPos + 3 + i * tupleLen));
				String SQLState = ddi.readStr(ddi.getInt(arrayPos + 4 + i * tupleLen));
				if (msgcode > 0) {
					if (communicator != null) {
						swn = new SQLWarning(msg, SQLState, msgcode);
						communicator.addWarning(swn);
					}
				}
				else {
					SQLException ex;
					// With updateCounts given, every chained exception is a BatchUpdateException
					// carrying the same counts.
					if (updateCounts != null)
						ex = new BatchUpdateException(msg,SQLState,msgcode,updateCounts);
					else
						ex = new SQLException(msg, SQLState, msgcode);
					if (se != null)
						se.setNextException(ex);
					else
						se = ex;
				}
			}
			if (se!= null)
				throw se;
		}
	}
	private void closeSocket(boolean force)
	{
		try {
			// Errors while closing are ignored.
			if (sock != null) {
				sock.close();
				sock = null;
			}
		}
		catch (Exception e) {};
	}
	
	/**
	 * Minutes since the epoch, less the base, in ten-minute steps, so the value changes every 10
	 * minutes.
	 */
	private int timeStamp()
	{
		long milli = new Date().getTime();
		int ts = (int)(milli/60000);	// get the minutes since 1.1.1970
		ts -= 15171560;					// subtract a fixed base
		ts /= 10;						// keep time-stamp to fit into one 4 byte integer
		return ts;
	}

	/**
	 * Checks that the current Connection is open.
	 * If not open, an exception is thrown.
	 *
	 * @exception SQLException thrown if the Connection is closed
	 */
	void checkOpen()
		throws SQLException
	{
		if (closed)
			throw JDBC.newException(-22042);
	}

	
	/**
	 * Returns current user.  Used by DatabaseMetaData.
	 *
	 * @return current user ID.
	 * @exception SQLException thrown if the Connection is closed
	 */
	protected String getCurrentUser()
		throws SQLException
	{
		return user;
	}

	
	int getProtocolVersion() {
		return protocolVersion;
	}
	
	protected void finalize()
		throws SQLException
	{
		close();
	}

	
	/**
	 * Cancel acts only for the communicator whose request is in flight. In state 3 the request is
	 * fully written and no reply has begun, so an 8-byte cancel packet is written at once and the
	 * state becomes 6. In state 2 the request is still being written, so the cancel is only marked
	 * as state 5; sendToServerEnd sends it once the request is out, which keeps cancel bytes from
	 * landing inside a partly sent request. In states 1, 4, 5 and 6 nothing happens.
	 */
	protected void sendCancel(Communicator communicator)
		throws SQLException
	{
		synchronized (stateLock) {
			if (currentCommunicator != null && currentCommunicator.equals(communicator)) {
				if (executionState == 3) {
					if (cancelBuf == null)
						cancelBuf = newMimBuf(1000);
					IntMap m = cancelBuf.intMap(1);
					m.setInt(1, 8);
					m.setInt(2, -184);
					try {
						oStream.write(m.buf, 0, 8);
						stats.request(0, 8);
					}
					catch (IOException ex) {
						closeSocket(true);
						throw JDBC.newException(-22013, ex.toString());
					}
					executionState = 6;
				}
				else if (executionState == 2) {
					executionState = 5;
				}
			}
		}
	}

	protected boolean getTMMode() {
		return tmMode;
	}

	protected java.sql.Date getCurrentDate() {
		java.sql.Date currentDate;
		
		// In TM mode the same fixed date is returned on every call.
		if (tmMode) {
			/* A pre-set global date in a TM environment.
			 * We fix it to a default date.
			 */
			currentDate = java.sql.Date.valueOf("1990-12-24");
		}
		else
			currentDate = new java.sql.Date(new java.util.Date().getTime());
		return currentDate;
	}
	
	/**
	 * Sends debug commands to the DBMS.
	 * @param m the debug commands
	 */
	public IntMap DSDBG3(IntMap m) throws SQLException {
		return dbgBuf.DSDBG3(m);
	}

	/**
	 * Creates a <code>Statement</code> object that will generate
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * This method is the same as the <code>createStatement</code> method
	 * above, but it allows the default result set
	 * type and result set concurrency type to be overridden.
	 *
	 * @param resultSetType a result set type, see ResultSet.TYPE_XXX
	 * @param resultSetConcurrency a concurrency type, see ResultSet.CONCUR_XXX
	 * @return a new Statement object
	 * @exception SQLException thrown if a database access error occurs
	 */
	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		return new Statement(this, resultSetType, resultSetConcurrency);
	}


	/**
	 * Creates a <code>PreparedStatement</code> object that will generate
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * This method is the same as the <code>prepareStatement</code> method
	 * above, but it allows the default result set
	 * type and result set concurrency type to be overridden.
	 *
	 * @param sql a String object that is the SQL statement to be sent to the database
	 * @param resultSetType a result set type, see ResultSet.TYPE_XXX
	 * @param resultSetConcurrency a concurrency type, see ResultSet.CONCUR_XXX
	 * @return a new PreparedStatement object
	 * @exception SQLException thrown if a database access error occurs
	 */
	public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		return new PreparedStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	
	/**
	 * Creates a <code>CallableStatement</code> object that will generate
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * This method is the same as the <code>prepareCall</code> method
	 * above, but it allows the default result set
	 * type and result set concurrency type to be overridden.
	 *
	 * @param sql a String object that is the SQL statement to be sent to the database
	 * @param resultSetType a result set type, see ResultSet.TYPE_XXX
	 * @param resultSetConcurrency a concurrency type, see ResultSet.CONCUR_XXX
	 * @return a new CallableStatement object containing the
	 * pre-compiled SQL statement
	 * @exception SQLException thrown if a database access error occurs
	 */
	public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		return new CallableStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	
	/**
	 * Returns the type map set by setTypeMap.
	 */
	public Map getTypeMap()
		throws SQLException
	{
		return typeMap;
	}

	
	/**
	 * Stores the given type map.
	 */
	public void setTypeMap(Map map)
		throws SQLException
	{
		typeMap = map;
	}

	

	/**
	 * User visible program locations and statements.
	 */
	
	void enterProgramIdent(boolean isRecursive, int enterId)
		throws SQLException
	{
		// The first enter creates the top level and must not be recursive.
		if (topEnterLevel == null) {
			if (isRecursive)
				throw JDBC.newException(-22046, "Connection.enterProgramIdent");
			topEnterLevel = new MimEnterLevel(0, null);
			currentEnterLevel = topEnterLevel;
		}
		currentEnterLevel = currentEnterLevel.enter(isRecursive, enterId);
		currentEnterId = enterId;
	}
	
	void leaveProgramIdent(boolean isRecursive)
		throws SQLException
	{
		if (currentEnterLevel == null)
			throw JDBC.newException(-22046, "Connection.leaveProgramIdent");
		currentEnterLevel = currentEnterLevel.leave(isRecursive);
		currentEnterId = currentEnterLevel.enterId;
		// Leaving back to the top non-recursively drops the tree, so the next enter starts a new
		// one.
		if (currentEnterLevel == topEnterLevel  &&  isRecursive == false) {
			topEnterLevel = null;
			currentEnterLevel = null;
		}
	}
}
