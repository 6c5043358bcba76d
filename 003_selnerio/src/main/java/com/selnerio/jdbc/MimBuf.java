package com.selnerio.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

// MimBuf handles communication with the database by building and reading
// IntMaps and Rows. This is done by the DSxxx3-style methods.

public class MimBuf implements Cloneable {
    // Buffer used for all communication with the database. 
    // Incoming messages are always stored in "buf" so that they can be
    // used by intMap objects.

    byte[] buf;
    int original_size;

    Connection con;
    boolean forwardByteorder;

    MimBuf (Connection con, int max_buffer_size, boolean forwardByteorder) {
	mimBufInit (con, max_buffer_size, forwardByteorder, false);
    }

    MimBuf (Connection con, int max_buffer_size, boolean forwardByteorder, boolean mustNewBuf) {
	mimBufInit (con, max_buffer_size, forwardByteorder, mustNewBuf);
    }

    private void mimBufInit(Connection con, int max_buffer_size, boolean forwardByteorder, boolean mustNewBuf) {
	// Take the buffer from the connection's buffer pool or allocate a new one
	if ( !mustNewBuf )
	    buf = con.memBuf.getBuffer (max_buffer_size);
	else 
	    buf = new byte [max_buffer_size];
	original_size = max_buffer_size;
	this.con = con;
	this.forwardByteorder = forwardByteorder;
    }

    MimBuf (MimBuf other) {
	// Creates a view sharing the buffer and connection of another mimbuf. 
	buf = other.buf;
	con = other.getConnection ();
	forwardByteorder = other.getByteorder ();
    }

    public String toString () {
	IntMap tm = intMap (1);
	return "Mimbuf: Buffer length: "+buf.length +", "+tm.toString (Math.max (10, tm.getInt (1)));
    }

    void setConnection (Connection con) {
	this.con = con;
    }

    void setByteorder (boolean byte_order) {
	forwardByteorder = byte_order;
    }

    boolean getByteorder () {
	return forwardByteorder;
    }
    
    void expandWithHeader (int min) {
	// Replace the buffer with one of the given size, keeping as much of the old contents as fits
	byte[] b = new byte [min];
	int l = Math.min (buf.length, min);
	System.arraycopy (buf, 0, b, 0, l);
	buf = b;
    }

    boolean isLargeEnoughWithHeader (int i) {
	return i < buf.length;
    }

    Connection getConnection () {
	return con;
    }

    // Set up a message with maps, make a send,receive to the database and return
    // an int_handler which can be used for retrieving values stored by the database

    // DSHND3 is used for get a SQL handle of a statement.
    IntMap DSHND3 (int sendReceive,String statement) throws SQLException {
	IntMap sh = intMap(1);
	sh.setByteorder (true);
	sh.setInt (4,25);                     // Message Id
	sh.setInt (5,32);                     // Function id (DSHND3)
	sh.setInt (9,sendReceive);
	sh.setIntPos (11);
	sh.setInt   (10,sh.print (statement.toUpperCase()));
	int word_count = sh.getBytePos ();
	con.request (this, null,word_count,-32);
	return sh;
    }

    // DSBVC3 is used for begin a session
    IntMap DSBVC3 (int pss, int acc, int var, int dbs, int con_attrs, 
		  String user, String password, String ident) throws SQLException {
	IntMap p = intMap(6);
	IntMap sh = intMap(9);
	p.setInt (1,pss);
	p.setInt (2,acc);
	p.setInt (3,var);
	user = user.toUpperCase();

	byte[] s3 = JDBC.selnerioGetBytes (JDBC.fixedLengthString (user, 18));
	byte[] ss3 = JDBC.selnerioGetBytes (JDBC.fixedLengthString (password, 18));
	encryptPassword (ss3, s3);
	
	sh.setInt (4,dbs);                      // DATABASE STATUS
	sh.setInt (6,con_attrs);                // CONNECTION ATTRIBUTES
	sh.setIntPos (10);
	sh.setInt (7, sh.print(user));          // USER
	sh.setInt (8, sh.print(ss3));           // TOKEN
	sh.setInt (9,sh.print (ident));         // PROGRAM IDENTIFIER
	int len = sh.getBytePos()-1;
	sh.setInt (1,len);
	sh.setInt (2, 10);
	sh.setInt (3,len);
	
	con.request (this, null,36+len,95);
	return intMap(3);
    }

    // DSPIN3 is used for binding a SQL handle to an input map.
    void DSPIN3 (int sql_handle, int type) throws SQLException {
	IntMap p = intMap(3);
	IntMap sendRec = intMap(6);
	p.setInt (1,sql_handle);
	p.setInt (2,con.getUserId ());
	p.setInt (3,type);
	sendRec.setDescriptor (4,4,4);
	sendRec.setInt (4,-4);

	con.request (this, null,sendRec.getDescriptorSendLength(),56);
	int rval = p.getInt (1);
	con.checkErrors(rval);
    }

    // DSENTER3_dscp is used for get the descriptor for storing values.  
    Row DSENTER3_dscp () {
	Row sd = row (6, false);
	sd.setDescriptor (3,3,103);
	sd.setIntPos (4);
	return sd;
    }

    // DSENTER3 is used for entering a program ident.  
    void DSENTER3 (Communicator com, boolean varyingCHAR, byte [] name, byte [] ident) throws SQLException {
	IntMap p = intMap(3);
	IntMap st = intMap(6);
	
	byte [] name2 = DSENTER3_make_at_least (name, 128);
	byte [] ident2 = DSENTER3_make_at_least (ident, 18);

	encryptPassword (ident2, name2);

	st.setInt (1,JDBC.nrOfWords (20 + name2.length+ ident2.length));
	st.setInt (2,5);
	
	st.setInt (4,name2.length);      // Parameter length
	st.setInt (5,ident2.length);     // Parameter length
	
	st.setBytePos (4*5);
	st.print (name2);
	st.print (ident2);

	p.setInt (1,1);                  // Message Id
	p.setInt (2,con.getUserId ());
	con.request (this, com, st.getDescriptorSendLength(),99);
	con.checkErrors(p.getInt (1), com, null);

	con.enterProgramIdent (varyingCHAR, p.getInt (3));
    }

    // Pads the array with blanks up to the given length
    private byte[] DSENTER3_make_at_least (byte[] orig, int len) {
	if (orig.length < len) {
	    byte[] new_ = new byte[len];
	    for (int i=0; i<orig.length; i++) {
		new_ [i] = orig[i];
	    }
	    for (int i=orig.length; i<new_.length; i++) {
		new_[i] = (byte) ' ';
	    }
	    return new_;
	} else {
	    return orig;
	}
    }

    // DSLEA3 is used for leaving a program ident.  
    void DSLEA3 (Communicator com, boolean aflag) throws SQLException {
	IntMap p = intMap(3);
	p.setInt (1,aflag ? 1 : 0);
	p.setInt (2,con.getUserId ());
	con.request (this, com,20-4,51);
	int rc = p.getInt (1);
	con.checkErrors(rc, com, null);
	con.leaveProgramIdent (aflag);
    }

    // DSINFO3_dscp is used for get the descriptor for storing info.  
    IntMap DSINFO3_dscp () {
	return intMap(5);
    }

    // DSINFO3 is used for retrieving info from the database.  
    IntMap DSINFO3 (int sql_handle) throws SQLException {
	IntMap p = intMap(3);
	IntMap info = intMap(5);
	p.setInt(1,sql_handle);
	p.setInt (2,con.getUserId ());
	con.request (this, null,info.getDescriptorSendLength(),112);
	
	int rc = p.getInt (1);
	if ( rc == -19053 ) {
	    expandWithHeader (25*4+info.getInt (3)*4);
	}
	con.checkErrors(rc);
	return info;
    }
    
    // DSINF3 retrieves information for a SQL handle, retrying once with a larger buffer.
    IntMap DSINF3 (int sql_handle) throws SQLException {
	IntMap p = intMap(3);
	int rc = 0;

	IntMap info = intMap(5);

	for (int i = 0; i < 2; i++) {
	    p.setInt (1, sql_handle);
	    p.setInt (2, con.getUserId ());
	    info.setDescriptor ();
	    con.request (this, null, info.getDescriptorSendLength (), 70);
	    
	    rc = p.getInt (1);
	    if ( rc != -19053 )
		break;
	    // Reply did not fit, create larger buffer
	    expandWithHeader (125*4+info.getInt (3)*4);
	    p = intMap(3);
	    info = intMap(5);
	}
	
	con.checkErrors(rc);
	return info;
    }

    // DSDDI3 is used for retrieving the error description from the database.  
    IntMap DSDDI3 () throws SQLException {
	IntMap p = intMap(3);
	int rc = 0;
	IntMap info = intMap(5);

	int i = 0;
	for (i = 0; i < 5; i++) {
	    p.setInt (2, con.getUserId ());
	    info.setDescriptor (5, 5);
	    int request_max = info.getInt (3);
	    info.setInt (4, 0);
	    info.setInt (5, 0);
	    p.setInt (1, 0);
	    con.request (this, null, info.getDescriptorSendLength (), 100);	
	    rc = p.getInt (1);
	    if ( rc != -19053 )
		break;
	    expandWithHeader (request_max*4*4);
	    p = intMap(3);
	    info = intMap(5);
	}
	if ( rc != 0 ) {
	    throw new java.sql.SQLException ("Error "+rc+" while retrieving error description.", "HY000", rc);
	}
	return info;
    }


    // DSETR3 ends a transaction.
    void DSETR3 (int aflag) throws SQLException {
	IntMap p = intMap(3);
	p.setInt (1,aflag);
	p.setInt (2,con.getUserId ());
	con.request (this, null,20-4,47);
	int rc = p.getInt (1);
	con.checkErrors (rc);
	if (rc > 0) throw new SQLException ("Aborted by other user", "0A000");
    }

    void DQCPM3_ensure_buf_size (String utstring) {
	int maxNrOfBytesPerCode = con.getProtocolVersion() < 30 ? 1 : 3;   
	int minBufSize = 200 + maxNrOfBytesPerCode * utstring.length();
	if ( buf.length < minBufSize ) {
	    tempBuf = buf;
	    buf = new byte [minBufSize];
	}
    }

    byte[] tempBuf;

    // Map carrying the message header and statement handle for DQCPM3.
    IntMap DQCPM3_sv () {
	return intMap(3);
    }

    // DQCPM is used for sending a query to the database.  
    ResultSetMetaData[] DQCPM3 (Communicator com, IntMap p, 
				int sql_handle, boolean release, 
				boolean succinct, boolean info, 
				int row_buf_sz, int arrayLength, 
				boolean useCodeConversion, boolean compact_rs_mode, 
				int cursor_mode, String utstring)
    throws SQLException {
	try {
	    IntMap st;
	    IntMap sd;
    	    if (con.getProtocolVersion () < 30) {
		st = intMap(10);
		sd = intMap(7);
	    } else {
		st = intMap(10);
		sd = intMap(7);
	    }
	    p.setInt (1,1);             // mesid
	    p.setInt (2,con.getUserId ());        // userid
	    p.setInt (3,sql_handle);    // shndl store value
	    sd.setDescriptor ();      
	    st.setInt (4,7);
	    
	    // Low bits: 2 with release, else 7; bit 7 (128) is compact ResultSet mode;
	    // the cursor mode starts at bit 8
	    st.setInt (5, (release ? 2 : 7) + cursor_mode*256 + (compact_rs_mode ? 128 : 0));
	    st.setInt (6, -1);
	    st.setInt (7,succinct ? 0 : 1);
	    st.setInt (8,info ? 1 : 0);

	    st.setInt (9,row_buf_sz);
	    st.setInt (10,arrayLength);
	    st.setInt (11,useCodeConversion ? 2 : 1);
	    st.setInt (12, -1);
	    st.setIntPos (13);
	    int utByteCount;
	    if (con.getProtocolVersion () < 30) 
		utByteCount = st.print (utstring);
	    else 
		utByteCount = st.printNCHAR (utstring); // Store as NCHAR. 
	    st.setDescriptor (12);
	    st.setInt (3,utByteCount);
	    if (con.getProtocolVersion () >= 30) {
		con.request (this, com, st.getDescriptorSendLength(),118);
	    } else {
		con.request (this, com, st.getDescriptorSendLength(),85);
	    }
	    con.checkErrors(p.getInt (1), com, null);
	    int return_values_st = sd.getInt (2)+1; // offset 1=>0
	    int desct = sd.getInt (4);
	    int numt = sd.getInt (5);
	    int rowt = sd.getInt (6);
	    int namest = sd.getInt (7);
	    int no_rmt = sd.getInt (8) + 1; // offset 1=>0
	    int no_rm = sd.getInt (9);

	    // The first of the no_rm values may hold an error code
	    int bad_rmid = 0;
	    if ( no_rm>0 ) {
		bad_rmid = sd.getInt (no_rmt);
		if ( (bad_rmid < 0) && !useCodeConversion ) {
		    con.checkErrors(bad_rmid, com, null);
		}
	    }
	    
	    // (Store the result meta data)
	    ResultSetMetaData [] rsmds = new ResultSetMetaData [desct];
	    int tpt = 0;
	    int[] rowCountA = new int[desct];
	    for (int i = 0; i < desct; i++) {
		rsmds[i] = new ResultSetMetaData (sd,  
						  return_values_st, 
						  numt, rowt, namest);
		// rowCount carries the value used for the next description
		numt = rsmds[i].rowCount;
		rsmds[i].rowCount = 0;
		if ( (rsmds[i].getSimplifiedSty() == 5) && tpt < no_rm-3) {
		    rsmds[i].rowCount = sd.getInt (no_rmt+3+tpt);
		    tpt = tpt+2;
		    rowCountA[i] = rsmds[i].rowCount;
		} else {
		    rowCountA[i] = 0;
		}
	    }
	    
	    // Raise an error after the meta data is set up to enable closing of an
	    // erroneous result set.
	    if(bad_rmid < 0) {
		con.checkErrors(bad_rmid, com, rowCountA);
	    }
	    
	    return rsmds;
	} finally {
	    if (tempBuf != null) {
		buf = tempBuf;
		tempBuf = null;
	    }
	}
    }
    
    // DSARX3 sends a buffer of rows into the database.  
    Row DSARX3_data (int d_sz) {
	Row dta = row(8, true);
	dta.setDescriptor (3 + (d_sz+3)/4, 3, 3 + (d_sz+3)/4 + 2);
	dta.setIntPos (4);
	return dta;
    }

    int DSARX3 (Communicator com, Row store_value_desc, 
		int sql_handle, int srowpos, int n) throws SQLException {
	IntMap sd = intMap(3);
	sd.setInt (1,sql_handle);                    // shndl
	sd.setInt (2,con.getUserId ());              // userid
	sd.setInt (3,srowpos); // srowpos 
	sd.setInt (4,0);

	sd.setInt (5,n);
	con.request (this, com, store_value_desc.getDescriptorSendLength(),73);
	if ( n > 1 ) {
	    con.checkErrors(sd.getInt (1), com, store_value_desc.getRowCountArray (sd.getInt (5)));
	} else {
	    con.checkErrors (sd.getInt (1), com, null);
	}
	return sd.getInt (5);
    }


    // DSARC3 inserts a buffer of rows into the database.  
    Row DSARC3_data (int d_sz, int k_sz) {

	Row dta = row(9, true);
	dta.setDescriptor (3 + (d_sz+3)/4, 3, 3 + (Math.max (d_sz, k_sz)+3)/4 + 2);
	dta.setIntPos (4);
	return dta;
    }

    int DSARC3 (Communicator com, Row store_value_desc, 
		int sql_handle, int distinct, int n) throws SQLException {
	IntMap sd = intMap(3);
	sd.setInt (1,sql_handle);                    // shndl
	sd.setInt (2,con.getUserId ());              // userid
	sd.setInt (3,distinct);
	sd.setInt (4,n);
	con.request (this, com, store_value_desc.getDescriptorSendLength(),93);

	if ( n > 1 ) {
	    con.checkErrors(sd.getInt (1), com, store_value_desc.getRowCountArray (sd.getInt (5)));
	} else {
	    con.checkErrors(sd.getInt (1), com, null);
	}
	return sd.getInt (5);
    }

    // DSAXF3_data is used for fetching data_values from the database.  
    Row DSAXF3_data (int d_sz) {
	int fnwds = 3 + JDBC.nrOfWords (d_sz);
	if ( !isLargeEnoughWithHeader (JDBC.nrOfBytes (12+fnwds)) ) {
	    expandWithHeader (JDBC.nrOfBytes (12+fnwds));
	}

	Row dta = row (9, false);
	dta.setDescriptor (3,3,fnwds);
	dta.setIntPos (4);
	return dta;
    }

    // DSAXF3 is used for fetching a value of a specified type from the database.
    IntMap DSAXF3 (Communicator com, Row data_value_desc, int infonr, int sprow, int row) throws SQLException {
	IntMap sd = intMap(3);
	sd.setInt (1,infonr);
	sd.setInt (2,con.getUserId ());
	sd.setInt (3,sprow);
	sd.setInt (4,row);
	sd.setInt (5,0);
	con.request (this, com, data_value_desc.getDescriptorSendLength(),96);
	con.checkErrors(sd.getInt (1), com, null);
	return sd;
    }

    // DSSTR3 is used for setting codeset properties.  
    void DSSTR3 (int codeset_st, int codeset_nd, int attribute_id_st, int attribute_id_nd) throws SQLException {
	IntMap sd = intMap(5);
	int pos = 3; // skip header
	if ( codeset_st >= 0 ) {
	    sd.setInt (++pos, 11);
	    sd.setInt (++pos, codeset_st);
	}
	if ( codeset_nd >= 0 ) { 
	    sd.setInt (++pos, 12);
	    sd.setInt (++pos, codeset_nd);
	}
	if ( attribute_id_st >= 0 ) {
	    sd.setInt (++pos, 10);
	    sd.setInt (++pos, attribute_id_st);
	}
	if ( attribute_id_nd >= 0 ) {
	    sd.setInt (++pos, 15);
	    sd.setInt (++pos, attribute_id_nd);
	}
	if ( pos > 3 ) {
	    sd.setDescriptor (pos, pos, pos);
	    
	    IntMap p = intMap(3);
	    p.setInt (1,0);
	    p.setInt (2,con.getUserId ());
	    con.request (this, null,sd.getDescriptorSendLength(),87);
	    con.checkErrors(p.getInt (1));
	}
    }

    // DSEUC3 is used for end/undo changes in the database.  
    void DSEUC3 () throws SQLException {
	IntMap p = intMap(3);
	p.setInt (1,0);
	p.setInt (2,con.getUserId ());

	con.request (this, null, 4*4,88);
	con.checkErrors(p.getInt (1));
    }

    void DSRST3 (int sql_handle) throws SQLException {
	IntMap p = intMap(3);
	p.setInt (1,0);
	p.setInt (2,con.getUserId ());
	p.setInt (3,sql_handle);
	con.request (this, null, 5*4,60);
	con.checkErrors(p.getInt (1));
    }

    // Methods for creating Maps and Rows

    // Create a message map (i.e. integer descriptor and integer array)
    public IntMap intMap (int descSz) {
	return new IntMap(this, descSz);
    }

    // Create a message row
    Row row (int descSz, boolean blank) {

	return new Row (this, descSz, blank);
    }

    Object copy () throws Exception {
	MimBuf NewMim = (MimBuf) clone ();
	NewMim .buf = (byte[])buf.clone ();
	return (Object) NewMim;
    }

    int DSAXC3 (Communicator com, Row store_value_desc, int infonr, int sprow, int nrow, int n) 
    throws SQLException {
	IntMap sd = intMap (3);
	sd.setInt (1, infonr);
	sd.setInt (2, con.getUserId ());
	sd.setInt (3, sprow);
	sd.setInt (4, nrow);
	sd.setInt (5, n); 
	con.request (this, com, store_value_desc.getDescriptorSendLength(),72);

	con.checkErrors(sd.getInt (1), com, null);
	return sd.getInt (5);
    }

    Row DSAXC3_data (int size) {
	Row row = row(9, true);
	row.setDescriptor (3+(size+3)/4, 3, 3);
	row.setIntPos (4);
	return row;
    }

    Object[] DSGST3 (int [] sproperties) throws SQLException {
	IntMap p = intMap (3);
	int nSproperties = sproperties.length;
	p.setInt (1, 0);
	p.setInt (2, con.getUserId ());
	IntMap sd = intMap(5);
	sd.setDescriptor (3+nSproperties,3+nSproperties);
	for (int i=0; i<nSproperties; i++) {
	    sd.setInt (3+1+i,sproperties[i]);    
	}
	con.request (this, null, sd.getDescriptorSendLength(), 71);
	con.checkErrors(p.getInt (1));

	int pos = 1+3;
	Object[] out = new Object [nSproperties+1];
	for (int i=0; i<nSproperties; i++) {
	    int nInts = sd.getInt (pos++);
	    if (nInts <= 0) {   
		out [i] = null;
		continue;
	    }
	    if (nInts != 1) {
		// DSGST3 can return several integers depending on the 
		// requested properties.
		int[] rv = new int [nInts];
		for (int j=0; j<nInts; j++) {
		    rv [j] = sd.getInt (pos++);
		}
		out [i] = rv;
	    } else {
		out [i] = new Integer (sd.getInt (pos++));
	    }
	}
	sd.setIntPos (sd.getInt (2));
	String str = sd.readStr (16);
	out [nSproperties] = str;

	return out;
    }

    void DSBTR3 (Communicator com, int aflag) throws SQLException {
	IntMap p = intMap(3);
	p.setInt (1,aflag);
	p.setInt (2,con.getUserId ());
	con.request (this, com,20-4,39);
	int rc = p.getInt (1);
	con.checkErrors(rc, com, null);
    }

    void DSSVT3 (Communicator com, int aflag) throws SQLException {
	IntMap p = intMap(3);
	p.setInt (1,aflag);
	p.setInt (2,con.getUserId ());
	con.request (this, com,20-4,39);
	con.checkErrors(p.getInt (1), com, null);
    }

   // Returned from DSDBG3_dscp()
   IntMap DSDBG3_dscp () {
	return intMap(5);
    }

    // DSDBG3 is used for fetching a value of a specified type from the database.  
    IntMap DSDBG3 (IntMap dta) throws SQLException {
	IntMap p = intMap(3);
	p.setInt(1, 0);
	p.setInt (2,con.getUserId ());
	con.request (this, null, dta.getDescriptorSendLength(), 97);

	int rc = p.getInt (1);
	if ( rc == -19053 ) {
	    expandWithHeader (25*4+dta.getInt (3)*4);
	}
	con.checkErrors(rc);
	return dta;
    }

    // Scrambles target in place with the bytes of key.
    // target and key must hold at least 18 and 14 bytes.
    private void encryptPassword (byte[] target, byte[] key) {
	for (int i=0; i<8; i++) target [7-i] ^= key[i];
	for (int i=8; i<14; i++) target [21-i] ^= key[i];
	target[14] ^= target[16];
	target[15] ^= target[17];
    }

    // DSERM3 retries with a larger buffer when the reply did not fit.
    IntMap DSERM3 () throws SQLException {
	IntMap p = intMap(3);
	int rc = 0;
	IntMap td = intMap (6);

	int i = 0;
	for (i = 0; i < 5; i++) {
	    p.setInt (2, con.getUserId ());
	    p.setInt (3, 0);
	    td.setDescriptor (3, 3);
	    int request_max = td.getInt (3);
	    con.request (this, null, td.getDescriptorSendLength (), 46);	
	    rc = p.getInt (1);
	    if ( rc != -19053 )
		break;
	    expandWithHeader (request_max*4*4);
	    p = intMap(3);
	    td = intMap(6);
	}
	con.checkErrors(rc);
	return td;
    }

   // DSXAT3 (request 114); parameters: cbatyp, currec1, changeflag, serials, id_ref
  int DSXAT3 (int cbatyp, int currec1, int changeflag, byte[] serials, byte[] id_ref) throws SQLException {
      IntMap p = intMap(3);
      IntMap info = intMap(7);
      int pos = 3; // skip header
      p.setInt (1, cbatyp);
      p.setInt (2, con.getUserId ());
      p.setInt (3, 0);
      p.setInt (4, 0);
      info.setInt (++pos, 3);
      info.setInt (++pos, currec1);
      info.setInt (++pos, changeflag);
      info.setInt (++pos, serials.length);
      info.setInt (++pos, id_ref.length);
      info.setBytePos (pos*4);
      info.print (serials);
      info.print (id_ref);
      info.setDescriptor (pos+(serials.length+id_ref.length-1)/4+1, pos);
      con.request (this, null,info.getDescriptorSendLength(),114);
      int rc = p.getInt (3);
      return rc;
    }
  
    // DSXAR3 returns the header map and the reply map.
    // parameters: infonr, sprow
    IntMap [] DSXAR3 (int infonr, int sprow) throws SQLException {
	IntMap p = intMap(3);
	IntMap info = intMap(7);
	p.setInt(1, infonr);
	p.setInt(2, con.getUserId ());
	p.setInt (3, 0);
	p.setInt (4, sprow);
	info.setDescriptor (3, 3, 365);
	con.request (this, null,info.getDescriptorSendLength(), 113);
	IntMap [] array_of_intmap = new IntMap [2];
	array_of_intmap[0] = p;
	array_of_intmap[1] = info;
	return array_of_intmap;
    }

    /**
     * Puts a byte array using the DSPUTLOB3 protocol call.
     * Note that stream is bytes (not characters) oriented.
     * @param infonr id of the value to save.
     * @param clientCharacterConversion how the client is expected to store characters.
     * @param bufferToSend buffer holding the 12 byte LOB reference at buf_pos
     * @param buf_pos offset of the reference in the buffer
     * @param blobPos value sent with the request; nothing is sent unless nrOfBytes is positive
     * @param inStream stream supplying the data to send
     * @param bytePos byte offset of the first byte to send
     * @param nrOfBytes number of bytes to send
     * @return nr of bytes sent (== nrOfBytes)
     */
    long DSPUTLOB3 (Communicator com, int infonr, int clientCharacterConversion, 
		    byte[] bufferToSend, int buf_pos, long blobPos, 
		    InputStream inStream, long bytePos, long nrOfBytes) 
    throws SQLException {
	IntMap p = con.smallBuf.intMap(3);
	IntMap dm = con.smallBuf.intMap(6);

 	long rcValue = 0;
	if ( con.getProtocolVersion() < 30 ) {
	    throw JDBC.newException (-22075, "Large objects (BLOB and CLOB)", "8.2");
	}
	if ( nrOfBytes > 0 ) {
	    p.setInt (1,1); // mesid
	    p.setInt (2,con.getUserId ()); // userid
	    p.setInt (3,infonr);           // shndl store value
	    dm.setLong (4, blobPos);       
	    
	    dm.setInt (6,0);  
	    
	    dm.setInt (11,clientCharacterConversion);  
	    // Character conversion method that client uses to store data
	    
	    dm.setIntPos (12);
	    
	    dm.setBytes (bufferToSend, buf_pos, 12);
	    
	    long offset = bytePos;
	    long noOfBytesLeft = nrOfBytes;
	    while ( noOfBytesLeft > 0 ) {
		int request_nrOfBytes = (int)Math.min (noOfBytesLeft, con.max_packet_size);
		    
		dm.setLong (7, offset);
		dm.setInt (9,0);
		dm.setInt (10,request_nrOfBytes);

		dm.setInt (1, 14);

		// The send length is taken before the descriptor is extended by the data
		int desc_send_len = dm.getDescriptorSendLength ();
		dm.setDescriptor (14 + JDBC.nrOfWords (request_nrOfBytes), 14, 
				  14 + JDBC.nrOfWords (request_nrOfBytes));  

		con.request (dm, com, desc_send_len, inStream, request_nrOfBytes, 115);
		
		int rc = p.getInt (1);
		con.checkErrors(rc, com, null);
		
		noOfBytesLeft -= request_nrOfBytes;
		offset += request_nrOfBytes;
	    }

	    dm.setIntPos (12);
	    
	    rcValue = nrOfBytes;

	    // Copy the returned reference back to the buffer
	    dm.getBytes (12, bufferToSend, buf_pos);
	} else {
	    // Clear the content
	    for (int i=buf_pos; i<(buf_pos+12); i++) bufferToSend[i] = 0;
	}
	
	return rcValue;
    }

   /**
     * Gets a byte array using the DSGETLOB3 protocol call. 
     * Note that stream is bytes (not characters) oriented.
     * @param infonr id of the value to get (session number).
     * @param clientCharacterConversion how the client wants to fetch characters.
     * @param bufferToSend buffer holding the 12 byte LOB reference at buf_pos
     * @param buf_pos offset into the buffer to hold the reference
     * @param lobLength total length of the LOB
     * @param bytePos position to fetch from
     * @param nrOfBytes number of bytes to fetch
     * @return nr of bytes the server will send
     */
    int DSGETLOB3 (Communicator com, int infonr, int clientCharacterConversion, 
		    byte[] bufferToSend, int buf_pos, long lobLength, 
		    long bytePos, long nrOfBytes) 
    throws SQLException {
	IntMap p = con.smallBuf.intMap(3);
	IntMap dm = con.smallBuf.intMap(6);

	if ( con.getProtocolVersion() < 30 ) {
	    throw JDBC.newException (-22075, "Large objects (BLOB and CLOB)", "8.2");
	}

	p.setInt (1,1); // mesid
	p.setInt (2,con.getUserId ()); // userid
	p.setInt (3,infonr);           // shndl store value
	dm.setLong (4, lobLength);    
	
	dm.setInt (6,0);                                 
	
	dm.setLong (7, bytePos);   // Byte position to fetch from
	dm.setLong (9, Math.min (nrOfBytes, lobLength-bytePos+1)); 
	dm.setInt (11,clientCharacterConversion);
	dm.setIntPos (12);
		
	dm.setBytes (bufferToSend, buf_pos, 12);
		
	dm.setDescriptor (14, 14, 14+JDBC.nrOfWords ((int)nrOfBytes)); 
	int desc_send_len = dm.getDescriptorSendLength ();
	try {
	    con.request_begin (dm, com, desc_send_len, desc_send_len, 116);

	    int rc = p.getInt (1);
	    con.checkErrors(rc, com, null);
	} catch (SQLException e) {
	    // Make sure the socket is usable after a failure
	    con.request_end (com);
	    throw e;
	}
	
	if ( dm.getInt (9)>0 ) {
	    con.request_end (com);
	    throw JDBC.newException (-22046);
	}

	return dm.getInt (10);
    }

    protected void lobGetBytes (int infonr, int clientCharacterConversion, 
				long dbSrcBlobLength,
				byte[] refBuf, byte[] byteBuf, int byteBufPos, 
				long pos, int nBytes) 
    throws SQLException {
	int readBytes = 0;
	while ( readBytes < nBytes ) {
	    long len = Math.min (Math.min (dbSrcBlobLength-(pos-1)-readBytes, (long)(nBytes-readBytes)), 60000L);
	    int bytesReceived = DSGETLOB3 (null, infonr, clientCharacterConversion, 
					    refBuf, 0, dbSrcBlobLength, pos+readBytes, len);
	    
	    // Read remaining bytes from server
	    int restLen = 0;
	    while ( restLen < bytesReceived ) {
		int l2 = con.readFromServer (null, byteBuf, byteBufPos+readBytes, bytesReceived-restLen);
		readBytes += l2;
		restLen += l2;
	    }
	    con.request_end (null);
	
	}
    }

}
