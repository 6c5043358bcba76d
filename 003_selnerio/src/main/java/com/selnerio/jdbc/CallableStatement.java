/*
 * Gives read access to the output parameters of a called SQL statement. Every getter locks on the
 * connection and calls checkAccess, which requires an open statement, a fetched row in frow and a
 * valid parameter index. It then delegates to the Column at sndstm[0].inputs[pIndex - 1], which
 * decodes that column's bytes from frow. registerOutParameter stores a java.sql.Types code per
 * parameter, and getObject uses that code to pick the Java type it returns. Blob and Clob reads
 * can also mark the statement so that closing it waits until commit.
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

public final class CallableStatement extends PreparedStatement implements Accessor, java.sql.CallableStatement {

  /**
   * Value reported by wasNull; within this class only setWasNull assigns it.
   */
  private boolean lastGetWasNull = false;

  CallableStatement(Connection con, String sql) throws SQLException {
    super(con, sql);
    // Both constructors set the same object name id and pass this statement to sndstm[0] as its
    // accessor, so either construction path behaves the same.
    objectNameId = 208;
    sndstm[0].setAccessor(this);
  }

  CallableStatement(Connection con, String sql, int resultSetType, int concurrency) throws SQLException {
    super(con, sql, resultSetType, concurrency);
    objectNameId = 208;
    sndstm[0].setAccessor(this);
  }

  /**
   * Parameter indexes are 1-based and map to the 0-based inputs array, so pIndex 1 reads
   * inputs[0]. The scale is passed to the column together with the current row.
   */
  public BigDecimal getBigDecimal(int pIndex, int scale) throws SQLException {
    BigDecimal res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getBigDecimal(frow, scale);
    }
    return res;
  }

  public boolean getBoolean(int pIndex) throws SQLException {
    boolean res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getBoolean(frow);
    }
    return res;
  }

  public byte getByte(int pIndex) throws SQLException {
    byte res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getByte(frow);
    }
    return res;
  }

  public byte[] getBytes(int pIndex) throws SQLException {
    byte[] res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getBytes(frow);
    }
    return res;
  }

  public Date getDate(int pIndex) throws SQLException {
    Date d;
    synchronized (con) {
      checkAccess(pIndex);
      d = sndstm[0].inputs[pIndex - 1].getDate(frow);
    }
    return d;
  }

  public double getDouble(int pIndex) throws SQLException {
    double res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getDouble(frow);
    }
    return res;
  }

  public float getFloat(int pIndex) throws SQLException {
    float res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getFloat(frow);
    }
    return res;
  }

  public int getInt(int pIndex) throws SQLException {
    int res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getInt(frow);
    }
    return res;
  }

  public long getLong(int pIndex) throws SQLException {
    long res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getLong(frow);
    }
    return res;
  }

  /**
   * Picks the conversion from the type registered for this parameter, not from the column's own
   * type. SMALLINT, TINYINT and INTEGER all yield an Integer, and DOUBLE and FLOAT both yield a
   * Double.
   */
  public Object getObject(int pIndex) throws SQLException {
    Object res;
    synchronized (con) {
      checkAccess(pIndex);
      Column col = sndstm[0].inputs[pIndex - 1];
      switch (paramRegisterFlag[pIndex - 1]) {
        case Types.BIGINT:
          res = new Long(col.getLong(frow));
          break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
          res = col.getBytes(frow);
          break;
        case Types.BIT:
          res = new Boolean(col.getBoolean(frow));
          break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
          res = col.getString(frow);
          break;
        case Types.DATE:
          res = col.getDate(frow);
          break;
        case Types.DECIMAL:
        case Types.NUMERIC:
          res = col.getBigDecimal(frow);
          break;
        case Types.DOUBLE:
        case Types.FLOAT:
          res = new Double(col.getDouble(frow));
          break;
        case Types.INTEGER:
          res = new Integer(col.getInt(frow));
          break;
        case Types.REAL:
          res = new Float(col.getFloat(frow));
          break;
        case Types.SMALLINT:
          res = new Integer(col.getInt(frow));
          break;
        // OTHER, BLOB and CLOB pass this statement to the column as well as the row.
        case Types.OTHER:
          res = col.getObject(this, frow);
          break;
        case Types.TIME:
          res = col.getTime(frow);
          break;
        case Types.TIMESTAMP:
          res = col.getTimestamp(frow);
          break;
        case Types.TINYINT:
          res = new Integer(col.getInt(frow));
          break;
        case Types.BLOB:
          res = col.getBlob(this, frow);
          break;
        case Types.CLOB:
          res = col.getClob(this, frow);
          break;
        // Any registered code not listed above fails with -22082, and the exception text carries
        // the numeric type code.
        default:
          throw JDBC.newException(-22082, String.valueOf(paramRegisterFlag[pIndex - 1]));
      }
    }
    return res;
  }

  public short getShort(int pIndex) throws SQLException {
    short res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getShort(frow);
    }
    return res;
  }

  public String getString(int pIndex) throws SQLException {
    String res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getString(frow);
    }
    return res;
  }

  public Time getTime(int pIndex) throws SQLException {
    Time t;
    synchronized (con) {
      checkAccess(pIndex);
      t = sndstm[0].inputs[pIndex - 1].getTime(frow);
    }
    return t;
  }

  public Timestamp getTimestamp(int pIndex) throws SQLException {
    Timestamp res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getTimestamp(frow);
    }
    return res;
  }

  /**
   * Stores the type narrowed to a short, overwriting any earlier registration for the same index.
   * The index is checked before the array write.
   */
  public void registerOutParameter(int pIndex, int sqlType) throws SQLException {
    synchronized (con) {
      checkOpen();
      sndstm[0].checkParameterIndex(pIndex);
      paramRegisterFlag[pIndex - 1] = (short)sqlType;
    }
  }

  /**
   * Records only the type; the scale argument is not kept anywhere.
   */
  public void registerOutParameter(int pIndex, int sqlType, int scale) throws SQLException {
    synchronized (con) {
      checkOpen();
      sndstm[0].checkParameterIndex(pIndex);
      paramRegisterFlag[pIndex - 1] = (short)sqlType;
    }
  }

  /**
   * Reads the flag under the connection lock, the same lock the getters hold.
   */
  public boolean wasNull() throws SQLException {
    boolean res;
    synchronized (con) {
      res = lastGetWasNull;
    }
    return res;
  }

  public Array getArray(int i) throws SQLException {
    Array res;
    synchronized (con) {
      checkAccess(i);
      res = sndstm[0].inputs[i - 1].getArray(frow);
    }
    return res;
  }

  public BigDecimal getBigDecimal(int pIndex) throws SQLException {
    BigDecimal res;
    synchronized (con) {
      checkAccess(pIndex);
      res = sndstm[0].inputs[pIndex - 1].getBigDecimal(frow);
    }
    return res;
  }

  /**
   * Reads the Blob and, when con.dbAutoCommit equals 88, sets STMclose_pending_until_commit. The
   * return happens inside the lock, so the flag is set before another thread can use the
   * connection.
   */
  public java.sql.Blob getBlob(int i) throws SQLException {
    synchronized (con) {
      checkAccess(i);
      java.sql.Blob b = sndstm[0].inputs[i -1].getBlob(this, frow);
      // Defer closing the statement until commit.
      if (con.dbAutoCommit == 88) {
	STMclose_pending_until_commit = true;
      }
      return b;
    }
  }

  public java.sql.Clob getClob(int i) throws SQLException {
    synchronized (con) {
      checkAccess(i);
      java.sql.Clob c = sndstm[0].inputs[i - 1].getClob(this, frow);
      // Defer closing the statement until commit.
      if (con.dbAutoCommit == 88) {
	STMclose_pending_until_commit = true;
      }
      return c;
    }
  }

  public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
    Date res;
    synchronized (con) {
      checkAccess(parameterIndex);
      res = sndstm[0].inputs[parameterIndex - 1].getDate(frow, cal);
    }
    return res;
  }

  /**
   * The type map is handed to the column unchanged, together with this statement and the current
   * row.
   */
  public Object getObject(int i, Map map) throws SQLException {
    Object res;
    synchronized (con) {
      checkAccess(i);
      res = sndstm[0].inputs[i - 1].getObject(this, frow, map);
    }
    return res;
  }

  public Ref getRef(int i) throws SQLException {
    Ref res;
    synchronized (con) {
      checkAccess(i);
      res = sndstm[0].inputs[i - 1].getRef(frow);
    }
    return res;
  }

  public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
    Time t;
    synchronized (con) {
      checkAccess(parameterIndex);
      t = sndstm[0].inputs[parameterIndex - 1].getTime(frow, cal);
    }
    return t;
  }

  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
    Timestamp res;
    synchronized (con) {
      checkAccess(parameterIndex);
      res = sndstm[0].inputs[parameterIndex - 1].getTimestamp(frow, cal);
    }
    return res;
  }

  /**
   * The type name is ignored; only the index and type are registered.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
    registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * Batching is allowed only when sndstm[0].getSimplifiedSty() returns 3; any other value fails
   * with -22068 before anything is added to the batch.
   */
  public void addBatch() throws SQLException {
    synchronized (con) {
      checkOpen();
      if (sndstm[0].getSimplifiedSty() != 3) {
        throw JDBC.newException(-22068);
      }
      addBatchPrepared();
    }
  }

  /**
   * Public and unsynchronized; it is the only writer of lastGetWasNull.
   */
  public void setWasNull(boolean wasNull) {
    lastGetWasNull = wasNull;
  }

  /**
   * The checks run in this order: open statement, then a fetched row (-22070 when frow is null),
   * then the parameter index. All of them come before the array access in every getter.
   */
  private void checkAccess(int param) throws SQLException {
    checkOpen();
    if (frow == null) {
      throw JDBC.newException(-22070);
    }
    sndstm[0].checkParameterIndex(param);
  }

}
