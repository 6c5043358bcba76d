/*
 * Reads the attributes of one structured value in order through the java.sql.SQLInput interface.
 * Each read method checks that the cursor row.currentAttribute is still inside row.attributes,
 * converts the attribute at the cursor with that attribute's own getter, and then advances the
 * cursor in a finally block, so the cursor moves even when the conversion fails. Errors of the
 * package's SQLException type are rethrown with the attribute name prefixed. The cursor lives on
 * the row, not here, so the constructor rewinds it and wasNull looks one position behind it.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Ref;
import java.util.Map;

/**
 * Holds no cursor of its own; all position state is row.currentAttribute, so two instances over
 * one row share it, and building a new one resets it.
 */
final class AttributeInput implements java.sql.SQLInput {
    /**
     * Supplies the attributes array and the read cursor; every advancing read both reads and
     * writes them.
     */
    private AttributeRow row;
    /**
     * Passed to the attribute getters that convert raw data; readArray, readRef and readURL do not
     * use it.
     */
    private Codec        codec;
    /**
     * Used only by readObject, which forwards it to the attribute so that custom type mappings
     * apply.
     */
    private Map          typeMap;

    AttributeInput(AttributeRow row, Codec codec, Map typeMap) {
	this.row = row;
	this.codec = codec;
	this.typeMap = typeMap;
	// Rewinding here makes reading start at the first attribute each time an input is built over
	// the row; without it, a reused row would continue where an earlier reader stopped.
	row.currentAttribute = 0;
    }

    /**
     * Guard used by every advancing read: once the cursor equals attributes.length (for example 3
     * after all three attributes of a row are read), further reads fail with this error instead of
     * an ArrayIndexOutOfBoundsException. It runs before the try block, so a rejected read leaves
     * the cursor unchanged.
     */
    private final void checkIndex() throws java.sql.SQLException {
	if (row.currentAttribute >= row.attributes.length)
	    throw ErrorFactory.createException(-22097);
    }
    /**
     * Sets the pattern for the read methods below: check, convert the attribute at the cursor,
     * wrap failures, advance.
     */
    public final Array readArray() throws java.sql.SQLException {
	checkIndex();
	try {
	    // The attribute converts itself; no codec is passed for arrays.
	    return row.attributes[row.currentAttribute].getArray();
	} catch (SQLException e) {
	    // Only the package's own SQLException is caught and rebuilt, with its message prefixed by
	    // the attribute name and its state, error code, position and length copied over. The name
	    // is read before the finally block runs, so it names the failing attribute; other
	    // java.sql.SQLException types pass through unchanged.
	    throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    // Runs on success and on failure alike, so after a failed read the next call moves on to
 	    // the following attribute, and wasNull refers to the attribute that failed.
 	    ++row.currentAttribute;
	}
    }

    public final InputStream readAsciiStream() throws java.sql.SQLException {
	checkIndex();
	try {
	    // The stream, Blob, Clob and object getters take an extra first argument, which this class
	    // always passes as null.
	    return row.attributes[row.currentAttribute].getAsciiStream(null, codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final BigDecimal readBigDecimal() throws java.sql.SQLException {
	checkIndex();
	try {
	    // Uses the getter without a scale argument, so the result keeps whatever scale the
	    // attribute's getter produces.
	    return row.attributes[row.currentAttribute].getBigDecimal(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final InputStream readBinaryStream() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getBinaryStream(null, codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final java.sql.Blob readBlob() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getBlob(null, codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute " 
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final boolean readBoolean() throws java.sql.SQLException {
	checkIndex();
	try {
	    // A primitive result cannot carry SQL NULL as null, so under the SQLInput contract callers
	    // check wasNull after such a read.
	    return row.attributes[row.currentAttribute].getBoolean(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute " + 
				   row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final byte readByte() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getByte(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute " + 
				   row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final byte[] readBytes() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getBytes(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final Reader readCharacterStream() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getCharacterStream(null, codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final java.sql.Clob readClob() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getClob(null, codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final java.sql.Date readDate() throws java.sql.SQLException {
	checkIndex();
	try {
	    // The attribute and codec do the date, time and timestamp conversion here; no Calendar is
	    // involved.
	    return row.attributes[row.currentAttribute].getDate(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final double readDouble() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getDouble(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final float readFloat() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getFloat(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final int readInt() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getInt(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final long readLong() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getLong(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final Object readObject() throws java.sql.SQLException {
	checkIndex();
	try {
	    // The type map is the one given to the constructor, so nested structured attributes are
	    // converted with the same mappings as the outer value.
	    return row.attributes[row.currentAttribute].getObject(null, codec, typeMap);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final Ref readRef() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getRef();
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final short readShort() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getShort(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final String readString() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getString(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final java.sql.Time readTime() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getTime(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    public final java.sql.Timestamp readTimestamp() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getTimestamp(codec);
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    ++row.currentAttribute;
	}
    }

    /**
     * Reports on the most recently read attribute, the one just behind the cursor. For example,
     * after two reads the cursor is 2 and attribute 1 is checked.
     */
    public final boolean wasNull() throws java.sql.SQLException {
        // Before any read there is no previous attribute, so the answer is false rather than a
        // lookup at index -1.
        if (row.currentAttribute == 0)
            return false;

	try {
	    // Unlike the reads, this does not move the cursor, so it can be called repeatedly with the
	    // same answer.
	    return row.attributes[row.currentAttribute - 1].isNull(codec);
	} catch (SQLException e) {
          	// Names the attribute at the cursor minus one, the same attribute that was checked.
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute - 1].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	}
    }

    /**
     * Delegates to readString, so it advances the cursor and uses the same codec conversion.
     */
    public final String readNString() throws java.sql.SQLException {
	return readString();
    }

    /**
     * This method and the two unsupported reads after it throw before checkIndex and never touch
     * the cursor, so the next read still gets the same attribute.
     */
    public final java.sql.NClob readNClob() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException("readNClob");
    }

    public final java.sql.RowId readRowId() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException("readRowId");
    }

    public final java.sql.SQLXML readSQLXML() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException("readSQLXML");
    }

    public final URL readURL() throws java.sql.SQLException {
	checkIndex();
	try {
	    return row.attributes[row.currentAttribute].getURL();
	} catch (SQLException e) {
          	throw new SQLException("On attribute "
				   + row.attributes[row.currentAttribute].getName()
				   + ": " + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} finally {
 	    // After the last attribute this leaves the cursor at attributes.length, which makes
 	    // checkIndex reject further reads and makes wasNull check the last attribute.
 	    ++row.currentAttribute;
	}
    }
}
