/*
 * Exposes JDBC parameter metadata by reading the extra columns of a ResultSetMetaData object. Each
 * per-parameter method first passes the 1-based index to checkExtraColumnIndex on that object. It
 * then reads extraColumns[idx - 1], either directly or through the ResultSetMetaData helpers that
 * take the column array and the same 1-based index.
 */
package com.selnerio.jdbc;

public final class ParameterMetaData implements java.sql.ParameterMetaData {
  private ResultSetMetaData metaData;

  ParameterMetaData(ResultSetMetaData metaData) throws java.sql.SQLException {
    this.metaData = metaData;
  }


  @Override
  public final int getParameterCount() throws java.sql.SQLException {
    // The count comes from the extraColumnCount field rather than from the length of the
    // extraColumns array.
    return this.metaData.extraColumnCount;
  }


  @Override
  public final int isNullable(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);

    // The index check above must run before this line because the array is 0-based: parameter 1 is
    // extraColumns[0].
    ColumnMetaData column = this.metaData.extraColumns[idx - 1];

    // Only the two definite answers are produced, so columnNullableUnknown is never returned.
    return (column.isNullable() ? java.sql.ResultSetMetaData.columnNullable
                                : java.sql.ResultSetMetaData.columnNoNulls);
  }


  @Override
  public final boolean isSigned(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    return ResultSetMetaData.isSignedAt(this.metaData.extraColumns, idx);
  }


  @Override
  public final int getPrecision(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    return this.metaData.getPrecisionAt(this.metaData.extraColumns, idx);
  }


  @Override
  public final int getScale(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    return this.metaData.getScaleAt(this.metaData.extraColumns, idx);
  }


  @Override
  public final int getParameterType(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    return ResultSetMetaData.getTypeAt(this.metaData.extraColumns, idx);
  }


  @Override
  public final String getParameterTypeName(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    return this.metaData.extraColumns[idx - 1].getDomainName();
  }


  @Override
  public final String getParameterClassName(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    return ResultSetMetaData.getClassNameAt(this.metaData.extraColumns, idx);
  }


  @Override
  public final int getParameterMode(int idx) throws java.sql.SQLException {
    this.metaData.checkExtraColumnIndex(idx);
    ColumnMetaData column = this.metaData.extraColumns[idx - 1];
    // The tests run in this order, so a fixed-width column reports 1 even if it is also Unicode or
    // binary. A column that is neither fixed-width nor Unicode reports 2 only when it is binary,
    // and 0 otherwise.
    return (column.isFixedWidth() ? 1  // in
                                  : (column.isUnicode() ? 4  // out
                                                        : (column.isBinary()  ? 2  // in and out
                                                                              : 0))); // unknown
  }


  // JDBC 4.0 interface

  @Override
  public final boolean isWrapperFor(Class iface) throws java.sql.SQLException {
    // Both wrapper methods throw for every interface passed, including this class's own.
    throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
  }

  @Override
  public final Object unwrap(Class iface) throws java.sql.SQLException {
    throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
  }
}
