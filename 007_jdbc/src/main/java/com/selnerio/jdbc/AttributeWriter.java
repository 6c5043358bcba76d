/*
 * Implements SQLOutput so that SQLData code can store a structured value's attributes, in order,
 * into a ColumnBase array supplied by the caller. A private index starting at 0 picks the next
 * slot. Each write checks the index against the array length, consumes the slot, and passes the
 * value and the session ColumnValue to the matching setter on that attribute. A setter failure is
 * rethrown with the attribute's name added. One call per attribute, in array order, fills the
 * whole array, and a new writer is needed for another pass.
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
import java.sql.SQLData;
import java.sql.SQLOutput;
import java.sql.Time;
import java.sql.Timestamp;

final class AttributeWriter implements SQLOutput
{
  /**
   * The constructor keeps the caller's array reference, so setters act on the caller's ColumnBase
   * objects directly and the caller sees the written values afterwards.
   */
  private ColumnBase attributes[];
  private ColumnValue session;
  /**
   * Next slot to write. It grows by one per call that passes the range check and is never reset.
   */
  private int index;
  
  /**
   * Starts at slot 0 and stores both arguments by reference; nothing is validated here, so a null
   * array would fail on the first range check.
   */
  AttributeWriter(ColumnBase[] attribs,
		  ColumnValue s) {
    attributes = attribs;
    session = s;
    index = 0;
  }

  private final void ensureInRange() throws java.sql.SQLException {
    // With 2 attributes, writes at index 0 and 1 pass, and a third call sees 2 >= 2 and throws
    // before index changes. Each SQLOutput call therefore has to match one attribute.
    if( index >= attributes.length ) throw SqlErrors.f( -22097 );
  }

  public final void writeArray(Array item) throws java.sql.SQLException{
    ensureInRange();
    try{
      // The item argument is not forwarded. The slot is still consumed before the call, so any
      // exception is reported against this slot's name.
      attributes[index++].setRefUnsupported(); // we cannot support this!
    } catch (SQLException e){
      // index was incremented inside the subscript before the setter ran, so index - 1 names the
      // attribute that failed. For example, a failure on the first slot leaves index at 1 and
      // reports attributes[0]. The message becomes "On attribute NAME: original message", with
      // state, code, position and length copied.
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeAsciiStream(InputStream item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // Stream writers use the NoLength setters because SQLOutput supplies no length with the
      // stream.
      attributes[index++].setBinaryStreamNoLength( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
      }
  }

  public final void writeBigDecimal(BigDecimal item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // A failing setter still leaves index advanced, so the next write targets the following slot
      // rather than retrying this one.
      attributes[index++].setBigDecimal( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeBinaryStream(InputStream item) throws java.sql.SQLException {

    ensureInRange();
    try{
      attributes[index++].setAsciiStreamNoLength( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }

  }

  public final void writeBlob(Blob item) throws java.sql.SQLException {

    ensureInRange();
    try{
      // Blob, bytes, Clob, object, struct, string and timestamp setters take a leading null
      // argument; the other setters take only the session and the value.
      attributes[index++].setBlob( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeBoolean(boolean item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setBoolean( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }

  }

  public final void writeByte(byte item) throws java.sql.SQLException{
    ensureInRange();
    try{
      // The byte widens to long here, as short and int do in their writers, so all three integral
      // sizes reach the same setLong. For example, (byte) -5 arrives as -5L.
      attributes[index++].setLong( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeBytes(byte[] item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setBytes( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeCharacterStream(Reader item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setCharacterStreamNoLength( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeClob(Clob item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // Clob values take the same null-and-session form as writeBlob, with the Clob passed as
      // given.
      attributes[index++].setClob( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeDate(Date item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // Date, time and double values each have their own typed setter instead of going through
      // setObject.
      attributes[index++].setDate( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeDouble(double item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setDouble( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeFloat(float item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setFloat( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeInt(int item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // The int widens to long without loss, so every int value reaches setLong exactly.
      attributes[index++].setLong( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeLong(long item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setLong( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeObject(SQLData item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // SQLData items go through the generic setObject, the same setter writeStruct uses for
      // Struct values.
      attributes[index++].setObject( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeRef(Ref item) throws java.sql.SQLException{
    ensureInRange();
    try{
      // As in writeArray, the item is not forwarded and the slot is consumed before the call.
      attributes[index++].setArrayUnsupported(); // we cannot support this!
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeShort(short item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // Short values share setLong with byte, int and long writes.
      attributes[index++].setLong( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeString(String item) throws java.sql.SQLException{
    ensureInRange();
    try{
      // Strings are stored through setStringFor, with the same leading null as the other
      // object-style setters.
      attributes[index++].setStringFor( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeStruct(java.sql.Struct item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // Struct values share setObject with writeObject, so that one setter receives both SQLData
      // and Struct arguments.
      attributes[index++].setObject( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }

  public final void writeTime(Time item) throws java.sql.SQLException {
    ensureInRange();
    try{
      attributes[index++].setTime( session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }
  
  public final void writeTimestamp(Timestamp item) throws java.sql.SQLException {
    ensureInRange();
    try{
      // Timestamps take the leading null argument, while writeTime above passes only the session.
      attributes[index++].setTimestamp( null, session, item );
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }
  
  public final void writeURL(java.net.URL object) throws java.sql.SQLException {
    ensureInRange();
    try{
      // The URL argument is ignored; the slot is consumed and any exception from the setter is
      // rewrapped with this slot's name like every other write.
      attributes[index++].setRowIdUnsupported(); // we cannot support this!
    } catch (SQLException e){
      throw new SQLException("On attribute " + 
			     attributes[index-1].getName2() + 
			     ": "+
			     e.getMessage(),
			     e.getSQLState(), 
			     e.getErrorCode(), 
			     e.getErrorPosition(), 
			     e.getErrorLength());
    }
  }
}
