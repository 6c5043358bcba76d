/*
 * Reads the output parameters of a procedure call from the columns of results[0], using lastBuffer
 * as the row that holds their values. Every getter takes the connection lock and runs
 * validateParameter before it touches columns[i - 1], because JDBC parameter indexes start at 1
 * while the array starts at 0. registerOutParameter stores each parameter's SQL type in
 * paramFlags, and getObject later switches on that type to choose a conversion. Getters throw
 * -22070 until lastBuffer is set, so parameters can only be read after the statement has produced
 * a row buffer.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Implementation of CallableStatements.
 *
 * Mostly implemented via the PreparedStatement class
 */
public final class CallableStatement extends PreparedStatement
                                     implements ColumnVisitor, java.sql.CallableStatement {

  /** True if the result from the last invoked get&lt;type&gt; was NULL */
  private boolean wasNullFlag;

  /**
   * Both constructors register the statement as visitor of results[0] and set
   * closedErrorCode to 208.
   */
  CallableStatement(Connection connection, String query) throws SQLException {
    // results is an inherited field that the parent constructor sets up, so this statement can
    // only register itself as visitor of results[0] after super(...) returns.
    super(connection, query);
    wasNullFlag = false;
    closedErrorCode = 208;

    // Register this statement as visitor of the result columns
    results[0].setVisitor(this);
  }

  /**
   * Differs from the first constructor only in passing the result set type and concurrency on to
   * PreparedStatement; the setup after the super call is the same.
   */
  CallableStatement(Connection connection, String query, int rstype, int rsconcur) throws SQLException {
    super(connection, query,rstype,rsconcur);
    wasNullFlag = false;
    closedErrorCode = 208;

    // Register this statement as visitor of the result columns
    results[0].setVisitor(this);
  }

  // **********************************************************************************
  // **********************************************************************************
  // **                                                                              **
  // **                 getXX methods for parameters in the result                   **
  // **                                                                              **
  // **********************************************************************************
  // **********************************************************************************

  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
    synchronized(connection) {
      validateParameter(parameterIndex);

      // The index is translated here as in every getter: parameter 2 reads columns[1]. The scale
      // is passed to the column, which does the BigDecimal conversion.
      return results[0].columns[parameterIndex - 1].getBigDecimal(lastBuffer, scale);
    }
  }

  public boolean getBoolean(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getBoolean(lastBuffer);
    }
  }
  
  public byte getByte(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getByte(lastBuffer);
    }
  }
  
  public byte[] getBytes(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getBytes(lastBuffer);
    }
  }

  public Date getDate(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getDate(lastBuffer);
    }
  }

  public double getDouble(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getDouble(lastBuffer);
    }
  }

  public float getFloat(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getFloat(lastBuffer);
    }
  }

  public int getInt(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getInt(lastBuffer);
    }
  }

  public long getLong(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getLong(lastBuffer);
    }
  }

  public Object getObject(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      ColumnValue column = results[0].columns[i - 1];

      // The type recorded by registerOutParameter picks the Java class: SMALLINT, TINYINT and
      // INTEGER all come back as Integer, and REAL comes back as Float while FLOAT comes back as
      // Double. A parameter whose type has no case throws -22082, with the numeric type code as
      // the message argument.
      switch (paramFlags[i - 1]) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return column.getString(lastBuffer);
      case Types.BIT:
        return new Boolean(column.getBoolean(lastBuffer));
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.TINYINT:
        return new Integer(column.getInt(lastBuffer));
      case Types.BIGINT:
        return new Long(column.getLong(lastBuffer));
      case Types.DECIMAL:
      case Types.NUMERIC:
        return column.getBigDecimal(lastBuffer);
      case Types.REAL:
        return new Float(column.getFloat(lastBuffer));
      case Types.FLOAT:
      case Types.DOUBLE:
        return new Double(column.getDouble(lastBuffer));
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return column.getBytes(lastBuffer);
      case Types.BLOB:
        // BLOB, CLOB and OTHER are the cases that also pass this statement to the column, so the
        // object the column builds can refer to the statement.
        return column.getBlob(this, lastBuffer);
      case Types.CLOB:
        return column.getClob(this, lastBuffer);
      case Types.DATE:
        return column.getDate(lastBuffer);
      case Types.TIME:
        return column.getTime(lastBuffer);
      case Types.TIMESTAMP:
        return column.getTimestamp(lastBuffer);
      case Types.OTHER:
        return column.getOther(this, lastBuffer);
      default:
        throw ErrorFactory.createExceptionWithArg(-22082,
                                                  String.valueOf(paramFlags[i - 1]));
      }
    }
  }

  public short getShort(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getShort(lastBuffer);
    }
  }

  public String getString(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getString(lastBuffer);
    }
  }

  public Time getTime(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getTime(lastBuffer);
    }
  }

  public Timestamp getTimestamp(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getTimestamp(lastBuffer);
    }
  }

  /**
   * paramFlags is indexed from zero, so registering parameter 1 writes paramFlags[0]. The SQL type
   * is narrowed to short.
   */
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    synchronized(connection) {
      ensureOpen();
      results[0].forParameter(parameterIndex);
      paramFlags[parameterIndex - 1] = (short)sqlType;
    }
  }

  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    synchronized(connection) {
      ensureOpen();
      results[0].forParameter(parameterIndex);
      // Scale is taken but not stored, so this overload behaves the same as the two-argument one.
      paramFlags[parameterIndex - 1] = (short)sqlType; // scale is ignored
    }
  }

  /**
   * wasNullFlag changes only through the constructors and setWasNull. Reading it under the
   * connection lock keeps it in step with the getters, which use the same lock.
   */
  public boolean wasNull() throws SQLException {
    synchronized(connection) {
      return wasNullFlag;
    }
  }


  public Array getArray(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getArray(lastBuffer);
    }
  }

  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
    synchronized(connection) {
      validateParameter(parameterIndex);

      return results[0].columns[parameterIndex - 1].getBigDecimal(lastBuffer);
    }
  }

  public java.sql.Blob getBlob(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);
  
      java.sql.Blob retval = results[0].columns[i - 1].getBlob(this, lastBuffer);
	  // After the LOB has been built, reusable is set to true only when the connection's
	  // lastAutoCommit is 'X'. In any other mode the flag keeps whatever value it had.
	  if(connection.lastAutoCommit == 'X')
		reusable = true;
      return retval;
    }
  }

  public java.sql.Clob getClob(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      java.sql.Clob retval = results[0].columns[i - 1].getClob(this, lastBuffer);
	  // Follows the same rule as getBlob: reusable becomes true only when lastAutoCommit is 'X'.
	  if(connection.lastAutoCommit == 'X')
		reusable = true;
      return retval;
    }
  }

  public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
    synchronized(connection) {
      validateParameter(parameterIndex);

      return results[0].columns[parameterIndex - 1].getDate(lastBuffer, cal);
    }
  }

  /**
   * The type map is passed to the column untouched, and paramFlags is not consulted. Unlike
   * getObject(int), the result here does not depend on the registered type.
   */
  public Object getObject(int parameterIndex, Map map) throws SQLException {
    synchronized(connection) {
      validateParameter(parameterIndex);

      return results[0].columns[parameterIndex - 1].getObject(this, lastBuffer, map);
    }
  }

  public Ref getRef(int i) throws SQLException {
    synchronized(connection) {
      validateParameter(i);

      return results[0].columns[i - 1].getRef(lastBuffer);
    }
  }

  public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
    synchronized(connection) {
      validateParameter(parameterIndex);

      return results[0].columns[parameterIndex - 1].getTime(lastBuffer, cal);
    }
  }

  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
    synchronized(connection) {
      validateParameter(parameterIndex);

      return results[0].columns[parameterIndex - 1].getTimestamp(lastBuffer, cal);
    }
  }

  /**
   * typeName is dropped, and the call goes to the two-argument overload.
   */
  public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
    registerOutParameter (paramIndex, sqlType);
  }

  public void addBatch() throws SQLException {
    synchronized(connection) {
      ensureOpen();
      // A batch row can be added only when results[0] reports state 3; in any other state the call
      // throws -22068 and addBatchRow is not reached.
      if(results[0].getState()!=3)
        throw ErrorFactory.createException(-22068);

      addBatchRow();
    }
  }

  // **********************************************************************************
  // **********************************************************************************
  // **                                                                              **
  // **                               Helper methods                                 **
  // **                                                                              **
  // **********************************************************************************
  // **********************************************************************************

  public void setWasNull(boolean n) {
    // This is the only place outside the constructors that writes the flag returned by wasNull.
    wasNullFlag = n;
  }

  /**
   * ensureOpen runs first, so a closed statement reports the closed error rather than the
   * missing-buffer error.
   */
  private void validateParameter(int parameterIndex) throws SQLException {
    ensureOpen();

    // lastBuffer is null until a row buffer exists, so reading a parameter at that point throws
    // -22070 instead of failing on a null buffer.
    if(lastBuffer==null)
      throw ErrorFactory.createException(-22070);

    // Each getter passes its index to forParameter here, before it indexes columns with i - 1.
    results[0].forParameter(parameterIndex);
  }
}
