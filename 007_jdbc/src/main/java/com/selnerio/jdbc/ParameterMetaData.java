/*
 * Answers JDBC parameter queries from an existing ResultSetMetaData: each 1-based parameter number
 * is looked up first among its dataColumns and then among its columns, and the found ColumnBase
 * supplies nullability, precision, scale, type name, class name and mode.
 */
package com.selnerio.jdbc;

/**
 * This class is used to store information about parameters.
 */
final public class ParameterMetaData implements java.sql.ParameterMetaData {
  private ResultSetMetaData metaData;

  private ColumnBase getColumnInfo(int param) throws java.sql.SQLException {
    // Parameter numbers are 1-based and columnAt is 0-based, so parameter 1 is columnAt(0);
    // columns is tried only when dataColumns has no entry.
    ColumnBase c = metaData.dataColumns.columnAt(param - 1);
    if (c == null)
      c = metaData.columns.columnAt(param - 1);
    if (c == null)
      metaData.checkDataColumnIndex(param); // to throw an exception
    return c;
  }

  ParameterMetaData(ResultSetMetaData metaData) throws java.sql.SQLException {
    this.metaData = metaData;
  }

  public final int getParameterCount() throws java.sql.SQLException {
    // The count comes from dataColumnCount alone, not from columns.
    return metaData.dataColumnCount;
  }

  public final int isNullable(int param) throws java.sql.SQLException {
    if (getColumnInfo(param).isNullable())
      return java.sql.ParameterMetaData.parameterNullable;
    return java.sql.ParameterMetaData.parameterNoNulls;
  }

  public final boolean isSigned(int param) throws java.sql.SQLException {
    return getColumnInfo(param).isSearchable();
  }

  public final int getPrecision(int param) throws java.sql.SQLException {
    return ResultSetMetaData.precisionOf(getColumnInfo(param));
  }

  public final int getScale(int param) throws java.sql.SQLException {
    return ResultSetMetaData.scaleOf(getColumnInfo(param));
  }

  public final int getParameterType(int param) throws java.sql.SQLException {
    return getColumnInfo(param).getScale();
  }

  public final String getParameterTypeName(int param) throws java.sql.SQLException {
    return getColumnInfo(param).typeName();
  }

  public final String getParameterClassName(int param) throws java.sql.SQLException {
    return getColumnInfo(param).getClassName();
  }

  public final int getParameterMode(int param) throws java.sql.SQLException {
    // The checks run in order and the first match wins, so a column that is both simple and text
    // type reports parameterModeIn.
    ColumnBase ci = getColumnInfo(param);
    if (ci.isSimpleType())
      return java.sql.ParameterMetaData.parameterModeIn;
    if (ci.isTextType())
      return java.sql.ParameterMetaData.parameterModeOut;
    if (ci.isBlobType())
      return java.sql.ParameterMetaData.parameterModeInOut;

    return java.sql.ParameterMetaData.parameterModeUnknown;
  }
}
