/*
 * Drives a server-side PSM debugger over two driver connections: ec_con runs the routine under
 * test, and ic_con serves catalog queries and most debug requests, while enterIdent and leaveIdent
 * act on both. A debug request is an integer descriptor written into a connection's dbgBuf IntMap
 * and sent with DSDBG3. The reply comes back in the same kind of map, and its slot 2 both bounds
 * the integer part and locates the string data. initialConnect must run first, and allocateDBS
 * must precede attachDBS because it fills dbsIx. prepareCall must precede bindParameters and
 * execute, since they share cs and the outp lists. Most methods log failures and return a negative
 * code instead of throwing.
 */
package com.selnerio.PSMdebug;

import com.selnerio.jdbc.Connection;
import com.selnerio.jdbc.IntMap;

import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class JFunc {

    /**
     * Written into descriptor slot 3 of most requests, and used as the upper bound when the
     * handshake reply slots 1 to 3 are checked.
     */
    static final int DSCR_MAX = 9500;

    static final int MAX_BUFFER_LENGTH = 129;

    /**
     * Command codes written into descriptor slot 4; JDBG_GET_BREAK_LIST and JDBG_SET_BREAK also
     * appear as reply tags handled by sendDescriptor.
     */
    static final int JDBG_ALLOCATE_DBS    	  =	1;
    static final int JDBG_ATTACH_DBS    	  = 2;
    static final int JDBG_PING    			  = 3;
    static final int JDBG_GET_MAE			  = 4;
    static final int JDBG_DETACH_DBS 	      = 5;
    static final int JDBG_CREATE_DBS 		  = 6;
    static final int JDBG_DROP_DBS    		  = 7;
    static final int JDBG_DEQUEUE_SEMAPHORES  = 8;
    static final int JDBG_DEALLOCATE_DBGINF	  = 9;
    static final int JDBG_DROP_ALL_DBS		  = 10;
    static final int JDBG_GET_BREAK_LIST	  = 11;
    static final int JDBG_SET_BREAK    		  = 12;
    static final int JDBG_GET_NAME_TYPE 	  = 13;
    

    /**
     * Further codes from the same slot-4 and reply-tag space; JDBG_COD and JDBG_VDA are reply tags
     * decoded by sendDescriptor.
     */
    static final int JDBG_CDB   			  =	101;
    static final int JDBG_CDC			      = 102;
    static final int JDBG_COD		    	  = 103;
    static final int JDBG_DMD  			 	  = 104;
    static final int JDBG_ERR    	 		  = 105;
    static final int JDBG_INI    			  = 106;
    static final int JDBG_VDA 			 	  = 108;
    static final int JDBG_VDC  				  = 109;
    static final int JDBG_VIN 			 	  = 110;
    static final int JDBG_MAP  				  = 111;
    static final int JDBG_CS   			      = 112;
    static final int JDBG_SYM  				  = 113;
    static final int JDBG_SEM    			  = 114;
    static final int JDBG_BRK  			 	  = 115;
    static final int JDBG_SHP  			      = 116;
	
    static final int JDBG_CDB_GO = 1011; // next break or the end
    static final int JDBG_CDB_PSM_STEP_INTO = 1012; // continue (only PSM code) until a change has occurred
    static final int JDBG_CDB_MAE_STEP_INTO = 1013; //  continue (only "SQL" code) until a change has occurred
    static final int JDBG_CDB_PSM_STEP_OVER = 1014; //  continue (only PSM code) until a change has occurred and do not stop in next level method
    static final int JDBG_CDB_MAE_STEP_OVER = 1015; //  if before captured position - NL, if NL || CAPT: CL.. 
    static final int JDBG_CDB_BREAK = 1016;

    static final int JDBG_CDC_SOURCE = 1021; // get last
    static final int JDBG_CDC_MAE = 1022; // get last
	
    /**
     * Style codes passed as the third argument of SourceCode.changeStyle; sendDescriptor compares
     * the reply style with JDBG_COD_CURRENT_ROW.
     */
    static final int JDBG_COD_NO_ATTRIBUTE = 1031; 
    static final int JDBG_COD_BREAKPOINT = 1032; 
    static final int JDBG_COD_CURRENT_ROW = 1033; 
    static final int JDBG_COD_BREAKPOINT_AND_CURRENT = 1034;  
    static final int JDBG_COD_REMOVE_BREAKPOINT = 1035;  

    /**
     * Sent by prepareCall on ec_con before the new statement is prepared.
     */
    static final int JDBG_CS_NEXT = 1121;
	
    /**
     * execute sends JDBG_SEM_LOCK_E before running cs and JDBG_SEM_UNLOCK_IC after it.
     */
    static final int JDBG_SEM_LOCK_E = 1141;
    static final int JDBG_SEM_UNLOCK_IC = 1142;
    static final int JDBG_SEM_UNLOCK_E = 1143;

    /**
     * JDBG_BRK_SET and JDBG_SHP_GET are reply tags decoded by sendDescriptor.
     */
    static final int JDBG_BRK_SET = 1151;
    static final int JDBG_BRK_CLEAR = 1152;

    static final int JDBG_SHP_GET = 1161;
	
    static String source;
    /**
     * Set by initialConnect from its parameters, which shadow these fields.
     */
    static String uid;
    static String pass;

    /**
     * initialConnect opens both connections with the same URL and credentials and gives each its
     * own debug buffer of size 40000.
     */
    static Connection ic_con;
    static Connection ec_con;
    
    /**
     * Statement of the routine being debugged; each prepareCall replaces it, and bindParameters,
     * execute, sendCancel and freeStatement use it.
     */
    static CallableStatement cs;
    
    /**
     * Index taken from reply slot 4 in allocateDBS and sent in slot 5 by attachDBS.
     */
    static int dbsIx = 0;
    
    /**
     * Parallel lists: entry k of outpname is the display name of the output parameter whose
     * statement index is entry k of outp; prepareCall empties both.
     */
    static Vector outpname = new Vector();
    static Vector outp       = new Vector();
    
	/**
	 * Sends JDBG_ALLOCATE_DBS on ec_con and keeps reply slot 4 in dbsIx. Slots 1 to 3 are set to
	 * 4, the last filled slot, just as attachDBS sets 5 when it also fills slot 5. On failure it
	 * returns -1 and dbsIx keeps its old value.
	 */
	public static int allocateDBS()
	{
		IntMap imap_dbs;
		imap_dbs = ec_con.dbgBuf.intMap(5);
		imap_dbs.setInt(1, 4);
		imap_dbs.setInt(2, 4);
		imap_dbs.setInt(3, 4);
		imap_dbs.setInt(4, JDBG_ALLOCATE_DBS);
		try {
			imap_dbs = ec_con.DSDBG3(imap_dbs);
			dbsIx = imap_dbs.getInt(4);
		} catch (SQLException e) {
			PSMdebug.logSQLException("allocateDBS", e);
			return -1;
		}
		return 0;
	}

	/**
	 * Sends dbsIx in slot 5 on ic_con, so allocateDBS must have succeeded first; only whether the
	 * call throws matters, since the reply is not read.
	 */
	public static int attachDBS()
	{
		IntMap imap_dbs;
		imap_dbs = ic_con.dbgBuf.intMap(5);
		imap_dbs.setInt(1, 5);
		imap_dbs.setInt(2, 5);
		imap_dbs.setInt(3, 5);
		imap_dbs.setInt(4, JDBG_ATTACH_DBS);
		imap_dbs.setInt(5, dbsIx);
		try {
			imap_dbs = ic_con.DSDBG3(imap_dbs);
		} catch (SQLException e) {
			PSMdebug.logSQLException("attachDBS", e);
			return -1;
		}
		return 0;
	}

 /**
  * parms[1] is the statement parameter index and parms[2] selects the action: 0 registers a CHAR
  * output and also sets the input, 1 only registers, and 2 only sets. parms[0] is not read. For
  * example, {x, 3, 2} with nullind 1 binds SQL NULL to parameter 3 and leaves outp unchanged.
  */
 public static int bindParameters(int[] parms, String data
            ,String name,int nullind)
{
      int rc = 0;

      try
            {
            if(parms[2]==0||parms[2]==1) //ARRLSTPOS 0 IS NOT IN PARAMETERLIST ?
            {
              // Rebinding a parameter overwrites its own entry instead of adding a second one.
              int entry = outp.indexOf(new Integer(parms[1]));
              // indexOf compares with equals, so a freshly boxed Integer of the same value finds
              // the earlier entry, and the name is replaced at the same position.
              if(entry < 0)
                  {
                  outpname.addElement(name);
                  outp.addElement(new Integer(parms[1]));
                  }
              else
                  {
                  outpname.setElementAt(name,entry);
                  outp.setElementAt(new Integer(parms[1]),entry);
                  }
              // A failure here or below returns -1, but the outp entry made above is kept.
              cs.registerOutParameter(parms[1],java.sql.Types.CHAR);
            }
            if(parms[2]==0||parms[2]==2)
                  {
                  // nullind 1 binds SQL NULL; any other value binds data.
                  if(nullind==1)
                        {
                        cs.setNull(parms[1],java.sql.Types.CHAR);
                        }
                  else
                        {
                        cs.setString(parms[1],data);
                        }
                  }
            }
      catch(SQLException smp)
            {
            PSMdebug.logSQLException("Could not bind parameter no. " +
            Integer.toString(parms[1]) + ". Reason:",smp);
            rc = -1;
            }
      return rc;
}

	/**
	 * Each connection is closed in its own try, so a failure on ic_con does not stop ec_con from
	 * being closed; errors are only logged and the result is always 0.
	 */
	public static int dbDisconnect() {
		try {
			ic_con.close();
		} catch (SQLException e) {
			PSMdebug.logSQLException("dbDisconnect: Could not close IC-Connection", e);
		}
		try {
			ec_con.close();
		} catch (SQLException e) {
			PSMdebug.logSQLException("dbDisconnect: Could not close E-Connection", e);
		}
		// freeStatement checks for null, so after this it closes nothing.
		cs = null;
		return 0;
	}

	/**
	 * Runs the same enter statement on ec_con, then on ic_con; if ec_con fails, ic_con is not
	 * entered, and -1 is returned.
	 */
	public static int enterIdent(String schema, String iid)
	{
		PreparedStatement pst = null;
		try {		
			pst = ec_con.prepareStatement("enter ? using ?"); 
			pst.setString(1, schema);
			pst.setString(2, iid);
			pst.execute();
			pst.close();
			pst = ic_con.prepareStatement("enter ? using ?"); 
			pst.setString(1, schema);
			pst.setString(2, iid);
			pst.execute();
			pst.close();
		} catch (SQLException e) {
			PSMdebug.displayError("Enter", e);
			// Closes whichever statement was open when the error occurred.
			try { if (pst != null) pst.close(); } catch (SQLException e2) { }
			return -1;
		}
		return 0;
	}

	/**
	 * Locks on ec_con, runs cs, writes its rows or its registered output values to the output
	 * area, sets frame status 3, then unlocks. Returns -2 if the lock request fails, in which case
	 * cs never runs, and -7 if the unlock request fails.
	 */
	public static int execute() {
		IntMap imap;
		ResultSet rset;

		int nr = 0;
		int colcnt;

		ResultSetMetaData rsmd;

		imap = ec_con.dbgBuf.intMap(5);
		imap.setInt(1, 4);
		imap.setInt(2, 4);
		imap.setInt(3, 4);
		imap.setInt(4, JDBG_SEM_LOCK_E);
		try {
			imap = ec_con.DSDBG3(imap);
		} catch (SQLException e) {
			PSMdebug.logSQLException("execute", e);
			return -2;
		}

		// Errors while running or reading are only logged, so control still reaches the unlock
		// request below.
		try {

			// Only the first result set is shown; rows are numbered from 1 and columns are named
			// by getColumnLabel.
			if (cs.execute()) { // resultset
			OutputMessage.Add2("Resultset:");
			rset = cs.getResultSet();
			rsmd = rset.getMetaData();
			colcnt = rsmd.getColumnCount();
			while (rset.next())
			{
				nr++;
				OutputMessage.Add2("Row " + nr);
				for (int i=1; i <= colcnt; i++)
					OutputMessage.Add2(rsmd.getColumnLabel(i)+": "+rset.getString(i));
			}
		} else if ((outp.size() > 0)) {
			// Output values are shown only when the call produced no result set, each read by the
			// index stored in outp.
			OutputMessage.Add2("Output values:");
			for (int i=0;i < outp.size();i++) {
				OutputMessage.Add2(outpname.get(i) + ": " + 
						cs.getString(((Integer) outp.get(i)).intValue()));
			}
		}
	} catch (SQLException e) {
		PSMdebug.logSQLException(null,e);
	}
	// Status 3 makes sendDescriptor ignore current-row highlights that arrive after the run.
	PSMdebug.psmdebug.frame.setStatus(3);
	imap = ec_con.dbgBuf.intMap(5);
	imap.setInt(1, 4);
	imap.setInt(2, 4);
	imap.setInt(3, 4);
	imap.setInt(4, JDBG_SEM_UNLOCK_IC);
	try {
		imap = ec_con.DSDBG3(imap);
	} catch (SQLException e) {
		PSMdebug.logSQLException("execute", e);
		return -7;
	}
	return 0;
	}	

	/**
	 * Returns -7 if close fails; cs keeps its reference either way.
	 */
	public static int freeStatement() {
	if (cs != null) {
		try {
			cs.close();
		} catch (SQLException e) {
			PSMdebug.logSQLException("freeStatement", e);
			return -7;
		}
	}
	return 0;
	}

	/**
	 * Requests the line map of routine pid on ic_con. Reply slot 5 is the return value, and from
	 * slot 6 on come triples passed to SourceCode.addMap until a slot holding zero or less. For
	 * example, slots 6 to 9 holding 12, 4, 7, 0 add one mapping and then stop.
	 */
	public static int getMap(int pid) {
		IntMap imap;

		imap = ic_con.dbgBuf.intMap(5);
		imap.setInt(1, 5);
		imap.setInt(2, 5);
		imap.setInt(3, DSCR_MAX);
		imap.setInt(4, JDBG_MAP);
		imap.setInt(5, pid);

		try {
			imap = ic_con.DSDBG3(imap);
		} catch (SQLException e) {
			PSMdebug.logSQLException("getMap", e);
			return -2;
		}
		int i = 5;

		int rc = imap.getInt(i);
		i++;
		while (imap.getInt(i)>0) 
		{
		SourceCode.addMap(imap.getInt(i)/*MaeLine*/, imap.getInt(i+1)/*PSMline*/,imap.getInt(i+2)/*PID*/);
		i+=3;
		}
		return rc;
		}

		/**
		 * Lists routines in schemas owned by the current user, adding each as "schema.name type"
		 * with its IS_RESULT and SPECIFIC_NAME. Returns the number added; after an error it logs
		 * and still returns the count reached so far.
		 */
		public static int getProcedureNames() {

		int i = 0;
		String query =	"select \"ROUTINE_SCHEMA\",\"ROUTINE_NAME\",\"ROUTINE_TYPE\",\"IS_RESULT\",\"SPECIFIC_NAME\"" +
		" from \"INFORMATION_SCHEMA\".\"ROUTINES\"" +
		" where \"ROUTINE_SCHEMA\" in (select \"SCHEMA_NAME\"" +
		" from \"INFORMATION_SCHEMA\".\"SCHEMATA\"" +
		" where \"SCHEMA_OWNER\" = current_user)";

		ResultSet rset = null;
		Statement stmt = null;

		try {
		stmt = ic_con.createStatement();
		rset = stmt.executeQuery(query);

		while (rset.next())
			{
			ProcedureNames.add2( 
			rset.getString(1) + "." + rset.getString(2) + " " + rset.getString(3),
			rset.getString(4), rset.getString(5));
			i++;
			}
		rset.close();
		stmt.close();
		} catch (SQLException e) {
		PSMdebug.logSQLException("getProcedureNames",e);
		try { if (rset != null) rset.close(); } catch (SQLException e2) { }
		try { if (stmt != null) stmt.close(); } catch (SQLException e2) { }
		}
		return i;
	}

/**
 * Also returns 0 when the query fails, so an error looks the same as a missing routine.
 */
public static int checkRoutineExists(String spec_name) {
	// return != 0 if ROUTINE EXISTS
	int result = 0;
	String query = 
		"select * from \"INFORMATION_SCHEMA\".\"ROUTINES\" where \"SPECIFIC_NAME\" = ?";
	ResultSet rset = null;
	PreparedStatement stmt = null;
	try {
	stmt = ic_con.prepareStatement(query);
	stmt.setString(1, spec_name);
	rset = stmt.executeQuery();
	while (rset.next()) // there should be only one occurrence 
		result = 1;
	rset.close();
	stmt.close();
	} catch (SQLException e) {
	PSMdebug.logSQLException("checkRoutineExists",e);
	try { if (rset != null) rset.close(); } catch (SQLException e2) { }
	try { if (stmt != null) stmt.close(); } catch (SQLException e2) { }
	}
	return result;
	}

/**
 * Stores each SOURCE_DEFINITION row in LINE_NUMBER order and then one line of spaces. Returns 0,
 * or -4 on failure, in which case the line of spaces is not stored.
 */
public static int getPSMSourceCode(String object_schema, String object_name, String object_type) {
	int rc = 0;
	String query =
	"select \"SOURCE_DEFINITION\", \"LINE_NUMBER\"" +
	" from \"INFORMATION_SCHEMA\".\"EXT_SOURCE_DEFINITION\"" +
	" where \"OBJECT_SCHEMA\" = ?" +
	" and \"OBJECT_NAME\" = ?" +
	" and \"OBJECT_TYPE\"=?" +
	" order by \"LINE_NUMBER\"";
	ResultSet rset = null;
	PreparedStatement stmt = null;
	try {
	stmt = ic_con.prepareStatement(query);
	stmt.setString(1, object_schema);
	stmt.setString(2, object_name);
	stmt.setString(3, object_type);
	rset = stmt.executeQuery();
	while (rset.next()) {
		SourceCode.storeCode(rset.getString(1));
	}
	SourceCode.storeCode("                                                                                          ");
	rset.close();
	stmt.close();
	} catch (SQLException e) {
	PSMdebug.logSQLException("getPSMSourceCode",e);
	try { if (rset != null) rset.close(); } catch (SQLException e2) { }
	try { if (stmt != null) stmt.close(); } catch (SQLException e2) { }
	rc = -4;
	}
	return rc;
	}

/**
 * Collects the function result, if any, and then each declared parameter into ProcedureParameters.
 * If the result lookup fails, its -4 is returned and the parameter query is skipped.
 */
public static int getProcedureParameters(String spec_name) {
	int rc;
	rc = getFunctionReturnParameter(spec_name);
	if (rc != 0) return rc;
	String query = 
	"select \"PARAMETER_NAME\",\"PARAMETER_MODE\",\"DATA_TYPE\",\"CHARACTER_MAXIMUM_LENGTH\",\"NUMERIC_PRECISION\",\"NUMERIC_SCALE\",\"DATETIME_PRECISION\",\"INTERVAL_PRECISION\"" + 
	" from \"INFORMATION_SCHEMA\".\"PARAMETERS\"" +
	" where \"SPECIFIC_NAME\" = ?";
	ResultSet rset = null;
	PreparedStatement stmt = null;
	try {
	stmt = ic_con.prepareStatement(query);
	stmt.setString(1, spec_name);
	rset = stmt.executeQuery();
	while (rset.next()) {
		// Passes name, mode, data type, CHARACTER_MAXIMUM_LENGTH and NUMERIC_SCALE; getInt yields
		// 0 for a SQL NULL column.
		ProcedureParameters.addParameters(
		rset.getString(1), rset.getString(2), 
		rset.getString(3), rset.getInt(4), rset.getInt(6));
	}
	rset.close();
	stmt.close();
	} catch (SQLException e) {
	PSMdebug.logSQLException("getProcedureParameters", e);
	try { if (rset != null) rset.close(); } catch (SQLException e2) { }
	try { if (stmt != null) stmt.close(); } catch (SQLException e2) { }
	rc = -4;
	}
	return rc;
	}

/**
 * For a routine whose ROUTINE_TYPE starts with 'F', adds its result as an OUT parameter named
 * after the routine; other routines add nothing. Returns 0, or -4 on failure.
 */
private static int getFunctionReturnParameter(String spec_name) {
	String query = 
		"select \"ROUTINE_NAME\",\"ROUTINE_TYPE\",\"DATA_TYPE\",\"CHARACTER_MAXIMUM_LENGTH\",\"NUMERIC_PRECISION\",\"NUMERIC_SCALE\",\"DATETIME_PRECISION\",\"INTERVAL_PRECISION\"" +
		" from \"INFORMATION_SCHEMA\".\"ROUTINES\"" +
		" where \"SPECIFIC_NAME\" = ?";
	ResultSet rset = null;
	PreparedStatement stmt = null;
	try {
	stmt = ic_con.prepareStatement(query);
	stmt.setString(1, spec_name);
	rset = stmt.executeQuery();
	while (rset.next()) // there should be only one occurrence 
		if (rset.getString(2).charAt(0) == 'F')
			ProcedureParameters.addParameters(
			rset.getString(1), "OUT", rset.getString(3), rset.getInt(4), rset.getInt(6));
	rset.close();
	stmt.close();
	} catch (SQLException e) {
		PSMdebug.logSQLException("getFunctionReturnParameter",e);
		try { if (rset != null) rset.close(); } catch (SQLException e2) { }
		try { if (stmt != null) stmt.close(); } catch (SQLException e2) { }
		return -4;
	}
	return 0;
	}
        
	public static int getSourceCode(int from, int to) {
	int i = 0;
	
	return i;
	}

	/**
	 * Requests the symbols of routine pid (JDBG_SYM) on ic_con and passes each one to
	 * StmObjectManager.addSymbols with the level id from reply slot 4. Records start at slot 5,
	 * eight ints each, the eighth being the name length, and they end at a slot below zero.
	 * Returns 0, or -2 if the request fails.
	 */
	public static int getVariables(int pid) {
	int i;
	int pos;
	int pos_cnt;
	int procedureId;
	int declareBlockLevel;
	int variableNo;
	int type;
	int length;
	int field5;
	int field6;
	int levelId;
	int nextNameLength;

	IntMap imap;
	String variableName;

	imap = ic_con.dbgBuf.intMap(5);
	imap.setInt(1, 5);
	imap.setInt(2, 5);
	imap.setInt(3, DSCR_MAX);
	imap.setInt(4, JDBG_SYM);
	imap.setInt(5, pid);
	try {
		imap = ic_con.DSDBG3(imap);
	} catch (SQLException e) {
		PSMdebug.logSQLException("getVariables",e);
		return -2;
	}
	levelId = imap.getInt(4);
	pos = 5;
	pos_cnt = 0;
	while (imap.getInt(pos+0)>=0)
	{
		// Names are not inline: the reader is positioned in the string area based on reply slot 2,
		// offset by the name lengths already read. With lengths 3 and 5, the first name is read at
		// offset 0 and the second at offset 3.
		imap.setIntPos(imap.getInt(2),pos_cnt);
		procedureId		= imap.getInt(pos+0);
		declareBlockLevel = imap.getInt(pos+1);
		variableNo		= imap.getInt(pos+2);
		type			= imap.getInt(pos+3);
		length			= imap.getInt(pos+4);
		field5			= imap.getInt(pos+5);
		field6			= imap.getInt(pos+6);
		i				= imap.getInt(pos+7);
		nextNameLength	= i;
		variableName 	= imap.readStr(i);
		pos_cnt			+= i;
		pos				+= 8;
		// MUST be added AFTER imap.getInt
		StmObjectManager.addSymbols(levelId, procedureId, declareBlockLevel, variableNo, type ,length, field5, 
		field6, nextNameLength, variableName);
	}
	return 0;
	}


	/**
	 * Opens ec_con and ic_con on the URL built from src, gives each a 40000 debug buffer, and
	 * sends JDBG_INI on ic_con. The reply is accepted only if slots 1 to 3 lie in 5..DSCR_MAX,
	 * slot 4 echoes JDBG_INI and slot 5 is at least 821; otherwise the result is -8. A driver
	 * error gives -1, and any other exception, such as the driver class failing to load, gives -2.
	 */
	public static int initialConnect(String src, String uid, String pass)
	{
	String url;

	try {
		/*
		 * Load the JDBC driver
		 */
		Class.forName("com.selnerio.jdbc.Driver");
		url = "jdbc:selnerio://" + src;
		ec_con = (Connection)DriverManager.getConnection(url, uid, pass);
		ic_con = (Connection)DriverManager.getConnection(url, uid, pass);
		// The parameters shadow the static fields, hence the class-qualified names.
		JFunc.uid = uid;
		JFunc.pass = pass;
		ic_con.dbgBuf = ic_con.newMimBuf(40000);
		ec_con.dbgBuf = ec_con.newMimBuf(40000);

		IntMap imap;

		imap = ic_con.dbgBuf.intMap(5);
		imap.setInt(1, 5);
		imap.setInt(2, 5);
		imap.setInt(3, DSCR_MAX);
		imap.setInt(4, JDBG_INI);
		imap.setInt(5, 49200000);	// How to define version number?
		imap = ic_con.DSDBG3(imap);

		if ( imap.getInt(1) < 5 || imap.getInt(1) > DSCR_MAX || // Check version number in the talbe
			imap.getInt(2) < 5 || imap.getInt(2) > DSCR_MAX ||
			imap.getInt(3) < 5 || imap.getInt(3) > DSCR_MAX ||
			imap.getInt(4) != JDBG_INI ||
			imap.getInt(5) < 821)
		{
			OutputMessage.Add2("Connection failed. Check the version of the server (2)");
			return -8;
		}
	} catch (SQLException e) {
		PSMdebug.displayError("Connect", e);
		return -1;
	} catch (Exception e) {
		PSMdebug.logException("initialConnect", e);
		return -2;
	}

	OutputMessage.Add2("Connected!");
	return 0;
	}

	/**
	 * Runs leave on ec_con, then on ic_con; if ec_con fails, ic_con is left as is, and -1 is
	 * returned.
	 */
	public static int leaveIdent() {
		Statement stmt = null;

		try {
			stmt = ec_con.createStatement();
			stmt.execute("leave");
			stmt.close();
			stmt = ic_con.createStatement();
			stmt.execute("leave");
			stmt.close();
		} catch (SQLException e) {
			PSMdebug.logSQLException("Could not leave program ident",e);
			try { if (stmt != null) stmt.close(); } catch (SQLException e2) { }
			return -1;
		}
		return 0;
	}

	/**
	 * Clears the output lists first, so bindings from an earlier call never carry over, even if
	 * this call fails. Then it sends JDBG_CS_NEXT on ec_con (-2 on failure), resets frame status
	 * and Bind.parset, and prepares stmt as the new cs with fetch size 1 (-4 on failure).
	 */
	public static int prepareCall(String stmt) {
	IntMap imap_update;
	int rc = 0;
	outpname.removeAllElements();
	outp.removeAllElements();

	imap_update = ec_con.dbgBuf.intMap(5);
	imap_update.setInt(1, 4);
	imap_update.setInt(2, 4);
	imap_update.setInt(3, DSCR_MAX);
	imap_update.setInt(4, JDBG_CS_NEXT);
	try {
		imap_update = ec_con.DSDBG3(imap_update);
	} catch (SQLException e) {
		PSMdebug.logSQLException("prepareCall1",e);
		return -2;
	}
	PSMdebug.psmdebug.frame.setStatus(0);
	Bind.parset = false;
	try {
		cs = ec_con.prepareCall(stmt);
	} catch (SQLException e) {
			PSMdebug.logSQLException("prepareCall2",e);
			return -4;
	}
	try {
		cs.setFetchSize(1);
	} catch (SQLException e) {
			PSMdebug.logSQLException("prepareCall2",e);
			return -4;
	}
	return rc;
	}

	/**
	 * Cancels cs; returns -2 if the driver reports an error.
	 */
	public static int sendCancel() {
	try {
		cs.cancel();
	} catch (SQLException e) {
		PSMdebug.logSQLException("sendCancel",e);
		return -2;
	}
	return 0;
	}

	/**
	 * Copies descr into slots 1..n on ic_con, sends it, then walks the reply from slot 4 up to the
	 * slot number held in reply slot 2, dispatching on each tag. The walk stops early after a
	 * break list or a JDBG_COD entry. Returns the value after a JDBG_SHP_GET tag, otherwise 0, or
	 * -2 if the send fails.
	 */
	public static int sendDescriptor(int[] descr)
	{
	IntMap imap;
	int fsize;
	int i;

	int isbreak = 0;
	int cline;
	int bkpt;
	int strpos;
	int strlength;
	int nameLength;
	int cmdPos;

	String str, subStr, variableName;

	int procedureId;
	int declareBlockLevel;
	int variableNo;
	int res = 0;

	fsize = descr.length;
	imap = ic_con.dbgBuf.intMap(5);
	for (i=1; i<=fsize; i++)
		imap.setInt(i,descr[i-1]);

	try {
		imap = ic_con.DSDBG3(imap);
	} catch (SQLException e) {
		PSMdebug.logSQLException("sendDescriptor",e);
		return -2;
	}
	i=4;
	while (i < imap.getInt(2) && isbreak == 0)
	{
		switch (imap.getInt(i))
		{
			// Pairs of breakpoint id and line follow until a negative slot. Each pair's text is
			// read from the string area after the slot-2 position, and strpos advances by the text
			// length plus one for the terminator.
			case JDBG_GET_BREAK_LIST :
				cline = 0;
				strpos = 0;
				i++;
				while (imap.getInt(i) >=0)
				{
					bkpt = imap.getInt(i++);
					cline= imap.getInt(i++);
					imap.setIntPos(imap.getInt(2)+1, strpos); // next
					str = imap.readHighTermStr();
					subStr = str.substring(0, str.length());
					strpos+= subStr.length() + 1;
					Breakpoint.add2(subStr, cline, bkpt);
				}
				isbreak = 1;
				break;

			// No payload is read; the loop's final increment moves on to the next slot.
			case JDBG_SET_BREAK :
				break;

			// The three slots after the tag go to changeStyle. A current-row style is dropped
			// while frame status is 3, which execute sets after a run.
			case JDBG_COD:
				i++;
				if (!(PSMdebug.psmdebug.frame.getStatus() == 3 &&
					imap.getInt(i + 2) == JFunc.JDBG_COD_CURRENT_ROW))
					SourceCode.changeStyle(imap.getInt(i+0), imap.getInt(i+ 1), imap.getInt(i+2));
				isbreak = 1;
				break;

			// Four-int records (procedure id, block level, variable number, name length) follow
			// until a zero procedure id; names come from the string area, and rows are numbered
			// from 1.
			case JDBG_VDA :
				strlength = 0;
				strpos	  = 0;
				cline	  = 0;
				// position of the command word
				cmdPos	  = i;
				i++;
				while (imap.getInt(i) != 0)
				{
					procedureId		= imap.getInt(i++);
					declareBlockLevel = imap.getInt(i++);
					variableNo		= imap.getInt(i++);
					nameLength			= imap.getInt(i++);
					strlength += nameLength;
					imap.setIntPos(imap.getInt(2)+1, strpos);
					variableName = imap.readStr(nameLength);
					strpos+= nameLength;
					cline++;
					VariableTableModel.UpdateTable(
					procedureId, declareBlockLevel, variableNo, 
					cline, variableName);
				}
				// Skips the name length total divided by 4, rounded up. For 10 characters,
				// (10-1)/4+1 gives 3; with no names, -1/4 truncates to 0, so 1 slot is skipped.
				i += (strlength-1) / 4 + 1;
				break;

			// The next slot is marked as a breakpoint through changeStyle with first argument 0,
			// and the extra increment passes over it.
			case JDBG_BRK_SET :
				i++;
				SourceCode.changeStyle(0, imap.getInt(i), JDBG_COD_BREAKPOINT);
				i++;
				break;

			// The next slot becomes the return value, and the walk continues.
			case JDBG_SHP_GET :
				i++;
				res = imap.getInt(i);
				break;

				// Unknown tags are reported and then skipped one slot at a time.
				default :
					OutputMessage.Add2("SendDescriptor: Unknown command (" + imap.getInt(i) + ")");
			}
			i++;
		}
		return res;
	}
	/**
	 * The help window makes itself visible in its constructor.
	 */
	public static int ShowHelp() {
		new PSMDebuggerHelp();
		return 0;
	}
}
