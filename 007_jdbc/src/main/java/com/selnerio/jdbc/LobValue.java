/*
 * Column metadata and accessors for large-object columns whose kind is held in lobType (0 for
 * BLOB, 1 for CLOB, any other value stored as 3). The constructor reads the declared length from
 * the message, and the metadata getters derive precision, type name, class name and type code from
 * that length and kind. Each setter or getter first checks the kind and throws the -22006 error on
 * a mismatch. It then hands streams to the inherited ...Long methods, or wraps the locator and raw
 * bytes in a BlobLocator or ClobLocator.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/** Base class for the variable length data types that have locators
 * (BLOBs and CLOBs). */
abstract class LobValue extends ColumnBase {
    // lobType -- 0=blob, 1=clob, 3=nclob
    protected int lobType;
    protected long length;
    protected AbstractColumn locatorSource;

    final long getLength2() {
	return length;
    }

    LobValue(IntMap msg, int len, int idx, int seg2Pos, boolean cash,
	     int hash, int lobType) {
	super(msg, len, idx, seg2Pos, cash, hash);
	assert seg2Pos >= 2 && seg2Pos >= 3 && seg2Pos > 0;
	// The 64-bit length is built by SqlErrors.makeLong from the two ints that follow idx + 1 in
	// the message.
	length = SqlErrors.makeLong(
	    msg.getInt(idx + 1 + 2),
	    msg.getInt(idx + 1 + 1));
	SqlErrors.encodeLength(length);
	// Normalizing here lets the rest of the class test only for 0 and 1; for example, a passed
	// kind of 2 is stored as 3.
	if (lobType == 0 || lobType == 1)
	    this.lobType = lobType;
	else
	    this.lobType = 3; // any other kind is treated as NCLOB
    }

    public int getDataSize() {
	return 12 + SqlErrors.encodedSize(SqlErrors.encodeLength(length));
    }

    final int getPrecision() {
	// Lengths beyond int range are clamped: a length of 5000000000 reports Integer.MAX_VALUE.
	return length > 0x7fffffffL ? Integer.MAX_VALUE : (int) length;
    }

    // java.sql.Types.CLOB or java.sql.Types.BLOB
    final int getScale() {
	// NCLOBs also report 2005, since any nonzero kind takes the first branch.
	return lobType != 0 ?
	    2005 : 2004;
    }

    final String readTypeName() {
	switch (lobType) {
	case 0:
	    return "BLOB(" + length + ")";
	case 1:
	    return "CLOB(" + length + ")";
	default:
	    return "NCLOB(" + length + ")";
	}
    }

    final String getClassName() throws SQLException {
	// BLOB values map to byte[], named by its JVM descriptor, and both character kinds map to
	// String.
	return lobType == 0 ? "[B" : "java.lang.String";
    }

    final boolean isFixedLength() {
	return lobType != 0;
    }

    final boolean isSearchable() {
	return false;
    }

    abstract int readValue(ColumnValue val);

    // Valid only for BLOBs.
    final void setAsciiStream(SessionContext sessionCtl, ColumnValue val,
                              InputStream x, int l)
	throws SQLException {

	if (lobType != 0)
	    throw describeError(
		SqlErrors.forCode(-22006));
        setBinaryStreamLong(sessionCtl, val, x, l);
    }

    AbstractBlob getLob(SessionContext sessionCtl, ColumnValue val)
	throws SQLException {

	if (lobType != 0)
	    throw describeException(false,
		SqlErrors.forCode(-22006));
	// The locator comes from a separate column; a false return from getRawBytesInto makes the
	// result null instead of a BlobLocator.
	long locator = locatorSource.getLong(val);
	byte[] tmp = new byte[12];
	return val.getRawBytesInto(this, tmp, 0) ?
	    new BlobLocator(val.connection, sessionCtl, ordinal, tmp, locator)
	    : null;
    }

    // Set as BLOB; valid only for BLOBs.
    final void setBlob(SessionContext sessionCtl, ColumnValue val, Blob x)
	throws SQLException {

	if (lobType != 0)
	    throw describeError(
		SqlErrors.forCode(-22006));
	// A null Blob clears the value rather than streaming anything.
	if (x == null) {
	    val.setNull(this);
	    return;
	}
        InputStream x_loc = x.getBinaryStream();
        // The Blob's stream is closed whether or not the write succeeds; an IOException from close
        // becomes the -22077 error, which replaces any exception thrown by the write.
        try {
        setBinaryStreamLong(sessionCtl, val, x_loc, x.length());
        } finally {
	try {
	    x_loc.close();
	} catch (IOException ioe) {
	    throw describeError(
		SqlErrors.create(-22077, ioe.getMessage()));
	}
        }
    }

    // Valid only for CLOBs and NCLOBs.
    final void setBinaryStream(SessionContext sessionCtl, ColumnValue val, InputStream x, int l)
	throws SQLException {

	if (lobType == 0)
	    throw describeError(
		SqlErrors.forCode(-22006));

	setAsciiStreamLong(sessionCtl, val, x, l);
    }

    // Valid only for CLOBs and NCLOBs.
    final void setUnicodeStream(SessionContext sessionCtl, ColumnValue val, InputStream x, int l)
	throws SQLException {

	if (lobType == 0)
	    throw describeError(
		SqlErrors.forCode(-22006));

	setUnicodeStreamLong(sessionCtl, val, x, l);
    }

    // Valid only for CLOBs and NCLOBs.
    final void setCharacterStream(SessionContext sessionCtl, ColumnValue val, Reader x, int l)
	throws SQLException {

	if (lobType == 0)
	    throw describeError(
		SqlErrors.forCode(-22006));
        setCharacterStreamLong(sessionCtl, val, x, l);
    }

    final void setStringFor(SessionContext sessionCtl, ColumnValue val, String x)
        throws SQLException {

        if (lobType == 0)
            throw describeError(
                SqlErrors.forCode(-22006));
        // A null string clears the value; otherwise it is streamed through a reader with length
        // -1.
        if (x != null)
            setCharacterStream(sessionCtl, val, new StringReader(x), -1);
        else
            val.setNull(this);
    }

    ClobBase getLobValue(SessionContext sessionCtl, ColumnValue val)
	throws SQLException {

	if (lobType == 0)
	    throw describeException(false,
		SqlErrors.forCode(-22006));
	long locator = locatorSource.getLong(val);
	byte[] tmp = new byte[12];
	return val.getRawBytesInto(this, tmp, 0) ?
	    new ClobLocator(val.connection, sessionCtl, ordinal, tmp,
			    locator * lobType,
			    lobType == 3)
	    : null;
    }

    // Set as CLOB; valid only for CLOBs and NCLOBs.
    final void setClob(SessionContext sessionCtl, ColumnValue val, Clob x)
	throws SQLException {

	if (lobType == 0)
	    throw describeError(
		SqlErrors.forCode(-22006));
	if (x == null) {
	    val.setNull(this);
	    return;
	}
        Reader x_loc = x.getCharacterStream();
        try {
        setCharacterStreamLong(sessionCtl, val, x_loc, x.length());
        } finally {
        try {
	    x_loc.close();
        } catch (IOException ioe) {
	    throw describeError(
		SqlErrors.create(-22077, ioe.getMessage()));
        }
        }
    }

    // Return a java.sql.Blob or java.sql.Clob object.
    final Object getValue(SessionContext sessionCtl, ColumnValue val)
        throws SQLException {

	// Dispatch mirrors the kind check in each getter, so neither getter's -22006 error can arise
	// from this call.
	return lobType != 0 ?
	    (Object) getLobValue(sessionCtl, val) :
	    (Object) getLob(sessionCtl, val);
    }

    protected final void throwNotSupported() throws SQLException {
	// BLOBs report -22110 and both character kinds report -22048.
	throw SqlErrors.forCode(
	    lobType == 0 ?
	    -22110 :
	    -22048);
    }

    final void checkLength(long len) throws SQLException {
	// The allowed size is the declared length scaled by getMultiplier, with a floor of 1: with
	// length 100, a BLOB allows 100 and an NCLOB (multiplier 3) allows 300.
	if (len > length * Math.max(1, getMultiplier()))
	    throwNotSupported();
    }

    void writeBytes(byte[] data, int offset, int len) throws SQLException {
	// Only the length is checked; the bytes themselves are not stored here.
	checkLength(len);
    }

    int getMultiplier() {
	// The kind code doubles as the scale factor used by checkLength.
	return lobType;
    }
}
