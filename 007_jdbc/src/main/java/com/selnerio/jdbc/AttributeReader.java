/*
 * Implements SQLInput over a StructColumn so that SQLData code can pull a structured value's
 * attributes out one at a time, in array order. The read position is the StructColumn's
 * currentAttribute field, not a field of this reader. The constructor rewinds it, and each
 * supported read method checks it, converts the attribute at that position through the session
 * ColumnValue, and then advances it. Failures are rethrown with the attribute's name in front of
 * the message. wasNull looks back at the attribute just read and never moves the position, so
 * callers must read first and ask second.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLInput;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Wrapper to provide readX() methods on StructColumns
 * @see SQLInput
 */

final class AttributeReader implements SQLInput
{
  /**
   * Holds the attribute array and the shared cursor, and every read changes the cursor through
   * this reference. Any other code holding the same StructColumn sees the position move and can
   * move it under this reader.
   */
  private StructColumn row;
  /**
   * Conversion context handed to most attribute getters; readArray, readRef and readURL call their
   * attribute without it.
   */
  private ColumnValue session;
  /**
   * Raw Map kept for readObject alone; no other read method forwards it.
   */
  private Map typeMap;

  /**
   * meta is the same object stored in row, so the reset below acts on the cursor this reader then
   * walks.
   */
  AttributeReader(StructColumn meta, ColumnValue session, Map typeMap) {
    this.row = meta;
    this.session = session;
    this.typeMap = typeMap;
    // Rewinds the cursor kept on the StructColumn. Without it, a second reader over the same
    // struct would start where the previous one stopped and could hit the range error on its first
    // call.
    meta.currentAttribute = 0;
  }

  /**
   * Guards each supported read. With 3 attributes, reads at positions 0, 1 and 2 pass, while a
   * fourth call finds 3 >= 3 and throws from SqlErrors.f. Because this call sits before the try,
   * the finally is skipped and the cursor stays at 3.
   */
  private final void ensureInRange() throws java.sql.SQLException {
    if( row.currentAttribute >= row.attributes.length ) throw SqlErrors.f( -22097 );
  }

  public final Array readArray() throws java.sql.SQLException{
    ensureInRange();
    try {
      // The array conversion takes neither a null first argument nor the session.
      return row.attributes[row.currentAttribute].getArray();
    } catch (SQLException e){
      // Rewraps the failure as "On attribute NAME: original message", copying SQL state, error
      // code, error position and error length unchanged. For example, name PRICE and message
      // "overflow" give "On attribute PRICE: overflow". The catch runs before the finally, so
      // currentAttribute still points at the attribute that failed.
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      // Runs whether the conversion returned or threw, so a failed read still consumes its
      // attribute. The next call moves on to the following attribute, and the same attribute
      // cannot be retried with another type.
      row.currentAttribute++;
    }
  }

  public final InputStream readAsciiStream() throws java.sql.SQLException{
    ensureInRange();
    try {
      // Stream, Blob, Clob and object reads pass null ahead of the session; the scalar getters
      // take only the session.
      return row.attributes[row.currentAttribute].getAsciiStream( null, session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final BigDecimal readBigDecimal() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].readBigDecimal( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final InputStream readBinaryStream() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getBinaryStream( null, session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Blob readBlob() throws java.sql.SQLException{
    ensureInRange();
    try {
      // Blob values come from getLob, while readClob below uses getLobValue; both take the same
      // null-and-session pair.
      return row.attributes[row.currentAttribute].getLob( null, session ); 
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final boolean readBoolean() throws java.sql.SQLException{
    ensureInRange();
    try {
      // A conversion error here is rewrapped below with this attribute's name, and the cursor
      // still advances in the finally.
      return row.attributes[row.currentAttribute].getBoolean( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());


    } finally { 
      row.currentAttribute++;
    }
  }

  public final byte readByte() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getByte( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final byte[] readBytes() throws java.sql.SQLException{
    ensureInRange();
    try {
      // Returns whatever byte array the attribute's getBytes yields, and consumes the attribute
      // even when that call throws.
      return row.attributes[row.currentAttribute].getBytes( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Reader readCharacterStream() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getCharacterStream( null, session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Clob readClob() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getLobValue( null, session ); 
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Date readDate() throws java.sql.SQLException{
    ensureInRange();
    try {
      // Date, time and timestamp reads all go through the session, so any conversion that depends
      // on it happens in the attribute getter.
      return row.attributes[row.currentAttribute].getDate( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());

    } finally { 
      row.currentAttribute++;
    }
  }

  public final double readDouble() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getDouble( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());

    } finally { 
      row.currentAttribute++;
    }
  }

  public final float readFloat() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getFloat( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final int readInt() throws java.sql.SQLException{
    ensureInRange();
    try {
      // The value from getInt is cast to int before it is returned.
      return (int)row.attributes[row.currentAttribute].getInt( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());

    } finally { 
      row.currentAttribute++;
    }
  }

  public final long readLong() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getLong( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Object readObject() throws java.sql.SQLException{
    ensureInRange();
    try {
      // Only read that forwards typeMap, so type mappings supplied at construction take effect
      // here and nowhere else.
      return row.attributes[row.currentAttribute].getObjectWithMap( null, session, typeMap );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Ref readRef() throws java.sql.SQLException{
    ensureInRange();
    try {
      // Like readArray, this getter is called without the session.
      return row.attributes[row.currentAttribute].getRef();
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final short readShort() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getShort( session );
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final String readString() throws java.sql.SQLException{
    ensureInRange();
    try {
      // readNString routes through here as well, so both consume exactly one attribute per call.
      return row.attributes[row.currentAttribute].getString(session);
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Time readTime() throws java.sql.SQLException {
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getTime(session);
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  public final Timestamp readTimestamp() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getTimestamp(session);
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      row.currentAttribute++;
    }
  }

  /**
   * Answers for the most recently read attribute, at currentAttribute - 1. For example, after two
   * reads the cursor is 2 and attribute 1 is checked. It never changes the cursor, so repeated
   * calls keep reporting on the same attribute until the next read.
   */
  public final boolean wasNull() throws java.sql.SQLException{
    // Before any read the cursor is 0, so the method returns false without indexing the array,
    // which would otherwise be at position -1.
    if( row.currentAttribute == 0 ) return false;
    try {
      return row.attributes[row.currentAttribute-1].isNullValue( session ); 
    } catch (SQLException e){
      // Uses currentAttribute - 1 for the name too, so the message names the attribute that was
      // checked, not the next one to be read.
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final String readNString() throws java.sql.SQLException{
    // Delegates entirely to readString, so range checking, cursor advance and error wrapping are
    // identical.
    return readString();
  }

  public final java.sql.NClob readNClob() throws java.sql.SQLException{
    // This and the next two unsupported reads throw without a range check or cursor advance. A
    // read made after catching the exception therefore still gets the same attribute.
    throw new java.sql.SQLFeatureNotSupportedException("readNClob");
  }

  public final java.sql.RowId readRowId() throws java.sql.SQLException{
    throw new java.sql.SQLFeatureNotSupportedException("readRowId");
  }

  public final java.sql.SQLXML readSQLXML() throws java.sql.SQLException{
    throw new java.sql.SQLFeatureNotSupportedException("readSQLXML");
  }

  /**
   * Unlike the three reads above, URL reads are served: they pass the range check, call getUrl
   * without the session, and consume an attribute.
   */
  public final java.net.URL readURL() throws java.sql.SQLException{
    ensureInRange();
    try {
      return row.attributes[row.currentAttribute].getUrl();
    } catch (SQLException e){
      throw new SQLException("On attribute " +
			     row.attributes[row.currentAttribute].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    } finally { 
      // As in every supported read, the attribute is consumed even when getUrl throws.
      row.currentAttribute++;
    }
  }

}
