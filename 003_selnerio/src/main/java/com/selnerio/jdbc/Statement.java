package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class Statement implements Communicator, java.sql.Statement
{

	protected Row prow;				// input (parameter) data row
	protected Row frow;
	protected ResultSetMetaData[] sndstm;		// response data, of first statement
	protected int stm = 0;				// ST statement identifier
	boolean STMclose_pending_until_commit = false; // don't reuse ST; wait until commit
	protected int maxRows = 0;  			// maximum number of rows to obtain (0=all)
	protected int maxFieldSize = 0;			// maximum length to obtain from a character
	// or binary SQL value in an output data
	protected Connection con;			// the connection owning this statement
	protected int fetchSize = 0;			// expected fetch size
	protected java.sql.ResultSet rs = null;		// current result set
	protected int updateCount = -1;			// current result value when no result set

	private int queryTimeout = 0;  			// query timeout in seconds

	private SQLWarning warnings = null;		// current warning list
	private StringBuffer batch = null;		// current batch of statements
	protected boolean expandNativeSQL = true;	// member variable for holding current
	// value of escape processing property
	protected boolean isOpen = true;    		// has close() been executed?
	protected String cursorName = null; 		// the current cursorname if any
	protected boolean cancelFlag=false;		// Used to cancel the query while a thread is waiting
	int enterLevel=0;

	protected long compNumber=0;			// compile counter
	protected int objectNameId = 206;

	protected String ddlSQL; 			// original SQL, recompiled when a DDL statement is executed

	// current result flags
	protected int resultSetConcurrency = 1007;
	private   int resultSetType = 1003;
	private   int fetchDirection = 1000;


                  
        /******************************************************************
              JDBC       Public API - constructors, close, addWarning
        ******************************************************************/

        /**
         * Standard constructor for a statement.
         *
         * @param con a Connection. Must be given.
         */
        public Statement(Connection con)
        {
                this.con=con;
        }

		/**
		* Constructor for a scrollable statement.
		*
		* @param con a Connection. Must be given.
		* @param rsType the ResultSet scrolling type
		*       (forward only, scroll insensitive or scroll sensitive)
		* @param rsConcurrency the ResultSet concurrency 
		* 		(read only or updatable) 
		*/
        public Statement(Connection con, int rsType, int rsConcurrency) throws SQLException
        {
                this.con=con;
				// Only the three java.sql.ResultSet type constants are accepted.
				if (rsType == 1003 
					|| rsType == 1004
					|| rsType == 1005) 
				{
					resultSetType = rsType;
				}
				else 
				{
					throw JDBC.newException(-22083,String.valueOf(rsType));
				}
				
				// Only read-only or updatable concurrency is accepted.
				if (rsConcurrency == 1007  
					|| rsConcurrency == 1008) {
					resultSetConcurrency = rsConcurrency;
				}
				else 
				{
					throw JDBC.newException(-22084,String.valueOf(rsConcurrency));
				}
        }

	public void cancel() throws SQLException
	{
		checkOpen();
		con.sendCancel(this);
	}
	public void clearWarnings() throws SQLException {
		synchronized(con){
			warnings = null;
		}
	}
	public void close() throws SQLException
	{
		synchronized(con) {
			if (isOpen) {
				// The result set is closed first; the statement id it uses is released last by
				// closeSTM.
				if (rs!=null) rs.close();
				rs=null;
				clearStatement();
				sndstm=null;
				// isOpen is cleared before the server release, so if closeSTM throws, a later
				// close() does nothing.
				isOpen = false;
				closeSTM();
			}
		}
	}
	public boolean execute(String sql) throws SQLException {
		synchronized(con) {
			return executeX(sql,0);
		}
	}
	
	 protected void realCompile(String sql,boolean onlyTypes,int expectOnlyType) throws SQLException {
		// A statement id that must survive until commit is not offered for reuse. Passing 0 makes
		// the compile obtain a fresh one.
		if (STMclose_pending_until_commit) {	// wait until commit
			stm = 0;
		}
		compNumber++;
		con.stdBuf.DQCPM3_ensure_buf_size(sql);
		IntMap sv = con.stdBuf.DQCPM3_sv();

		try {

				// A maxRows or maxFieldSize of 0 means no limit and is passed as -1.
				sndstm=con.stdBuf.DQCPM3(this,sv,stm,onlyTypes,isUpdatable(),isScrollable(),
						(maxRows>0)?maxRows:-1,
						(maxFieldSize>0)?maxFieldSize:-1,
						false,
						expandNativeSQL,
						expectOnlyType,sql);

		}catch (SQLException e) {
			throw e;
		} finally {
			// Runs even when compilation fails, so the statement id returned in slot 3 is kept and
			// can still be reused or released by closeSTM. The compile is also registered with the
			// connection's current enter level.
			stm = sv.getInt(3);			// idx 3 is st
			if (con.currentEnterLevel!=null){
				con.currentEnterLevel.add(this);				
			}
			enterLevel=con.currentEnterId;
		}
	}

	

	/*********************************************************************
	* This method assumes that the data may have been sent in sndstm and
	* creates a result set which assumes that the data from the
	* dsarc3 of sndstm has already been fetched.
	*********************************************************************/
	protected boolean realExecute() throws SQLException {
		int totlen;
		ResultSet mrs;

		switch (sndstm[0].getSimplifiedSty()) {
		case 1: {
				int arrSize = this.getRowArraySize();				
                int totLen=sndstm[0].getTotalOutputDataSize(arrSize);
				// The buffer size above uses the uncapped row count. Only the array handed to the
				// result set is cut to maxRows, e.g. 213 rows with maxRows 50 gives 50.
				if (maxRows>0 && arrSize>maxRows) arrSize=maxRows;
				if (prow==null) rs=createResultSet(arrSize,con.newMimBuf(
				  Math.max(4096,totLen) + 100, true),null);
				else {
					int totLen0  =sndstm[0].getTotalInputDataSize(1);
					// The buffer holds the larger of the input record and the output array, never
					// less than 4096 bytes, plus 100 bytes.
					Row row      = con.newMimBuf(Math.max(Math.max(4096,totLen0),totLen)+100).DSAXF3_data(totLen);
					// copy input data: 4 bytes offset
					row.copyBytesFrom(4,prow,4, totLen0+(isScrollable()?2:0));
					rs=createResultSet(arrSize,row,row);
				}
				return true;
			}
		case 2: {
                        mrs=(ResultSet)con.cursors.get(sndstm[0].cursorName);
                        if (mrs==null) throw JDBC.newException(-22050,sndstm[0].cursorName);
                        
                        // check that array was not emptied
                        mrs.checkValidRow();
                        
			Row row;
			if (prow == null) {
				row = con.newMimBuf(100).DSAXC3_data(0);
			} else {
				try {
					// Copied so the caller's parameter row is left unchanged for the next
					// execution.
					row = (Row) prow.copy(); // ensure reusability
				}catch (Exception e) {
					throw JDBC.newException(-22046,"Connection.realExecute "+e.getMessage());
				}
			}
			row.DSAXC3(this,row,mrs.currentRowno,stm,mrs.stmId,1);
			break;
		}
		case 3:
			// dsarc3 - 2nd round trip
			if (prow==null) {
				frow = con.newMimBuf(100).DSARC3_data(0,0);
				frow.DSARC3(this,frow,0,stm,1);
			} else {
				// One buffer serves both directions, so it is sized for the larger of the input
				// and output records plus 100 bytes.
				totlen=Math.max(sndstm[0].inputRecordLength,sndstm[0].outputRecordLength);
				frow  = con.newMimBuf(100 + totlen).DSARC3_data(sndstm[0].inputRecordLength,sndstm[0].outputRecordLength);
				frow.copyBytesFrom(4,prow,4, sndstm[0].inputRecordLength);
				// Carries over the int at position 1 of prow along with the input bytes.
				frow.setInt(1,prow.getInt(1));
				frow.DSARC3(this,frow,0,stm,1);
				updateCount=frow.getInt(4);
			}
			break;
		case 4:
			if (prow!=null) {
				// With parameters the saved DDL text is compiled again, which replaces stm and
				// sndstm.
				realCompile(ddlSQL,false,0);
				updateCount = 0;
			}
			break;
		case 5:
			// dsarx3
			if (prow!=null) {
				Row row;
				try {
					row = (Row) prow.copy(); // ensure reusability
				}catch (Exception e) {
					throw JDBC.newException(-22046,"Connection.realExecute "+e.getMessage());
				}
				row.DSARX3(this,row,0,stm,1);
				updateCount=row.getInt(4);
			}
			break;
		case 7: {
				int inputIdx=0;
 				byte[] ent=null,pwd=null;

				if (sndstm[0].enterProgram != null) 
				{  	// use program name in ST instead of parameter
					int len = sndstm[0].enterProgram.length() ;
					ent = new byte[len];
					JDBC.selnerioGetBytes(sndstm[0].enterProgram.toUpperCase(), 0, len, ent, 0);
				}
				else
				{
					if (prow==null) {
						// Without parameters an empty name is sent.
						ent = new byte [0];
					} else {
						// Because of inputIdx, the password is read from an input only after the
						// program name, and only when the name also came from an input. The name
						// is upper-cased; the password is passed as given.
						String str=sndstm[0].inputs[inputIdx++].getStringFromInput(prow);
						ent = new byte[str.length()];
						JDBC.selnerioGetBytes(str.toUpperCase(), 0, str.length(), ent, 0);
					}
				}
				if (sndstm[0].enterPassword != null) 
				{  	// use password in ST instead of parameter
					int len = sndstm[0].enterPassword.length() ;
					pwd = new byte[len];
					JDBC.selnerioGetBytes(sndstm[0].enterPassword, 0, len, pwd, 0);
				}
				else
				{
					if (prow==null) {
						pwd = new byte [0];
					} else {
						String str=sndstm[0].inputs[inputIdx++].getStringFromInput(prow);
						pwd = new byte[str.length()];
						JDBC.selnerioGetBytes(str, 0, str.length(), pwd, 0);
					}
				}
				// 2nd round trip
				con.stdBuf.DSENTER3(this,
					sndstm[0].sty == 43,
					ent,pwd);
			break;
                }
		case 8: 
			// dsalea - 2nd round trip...
			con.stdBuf.DSLEA3(this,
				sndstm[0].sty == 48);
			break;
		default:
			if (sndstm[0].sty >= 1
			   && sndstm[0].sty <= 117) {
				// Types 1 to 117 map to string constants from 88 upward, e.g. type 1 reads
				// constant 88. Any other type is reported by its number.
				String stypestr= StringConstants.getString(sndstm[0].sty-1+88);
				throw JDBC.newException(-22054,stypestr);
			}
			throw JDBC.newException(-22054,"Type "+sndstm[0].sty);
		}
		// Only a query (case 1) reports a result set; every other kind returns false.
		return false;
	}

	private boolean executeX(String sql, int expectOnlyType) throws SQLException {
		checkOpen();

		clearStatement(); // clear the saved state, to be able to recover from errors
		realCompile(sql,false,expectOnlyType);

		// Plain execution cannot supply parameter values, so a statement with inputs is rejected.
		// By then it has already been compiled and stm updated.
		if (sndstm[0].inputs.length!=0) throw JDBC.newException(-22002);

		boolean isRS=realExecute();
		// Overwrites any count set inside realExecute with the row count reported at compile time.
		updateCount=sndstm[0].rowCount;
		return isRS;

	}

	public java.sql.ResultSet executeQuery(String sql) throws SQLException{
		synchronized(con) {
			executeX(sql,1);
			return rs ;
		}
	}
	public int executeUpdate(String sql) throws SQLException {
		synchronized(con){
			executeX(sql,2);
			return updateCount;
		}
	}
	public int getMaxFieldSize() throws SQLException {
		synchronized(con){
			checkOpen();
			return maxFieldSize;
		}
	}
	public int getMaxRows() throws SQLException {
		synchronized(con){
			checkOpen();
			return maxRows;
		}
	}
	public boolean getMoreResults() throws SQLException {
		synchronized(con){
			checkOpen();
			// There is never a second result: the current one is closed and false is always
			// returned.
			clearStatement();
			sndstm=null;
			return false;
		}
	}
	public int getQueryTimeout() throws SQLException {
		synchronized(con){
			checkOpen();
			return queryTimeout;
		}
	}
	public java.sql.ResultSet getResultSet() throws SQLException
	{
		synchronized(con){
			checkOpen();
			return rs;
		}
	}
	public int getUpdateCount() throws SQLException {
		synchronized(con){
			checkOpen();
			return updateCount;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		synchronized(con){
			return warnings;
		}
	}

	public void setCursorName(String name) throws SQLException {
		synchronized(con) {
			checkOpen();
			cursorName=name.toUpperCase();
		}
	}
	public void setEscapeProcessing(boolean val) throws SQLException {
		synchronized(con) {
			checkOpen();
			expandNativeSQL = val;
		}
	}
	public void setMaxFieldSize(int max) throws SQLException {
		synchronized(con){
			checkOpen();
			if (max<0) throw JDBC.newException(-22032);
			maxFieldSize=max;
		}
	}
	public void setMaxRows(int max) throws SQLException {
		synchronized(con){
			checkOpen();
			if (max<0) throw JDBC.newException(-22033);
			maxRows=max;
		}
	}
	public void setQueryTimeout(int seconds) throws SQLException {
		synchronized(con){
			checkOpen();
			if (seconds<0) throw JDBC.newException(-22034);
			queryTimeout = seconds;
		}
	}

        protected boolean isScrollable() 
        {
				return resultSetType != 1003;
        }

        protected boolean isUpdatable() 
        {
                return resultSetConcurrency == 1008;
        }
                
        
        /******************************************************************
                                   JDBC 2.0 
        ******************************************************************/
        
        /**
         * Adds a statement to a list of batch statements executed later via
         * executeBatch.
         */
        public void addBatch(String sql) throws SQLException
        {
                checkOpen();
                if (batch == null) {
                        batch = new StringBuffer(1000);
                } 
                else {
                        // Statements are joined with ';' and compiled as one text, e.g. "A" then
                        // "B" gives "A;B".
                        batch.append(';');
                }
                batch.append(sql);
        }
                
        /**
         * Cancels the currently list of batch statements.
         */
        public void clearBatch() throws SQLException
        {
                checkOpen();
                batch = null;
        }
                
        /**
         * Executes all statements in the internal batch.
         */
        public int[] executeBatch() throws SQLException {
		synchronized(con) {
                // An empty batch returns no counts without checking that the statement is open.
                if (batch==null) return new int[0];
		checkOpen();
		
		clearStatement(); // clear the saved state, to be able to recover from errors
		
		

		if (STMclose_pending_until_commit) {	// wait until commit
			stm = 0;
		}
		compNumber++;

		String newbatch = batch.toString();
		con.stdBuf.DQCPM3_ensure_buf_size(newbatch);
		IntMap sv = con.stdBuf.DQCPM3_sv();
		
		try {
			sndstm=con.stdBuf.DQCPM3(this,sv,stm,false,isUpdatable(),isScrollable(),
					(maxRows>0)?maxRows:-1,
					(maxFieldSize>0)?maxFieldSize:-1,
					true, // batch
					expandNativeSQL,
					2,
					newbatch);
		}catch (SQLException e) {
			// The server id is kept even when compilation fails. The batch is discarded either
			// way.
			stm = sv.getInt(3);
			throw e;
		}finally{
			batch = null;
		}
		// One count per compiled statement, in batch order.
		int[] ret = new int[sndstm.length];
		stm = sv.getInt(3);
		for(int i=0;i<sndstm.length;i++){
			if (sndstm[i].inputs.length!=0) throw JDBC.newException(-22002);
			ret[i] = sndstm[i].rowCount;
		}
		return ret;
		}
        }
                
        /**
         * returns the connection object that this statement belongs to
         */
        public java.sql.Connection getConnection() throws SQLException {
        	checkOpen();
        	return con;
        }        
        /**
         * returns the direction in which rows are processed.
         */
        public int getFetchDirection() throws SQLException
        {
                return fetchDirection;
        }
        
        /**
         * returns the concurrency of result sets created by this statement.
         */
        public int getResultSetConcurrency() throws SQLException
        {
                return resultSetConcurrency;
        }
        
        /**
         * returns the type of result sets created by this statement.
         */
        public int getResultSetType() throws SQLException
        {
                return resultSetType;
        }

		
		public void setFetchDirection(int fetchDirection) throws SQLException 
        {
                checkOpen();
                if (fetchDirection == 1000 
                		|| fetchDirection == 1001
                		|| fetchDirection == 1002) {
                        this.fetchDirection = fetchDirection;
                } 
                else throw JDBC.newException(-22081,String.valueOf(fetchDirection));
        }
        
        /**
         * Sets the number of rows to fetch at a time.
         */
        public void setFetchSize(int rowcount) throws SQLException 
        {
                checkOpen();
                if (rowcount >= 0)
                        fetchSize = rowcount;
                else throw JDBC.newException(-22085);
        }
        
        public int getFetchSize() throws SQLException 
        {
                return fetchSize;
        }
                
        /******************************************************************
                        JDBC       Public API - ...
        ******************************************************************/
                        
        /**
         * Close the statement only if necessary
         * if not in auto_commit mode, the statement ID should persist until commit()
         */
        protected void closeSTM() throws SQLException {
		if (stm != 0) {
			// While a commit is pending the server statement is kept, but stm is still zeroed so
			// this object no longer refers to it.
			if (!STMclose_pending_until_commit) {
				// dsrst3 - 2nd round trip
				con.stdBuf.DSRST3(stm);
			}
			stm = 0;						
		}
        }

        /**
         * Close the statement without regard to transaction borders.
         */
        void closeSTMImplicit() {
                // No server call is made here, and errors from closing the result set are ignored.
                stm = 0; // closed at implicit commit
		try {
			if (rs!=null) rs.close();
		}catch(SQLException e){}
		rs = null;
	}

        /**
         * Close the statement only if there are no more result rows
         * if not in auto_commit mode, the statement ID should persist until commit()
         */
        protected void closeSTMIfEndResult() throws SQLException {
                closeSTM();
        }
        
        
        /**
         * Creates the real ResultSet (forward only or scrollable)
         * and initiates its operations, see initiateOperations()
         * in ResultSet implementation.
         */
        protected java.sql.ResultSet createResultSet(int arraySize, MimBuf buf,Row pRow)
                                throws SQLException
        {
                ResultSet res=null;

                // Create ResultSet with required properties
                switch (resultSetType)
                {
		case 1003:                               
                        res = new ResultSet(this, con, stm, sndstm[0], resultSetConcurrency, arraySize, maxRows, buf,pRow);
                        break;
		case 1005:
			// scroll sensitive is not supported, an insensitive result set is used instead
			con.addWarning(JDBC.toWarning(JDBC.newException(-22063)));
                // There is no break above, so the scroll-sensitive case falls through here after
                // adding its warning to the connection.
                case 1004:
			res = new ScrollResultSet(this, con, stm, sndstm[0],resultSetConcurrency, 
				arraySize, fetchDirection, maxRows, buf,pRow);
                        break;
                default:
                        throw JDBC.newException(-22046);
                }

                res.initiateOperations();
                return res;
        }
        

		/**
		 * Make sure there is an open connection and an open statement
		 *
		 * @exception SQLException use of a closed statement
		 */
		protected void checkOpen() throws SQLException
		{
			try {
				con.checkOpen();
			}catch (SQLException e){
				// From here on isOpen stays false, so later calls fail on the statement check as
				// well.
				isOpen = false; // a closed connection implies that the statement is also closed
				throw e;
			}
			if (!isOpen) throw JDBC.newException(-22088, StringConstants.getString(objectNameId));
		}

		/**
		* Adds a warning for this statement.
		*
		* @param w the sql warning.
		*/
		public void addWarning(SQLWarning w) 
		{
			// Later warnings are chained after the first through setNextWarning.
			if (warnings==null) 
				warnings = w;
			else warnings.setNextWarning(w);
		}

		/**
		* Removes warnings and clears all data of new results.
		* prow is not cleared.
		*/
		public void clearStatement() throws SQLException
		{
			// Errors from closing the old result set are ignored so a new execution can proceed.
			// prow and stm are kept.
			clearWarnings();
			if (rs!=null) 
			{
				try{
					rs.close();
				}catch (SQLException e){
				} // don't care about error resultsets
			}
			updateCount=-1;
		}


		/**
		 * Called from the ResultSet when it has detected that there are
		 * no more rows.
		 */
		protected void rsClosed() throws SQLException
		{
      			// Called when the result set runs out of rows. It releases the statement id, or
      			// leaves it alone if it is pending until commit.
      			closeSTM();
			rs=null;
		}
		
	/********************************************************************************************
	 ** Finalize
	 ** Automatically close the Statement and release the database resources
	 ********************************************************************************************/
	protected void finalize() throws SQLException {
		close();
	}
	public void setCancelFlag(boolean b)
	{
		cancelFlag=b;
	}
	public boolean isCancelled()
	{
		return cancelFlag;
	}
	public int getTimeout(){
		return queryTimeout;
	}

	protected int getRowArraySize(){
		// Without a fetch size, the array is sized to about 64000 bytes of output and is never
		// less than one row. For example, a 300-byte record gives 64000/300 = 213 rows.
		return Math.max(fetchSize>0?fetchSize:64000/sndstm[0].outputRecordLength,1); // integer divide
	}
	public int  getStatementId() { return stm;}
	public long getCompNumber() {return compNumber;}
}
