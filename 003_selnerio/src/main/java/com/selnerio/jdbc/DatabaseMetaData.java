package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
  * DatabaseMetaData implementation. This class contains all
  * relevant database metadata methods.
  */
public final class DatabaseMetaData implements java.sql.DatabaseMetaData {

 private Connection con;
 /**
  * Restricts rows of the versioned SELNERIO views to these INTERNAL_VERSION values. The trailing
  * space lets further SQL be appended directly after it.
  */
 private static final String internalVersion = 	"\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";

 // The name of the one-row table.
 private String onerowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";

 public DatabaseMetaData(Connection con) throws SQLException {
  this.con=con;
  // Servers below protocol version 30 expose the one-row table under a different name. It is used
  // to build empty result sets with typed columns.
  if (this.con.getProtocolVersion()<30 ) {
   onerowTable = "\"SYSTEM\".\"ONEROW\"";
  }
 }

 /**
   * Can all the procedures returned by getProcedures be called by the current user?
   */
 public boolean allProceduresAreCallable() throws SQLException {
  // True only when item 80 is exactly 1.
  return con.MimAcquireSIIA().getInt(80)==1; 
 }

 /** 
   * Can all the tables returned by getTable be SELECTed by the current user?
   */
 public boolean allTablesAreSelectable() throws SQLException {
  // True only when item 82 is exactly 1.
  return con.MimAcquireSIIA().getInt(82)==1;
 }

 /** 
   * Does a data definition statement within a transaction force the transaction to commit.
   */
 public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
  return con.MimAcquireSIIA().getInt(77)==3;
 }

 /** 
   * Is a data definition statement within a transaction ignored?
   */
 public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
  return con.MimAcquireSIIA().getInt(77)==4;
 }

 /** 
   * Does getMaxRowSize() include blobs?
   */
 public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
  return con.MimAcquireSIIA().getInt(102)==1;
 }

 /** 
  * Returns a ResultSet of columns uniquely specifying a row.
  */
 public java.sql.ResultSet getBestRowIdentifier(String catalog, //Dummy for catalog
  String schema,
  String table,
  int scope,
  boolean nullable //Dummy for nullable
 )
 throws SQLException
 {
  // scope is ignored, and rows are matched only on schema and exact table name.
  String wc = getWhereClause(new Object[][] { 
   {schema, "table_schem", "=", new Boolean(true)},
   {table, "table_name", "=", new Boolean(false)}
  });
  
  // internalVersion must follow "where" when no argument produced a filter, and "and" otherwise.
  wc += (wc.length() == 0 ? "where " : "and ") + internalVersion;
     
  return con.createStatement().executeQuery(
   "select " +  
   "\"SCOPE\", " +
   "\"COLUMN_NAME\", " +
   "\"DATA_TYPE\", " +
   "\"TYPE_NAME\", " +
   "\"COLUMN_SIZE\", " +
   "\"BUFFER_LENGTH\", " +
   "\"DECIMAL_DIGITS\", " +
   "\"PSEUDO_COLUMN\" " +
   "from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " +
  wc + "order by \"SCOPE\""
  );
 }

 /** 
  * The catalog separator.
  */
 public String getCatalogSeparator() throws SQLException { 
  return con.MimAcquireSIIA().getString(86); 
 }

 /** 
  * The database vendor's preferred term for "catalog".
  */
 public String getCatalogTerm() throws SQLException {
  return con.MimAcquireSIIA().getString(88);
 }

 /** 
  * An empty catalog result set.
  */
 public java.sql.ResultSet getCatalogs() throws SQLException {
  // "where 1 = 2" never matches, so this always returns zero rows. The cast gives the TABLE_CAT
  // column a VARCHAR(128) type in the result metadata.
  String sql = "select cast(null as varchar(128)) as \"TABLE_CAT\" from " + onerowTable +" where 1 = 2";
  return (ResultSet)con.createStatement().executeQuery(sql);
 }

 /** 
  * ResultSet of the access rights for the columns of a table.
  */
 public java.sql.ResultSet getColumnPrivileges(String catalog, //Dummy for catalog
  String schema,
  String table,
  String columnnamepattern
 )
 throws SQLException
 {
  // table_owner and table_name are matched exactly. Only the column name is used as a LIKE
  // pattern.
  Object[][] whereArray = new Object[][] { 
   {schema, "table_owner", "=", new Boolean(true)},
   {table, "table_name", "=", new Boolean(false)},
   {columnnamepattern, "column_name", "like", new Boolean(false)}
  };
                
  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", " +
   "\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
   "\"TABLE_NAME\", " +
   "\"COLUMN_NAME\", " +
   "\"GRANTOR\", " +
   "\"GRANTEE\", " +
   "\"PRIVILEGE\", " +
   "\"IS_GRANTABLE\" " +
   "from \"SELNERIO\".\"ODBC_COLUMNPRIVS\" " +
  getWhereClause(whereArray) + " order by \"COLUMN_NAME\", \"PRIVILEGE\""
  );
 }

 /** 
  * ResultSet of available columns.
  */
 public java.sql.ResultSet getColumns(String catalog, //Dummy for catalog
  String schemapattern,
  String tablenamepattern,
  String columnnamepattern
 )
 throws SQLException
 {
  // All three filters are LIKE patterns, and a null pattern drops that filter.
  Object[][] whereArray = new Object[][] { 
   {schemapattern, "table_schem", "like", new Boolean(true)},
   {tablenamepattern, "table_name", "like", new Boolean(false)},
   {columnnamepattern, "column_name", "like", new Boolean(false)}
  };
  java.sql.Statement stmt = con.createStatement();

  String retval,cdefcolumn;

  // Older protocols use a different source column, but both branches label the result
  // "COLUMN_DEF", so callers see the same column name.
  if (con.getProtocolVersion()<30 ) {
   cdefcolumn = "\"COLUMN_DEF\"";
  } else {
   cdefcolumn = "\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";
  }

  String wc = getWhereClause(whereArray);
  wc += (wc.length() == 0 ? "where " : "and ") + internalVersion;

  retval =
   "select \"TABLE_CAT\", \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\", " +
   "\"DATA_TYPE\", \"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", " +
   "\"DECIMAL_DIGITS\", \"NUM_PREC_RADIX\", \"NULLABLE\", " + 
   getRemarksColumnName() + ", " + cdefcolumn + ", \"SQL_DATA_TYPE\", " +
   "\"SQL_DATETIME_SUB\", \"CHAR_OCTET_LENGTH\", \"ORDINAL_POSITION\", " +
   "\"IS_NULLABLE\" from \"SELNERIO\".\"ODBC3_COLUMNS\" " + 
   wc + " order by \"TABLE_SCHEM\", \"TABLE_NAME\", \"ORDINAL_POSITION\"";

  try {
   return stmt.executeQuery(retval);
  } catch (SQLException e) {
   stmt.close();
   throw e;
  }
 }

 /** 
  * A ResultSet with the foreign keys in the given foreign table
  * that reference the primary key columns in the given primary table.
  */
 public java.sql.ResultSet getCrossReference(String primarycatalog, //Dummy for catalog
  String primaryschemapattern,
  String primarytablenamepattern,
  String foreigncatalog, //Dummy for catalog
  String foreignschemapattern,
  String foreigntablenamepattern
 )
 throws SQLException
 {
  // Error -22041 is raised only when both table names are null. Either one alone is enough to run
  // the query.
  if (primarytablenamepattern == null && foreigntablenamepattern == null) {
   throw JDBC.newException(-22041);
  }

  // Names are compared with "=", so the pattern-like arguments here are matched exactly, not with
  // LIKE.
  Object[][] whereArray = new Object[][] { 
   {primaryschemapattern, "pktable_owner", "=", new Boolean(true)},
   {primarytablenamepattern, "pktable_name", "=", new Boolean(false)},
   {foreignschemapattern, "fktable_owner", "=", new Boolean(true)},
   {foreigntablenamepattern, "fktable_name", "=", new Boolean(false)}
  };

  String sql = 
   "select " +
   "\"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", " +
   "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", " +
   "\"PKTABLE_NAME\", " +
   "\"PKCOLUMN_NAME\", " +
   "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", " +
   "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", " +
   "\"FKTABLE_NAME\", " +
   "\"FKCOLUMN_NAME\", " +
   "\"KEY_SEQ\", " +
   "\"UPDATE_RULE\", " +
   "\"DELETE_RULE\", " +
   "\"FK_NAME\", " +
   "\"PK_NAME\", " +
   "\"DEFERRABILITY\" " +
   "from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " + getWhereClause(whereArray) +
   "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\""; 
  
  return (ResultSet)con.createStatement().executeQuery(sql);

 }

 /** 
  * The name of the database.
  */
 public String getDatabaseProductName() throws SQLException {
  return con.MimAcquireSIIA().getString(153);
 }

 /** 
  * The version of the database.
  */
 public String getDatabaseProductVersion() throws SQLException {
  return con.MimAcquireSIIA().getString(94);
 }

 /** 
  * The default isolation level for this driver.
  */
 public int getDefaultTransactionIsolation() throws SQLException {
  return siiaToJdbc(con.MimAcquireSIIA().getInt(23));
 }

 /** 
  * The major version of the driver.
  */
 public int getDriverMajorVersion() {
  return 2;
 }

 /** 
  * The minor version of the driver.
  */
 public int getDriverMinorVersion() {
  return 11;
 }

 /** 
  * The name of the driver.
  */
 public String getDriverName() throws SQLException {
  return "selnerio";
 }

 /** 
  * The version number of the driver.
  */
 public String getDriverVersion() throws SQLException {
  return "2.111";
 }

 /** 
  * ResultSet of all the keys exported by a table.
  */
 public java.sql.ResultSet getExportedKeys(String catalog, //Dummy for catalog
 String schema,
 String table
 )
 throws SQLException
 {
  // A null table raises -22041. An empty schema is resolved by getWhereClause.
  if (table == null) {
   throw JDBC.newException(-22041);
  }
  Object[][] whereArray = new Object[][] { 
   {schema, "pktable_owner", "=", new Boolean(true)},
   {table, "pktable_name", "=", new Boolean(false)}
  };
  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "\"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", " +
   "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", " +
   "\"PKTABLE_NAME\", " +
   "\"PKCOLUMN_NAME\", " +
   "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", " +
   "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", " +
   "\"FKTABLE_NAME\", " +
   "\"FKCOLUMN_NAME\", " +
   "\"KEY_SEQ\", " +
   "\"UPDATE_RULE\", " +
   "\"DELETE_RULE\", " +
   "\"FK_NAME\", " +
   "\"PK_NAME\", " +
   "\"DEFERRABILITY\" " +
   "from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " + getWhereClause(whereArray) +
   "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\""
  );
 }

 /** 
  * Extra characters that can be used in unquoted identifier names.
  */
 public String getExtraNameCharacters() throws SQLException {
  return con.MimAcquireSIIA().getString(159);
 }

 /** 
  * The string used to quote SQL identifiers.
  */
 public String getIdentifierQuoteString() throws SQLException {
  return con.MimAcquireSIIA().getString(149);
 }

 /** 
  * A description of the primary key columns to which the foreign keys
  * in a table refer.
  */
 public java.sql.ResultSet getImportedKeys(String catalog, //Dummy for catalog
 String schema,
 String table
 )
 throws SQLException
 {
  // A null table raises -22041 before any SQL is built.
  if (table == null) {
   throw JDBC.newException(-22041);
  }
  Object[][] whereArray = new Object[][] { 
   {schema, "fktable_owner", "=", new Boolean(true)},
   {table, "fktable_name", "=", new Boolean(false)}
  };
  
  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "pktable_qualifier as pktable_cat, " +
   "pktable_owner as pktable_schem, " +
   "pktable_name, " +
   "pkcolumn_name, " +
   "fktable_qualifier as fktable_cat, " +
   "fktable_owner as fktable_schem, " +
   "fktable_name, " +
   "fkcolumn_name, " +
   "key_seq, " +
   "update_rule, " +
   "delete_rule, " +
   "fk_name, " +
   "pk_name, " +
   "deferrability " +
   "from selnerio.odbc_foreignkeys " + 
   getWhereClause(whereArray) +
  "order by pktable_cat, pktable_schem, pktable_name, key_seq");
 }

 /** 
  * Return the indices and statistics for a table.
  */
 public java.sql.ResultSet getIndexInfo(String catalog, //Dummy for catalog
 String schema,
 String table,
 boolean unique,
 boolean ignoredApproximate
 )
 throws SQLException
 {
  // scope and nullable play no part in getBestRowIdentifier, and here ignoredApproximate likewise
  // has no effect.
  String wc = getWhereClause(new Object[][] { 
   {schema, "table_owner", "=", new Boolean(true)},
   {table, "table_name", "=", new Boolean(false)}
  });
  
  String nonUnique = "";
  
  // With unique set, only unique entries are kept, including rows whose NON_UNIQUE is null. The
  // clause ends with a space so "order by" can follow.
  if (unique){
   nonUnique = (wc.length() == 0 ? "where " : "and ") + 
    "(non_unique = 0 or non_unique is null) ";
  }
  
  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", " +
   "\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
   "\"TABLE_NAME\", " +
   "\"NON_UNIQUE\", " +
   "\"INDEX_QUALIFIER\", " +
   "\"INDEX_NAME\", " +
   "\"TYPE\", " +
   "\"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", " +
   "\"COLUMN_NAME\", " +
   "\"COLLATION\" as \"ASC_OR_DESC\", " +
   "\"CARDINALITY\", " +
   "\"PAGES\", " +
   "\"FILTER_CONDITION\" " +
   "from \"SELNERIO\".\"ODBC_STATISTICS\" " +
   wc + nonUnique +
   "order by \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", \"ORDINAL_POSITION\"");
 }

 /** 
  * The maximum length of a binary literal in a SQL statement.
  */
 public int getMaxBinaryLiteralLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(37);
 }

 /** 
  * The maximum number of characters that can be used for a catalog name.
  */
 public int getMaxCatalogNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(38);
 }

 /** 
  * The maximum length of a single character literal in a SQL statement.
  */
 public int getMaxCharLiteralLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(39);
 }

 /** 
  * The maximum number of characters that can be used for a column name.
  */
 public int getMaxColumnNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(40);
 }

 /** 
  * The maximum number of columns that can be used in a GROUP BY clause.
  */
 public int getMaxColumnsInGroupBy() throws SQLException {
  return con.MimAcquireSIIA().getInt(41);
 }

 /** 
  * The maximum number of columns that can be used in an index.
  */
 public int getMaxColumnsInIndex() throws SQLException {
  return con.MimAcquireSIIA().getInt(42);
 }

 /** 
  * The maximum number of columns that can be used in an ORDER BY clause.
  */
 public int getMaxColumnsInOrderBy() throws SQLException {
  return con.MimAcquireSIIA().getInt(43);
 }

 /** 
  * The maximum number of columns that can be used in a SELECT list.
  */
 
 public int getMaxColumnsInSelect() throws SQLException {
  return con.MimAcquireSIIA().getInt(44);
 }

 /** 
  * The maximum number of columns that can be used in a table.
  */
 public int getMaxColumnsInTable() throws SQLException {
  return con.MimAcquireSIIA().getInt(45);
 }

 /** 
  * The maximum number of simultaneous connections.
  */
 public int getMaxConnections() throws SQLException {
  // In JDBC, 0 means no limit or an unknown limit.
  return 0;
 }

 /** 
  * The maximum number of characters that can be used for a cursor name.
  */
 public int getMaxCursorNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(46);
 }

 /** 
  * The maximum length of an index.
  */
 public int getMaxIndexLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(48);
 }

 /** 
  * Maximum length of a procedure name.
  */
 public int getMaxProcedureNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(50);
 }

 /** 
  * The maximum length of a row.
  */
 public int getMaxRowSize() throws SQLException {
  return con.MimAcquireSIIA().getInt(51);
 }

 /** 
  * The maximum number of characters that can be used for a schema name.
  */
 public int getMaxSchemaNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(52);
 }

 /** 
  * The maximum length of a SQL statement.
  */
 public int getMaxStatementLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(53);
 }

 /** 
  * The maximum number of simultaneous statements.
  */
 public int getMaxStatements() throws SQLException {
  // In JDBC, 0 means no limit or an unknown limit.
  return 0;
 }

 /** 
  * The maximum number of characters that can be used for a table name.
  */
 public int getMaxTableNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(54);
 }

 /** 
  * The maximum number of tables that can be used in a SELECT.
  */
 public int getMaxTablesInSelect() throws SQLException {
  return con.MimAcquireSIIA().getInt(55);
 }

 /** 
  * The maximum number of characters that can be used for a user name.
  */
 public int getMaxUserNameLength() throws SQLException {
  return con.MimAcquireSIIA().getInt(56);
 }

 // Builds a comma separated list of the names whose bit is set in num.
 private String makeFunctionString(int num, String[] strings) {
  String s = "";
  
  boolean notFirst = false;


  // The i < 32 bound ends the loop even for negative num, whose arithmetic shift would keep the
  // sign bits set.
  for (int i = 0, n = num; i < 32 && i < strings.length; n>>=1, i++) {
   if ((n&0x01) == 1) {
    if (notFirst)
     s += ",";

    s += strings[i];
    notFirst = true;
   }
  }

  return s;
 }

 /** 
  * Returns the list math functions the database supports.
  */
 public String getNumericFunctions() throws SQLException  {
  String[] selnerioCSV = new String[]{
   "ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP", "FLOOR", "LOG",
   "MOD",  "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS",
   "ROUND", "TRUNCATE"
   };

  return makeFunctionString(con.MimAcquireSIIA().getInt(59), selnerioCSV);
 }

 /** 
  * ResultSet of the primary keys
  */
 public java.sql.ResultSet getPrimaryKeys(String catalog, //Dummy for catalog
 String schema,
 String table
 )
 throws SQLException
 {
  // Schema and table are matched exactly, and a null for either drops that filter.
  Object[][] whereArray = new Object[][] { 
   {schema, "table_owner", "=", new Boolean(true)},
   {table, "table_name", "=", new Boolean(false)}
  };
  
  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", " +
   "\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
   "\"TABLE_NAME\", " +
   "\"COLUMN_NAME\", " +
   "\"KEY_SEQ\", " +
   "\"PK_NAME\" " +
   "from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" " +
   getWhereClause(whereArray) +
  "order by \"COLUMN_NAME\"");
 }

 /** 
  * A description of stored procedure parameters and result columns.
  */
 public java.sql.ResultSet getProcedureColumns(String catalog, //Dummy for catalog
  String schemapattern,
  String procedurenamepattern,
  String columnnamepattern
 )
 throws SQLException
 {
  // The same filter text is placed after both halves of the union, so parameters and result
  // columns are filtered alike. UNION removes duplicate rows across the two views, and the ORDER
  // BY applies to the combined result.
  String wc = getWhereClause(new Object[][] { {
    schemapattern,
    "procedure_schem",
    "like",
    new Boolean(true)
   }, {
    procedurenamepattern,
    "procedure_name",
    "like",
    new Boolean(false)
   }, {
    columnnamepattern,
    "column_name",
    "like",
    new Boolean(false)
   }
  });
  
  
  wc += (wc.length() == 0 ? "where " : "and ") + internalVersion;

  String retval =
   "select " +
   "\"PROCEDURE_CAT\", " +
   "\"PROCEDURE_SCHEM\", " +
   "\"PROCEDURE_NAME\", " +
   "\"COLUMN_NAME\", " +
   "\"COLUMN_TYPE\", " +
   "\"DATA_TYPE\", " +
   "\"TYPE_NAME\", " +
   "\"PRECISION\", " +
   "\"BUFFER_LENGTH\" as \"LENGTH\", " +
   "\"DECIMAL_DIGITS\" as \"SCALE\", " +
   "\"NUM_PREC_RADIX\" as \"RADIX\", " +
   "\"NULLABLE\", " +
   "\"REMARKS\" " +
   "from \"SELNERIO\".\"ODBC3_PROCRESCOLS\" " +
   wc +
   "union " +
   "select " +
    "\"PROCEDURE_CAT\", " +
    "\"PROCEDURE_SCHEM\", " +
    "\"PROCEDURE_NAME\", " +
    "\"COLUMN_NAME\", " +
    "\"COLUMN_TYPE\", " +
    "\"DATA_TYPE\", " +
    "\"TYPE_NAME\", " +
    "\"PRECISION\", " +
    "\"BUFFER_LENGTH\" as \"LENGTH\", " +
    "\"DECIMAL_DIGITS\" as \"SCALE\", " +
    "\"NUM_PREC_RADIX\" as \"RADIX\", " +
    "\"NULLABLE\", " +
    "\"REMARKS\" " +
    "from \"SELNERIO\".\"ODBC3_PROCPARAMS\" " +
  wc + "order by \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\"";
  
  return (ResultSet)con.createStatement().executeQuery(retval);
 }

 /** 
  * The database vendor's preferred term for "procedure".
  */
 public String getProcedureTerm() throws SQLException {
  return con.MimAcquireSIIA().getString(116);
 }

 /** 
  * ResultSet of the stored procedures available to the current user.
  */
 public java.sql.ResultSet getProcedures(String catalog, //Dummy for catalog
 String schemapattern,
 String procedurenamepattern
 )
 throws SQLException
 {
  Object[][] whereArray = new Object[][] { 
   {schemapattern, "procedure_schem", "like", new Boolean(true)},
   {procedurenamepattern, "procedure_name", "like", new Boolean(false)}
  };
  
  return con.createStatement().executeQuery(
   "select " +
   "\"PROCEDURE_CAT\", " +
   "\"PROCEDURE_SCHEM\", " +
   "\"PROCEDURE_NAME\", " +
   "\"NUM_INPUT_PARAMS\", " +
   "\"NUM_OUTPUT_PARAMS\", " +
   "\"NUM_RESULT_SETS\", " +
   getRemarksColumnName() + ", " +
   "\"PROCEDURE_TYPE\" " +
   "from \"SELNERIO\".\"ODBC3_PROCEDURES\" " +
   getWhereClause(whereArray) +
   "order by \"PROCEDURE_SCHEM\", " +
   "\"PROCEDURE_NAME\"");
 }

 /** 
  * A comma separated list of all of the SQL keywords that are
  * NOT also SQL92 keywords.
  */
 public String getSQLKeywords() throws SQLException {
  return con.MimAcquireSIIA().getString(161);
 }

 /** 
  * The database vendor's preferred term for "schema".
  */
 public String getSchemaTerm() throws SQLException {
  return con.MimAcquireSIIA().getString(114);
 }

 /** 
  * ResultSet of schemas.
  */
 public java.sql.ResultSet getSchemas()
  throws SQLException
 {   
  java.sql.Statement stmt = con.createStatement();
  String sql;
  String schemaCol = "\"TABLE_SCHEM\"";

  // Below protocol version 35, schema names are derived from object usage. Schema rows supply
  // their own name and other rows supply their owning schema. Rows with a null OBJECT_SCHEMA are
  // excluded, and distinct removes repeats.
  if (con.getProtocolVersion()<35 ) {
   sql = "select distinct "+
    "case when \"OBJECT_TYPE\" = 'SCHEMA' " +
    "then \"OBJECT_NAME\" else \"OBJECT_SCHEMA\" " +
    "end as "+schemaCol+" " +
    "from \"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\" " +
    "where \"OBJECT_SCHEMA\" is not null " +
    "order by "+schemaCol;
  } else {
   sql = "select distinct \"SCHEMA_NAME\" as "+schemaCol+" "+
    "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" " +
    "order by "+schemaCol;
  }

  return (ResultSet)stmt.executeQuery(sql);
 }

 /** 
  * The string used to escape the wildcard characters.
  */
 public String getSearchStringEscape() throws SQLException {
  return con.MimAcquireSIIA().getString(110);
 }

 /** 
  * The list of string functions built into the database.
  */
 public String getStringFunctions() throws SQLException {
  String[] selnerioCSV = new String[]{
   "CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE", "REPEAT", "REPLACE",
   "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", "LOCATE_2",
   "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH",
   "POSITION"
   };

  return makeFunctionString(con.MimAcquireSIIA().getInt(74), selnerioCSV);
 }

 /** 
  * The list of system functions built into the database.
  */
 public String getSystemFunctions() throws SQLException {
  String[] selnerioCSV = new String[]{"USER", "DATABASE", "IFNULL"};

  return makeFunctionString(con.MimAcquireSIIA().getInt(76), selnerioCSV);
 }

 /**
  * ResultSet of the access rights available for a table.
  */
 public java.sql.ResultSet getTablePrivileges(String catalog, //Dummy for catalog
 String schemapattern,
 String tablenamepattern
 )
 throws SQLException
 {
  Object[][] whereArray = new Object[][] { 
   {schemapattern, "table_owner", "like", new Boolean(true)},
   {tablenamepattern, "table_name", "like", new Boolean(false)}
  };

  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", " +
   "\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
   "\"TABLE_NAME\", " +
   "\"GRANTOR\", " +
   "\"GRANTEE\", " +
   "\"PRIVILEGE\", " +
   "\"IS_GRANTABLE\" " +
   "from \"SELNERIO\".\"ODBC_TABLEPRIVS\" " + 
   getWhereClause(whereArray) + "order by \"TABLE_SCHEM\", \"TABLE_NAME\", " +
  "\"PRIVILEGE\"");
 }

 /** 
  * A description of the table types supported by the database.
  */
 public java.sql.ResultSet getTableTypes() throws SQLException {
  // Lists every table type the server offers, with no filtering.
  return con.createStatement().executeQuery("select \"TABLE_TYPE\" from \"SELNERIO\"." +
   "\"ODBC_TABLE_TYPES\" order by \"TABLE_TYPE\"");
 }

 /** 
  * ResultSet of tables available in the database.
  */
 public java.sql.ResultSet getTables(String catalog, //Dummy for catalog
 String schemapattern,
 String tablenamepattern,
 String[] types 
 )
 throws SQLException
 {
  // Schema and table name are LIKE patterns. Each type in types is compared exactly after its
  // quotes are doubled.
  Object[][] barray = new Object[][] { 
   {schemapattern, "table_owner", "like", new Boolean(true)},
   {tablenamepattern, "table_name", "like", new Boolean(false)}
  };

  String sql="";

  sql = "select " +
   "\"TABLE_QUALIFIER\" as \"TABLE_CAT\"," +
   "\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
   "\"TABLE_NAME\"," +
   "\"TABLE_TYPE\", " +
   getRemarksColumnName() + " " +
   "from \"SELNERIO\".\"ODBC_TABLES\" ";

  String where = getWhereClause(barray);
  sql +=  where;
  // Null entries in types are skipped. If types is null, or holds only nulls, no type filter is
  // added. For example, {"TABLE", null, "VIEW"} appends "table_type in('TABLE','VIEW') ". The word
  // before it is "where " or "and ", depending on whether a schema or name filter came first.
  if (types != null) {
   boolean first = true;
   for (int i = 0; i < types.length; i++) {
    if (types[i] != null) {
     if (first) {
      sql += ((where.length() == 0)?"where ":"and ") +
       "table_type in('" + duplicateQuote(types[i]) + "'";
      first = false;
     } else {
      sql += ",'" + duplicateQuote(types[i]) + "'";
     }
    }
   }
   // The closing parenthesis is added only when at least one type opened the list.
   if(first==false) {       
    sql += ") ";
   }
  }
  sql += "order by table_type, table_schem, table_name";
    
  return (ResultSet)con.createStatement().executeQuery(sql);
 }

 /**
  * The list of time and date functions supported by the database.
  */
 public String getTimeDateFunctions() throws SQLException {
  String[] selnerioCSV = new String[]{
   "NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH", "QUARTER",
   "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD",
   "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", 
   "CURRENT_TIMESTAMP", "EXTRACT"
   };
  
  return makeFunctionString(con.MimAcquireSIIA().getInt(148), selnerioCSV);
 }

 /** 
  * ResultSet of the standard Selnerio SQL types.
  * [TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX,
  * CREATE_PARAMS, NULLABLE, CASE_SENSITIVE,
  * SEARCHABLE, UNSIGNED_ATTRIBUTE,
  * FIXED_PREC_SCALE, AUTO_INCREMENT,
  * LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE,
  * SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX] */
 public java.sql.ResultSet getTypeInfo() throws SQLException {
  // Columns are renamed to the labels listed above, and rows are limited by internalVersion.
  return (ResultSet)con.createStatement().executeQuery(
   "select " +
   "\"TYPE_NAME\", " +
   "\"DATA_TYPE\", " +
   "\"COLUMN_SIZE\" as \"PRECISION\", " +
   "\"LITERAL_PREFIX\", " +
   "\"LITERAL_SUFFIX\", " +
   "\"CREATE_PARAMS\", " +
   "\"NULLABLE\", " +
   "\"CASE_SENSITIVE\", " +
   "\"SEARCHABLE\", " +
   "\"UNSIGNED_ATTRIBUTE\", " +
   "\"FIXED_PREC_SCALE\", " +
   "\"AUTO_UNIQUE_VALUE\" as \"AUTO_INCREMENT\", " +
   "\"LOCAL_TYPE_NAME\", " +
   "\"MINIMUM_SCALE\", " +
   "\"MAXIMUM_SCALE\", " +
   "\"SQL_DATA_TYPE\", " +
   "\"SQL_DATETIME_SUB\", " +
   "\"NUM_PREC_RADIX\" " +
   "from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" " +
   "where " + internalVersion + 
   " order by \"DATA_TYPE\"");
 }

 /** 
  * The URL for this DBMS.
  */
 public String getURL() throws SQLException { 
  return con.getURL();
 }

 /** 
  * The user name as known to the database.
  */
 public String getUserName() throws SQLException {
  return con.getCurrentUser();
 }

 /** 
  * ResultSet of the columns that are automatically updated when any
  * value in a row is updated.
  */
 public java.sql.ResultSet getVersionColumns(String catalog, //Dummy for catalog
 String schema,
 String table
 )
 throws SQLException
 {
  // Always returns zero rows, with the same columns as getBestRowIdentifier. catalog, schema and
  // table are ignored.
  return con.createStatement().executeQuery("select " +
   "\"SCOPE\", " +
   "\"COLUMN_NAME\", " +
   "\"DATA_TYPE\", " +
   "\"TYPE_NAME\", " +
   "\"COLUMN_SIZE\", " +
   "\"BUFFER_LENGTH\", " +
   "\"DECIMAL_DIGITS\", " +
   "\"PSEUDO_COLUMN\" " +
   "from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " +
   "where 1 = 2");
 }

 /** 
  * Does a catalog appear at the start of a fully qualified table name.
  */
 public boolean isCatalogAtStart() throws SQLException {
  return con.MimAcquireSIIA().getInt(10)==1;   
 }

 /** 
  * Is the database in read-only mode.
  */
 public boolean isReadOnly() throws SQLException {
  return con.isReadOnly();
 }

 /** 
  * Null plus non-null is null?
  */
 public boolean nullPlusNonNullIsNull() throws SQLException {
  // The comparison is inverted: item 12 equal to 0 means the result is true.
  return con.MimAcquireSIIA().getInt(12) == 0;
 }

 /** 
  * Are NULL values sorted at the end regardless of sort order?
  */
 public boolean nullsAreSortedAtEnd() throws SQLException {
  // Item 58 is read as a single code. 0 is high, 1 is low, 2 is at start and 4 is at end. Any
  // other value, including 3, makes all four nullsAreSorted methods return false.
  return con.MimAcquireSIIA().getInt(58) == 4;
 }

 /** 
  * Are NULL values sorted at the start regardless of sort order?
  */
 public boolean nullsAreSortedAtStart() throws SQLException {
  return con.MimAcquireSIIA().getInt(58) == 2;
 }

 /** 
  * Are NULL values sorted high?
  */
 public boolean nullsAreSortedHigh() throws SQLException {
  return con.MimAcquireSIIA().getInt(58) == 0;
 }

 /** 
  * Are NULL values sorted low?
  */
 public boolean nullsAreSortedLow() throws SQLException {
  return con.MimAcquireSIIA().getInt(58) == 1;
 }

 /** 
  * Are unquoted identifiers stored in lower case.
  */
 public boolean storesLowerCaseIdentifiers() throws SQLException {
  return con.MimAcquireSIIA().getInt(155) == 2;
 }

 /** 
  * Are quoted identifiers stored in lower case.
  */
 public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
  return con.MimAcquireSIIA().getInt(61) == 2;
 }

 /** 
  * Are unquoted identifiers stored in mixed case.
  */
 public boolean storesMixedCaseIdentifiers() throws SQLException {
  // Item 155 codes for unquoted identifiers are 1 upper, 2 lower, and 3 or 4 mixed. Item 61 uses
  // the same codes for quoted identifiers.
  int siia = con.MimAcquireSIIA().getInt(155);
  return (siia == 4 || siia == 3);
 } 

 /** 
  * Are quoted identifiers stored in mixed case.
  */
 public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
  int siia = con.MimAcquireSIIA().getInt(61);
  return (siia == 4 || siia == 3);
 }

 /** 
  * Are unquoted identifiers stored in upper case.
  */
 public boolean storesUpperCaseIdentifiers() throws SQLException {
  return con.MimAcquireSIIA().getInt(155) == 1;
 }

 /** 
  * Are quoted identifiers stored in upper case.
  */
 public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
  return con.MimAcquireSIIA().getInt(61) == 1;
 }

 /** 
  * Does this database support the ANSI92 entry level SQL grammar.
  */
 public boolean supportsANSI92EntryLevelSQL() throws SQLException { 
  // Item 62 is a bit mask. Bit 1 is entry level, bit 4 is intermediate and bit 8 is full SQL, and
  // each is tested independently.
  return (con.MimAcquireSIIA().getInt(62) & 1) != 0;
 }

 /** 
  * Does this database support the ANSI92 full SQL grammar.
  */
 public boolean supportsANSI92FullSQL() throws SQLException {
  return (con.MimAcquireSIIA().getInt(62) & 8) != 0;
 }

 /** 
  * Does this database support the ANSI92 intermediate SQL grammar.
  */
 public boolean supportsANSI92IntermediateSQL() throws SQLException {
  return (con.MimAcquireSIIA().getInt(62) & 4) != 0;
 }

 /** 
  * Does the database support the SQL ALTER TABLE with
  * add column command?
  */
 public boolean supportsAlterTableWithAddColumn() throws SQLException {
  return (con.MimAcquireSIIA().getInt(6) & 32) != 0;
 }

 /** 
  * Does the database support the SQL ALTER TABLE with
  * drop column command?
  */
 public boolean supportsAlterTableWithDropColumn() throws SQLException {
  // 3072 is 1024 plus 2048, so either bit reports drop column as supported.
  return (con.MimAcquireSIIA().getInt(6) & 3072) != 0;
 }

 /** 
  * Does the database support catalog names in data
  * manipulation statements?
  */
 public boolean supportsCatalogsInDataManipulation() throws SQLException {
  // Item 11 bits for catalogs are 1 for data manipulation, 2 for procedure calls, 4 for table
  // definitions, 8 for index definitions and 16 for privilege definitions. Item 120 uses the same
  // layout for schemas.
  return (con.MimAcquireSIIA().getInt(11) & 1) != 0;
 }

 /** 
  * Can a catalog name be used in index definitions?
  */
 public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
  return (con.MimAcquireSIIA().getInt(11) & 8) != 0;
 }

 /** 
  * Can a catalog name be used in privilege definitions?
  */
 public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
  return (con.MimAcquireSIIA().getInt(11) & 16) != 0;
 }

 /** 
  * Can a catalog name be used in procedure calls?
  */
 public boolean supportsCatalogsInProcedureCalls() throws SQLException {
  return (con.MimAcquireSIIA().getInt(11) & 2) != 0;
 }

 /** 
  * Can a catalog name be used in table definitions?
  */
 public boolean supportsCatalogsInTableDefinitions() throws SQLException {
  return (con.MimAcquireSIIA().getInt(11) & 4) != 0;
 }

 /** 
  * Can columns be aliased?, i.e. "select col1 as alias2 from table1"
  */
 public boolean supportsColumnAliasing() throws SQLException {
  return (con.MimAcquireSIIA().getInt(92) & 1) != 0;
 }

 /** 
  * Are convert statements supported?
  */
 public boolean supportsConvert() throws SQLException {
  // Tests only bit 1 of item 130. The two-argument overload checks specific type pairs.
  return (con.MimAcquireSIIA().getInt(130) & 1) != 0;
 }

 // Maps a JDBC type to its bit in the SIIA conversion masks.
 private int mapTypeJdbcSIIA(int jdbcType) { 
  switch (jdbcType) {
    case Types.BIT                : return 4096;
    case Types.TINYINT            : return 8192;
    case Types.BIGINT             : return 16384;
    case Types.LONGVARBINARY      : return 262144;
    case Types.VARBINARY          : return 2048;
    case Types.BINARY             : return 1024;
    case Types.LONGVARCHAR        : return 512;
    case Types.CHAR               : return 1;
    case Types.NUMERIC            : return 2;
    case Types.DECIMAL            : return 4;
    case Types.INTEGER            : return 8;
    case Types.SMALLINT           : return 16;
    case Types.FLOAT              : return 32;
    case Types.REAL               : return 64;
    case Types.DOUBLE             : return 128;
    case Types.VARCHAR            : return 256;
    case Types.DATE               : return 32768;
    case Types.TIME               : return 65536;
    case Types.TIMESTAMP          : return 131072;

    default                       : return 0;
   }
 }

 // Maps a JDBC type to the SIIA item holding its conversion mask.
 private int mapTypeJdbcSIIA2(int jdbcType) {
  switch (jdbcType) {
    case Types.BIT                : return 121;
    case Types.TINYINT            : return 129;
    case Types.BIGINT             : return 138;
    case Types.LONGVARBINARY      : return 122;
    case Types.VARBINARY          : return 128;
    case Types.BINARY             : return 127;
    case Types.LONGVARCHAR        : return 123;
    case Types.CHAR               : return 146;
    case Types.NUMERIC            : return 143;
    case Types.DECIMAL            : return 139;
    case Types.INTEGER            : return 142;
    case Types.SMALLINT           : return 145;
    case Types.FLOAT              : return 141;
    case Types.REAL               : return 144;
    case Types.DOUBLE             : return 140;
    case Types.VARCHAR            : return 147;
    case Types.DATE               : return 135;
    case Types.TIME               : return 136;
    case Types.TIMESTAMP          : return 137;

    default                       : return 0;
   }
  }

 /**
  * Reports whether values of JDBC type fromType convert to toType. fromType selects an SIIA item
  * holding a mask, and toType selects one bit of that mask. Types.NULL, which is 0, is allowed on
  * either side. A fromType of 0 takes a mask with all 31 low bits set, which covers every bit
  * mapTypeJdbcSIIA returns, the highest being 262144. Any other unmapped type makes the answer
  * false.
  */
 public boolean supportsConvert(int fromType, int toType) throws SQLException  {
  boolean    isFromOK = false;
  boolean    isToOK = false;
  int        supportedCols = 0;

  // mapTypeJdbcSIIA2 returns 0 for unmapped types, so a positive item number is what marks
  // fromType as known.
  if ((fromType == 0) || (mapTypeJdbcSIIA2(fromType) > 0)) {
   isFromOK = true;
      if (fromType != 0) {
       supportedCols = con.MimAcquireSIIA().getInt(mapTypeJdbcSIIA2(fromType));
      } else {
       supportedCols = 2147483647;
      }
  }
  
  // For example, INTEGER to VARCHAR reads item 142 and tests bit 256. An unmapped toType yields
  // bit 0, so the test fails.
  if ((toType == 0) || ((supportedCols & mapTypeJdbcSIIA(toType)) != 0)) {
   isToOK=true;
  }
  isFromOK = isFromOK && isToOK;
  return isFromOK;
 }

 /** 
  * Does this database support the ODBC Core SQL level grammar?
  */
 public boolean supportsCoreSQLGrammar() throws SQLException {
  return true;
 }

  /** 
  * Are correlated sub-queries supported?
  */
 public boolean supportsCorrelatedSubqueries() throws SQLException {
  // Only bit 16 of item 75 is tested.
  return (con.MimAcquireSIIA().getInt(75) & 16) != 0;
 }

 /** 
  * Is data definition and data manipulation transactions are supported?
  */
 public boolean supportsDataDefinitionAndDataManipulationTransactions() throws
  SQLException 
 {
  // Item 77 is a single code. 1 means data manipulation only, 2 means both, 3 means DDL commits
  // and 4 means DDL is ignored. Each of the four methods tests one value.
  return con.MimAcquireSIIA().getInt(77)==2;
 }

 /** 
  * Are only data manipulation statements within a transaction supported?
  */
 public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
  return con.MimAcquireSIIA().getInt(77)==1;
 }

 /** 
  * Must table correlation names differ from the names of the tables?
  */
 public boolean supportsDifferentTableCorrelationNames() throws SQLException {
  return false;
 }

 /** 
  * If expressions in ORDER BY lists is supported.
  */
 public boolean supportsExpressionsInOrderBy() throws SQLException {
  return con.MimAcquireSIIA().getInt(96)==1;
 }

 /** 
  * Is the Extended SQL Grammar supported?
  */
 public boolean supportsExtendedSQLGrammar() throws SQLException {
  return true;
 }

 /** 
  * Are full nested outer joins supported?
  */
 public boolean supportsFullOuterJoins() throws SQLException {
  return (con.MimAcquireSIIA().getInt(60) & 4) != 0;
 }

 /** 
  * Is GROUP BY supported?
  */
 public boolean supportsGroupBy() throws SQLException {
  // Item 33 is a single code. Any nonzero value supports GROUP BY, 2 means beyond select and 3
  // means unrelated, so these answers are not nested.
  return con.MimAcquireSIIA().getInt(33) != 0;
 }

 /** 
  * Is GROUP BY allowed with columns not in SELECT included?
  */
 public boolean supportsGroupByBeyondSelect() throws SQLException {
  return con.MimAcquireSIIA().getInt(33) == 2;
 }

 /** 
  * Can GROUP BY use columns unrelated to the SELECT?
  */
 public boolean supportsGroupByUnrelated() throws SQLException {
  return con.MimAcquireSIIA().getInt(33) == 3;
 }

 /** 
  * Is the Integrity Enhancement Facility supported?
  */
 public boolean supportsIntegrityEnhancementFacility() throws SQLException {
  return true;
 }

 /** 
  * Is the LIKE escape clause supported?
  */
 public boolean supportsLikeEscapeClause() throws SQLException {
  return con.MimAcquireSIIA().getInt(100) != 0;
 }

 /** 
  * Is limited outer joins supported?
  */
 public boolean supportsLimitedOuterJoins() throws SQLException {
  // Limited and general outer joins both read item 60 as nonzero. Full outer joins need bit 4 of
  // it.
  return con.MimAcquireSIIA().getInt(60) != 0;
 }

 /** 
  * Is the minimum SQL grammar is supported?
  */
 public boolean supportsMinimumSQLGrammar() throws SQLException {
  return true;
 }
           
 /** 
  * Is the case of mixed case unquoted SQL identifiers significant?
  */
 public boolean supportsMixedCaseIdentifiers() throws SQLException {
  return false;
 }

 /** 
  * Is the case of mixed case quoted SQL identifiers significant?
  */
 public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
  return true;
 }

 /** 
  * Are multiple ResultSets from a single execute supported?
  */
 public boolean supportsMultipleResultSets() throws SQLException {
  return false;
 }

 /** 
  * Can multiple transactions open at once on a connection? 
  */
 public boolean supportsMultipleTransactions() throws SQLException {
  return true;
 }

 /** 
  * Are columns that can't contain NULL values supported?
  */
 public boolean supportsNonNullableColumns() throws SQLException {
  return true;
 }

 /** 
  * Can cursors remain open across commits?
  */
 public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
  return false;
 }

 /** 
  * Can cursors remain open across rollbacks?
  */
 public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
  return false;
 }

 /** 
  * Can statements remain open across commits?
  */
 public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
  return true;
 }

 /** 
  * Can statements remain open across rollbacks?
  */
 public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
  return true;
 }

 /** 
  * Is order by supported for columns not in select.
  */
 public boolean supportsOrderByUnrelated() throws SQLException {
  return con.MimAcquireSIIA().getInt(106) != 0;
 }

 /** 
  * Is outer Joins supported?
  */
 public boolean supportsOuterJoins() throws SQLException {
  return con.MimAcquireSIIA().getInt(60) != 0;
 }

 /** 
  * Is positioned DELETE supported?
  */
 public boolean supportsPositionedDelete() throws SQLException {
  return true;
 }

 /** 
  * Is positioned UPDATE supported?
  */
 public boolean supportsPositionedUpdate() throws SQLException {
  return true;
 }

 /** 
  * Are schema names supported in queries.
  */
 public boolean supportsSchemasInDataManipulation() throws SQLException {
  return (con.MimAcquireSIIA().getInt(120) & 1) != 0;
 }

 /** 
  * Can index definition use a schema name.
  */
 public boolean supportsSchemasInIndexDefinitions() throws SQLException {
  return (con.MimAcquireSIIA().getInt(120) & 8) != 0;
 }

 /** 
  * Can privilege definitions use a schema name.
  */
 public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
  return (con.MimAcquireSIIA().getInt(120) & 16) != 0;
 }

 /** 
  * Can procedure calls use a schema name.
  */
 public boolean supportsSchemasInProcedureCalls() throws SQLException {
  return (con.MimAcquireSIIA().getInt(120) & 2) != 0;
 }

 /** 
  * Can table definitions use a schema name.
  */
 public boolean supportsSchemasInTableDefinitions() throws SQLException {
  return (con.MimAcquireSIIA().getInt(120) & 4) != 0;
 }

 /** 
  * Is SELECT FOR UPDATE supported?
  */
 public boolean supportsSelectForUpdate() throws SQLException {
  return true;
 }

 /** 
  * Are stored procedure calls using the stored procedure escape supported?
  */
 public boolean supportsStoredProcedures() throws SQLException {
  return con.MimAcquireSIIA().getInt(108) == 1;
 }

 /** 
  * Are subqueries in comparison expressions supported?
  */
 public boolean supportsSubqueriesInComparisons() throws SQLException {
  return true;
 }

 /**
  * Are subqueries in exists expressions supported?
  */
 public boolean supportsSubqueriesInExists() throws SQLException {
  return true;
 }

 /** 
  * Are subqueries in 'in' statements supported?
  */
 public boolean supportsSubqueriesInIns() throws SQLException {
  return true;
 }

 /** 
  * Are subqueries in quantified expressions supported?
  */
 public boolean supportsSubqueriesInQuantifieds() throws SQLException {
  return true;
 }

 /** 
  * Are correlation names supported?
  */
 public boolean supportsTableCorrelationNames() throws SQLException {
  return true;
 }

 /** 
  * Is the given transaction isolation level supported?
  */
      
 public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
  // True only for a positive level whose bits are all set in the mask from item 78. For example,
  // with a mask of 10, level 8 gives true, level 4 gives false and level 0 gives false.
  return (level&con.MimAcquireSIIA().getInt(78))
   == level && level > 0;
 }

 /** 
  * Are transactions supported? If not, calls to commit() are a noop
  * and the isolation level is  TRANSACTION_NONE.
  */
 public boolean supportsTransactions() throws SQLException {
  return true;
 }

 /** 
  * Is SQL UNION supported?
  */
 public boolean supportsUnion() throws SQLException {
  return true;
 }

 /** 
  * Is SQL UNION ALL supported?
  */
 public boolean supportsUnionAll() throws SQLException {
  return true;
 }

 /** 
  * Does this database use a file for each table?
  */
 public boolean usesLocalFilePerTable() throws SQLException {
  return false;
 }

 /** 
  * Does this database store tables in a local file?
  */
 public boolean usesLocalFiles() throws SQLException {
  return false;
 }

 /**
  * Accepts the three ResultSet type constants and raises -22059 with the value for anything else.
  * The detection and visibility methods call it first, so an invalid type fails instead of
  * returning false.
  */
 private void testResultSetType(int type) throws SQLException {
  switch(type) {
   case java.sql.ResultSet.TYPE_FORWARD_ONLY :
   case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE :
   case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE :
    break;
   default :
    throw JDBC.newException(-22059, type);
  }
 }

 /** 
  * Can a ResultSet of the given type detect deletes?
  */
 public boolean deletesAreDetected(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /** 
  * The Connection to the server used by this class.
  */
 public java.sql.Connection getConnection() throws SQLException {
  // Returns the same connection this object was created with.
  return con;
 }

 /** 
  * A ResultSet with information about the UDTs in the database.
  */
 public java.sql.ResultSet getUDTs(String catalog, //Dummy for catalog
  String schemapattern,
  String typenamepattern,
  int[] types
 )
 throws SQLException
 {
  // Always returns an empty set with the UDT column layout. All arguments are ignored.
  String sql = "select " +
   "cast(null as varchar(128)) as \"TYPE_CAT\"," +
   "cast(null as varchar(128)) as \"TYPE_SCHEM\"," +
   "cast(null as varchar(128)) as \"TYPE_NAME\"," +
   "cast(null as varchar(128)) as \"CLASS_NAME\"," +
   "cast(null as varchar(128)) as \"DATA_TYPE\"," +
   "cast(null as varchar(128)) as \"REMARKS\" " +
   "from " + onerowTable +
   " where 1 = 2 " +
   "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
  
  return (ResultSet)con.createStatement().executeQuery(sql);
 }

 /**
  * Can a ResultSet of the given type detect inserts?
  */
 public boolean insertsAreDetected(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /** 
  * Are deletes made by others visible in a ResultSet of the given type?
  */
 public boolean othersDeletesAreVisible(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /** 
  * Are inserts made by others visible in a ResultSet of the given type?
  */
 public boolean othersInsertsAreVisible(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /** 
  * Are updates made by others visible in a ResultSet of the given type?
  */
 public boolean othersUpdatesAreVisible(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /** 
  * Are deletes made by the owner visible in a ResultSet of the given type?
  */
 public boolean ownDeletesAreVisible(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /**
  * Are inserts made by the owner visible in a ResultSet of the given type?
  */
 public boolean ownInsertsAreVisible(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /** 
  * Are updates made by the owner visible in a ResultSet of the given type?
  */
 public boolean ownUpdatesAreVisible(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 /**
  * Does Selnerio support the batch update concept?
  */
 public boolean supportsBatchUpdates() throws SQLException {
  return true;
 }

 /** 
  * Does Selnerio support the given concurrency type with the given
  * result set type?
  */
 public boolean supportsResultSetConcurrency(int type, int concurrency) throws
  SQLException {

  // Only the two known concurrency values are accepted, and anything else raises -22060. The
  // answer then depends only on the type, so TYPE_SCROLL_SENSITIVE gives false and an unknown type
  // raises -22059.
  switch(concurrency) {
   case java.sql.ResultSet.CONCUR_READ_ONLY :
   case java.sql.ResultSet.CONCUR_UPDATABLE :
    return supportsResultSetType(type);
   default :
    throw JDBC.newException(-22060, concurrency);
  }
 }

 /** 
  * Does Selnerio support a result set of the given type? 
  * Note: Selnerio does not support scroll sensitive
  */
 public boolean supportsResultSetType(int type) throws SQLException {
  // Scroll-sensitive is a valid type that is reported unsupported. Only values outside the three
  // constants raise -22059.
  switch(type) {
   case java.sql.ResultSet.TYPE_FORWARD_ONLY :
   case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE :
    return true;
   case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE :
    return false;
   default :
    throw JDBC.newException(-22059, type);
  }
 }

 /**
  * Validates type like the other detection methods. Updates are never reported as detected.
  */
 public boolean updatesAreDetected(int type) throws SQLException {
  testResultSetType(type);
  return false;
 }

 // Each entry is {value, column, operator, empty value means current user}.
 private String getWhereClause(Object wherearray[][]) {
  boolean first = true;
  String sql = "";
  for ( int i = 0, n = wherearray.length; i<n; i++) {
   if (wherearray[i][0] != null) {
    if (first) {
     sql += "where ";
     first = false;
    } else {
     sql += "and ";
    }
    sql += wherearray[i][1] + " ";
    if("".equals(wherearray[i][0]) && ((Boolean)wherearray[i][3]).booleanValue()) {
     sql += wherearray[i][2] + " user " ;
    } else {
     // Values are quoted as literals, so with "like" any % or _ in a pattern acts as a wildcard.
     // With "=" the match is exact.
     sql += wherearray[i][2] + " '" +
      duplicateQuote((String)wherearray[i][0]) + "' ";
    }
   }
  }
  return sql;
 }

 /**
  * Doubles every single quote so the value stays inside the SQL string literal it is pasted into.
  * After an insert the index steps past the added quote and the length grows by one, so each
  * original quote is doubled exactly once. For example, a'b becomes a''b and '' becomes ''''.
  */
 private String duplicateQuote(String quote) {
  StringBuffer sb = new StringBuffer(quote);
  int len = quote.length();
  for (int i = 0; i < len; i++) {
   if (sb.charAt(i) == '\'') {
    sb.insert(i++, '\'');
    len++;
   }
  }
  return sb.toString();
 }

 /**
  * Accepts only the four JDBC isolation constants, 1, 2, 4 and 8, and passes them through
  * unchanged. Any other value raises error -22036 carrying that value.
  */
 private int siiaToJdbc(int siiaType) throws SQLException {
  switch (siiaType) {
   case 1 : return 1;
   case 2 : return 2;
   case 4 : return 4;
   case 8 : return 8;
   default :
    throw JDBC.newException(-22036,siiaType);
  }
 }

 /**
  * As with COLUMN_DEF, the alias keeps the result label "REMARKS" across protocol versions.
  */
 private String getRemarksColumnName() {
  if (con.getProtocolVersion()<30 ) {
   return "\"REMARKS\"";
  } else {
   return "\"REMARKS_U\" as \"REMARKS\"";
  }
 }

}
