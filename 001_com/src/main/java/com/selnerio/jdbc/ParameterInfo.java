/*
 * Holds a parameter name and its string values; the constructor sets neither.
 */
package com.selnerio.jdbc;

final class ParameterInfo
{
  String name;
  String [] values;
  
  ParameterInfo(ColumnValueCodec codec)
  {
  }
}
