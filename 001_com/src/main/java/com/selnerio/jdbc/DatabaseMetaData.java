package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Every public method is final, and the only instance state is the connection and the one-row
 * table name, so each call computes its answer again rather than reading a cached value.
 */
public final class DatabaseMetaData implements java.sql.DatabaseMetaData {

  /**
   * Package-private, so instances are created by code in this package around an existing
   * connection object. The server version is read once here, only to choose the one-row table:
   * version 25 gives SYSTEM.ONEROW, while version 30 or higher keeps the
   * INFORMATION_SCHEMA.EXT_ONEROW default.
   */
  DatabaseMetaData(Connection connection) throws SQLException {
    this.connection = connection;
    if (this.connection.getServerVersion() < 30) {
      // Field initializers run before the constructor body, so this assignment replaces the
      // default declared with the field further down rather than being overwritten by it.
      oneRowTable = "\"SYSTEM\".\"ONEROW\"";
    }
  }

  /**
   * Reads info code 80 from the connection handle, and only the value 1 counts as true; any other
   * value, including 0 or a negative number, gives false.
   */
  public final boolean allProceduresAreCallable() throws SQLException {
    // While the connection is busy the handle is not touched and a fixed answer comes back
    // instead. The same guard, each time with its own fallback value, opens most of the
    // handle-reading methods below, so callers can get a default answer that does not reflect the
    // server.
    if ( this.connection.isBusy() ) {
      return false;
    }
    int allowed = this.connection.getHandle().getInt(80);
    return (allowed == 1) ? true : false;
  }

  /**
   * Same pattern as allProceduresAreCallable, reading info code 82; only 1 means true.
   */
  public final boolean allTablesAreSelectable() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int allowed = this.connection.getHandle().getInt(82);
    return (allowed == 1) ? true : false;
  }

  /**
   * Info code 77 is shared by this method, dataDefinitionIgnoredInTransactions,
   * supportsDataDefinitionAndDataManipulationTransactions and
   * supportsDataManipulationTransactionsOnly. Each tests for a different single value (3, 4, 2 and
   * 1), so at most one of the four is true for a given reading.
   */
  public final boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int odef = this.connection.getHandle().getInt(77);
    return (odef == 3) ? true : false;
  }

  /**
   * True only when code 77 holds 4; see dataDefinitionCausesTransactionCommit for the other values
   * tested on the same code.
   */
  public final boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int odef = this.connection.getHandle().getInt(77);
    return (odef == 4) ? true : false;
  }

  /**
   * True only when info code 102 holds exactly 1.
   */
  public final boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int included = this.connection.getHandle().getInt(102);
    return (included == 1) ? true : false;
  }

  /**
   * Lists rows of ODBC3_SPECCOLUMNS for one table, ordered by SCOPE. A null schema or table drops
   * that condition. An empty schema compares table_schem with the current user, while an empty
   * table name is compared literally as ''.
   */
  public final java.sql.ResultSet getBestRowIdentifier(
                            String catalog,
                            String schema,
                            String table,
                            int    scope,
                            boolean nullable
                         ) throws SQLException {

    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {schema, "table_schem", "=",  Boolean.TRUE},
                                                            {table,  "table_name",  "=",  Boolean.FALSE} } );

                                                            // buildWhereClause returns either an empty string or
                                                            // text ending in a space, so this chooses the
                                                            // keyword that lets the version filter follow. With
                                                            // schema and table both null the query gets "where
                                                            // (", and otherwise it gets "and (".
                                                            WHERE_CLAUSE += (WHERE_CLAUSE.length() == 0 ? "where " : "and ");

    // Keeps rows whose INTERNAL_VERSION is 2, 3 or 6, rows with 5 unless DATA_TYPE is -1 or -4,
    // and rows with 1 unless TYPE_NAME is BOOLEAN. Rows with any other INTERNAL_VERSION are left
    // out. The same filter text recurs in getColumns, getProcedureColumns, getTypeInfo and
    // getAttributes, so a change here likely belongs there too.
    WHERE_CLAUSE +=   "("                                               +
                        "\"INTERNAL_VERSION\" in (2,3,6)"               +
                        " or "                                          +
                          "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4))" +
                        " or "                                          +
                          "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))" +
                      ") ";

    String QUERY = "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", " +
                   "\"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", " +
                   "\"PSEUDO_COLUMN\" from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " +
                  WHERE_CLAUSE + "order by \"SCOPE\"";
    java.sql.Statement local_statement = connection.createStatement();
    // Throws while the connection is busy. The number is a key for ErrorTextLoader: its text is
    // appended to "DatabaseMetaData." in the error, together with the text for key 261. Each query
    // method passes its own key, from 262 up to 282.
    checkAvailable(262);

    return local_statement.executeQuery(QUERY);
  }

  /**
   * A busy connection reports "." as the separator. Otherwise the string comes from info code 86.
   */
  public final String getCatalogSeparator() throws SQLException {
    if ( this.connection.isBusy() ) {
      return ".";
    }
    return this.connection.getHandle().readString(86);
  }

  /**
   * A busy connection gives an empty term. Otherwise the string comes from info code 88.
   */
  public final String getCatalogTerm() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }
    return this.connection.getHandle().readString(88);
  }

  /**
   * Returns a result with no rows and a single varchar(128) TABLE_CAT column. The one row of
   * oneRowTable fails "where 1 = 2", so only the column layout reaches the caller.
   */
  public final java.sql.ResultSet getCatalogs() throws SQLException {
    String QUERY = "select cast(null as varchar(128)) as \"TABLE_CAT\" from "+oneRowTable+" where 1 = 2";
    java.sql.Statement local_statement = connection.createStatement();
    checkAvailable(263);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Schema and table are matched with "=", so they are taken as exact names, while column uses
   * "like", so % and _ in it act as wildcards. An empty schema means the current user. Rows are
   * ordered by COLUMN_NAME and then PRIVILEGE.
   */
  public final java.sql.ResultSet getColumnPrivileges(
                            String catalog,
                            String schema,
                            String table,
                            String column
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schema, "table_owner", "=",    Boolean.TRUE},
                                                             {table,  "table_name",  "=",    Boolean.FALSE},
                                                             {column, "column_name", "like", Boolean.FALSE} } );
    String QUERY = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", "    +
                        "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "        +
                        "\"TABLE_NAME\", "                            +
                        "\"COLUMN_NAME\", "                           +
                        "\"GRANTOR\", "                               +
                        "\"GRANTEE\", "                               +
                        "\"PRIVILEGE\", "                             +
                        "\"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_COLUMNPRIVS\" " +
                  WHERE_CLAUSE                                              +
                   " order by \"COLUMN_NAME\", "                      +
                     "\"PRIVILEGE\"";
    java.sql.Statement local_statement = connection.createStatement();
    checkAvailable(264);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Lists columns from ODBC3_COLUMNS, aliased OC, with behaviour split at two server versions.
   * Below 30, REMARKS and COLUMN_DEF come from their plain columns instead of the _U ones. Below
   * 35, DATA_TYPE and SQL_DATA_TYPE are computed by a CASE over INFORMATION_SCHEMA.COLUMNS joined
   * as IC. From 35 on, both are read from OC directly. All three name arguments are "like"
   * patterns.
   */
  public final java.sql.ResultSet getColumns(
                            String catalog,
                            String schema,
                            String table,
                            String column
                         ) throws SQLException {
    // Table and column names carry the OC qualifier because the below-35 form joins IC, which also
    // has TABLE_NAME and COLUMN_NAME columns, as the join conditions further down show.
    String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schema, "table_schem",    "like", Boolean.TRUE},
                                                             {table,  "\"OC\".\"TABLE_NAME\"",  "like", Boolean.FALSE},
                                                             {column, "\"OC\".\"COLUMN_NAME\"", "like", Boolean.FALSE} } );

    java.sql.Statement local_statement = connection.createStatement();
    // Either way the result column is named COLUMN_DEF, so callers see the same column name on
    // every server version.
    String SELNERIO_COLUMN_DEF = (connection.getServerVersion() < 30) ? "\"OC\".\"COLUMN_DEF\"" :
      "\"OC\".\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";

    // From here on WHERE_CLAUSE is never empty. The below-35 join conditions appended after it
    // rely on that, because they begin with "and".
    WHERE_CLAUSE += (WHERE_CLAUSE.length() == 0 ? "where " : "and ");

    /*
      Maps the information schema data type name to a JDBC type code.
    */

    String SELNERIO_DATA_TYPE_CODE = "case \"IC\".\"DATA_TYPE\" " +
      "when 'CHARACTER' then 1"                   +
      " when 'NUMERIC' then 2"                    +
      " when 'DECIMAL' then 3"                    +
      " when 'INTEGER' then 4"                    +
      " when 'SMALLINT' then 5"                   +
      " when 'FLOAT' then 6"                      +
      " when 'Float' then 6"                      +
      " when 'REAL' then 7"                       +
      " when 'DOUBLE PRECISION' then 8"           +
      " when 'DATE' then 91"                      +
      " when 'TIME' then 92"                      +
      " when 'TIMESTAMP' then 93"                 +
      " when 'CHARACTER VARYING' then 12"         +
      " when 'BINARY LARGE OBJECT' then 2004"     +
      " when 'CHARACTER LARGE OBJECT' then 2005"  +
      " when 'BINARY' then -2"                    +
      " when 'BINARY VARYING' then -3"            +
      " when 'BIGINT' then -5"                    +
      " when 'Integer' then case "                +
      "when \"OC\".\"COLUMN_SIZE\"<5 then 5"      +
      " when \"OC\".\"COLUMN_SIZE\"<10 then 4"    +
      " else -5"                                  +
      " end" +
      " when 'NATIONAL CHARACTER' then -8"        +
      " when 'NATIONAL CHARACTER VARYING' then -9" +
      " when 'INTERVAL' then case \"IC\".\"INTERVAL_TYPE\" " +
      "when 'YEAR' then 101"                      +
      " when 'MONTH' then 102"                    +
      " when 'DAY' then 103"                      +
      " when 'HOUR' then 104"                     +
      " when 'MINUTE' then 105"                   +
      " when 'SECOND' then 106"                   +
      " when 'YEAR TO MONTH' then 107"            +
      " when 'DAY TO HOUR' then 108"              +
      " when 'DAY TO MINUTE' then 109"            +
      " when 'DAY TO SECOND' then 110"            +
      " when 'HOUR TO MINUTE' then 111"           +
      " when 'HOUR TO SECOND' then 112"           +
      " when 'MINUTE TO SECOND' then 113"         +
      " else " + 0 + " end"  +
      " else " + 0 +
      " end";

    /*
      Add a clause to filter away version specific features if we
      access a version of Selnerio that does not support them.
    */

    String SELNERIO_PLATFORM_SPECIFIC_FILTER =
      "(\"INTERNAL_VERSION\" in (2,3,6)"               +
        " or "                                          +
        "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4))" +
        " or "                                          +
        "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))" +
      ") ";

    // Below 35, the filter is passed through DriverUtil.replaceTypeExpression along with the
    // quoted DATA_TYPE name and the CASE mapping, matching the select list, which uses the mapping
    // in place of the OC column. From 35 on, the filter is used as written.
    if(connection.getServerVersion() < 35) {
      // The CASE text maps IC type names to JDBC codes. For example, "TIMESTAMP" gives 93 and
      // "BINARY VARYING" gives -3. "Integer" is split by OC.COLUMN_SIZE: size 3 gives 5, size 7
      // gives 4 and size 12 gives -5. INTERVAL maps to 101 through 113 by its INTERVAL_TYPE, and
      // any unlisted name or interval kind gives 0. Below 35 the filter's DATA_TYPE test is run
      // against this mapping rather than a stored column.
      SELNERIO_PLATFORM_SPECIFIC_FILTER =
        DriverUtil.replaceAll(SELNERIO_PLATFORM_SPECIFIC_FILTER, "\"DATA_TYPE\"", SELNERIO_DATA_TYPE_CODE);
    }

    // The filter follows the "where " or "and " chosen above and ends with a space, so the
    // below-35 join conditions can be appended straight after it.
    WHERE_CLAUSE += SELNERIO_PLATFORM_SPECIFIC_FILTER;

    // Below 35, the SQL_DATA_TYPE column folds the mapped code further: 91, 92 and 93 become 9,
    // 101 through 113 become 10, -9 becomes -1, and any other code passes through unchanged. For
    // example, a TIMESTAMP column gets DATA_TYPE 93 and SQL_DATA_TYPE 9. The four trailing SCOPE
    // and SOURCE columns are typed nulls, and rows are ordered by schema, table and ordinal
    // position.
    String QUERY = "select "  +
      "\"OC\".\"TABLE_CAT\","                                                   +
      "\"OC\".\"TABLE_SCHEM\","                                                 +
      "\"OC\".\"TABLE_NAME\","                                                  +
      "\"OC\".\"COLUMN_NAME\"" +
      ( connection.getServerVersion() >= 35 ?
        ",\"OC\".\"DATA_TYPE\""
        : "," + SELNERIO_DATA_TYPE_CODE
      )
      + ","                                                 +
      "\"OC\".\"TYPE_NAME\","                                                   +
      "\"OC\".\"COLUMN_SIZE\","                                                 +
      "\"OC\".\"BUFFER_LENGTH\","                                               +
      "\"OC\".\"DECIMAL_DIGITS\","                                              +
      "\"OC\".\"NUM_PREC_RADIX\","                                              +
      "\"OC\".\"NULLABLE\","                                                    +
      remarksColumn() + ","                                               +
      SELNERIO_COLUMN_DEF                                                          +
      ( connection.getServerVersion() >= 35 ?
        ",\"OC\".\"SQL_DATA_TYPE\""
        :  ",case "+ SELNERIO_DATA_TYPE_CODE +
        " when 91 then 9"                                 +
        " when 92 then 9"                                 +
        " when 93 then 9"                                 +
        " when 101 then 10"                               +
        " when 102 then 10"                               +
        " when 103 then 10"                               +
        " when 104 then 10"                               +
        " when 105 then 10"                               +
        " when 106 then 10"                               +
        " when 107 then 10"                               +
        " when 108 then 10"                               +
        " when 109 then 10"                               +
        " when 110 then 10"                               +
        " when 111 then 10"                               +
        " when 112 then 10"                               +
        " when 113 then 10"                               +
        " when -9 then -1"                                +
        " else "+SELNERIO_DATA_TYPE_CODE+" end"
      )
      + ","         +
      "\"OC\".\"SQL_DATETIME_SUB\","                                            +
      "\"OC\".\"CHAR_OCTET_LENGTH\","                                           +
      "\"OC\".\"ORDINAL_POSITION\","                                            +
      "\"OC\".\"IS_NULLABLE\","                                                 +
      "cast(null as varchar(128))as\"SCOPE_CATLOG\","                           +
      "cast(null as varchar(128))as\"SCOPE_SCHEMA\","                           +
      "cast(null as varchar(128))as\"SCOPE_TABLE\","                            +
      "cast(null as smallint)as\"SOURCE_DATA_TYPE\""                            +
      "from \"SELNERIO\".\"ODBC3_COLUMNS\" \"OC\" " +
      (connection.getServerVersion() < 35 ? ",\"INFORMATION_SCHEMA\".\"COLUMNS\" \"IC\"" : "") +
      WHERE_CLAUSE +
        (connection.getServerVersion() < 35 ?
         "and \"TABLE_CATALOG\"=\"OC\".\"TABLE_CAT\" and \"IC\".\"TABLE_SCHEMA\"=\"OC\".\"TABLE_SCHEM\" and " +
         "\"IC\".\"TABLE_NAME\"=\"OC\".\"TABLE_NAME\" and \"IC\".\"COLUMN_NAME\"=\"OC\".\"COLUMN_NAME\" " : ""
        ) +
        " order by "         +
            "\"OC\".\"TABLE_SCHEM\", "                                              +
            "\"OC\".\"TABLE_NAME\", "                                               +
            "\"OC\".\"ORDINAL_POSITION\"";

  // Unlike most methods, this check comes after all the SQL text is built, and the statement
  // already exists by then.
  checkAvailable(265);
  return local_statement.executeQuery(QUERY);
  }

  /**
   * If both p_table and f_table are null, -22041 is thrown before any SQL is built. Either one
   * alone may be null, and then only the other side's table, plus any schemas given, constrain
   * ODBC_FOREIGNKEYS. Rows are ordered by the foreign-key side and then KEY_SEQ.
   */
  public final java.sql.ResultSet getCrossReference(
          String p_catalog,
          String p_schema,
          String p_table,
          String f_catalog,
          String f_schema,
          String f_table
       ) throws SQLException {
    if (p_table == null && f_table == null) {
      throw DriverUtil.createException(-22041);
    }
    // Both schema rows carry the current-user flag, so an empty p_schema or f_schema compares that
    // owner with user instead of with ''.
    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {p_schema, "pktable_owner", "=", Boolean.TRUE},
                                                            {p_table,  "pktable_name",  "=", Boolean.FALSE},
                                                            {f_schema, "fktable_owner", "=", Boolean.TRUE},
                                                            {f_table,  "fktable_name",  "=", Boolean.FALSE} } );
    String QUERY = "select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", "      +
                          "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", "        +
                          "\"PKTABLE_NAME\", "                              +
                          "\"PKCOLUMN_NAME\", "                             +
                          "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", "      +
                          "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", "        +
                          "\"FKTABLE_NAME\", "                              +
                          "\"FKCOLUMN_NAME\", "                             +
                          "\"KEY_SEQ\", "                                   +
                          "\"UPDATE_RULE\", "                               +
                          "\"DELETE_RULE\", "                               +
                          "\"FK_NAME\", "                                   +
                          "\"PK_NAME\", "                                   +
                          "\"DEFERRABILITY\" "                              +
                          "from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " +
                        WHERE_CLAUSE +
                            "order by \"FKTABLE_CAT\", "   +
                                     "\"FKTABLE_SCHEM\", " +
                                     "\"FKTABLE_NAME\", "  +
                                     "\"KEY_SEQ\"";

    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(266);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Three product-type codes map to fixed names. For any other code the name is read from info
   * code 153, and this read has no busy check in front of it.
   */
  public final String getDatabaseProductName() throws SQLException {

    switch ( this.connection.getProductType() ) {
      case 80 :
        return "Selnerio SQL Engine";
      case 81 :
        return "Selnerio SQL Mobile";
      case 82 :
        return "Selnerio SQL Micro";
    }

    return this.connection.getHandle().readString(153);
  }

  /**
   * Builds a padded numeric form followed by the product name and the plain numbers. For example,
   * major 7, minor 6, patch 12 and sub-build 2 give "07.06.0012 <product name> 7.6.12b".
   */
  public final String getDatabaseProductVersion() throws SQLException {
    final StringBuffer buffer = new StringBuffer(20);

    final int majorVersion         = connection.getMajorVersion();
    final int minorVersion         = connection.getMinorVersion();
    final int serverVersionPatched = connection.getPatchVersion();
    final int serverRevision       = connection.getSubBuild();

    // Each component is written as fixed-width decimal digits, taking (value / 10^k) % 10 for each
    // position: two digits for major and minor, four for the patch. Higher digits are dropped, so
    // major 123 would print as "23".
    buffer.append((char)((int)'0' + (int)(majorVersion/10)%10));
    buffer.append((char)((int)'0' + majorVersion%10));
    buffer.append('.');
    buffer.append((char)((int)'0' + (int)(minorVersion/10)%10));
    buffer.append((char)((int)'0' + minorVersion%10));
    buffer.append('.');
    buffer.append((char)((int)'0' + (int)(serverVersionPatched/1000)%10));
    buffer.append((char)((int)'0' + (int)(serverVersionPatched/100)%10));
    buffer.append((char)((int)'0' + (int)(serverVersionPatched/10)%10));
    buffer.append((char)((int)'0' + serverVersionPatched%10));

    // After the padded form come the product name, from getDatabaseProductName, and the same three
    // numbers without padding.
    buffer.append(' ');
    buffer.append(getDatabaseProductName());
    buffer.append(' ');
    buffer.append(majorVersion);
    buffer.append('.');
    buffer.append(minorVersion);
    buffer.append('.');
    buffer.append(serverVersionPatched);

    // A positive sub-build becomes one trailing letter counted from 'a': 1 gives 'a' and 2 gives
    // 'b'. Zero adds nothing.
    if (serverRevision > 0) {
      buffer.append((char)((int)'a' - 1 + serverRevision));
    }
    return buffer.toString();
  }

  /**
   * Reads info code 23 and passes it through toTransactionIsolation. Only 1, 2, 4 or 8 are
   * accepted; any other stored value makes this call throw -22036 rather than return.
   */
  public final int getDefaultTransactionIsolation() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0/*java.sql.Connection.TRANSACTION_NONE*/;
    }
    return toTransactionIsolation(this.connection.getHandle().getInt(23));
  }

  // JDBC3.0
  public final int getDatabaseMajorVersion() throws SQLException {
    return this.connection.getMajorVersion();
  }

  // JDBC3.0
  public final int getDatabaseMinorVersion() throws SQLException {
    return this.connection.getMinorVersion();
  }

  // JDBC3.0
  public final int getJDBCMajorVersion() throws SQLException {
    return (3);
  }

  // JDBC3.0
  public final int getJDBCMinorVersion() throws SQLException {
    return (0);
  }

  public final int getDriverMajorVersion() {
    return (3);
  }

  public final int getDriverMinorVersion() {
    return (24);
  }

  public final String getDriverName() throws SQLException {
    return ("selnerio");
  }

  /**
   * Joins the two driver version numbers above with a dot and adds a trailing space, giving "3.24
   * ".
   */
  public final String getDriverVersion() throws SQLException {

    return (String.valueOf(getDriverMajorVersion())+"."+String.valueOf(getDriverMinorVersion()) + " ");
  }

  /**
   * A null table throws -22041 before any SQL is built. Schema and table are exact names on the
   * primary-key side, and rows are ordered by the foreign-key side and then KEY_SEQ.
   */
  public final java.sql.ResultSet getExportedKeys(
                            String catalog,
                            String schema,
                            String table
                         ) throws SQLException {
    if (table == null) {
      throw DriverUtil.createException(-22041);
    }
    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {schema, "pktable_owner", "=", Boolean.TRUE},
                                                            {table,  "pktable_name",  "=", Boolean.FALSE} } );
    String QUERY = "select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", "      +
                          "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", "        +
                          "\"PKTABLE_NAME\", "                              +
                          "\"PKCOLUMN_NAME\", "                             +
                          "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", "      +
                          "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", "        +
                          "\"FKTABLE_NAME\", "                              +
                          "\"FKCOLUMN_NAME\", "                             +
                          "\"KEY_SEQ\", "                                   +
                          "\"UPDATE_RULE\", "                               +
                          "\"DELETE_RULE\", "                               +
                          "\"FK_NAME\", "                                   +
                          "\"PK_NAME\", "                                   +
                          "\"DEFERRABILITY\" "                              +
                          "from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " +
                        WHERE_CLAUSE +
                            "order by \"FKTABLE_CAT\", "   +
                                     "\"FKTABLE_SCHEM\", " +
                                     "\"FKTABLE_NAME\", "  +
                                     "\"KEY_SEQ\"";

    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(267);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  public final String getExtraNameCharacters() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }
    return this.connection.getHandle().readString(159);
  }

  public final String getIdentifierQuoteString() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "\"";
    }
    return this.connection.getHandle().readString(149);
  }

  /**
   * Mirrors getExportedKeys: it filters on the foreign-key side (fktable_owner, fktable_name) and
   * orders by the primary-key side and KEY_SEQ. A null table throws -22041.
   */
  public final java.sql.ResultSet getImportedKeys(
                            String catalog,
                            String schema,
                            String table
                         ) throws SQLException {
    if (table == null)
      throw DriverUtil.createException(-22041);
    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {schema, "fktable_owner", "=", Boolean.TRUE},
                                                            {table,  "fktable_name",  "=", Boolean.FALSE} } );
    String QUERY = "select pktable_qualifier as pktable_cat, "  +
                          "pktable_owner as pktable_schem, "    +
                          "pktable_name, "                      +
                          "pkcolumn_name, "                     +
                          "fktable_qualifier as fktable_cat, "  +
                          "fktable_owner as fktable_schem, "    +
                          "fktable_name, "                      +
                          "fkcolumn_name, "                     +
                          "key_seq, "                           +
                          "update_rule, "                       +
                          "delete_rule, "                       +
                          "fk_name, "                           +
                          "pk_name, "                           +
                          "deferrability "                      +
                   "from selnerio.odbc_foreignkeys " +
                        WHERE_CLAUSE +
                     "order by pktable_cat, " +
                              "pktable_schem, " +
                              "pktable_name, " +
                              "key_seq";

    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(268);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Schema and table are exact names, and an empty schema means the current user. Rows are ordered
   * by NON_UNIQUE first, so unique indexes come ahead of non-unique ones.
   */
  public final java.sql.ResultSet getIndexInfo(
                            String  catalog,
                            String  schema,
                            String  table,
                            boolean unique,
                            boolean approximate
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {schema, "table_owner", "=", Boolean.TRUE},
                                                            {table,  "table_name",  "=", Boolean.FALSE} } );
    String UNIQUE_CLAUSE = "";
    if (unique) {
      // "length() == 0 == true" evaluates as (length() == 0) == true. With unique set and no
      // schema or table, the query gets "where (non_unique = 0 or non_unique is null) ", and
      // otherwise the clause starts with "and". Rows whose NON_UNIQUE is null are treated as
      // unique here.
      UNIQUE_CLAUSE = (WHERE_CLAUSE.length() == 0 == true ? "where " : "and ");
      UNIQUE_CLAUSE += "(non_unique = 0 or non_unique is null) ";
    }
    String QUERY = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", "      +
                          "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "        +
                          "\"TABLE_NAME\", "                            +
                          "\"NON_UNIQUE\", "                            +
                          "\"INDEX_QUALIFIER\", "                       +
                          "\"INDEX_NAME\", "                            +
                          "\"TYPE\", "                                  +
                          "\"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", "  +
                          "\"COLUMN_NAME\", "                           +
                          "\"COLLATION\" as \"ASC_OR_DESC\", "          +
                          "\"CARDINALITY\", "                           +
                          "\"PAGES\", "                                 +
                          "\"FILTER_CONDITION\" "                       +
                          "from \"SELNERIO\".\"ODBC_STATISTICS\" " +
                        WHERE_CLAUSE +
                        UNIQUE_CLAUSE +
                     "order by \"NON_UNIQUE\", "        +
                              "\"TYPE\", "               +
                              "\"INDEX_NAME\", "         +
                              "\"ORDINAL_POSITION\", "   +
                              "\"TABLE_SCHEM\", "        +
                              "\"TABLE_NAME\"";

    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(269);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Each getMax method from here reads one info code and passes the number on unchanged, returning
   * 0 while busy. getMaxStatementLength instead falls back to 128.
   */
  public final int getMaxBinaryLiteralLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(37);
  }

  public final int getMaxCatalogNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(38);
  }

  public final int getMaxCharLiteralLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(39);
  }

  public final int getMaxColumnNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(40);
  }

  public final int getMaxColumnsInGroupBy() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(41);
  }

  public final int getMaxColumnsInIndex() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(42);
  }

  public final int getMaxColumnsInOrderBy() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(43);
  }

  public final int getMaxColumnsInSelect() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(44);
  }

  public final int getMaxColumnsInTable() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(45);
  }

  /**
   * A fixed 0 with no handle read and no busy check; getMaxStatements below does the same.
   */
  public final int getMaxConnections() throws SQLException {
    return (0);
  }

  public final int getMaxCursorNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(46);
  }

  public final int getMaxIndexLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(48);
  }

  public final int getMaxProcedureNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(50);
  }

  public final int getMaxRowSize() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(51);
  }

  public final int getMaxSchemaNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(52);
  }

  /**
   * The busy fallback here is 128, not the 0 used by the other limits, so a busy connection
   * reports a nonzero statement length.
   */
  public final int getMaxStatementLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 128;
    }
    return this.connection.getHandle().getInt(53);
  }

  public final int getMaxStatements() throws SQLException {
    return (0);
  }

  public final int getMaxTableNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(54);
  }

  public final int getMaxTablesInSelect() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(55);
  }

  public final int getMaxUserNameLength() throws SQLException {
    if ( this.connection.isBusy() ) {
      return 0;
    }
    return this.connection.getHandle().getInt(56);
  }

  /**
   * Turns a bit set into a comma-separated list: name i is included when bit i of flags is set.
   * For example, flags 5 (binary 101) with {"USER", "DATABASE", "IFNULL"} gives "USER,IFNULL".
   * Zero flags, or an empty array, give "".
   */
  private static String joinFlaggedNames(int flags, String[] names) {
    int mask = flags;
    int count = 0;
    String result = "";

    int numNames  = names.length;
    // The loop stops after 32 steps because an int has 32 bits to shift out, or sooner when the
    // names run out, so set bits beyond the last name are ignored. count only decides whether a
    // comma is needed before the next name.
    for (int i=0; i < 32 && i < numNames; i++, mask>>=1) {
      if ((mask&0x1) == 1) {
        if(count > 0)
          result += (",");
        result += (names[i]);
        ++count;
      }
    }
    return result;
  } // joinFlaggedNames

  public final String getNumericFunctions() throws SQLException {

    if (this.connection.isBusy()) return "";

    // Index i is reported when bit i of info code 59 is set, so reordering or inserting entries in
    // this array changes which names are returned.
    final String[] numericFunctions = { "ABS", "ACOS", "ASIN", "ATAN", "ATAN2",
                                  "CEILING", "COS", "COT", "EXP", "FLOOR",
                                  "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN",
                                  "PI", "RAND", "DEGREES", "LOG10", "POWER",
                                  "RADIANS", "ROUND", "TRUNCATE" };

    return joinFlaggedNames(this.connection.getHandle().getInt(59), numericFunctions);
  } // getNumericFunctions

  /**
   * Schema and table are exact names, and an empty schema means the current user. Rows are ordered
   * by COLUMN_NAME, not by KEY_SEQ.
   */
  public final java.sql.ResultSet getPrimaryKeys(
                           String catalog,
                           String schema,
                           String table
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {schema, "table_owner", "=", Boolean.TRUE},
                                                            {table,  "table_name",  "=", Boolean.FALSE} } );
    String QUERY = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", "    +
                          "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "      +
                          "\"TABLE_NAME\", "                          +
                          "\"COLUMN_NAME\", "                         +
                          "\"KEY_SEQ\", "                             +
                          "\"PK_NAME\" "                              +
                          "from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" " +
                          WHERE_CLAUSE +
                            "order by \"COLUMN_NAME\"";

    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(270);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Combines result columns (ODBC3_PROCRESCOLS) and parameters (ODBC3_PROCPARAMS) in one UNION.
   * All three name arguments are "like" patterns, and an empty schema pattern means the current
   * user.
   */
  public final java.sql.ResultSet getProcedureColumns(
                            String catalog,
                            String schemaPattern,
                            String procedureNamePattern,
                            String columnNamePattern
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern,        "procedure_schem", "like", Boolean.TRUE},
                                                             {procedureNamePattern, "procedure_name",  "like", Boolean.FALSE},
                                                             {columnNamePattern,    "column_name",     "like", Boolean.FALSE} } );

    // As in getColumns, after this line WHERE_CLAUSE is never empty and ends with the keyword the
    // version filter needs.
    WHERE_CLAUSE += (WHERE_CLAUSE.length() == 0 ? "where " : "and ");

    /*
      Add a clause to filter away version specific features if we
      access a version of Selnerio that does not support them.
    */

    final String SELNERIO_PLATFORM_SPECIFIC_FILTER =
      "(\"INTERNAL_VERSION\" in (2,3,6)"               +
       " or "                                          +
       "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4))" +
       " or "                                          +
       "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))" +
       ") ";

    WHERE_CLAUSE += SELNERIO_PLATFORM_SPECIFIC_FILTER;

    // WHERE_CLAUSE is appended to both halves of the union, so the patterns and the version filter
    // apply to result columns and parameters alike. UNION drops rows identical in all thirteen
    // columns, and the final order by sorts the combined rows by schema and procedure name.
    String QUERY = "select \"PROCEDURE_CAT\", "                 +
                          "\"PROCEDURE_SCHEM\", "               +
                          "\"PROCEDURE_NAME\", "                +
                          "\"COLUMN_NAME\", "                   +
                          "\"COLUMN_TYPE\", "                   +
                          "\"DATA_TYPE\", "                     +
                          "\"TYPE_NAME\", "                     +
                          "\"PRECISION\", "                     +
                          "\"BUFFER_LENGTH\" as \"LENGTH\", "  +
                          "\"DECIMAL_DIGITS\" as \"SCALE\", "  +
                          "\"NUM_PREC_RADIX\" as \"RADIX\", "  +
                          "\"NULLABLE\", "                      +
                          "\"SELNERIO\".\"ODBC3_PROCRESCOLS\".\"REMARKS\" "   +
                        "from \"SELNERIO\".\"ODBC3_PROCRESCOLS\" " +
                        WHERE_CLAUSE +
                          "union "                              +
                          "select \"PROCEDURE_CAT\", "          +
                                  "\"PROCEDURE_SCHEM\", "       +
                                  "\"PROCEDURE_NAME\", "        +
                                  "\"COLUMN_NAME\", "           +
                                  "\"COLUMN_TYPE\", "           +
                                  "\"DATA_TYPE\", "             +
                                  "\"TYPE_NAME\", "             +
                                  "\"PRECISION\", "             +
                                  "\"BUFFER_LENGTH\" as \"LENGTH\", " +
                                  "\"DECIMAL_DIGITS\" as \"SCALE\", " +
                                  "\"NUM_PREC_RADIX\" as \"RADIX\", " +
                                  "\"NULLABLE\", "              +
                                  "\"SELNERIO\".\"ODBC3_PROCPARAMS\".\"REMARKS\" "    +
                             "from \"SELNERIO\".\"ODBC3_PROCPARAMS\" " +
                        WHERE_CLAUSE +
                             "order by \"PROCEDURE_SCHEM\", "  +
                                      "\"PROCEDURE_NAME\"";

    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(271);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * A busy connection gives an empty term. Otherwise the string comes from info code 116.
   */
  public final String getProcedureTerm() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }
    return this.connection.getHandle().readString(116);
  }

  /**
   * Both name arguments are "like" patterns. The REMARKS source switches at server version 30
   * through remarksColumn, and rows are ordered by schema and then procedure name.
   */
  public final java.sql.ResultSet getProcedures(
                            String catalog,
                            String schemaPattern,
                            String procedureNamePattern
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern,        "procedure_schem", "like", Boolean.TRUE},
                                                             {procedureNamePattern, "procedure_name",  "like", Boolean.FALSE} } );
    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(272);

    String QUERY = "select \"PROCEDURE_CAT\", "                 +
                          "\"PROCEDURE_SCHEM\", "               +
                          "\"PROCEDURE_NAME\", "                +
                          "\"NUM_INPUT_PARAMS\", "              +
                          "\"NUM_OUTPUT_PARAMS\", "             +
                          "\"NUM_RESULT_SETS\", "               +
                          remarksColumn() + ", "          +
                          "\"PROCEDURE_TYPE\" "                 +
                          "from \"SELNERIO\".\"ODBC3_PROCEDURES\" " +
                           WHERE_CLAUSE                         +
                          "order by \"PROCEDURE_SCHEM\","    +
                                   "\"PROCEDURE_NAME\"";

    return local_statement.executeQuery(QUERY);
  }

  /**
   * A busy connection gives an empty list. Otherwise the keyword string comes from info code 161.
   */
  public final String getSQLKeywords() throws SQLException {

    if ( this.connection.isBusy() ) {
      return "";
    }

    return this.connection.getHandle().readString(161);
  }

  public final String getSchemaTerm() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }
    return this.connection.getHandle().readString(114);
  }

  /**
   * Builds one of three schema queries by server version: below 35, from 35 to 39, and 40 or
   * higher. The resulting column is always named TABLE_SCHEM, and the rows are always sorted by
   * it.
   */
  public final java.sql.ResultSet getSchemas() throws SQLException {
    java.sql.Statement statement = this.connection.createStatement();

    // Older servers list SYSTEM separately when tables exist in that schema.
    String _select_Schemas;
    // Below 35, a SCHEMA object contributes its own OBJECT_NAME and any other object contributes
    // the schema it lives in. "distinct" then collapses the repeats, and rows with a null
    // OBJECT_SCHEMA are left out.
    if(connection.getServerVersion() < 35) {
      _select_Schemas = "select distinct "+
        "case when \"OBJECT_TYPE\" = 'SCHEMA' then \"OBJECT_NAME\" else \"OBJECT_SCHEMA\" end as \"TABLE_SCHEM\" " +
        "from \"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\" " +
        "where \"OBJECT_SCHEMA\" is not null"+
        " union select 'SYSTEM' from " + oneRowTable + " where exists (select * from \"INFORMATION_SCHEMA\".\"TABLES\" where \"TABLE_SCHEMA\"='SYSTEM')";
    }
    else if(connection.getServerVersion() < 40) {
      // From 35 to 39 the names come from EXT_SCHEMAS, still unioned with SYSTEM. From 40 on,
      // SYSTEM appears only if EXT_SCHEMAS itself lists it.
      _select_Schemas = "select distinct "+
        "\"SCHEMA_NAME\" as \"TABLE_SCHEM\" " +
        "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\""+
        " union select 'SYSTEM' from " + oneRowTable + " where exists (select * from \"INFORMATION_SCHEMA\".\"TABLES\" where \"TABLE_SCHEMA\"='SYSTEM')";
    }
    else
      _select_Schemas = "select distinct "+
        "\"SCHEMA_NAME\" as \"TABLE_SCHEM\" " +
        "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\"";

    // The order by follows the whole statement, so in the union forms it sorts the combined rows.
    // UNION also removes a second SYSTEM row if both halves produce one.
    _select_Schemas += " order by \"TABLE_SCHEM\"";

    checkAvailable(273);

    return (ResultSet)statement.executeQuery(_select_Schemas);
  }

  /**
   * A busy connection gives an empty string. Otherwise the escape string comes from info code 110.
   */
  public final String getSearchStringEscape() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }
    return this.connection.getHandle().readString(110);
  }

  public final String getStringFunctions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }

    // Bit i of info code 74 selects stringFunctions[i], so this array's order decides which names
    // are reported.
    final String[] stringFunctions = { "CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE",
                                       "LCASE", "REPEAT", "REPLACE", "RIGHT", "RTRIM",
                                       "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE",
                                       "LOCATE_2", "SOUNDEX", "SPACE" ,"BIT_LENGTH","CHAR_LENGTH",
                                       "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION"};

    return joinFlaggedNames(this.connection.getHandle().getInt(74), stringFunctions);
  }

  /**
   * Reads info code 76 as bit flags over the three names. For example, a value of 3 gives
   * "USER,DATABASE", and 0 gives "".
   */
  public final String getSystemFunctions() throws SQLException {
    if (this.connection.isBusy()) return "";

    final String[] systemFunctions = { "USER", "DATABASE", "IFNULL" };

    return joinFlaggedNames(this.connection.getHandle().getInt(76), systemFunctions);

  } // getSystemFunctions

  /**
   * Both name arguments are "like" patterns, and an empty schema pattern means the current user.
   * Rows are ordered by schema, table and privilege.
   */
  public final java.sql.ResultSet getTablePrivileges(
                            String catalog,
                            String schemaPattern,
                            String tableNamePattern
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object[][] { {schemaPattern,    "table_owner", "like", Boolean.TRUE},
                                                            {tableNamePattern, "table_name",  "like", Boolean.FALSE} } );
    java.sql.Statement local_statement = connection.createStatement();
    checkAvailable(274);

    String QUERY = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", "  +
                          "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "    +
                          "\"TABLE_NAME\", "                        +
                          "\"GRANTOR\", "                           +
                          "\"GRANTEE\", "                           +
                          "\"PRIVILEGE\", "                         +
                          "\"IS_GRANTABLE\" "                       +
                          "from \"SELNERIO\".\"ODBC_TABLEPRIVS\" " +
                           WHERE_CLAUSE +
                               "order by \"TABLE_SCHEM\", "   +
                              "\"TABLE_NAME\", "              +
                              "\"PRIVILEGE\"";

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Takes no arguments, so the query is fixed text listing ODBC_TABLE_TYPES in TABLE_TYPE order.
   */
  public final java.sql.ResultSet getTableTypes() throws SQLException {
    java.sql.Statement local_statement = this.connection.createStatement();
    checkAvailable(275);

    return local_statement.executeQuery("select \"TABLE_TYPE\" " +
                                        "from \"SELNERIO\".\"ODBC_TABLE_TYPES\" " +
                                        "order by \"TABLE_TYPE\"");
  }

  /**
   * Both name arguments are "like" patterns. Besides the plain table columns, the result has five
   * typed-null columns that the view does not supply.
   */
  public final java.sql.ResultSet getTables(
                            String catalog,
                            String schemaPattern,
                            String tableNamePattern,
                            String types[]
                         ) throws SQLException {
    String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern,    "table_owner", "like", Boolean.TRUE},
                                                             {tableNamePattern, "table_name",  "like", Boolean.FALSE} } );

    String QUERY = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\","    +
                          "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "     +
                          "\"TABLE_NAME\",\"TABLE_TYPE\", "          +
                          remarksColumn() + "," +
                          "cast(null as varchar(128)) as \"TYPE_CAT\" " +
                          ",cast(null as varchar(128)) as \"TYPE_SCHEM\" " +
                          ",cast(null as varchar(128)) as \"TYPE_NAME\" " +
                          ",cast(null as varchar(128)) as \"SELF_REFERENCING_COL_NAME\" " +
                          ",cast(null as varchar(128)) as \"REF_GENERATION\" " +
                         "from \"SELNERIO\".\"ODBC_TABLES\" " +
                         WHERE_CLAUSE;

    // Null entries in types are skipped, and the rest go into one IN list with their quotes
    // doubled. For example, {"TABLE", null, "VIEW"} with no name patterns adds "where table_type
    // in('TABLE','VIEW') ". A null array adds no type filter.
    if ( types != null ) {
      boolean firstTime = true;
      for ( int i = 0; i < types.length; i++ ) {
        if ( types[i] != null ) {
          if ( firstTime ) {
            firstTime = false;
            QUERY = QUERY +
                    (WHERE_CLAUSE.length() == 0 ? "where " : "and ") +
                    "table_type in('" + escapeQuotes(types[i]) + "'";
          } else {
            QUERY = QUERY + ",'" + escapeQuotes(types[i]) + "'";
          }
        }
      }
      // If firstTime is still true, every entry was null or the array was empty, so no IN list was
      // opened and none needs closing.
      if ( !firstTime ) {
        QUERY = QUERY + ") ";
      }
    }
    // Because WHERE_CLAUSE and the IN list both end with a space, or are absent, the order by can
    // be appended directly.
    QUERY = QUERY + "order by table_type, table_schem, table_name";
    java.sql.Statement local_statement = connection.createStatement();
    checkAvailable(276);

    return (ResultSet)local_statement.executeQuery(QUERY);
  }

  /**
   * Bit i of info code 148 selects timeDateFunctions[i]; a busy connection gives "".
   */
  public final String getTimeDateFunctions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return "";
    }
    final String[] timeDateFunctions = { "NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK",
                                   "DAYOFYEAR", "MONTH", "QUARTER", "WEEK",
                                   "YEAR", "CURTIME", "HOUR", "MINUTE",
                                   "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF",
                                   "DAYNAME", "MONTHNAME", "CURRENT_DATE",
                                   "CURRENT_TIME", "CURRENT_TIMESTAMP","EXTRACT" };

    return joinFlaggedNames(this.connection.getHandle().getInt(148), timeDateFunctions);
  }

  /**
   * Lists the types in ODBC3_GETTYPEINFO through the shared version filter, ordered by DATA_TYPE,
   * INTERNAL_TYPEORDER and TYPE_NAME. For servers below 40, literal prefix and suffix are computed
   * for interval codes; from 40 on they are read from the view.
   */
  public final java.sql.ResultSet getTypeInfo() throws SQLException {

    java.sql.Statement _statement = this.connection.createStatement();

    // Codes 101 through 113 and -92 through -80 get the prefix INTERVAL followed by an opening
    // quote. Inside the SQL literal, ''' stands for one quote character.
    final String selnerio_literal_prefix = "case when data_type>=101 and data_type<=113 or data_type>=-92 and data_type<=-80 then 'INTERVAL ''' else \"LITERAL_PREFIX\" end \"LITERAL_PREFIX\"";
    // Each interval code gets a closing quote plus its qualifier. For example, data_type 103 gets
    // suffix ' DAY(7), so a value 5 is written as INTERVAL '5' DAY(7). Codes not listed keep the
    // view's LITERAL_SUFFIX.
    final String selnerio_literal_suffix = "case " +
      "when data_type=-92 or data_type=113 then ''' MINUTE(10) TO SECOND(9)'" +
      "when data_type=-91 or data_type=112 then ''' HOUR(8) TO SECOND(9)'" +
      "when data_type=-90 or data_type=111 then ''' HOUR(8) TO MINUTE'" +
      "when data_type=-89 or data_type=110 then ''' DAY(7) TO SECOND(9)'" +
      "when data_type=-88 or data_type=109 then ''' DAY(7) TO MINUTE'" +
      "when data_type=-87 or data_type=108 then ''' DAY(7) TO HOUR'" +
      "when data_type=-82 or data_type=107 then ''' YEAR(7) TO MONTH'" +
      "when data_type=-86 or data_type=106 then ''' SECOND(12,9)'" +
      "when data_type=-85 or data_type=105 then ''' MINUTE(10)'" +
      "when data_type=-84 or data_type=104 then ''' HOUR(8)'" +
      "when data_type=-83 or data_type=103 then ''' DAY(7)'" +
      "when data_type=-81 or data_type=102 then ''' MONTH(7)'" +
      "when data_type=-80 or data_type=101 then ''' YEAR(7)'" +
      "else \"LITERAL_SUFFIX\" end \"LITERAL_SUFFIX\"";

    // Add a clause to filter away version specific features if we
    // access a version of Selnerio that does not support them.
    final String SELNERIO_PLATFORM_SPECIFIC_FILTER =
      "(\"INTERNAL_VERSION\" in (2,3,6)"               +
        " or "                                          +
         "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4))" +
        " or "                                          +
        "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))" +
        ") ";

    // The column is read as COLUMN_SIZE and returned under the name PRECISION, and
    // AUTO_UNIQUE_VALUE is returned as AUTO_INCREMENT. The where keyword is written here directly
    // because no caller pattern ever precedes the version filter.
    String QUERY = "select \"TYPE_NAME\", "                     +
                          "\"DATA_TYPE\", "                     +
                          "\"COLUMN_SIZE\" as \"PRECISION\", " +
                          (connection.getServerVersion() >= 40 ? "\"LITERAL_PREFIX\"" : selnerio_literal_prefix) + ", " +
                          (connection.getServerVersion() >= 40 ? "\"LITERAL_SUFFIX\"" : selnerio_literal_suffix) + ", " +
                          "\"CREATE_PARAMS\", "                 +
                          "\"NULLABLE\", "                      +
                          "\"CASE_SENSITIVE\", "                +
                          "\"SEARCHABLE\", "                    +
                          "\"UNSIGNED_ATTRIBUTE\", "            +
                          "\"FIXED_PREC_SCALE\", "              +
                          "\"AUTO_UNIQUE_VALUE\" as \"AUTO_INCREMENT\", "+
                          "\"LOCAL_TYPE_NAME\", "               +
                          "\"MINIMUM_SCALE\", "                 +
                          "\"MAXIMUM_SCALE\", "                 +
                          "\"SQL_DATA_TYPE\", "                 +
                          "\"SQL_DATETIME_SUB\", "              +
                          "\"NUM_PREC_RADIX\", "                +
                          "\"INTERNAL_TYPEORDER\" "             +
                   "from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" "  +
                   "where " +
                   // Filter away version specific data types
                   SELNERIO_PLATFORM_SPECIFIC_FILTER +
                   " order by \"DATA_TYPE\",\"INTERNAL_TYPEORDER\",\"TYPE_NAME\"";
    checkAvailable(277);

    return (ResultSet)_statement.executeQuery(QUERY);
  }

  public final String getURL() throws SQLException {
    return connection.getSessionId();
  }

  public final String getUserName() throws SQLException {
    return connection.getRmName();
  }

  /**
   * No row ever passes "where 1 = 2", so only the ODBC3_SPECCOLUMNS column layout is returned,
   * whatever table is named.
   */
  public final java.sql.ResultSet getVersionColumns(
                           String catalog,
                           String schema,
                           String table
                         ) throws SQLException {

    final String UNKNOWN_TABLE =
      "select \"SCOPE\", \"COLUMN_NAME\", "               +
                    "\"DATA_TYPE\", \"TYPE_NAME\", " +
                    "\"COLUMN_SIZE\", \"BUFFER_LENGTH\", "         +
                    "\"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" "   +
      "from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " +
      "where 1 = 2";
    java.sql.Statement local_stmt = connection.createStatement();
    checkAvailable(278);

    return local_stmt.executeQuery(UNKNOWN_TABLE);
  }

  /**
   * Busy falls back to true. Otherwise it is true only when info code 10 holds 1.
   */
  public final boolean isCatalogAtStart() throws SQLException {
    if ( this.connection.isBusy() ) {
      return true;
    }

    int catalogAtStart = connection.getHandle().getInt(10);

    return (catalogAtStart == 1) ? true : false;
  }

  public final boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  /**
   * Always throws -22000 with the text "positioned Blob updates", so callers never receive a
   * boolean from this method.
   */
  public final boolean locatorsUpdateCopy() throws SQLException {

    throw DriverUtil.createExceptionWithArg(-22000, "positioned Blob updates");

  }

  /**
   * The test is inverted compared with most methods: a value of 0 at info code 12 means true, and
   * any other value means false.
   */
  public final boolean nullPlusNonNullIsNull() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int nullableOp = connection.getHandle().getInt(12);

    return (nullableOp == 0) ? true : false;
  }

  /**
   * Info code 58 is read by all four nullsAreSorted methods, each testing one value: 4 for at end,
   * 2 for at start, 0 for high and 1 for low. At most one of them is true, although while busy
   * this one alone answers true.
   */
  public final boolean nullsAreSortedAtEnd() throws SQLException {
    if ( this.connection.isBusy() ) {
      return true;
    }
    int nullsSorting = connection.getHandle().getInt(58);

    return (nullsSorting == 4) ? true : false;
  }

  public final boolean nullsAreSortedAtStart() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int nullsSorting = connection.getHandle().getInt(58);

    return (nullsSorting == 2) ? true : false;
  }

  public final boolean nullsAreSortedHigh() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int nullsSorting = connection.getHandle().getInt(58);

    return (nullsSorting == 0) ? true : false;
  }

  public final boolean nullsAreSortedLow() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int nullsSorting = connection.getHandle().getInt(58);

    return (nullsSorting == 1) ? true : false;
  }

  /**
   * The unquoted variants read info code 155 and the Quoted variants read 61. Both are read the
   * same way: 1 means upper case, 2 lower case, and 3 or 4 mixed case.
   */
  public final boolean storesLowerCaseIdentifiers() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int storesSupport = connection.getHandle().getInt(155);

    return (storesSupport == 2) ? true : false;
  }

  public final boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int storesSupport = connection.getHandle().getInt(61);

    return (storesSupport == 2) ? true : false;
  }

  public final boolean storesMixedCaseIdentifiers() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int storesSupport = connection.getHandle().getInt(155);

    return (storesSupport == 4 || storesSupport == 3) ? true : false;
  }

  public final boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int storesSupport = connection.getHandle().getInt(61);

    return (storesSupport == 4 || storesSupport == 3) ? true : false;
  }

  public final boolean storesUpperCaseIdentifiers() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int storesSupport = connection.getHandle().getInt(155);

    return (storesSupport == 1) ? true : false;
  }

  public final boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int storesSupport = connection.getHandle().getInt(61);

    return (storesSupport == 1) ? true : false;
  }

  /**
   * Info code 62 is a bit set: bit 1 is tested here, bit 4 by the intermediate check and bit 8 by
   * the full check. For example, a value of 5 makes entry and intermediate true and full false.
   */
  public final boolean supportsANSI92EntryLevelSQL() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int sql92Support = connection.getHandle().getInt(62);

    return (sql92Support & 1) == 0 ? false : true;
  }

  public final boolean supportsANSI92FullSQL() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int sql92Support = connection.getHandle().getInt(62);

    return (sql92Support & 8) == 0 ? false : true;
  }

  public final boolean supportsANSI92IntermediateSQL() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int sql92Support = connection.getHandle().getInt(62);

    return (sql92Support & 4) == 0 ? false : true;
  }

  /**
   * Bit 32 of info code 6 marks add-column support.
   */
  public final boolean supportsAlterTableWithAddColumn() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int alterTableSupport = this.connection.getHandle().getInt(6);

    return (alterTableSupport & 32) == 0 ? false : true;
  }

  public final boolean supportsAlterTableWithDropColumn() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int alterTableSupport = this.connection.getHandle().getInt(6);

    // 3072 is 1024 + 2048, so either of those two bits of info code 6 makes this true.
    return (alterTableSupport & 3072) == 0 ? false : true;
  }

  /**
   * Info code 11 is a bit set shared by the five catalog methods: 1 for data manipulation, 2 for
   * procedure calls, 4 for table definitions, 8 for index definitions and 16 for privilege
   * definitions.
   */
  public final boolean supportsCatalogsInDataManipulation() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int catalogSupport = this.connection.getHandle().getInt(11);

    return (catalogSupport & 1) == 0 ? false : true;
  }

  public final boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int catalogSupport = this.connection.getHandle().getInt(11);

    return (catalogSupport & 8) == 0 ? false : true;
  }

  public final boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int catalogSupport = this.connection.getHandle().getInt(11);

    return (catalogSupport & 16) == 0 ? false : true;
  }

  public final boolean supportsCatalogsInProcedureCalls() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int catalogSupport = this.connection.getHandle().getInt(11);

    return (catalogSupport & 2) == 0 ? false : true;
  }

  public final boolean supportsCatalogsInTableDefinitions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int catalogSupport = this.connection.getHandle().getInt(11);

    return (catalogSupport & 4) == 0 ? false : true;
  }

  /**
   * True when bit 1 of info code 92 is set.
   */
  public final boolean supportsColumnAliasing() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int aliasing = this.connection.getHandle().getInt(92);

    return (aliasing & 1) == 0 ? false : true;
  }

  /**
   * True when bit 1 of info code 130 is set. The two-argument form below answers for a specific
   * pair of types instead.
   */
  public final boolean supportsConvert() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int result = this.connection.getHandle().getInt(130);

    return (result & 1) == 0 ? false : true;
  }

  // Bit that marks a JDBC type as a conversion target in the server's conversion info
  private static int sqlTypeToMask(int fromType) {
    // Each listed JDBC type owns one bit, and an unlisted type gives 0. A 0 mask can never match,
    // so supportsConvert reports no conversion to an unlisted target unless toType is 0.
    switch(fromType) {
    case Types.BIT         : return 0x1000;
    case Types.TINYINT     : return 0x2000;
    case Types.BIGINT      : return 0x4000;
    case Types.LONGVARBINARY : return 0x40000;
    case Types.VARBINARY   : return 0x800;
    case Types.BINARY      : return 0x400;
    case Types.LONGVARCHAR : return 0x200;
    case Types.CHAR        : return 0x1;
    case Types.NUMERIC     : return 0x2;
    case Types.DECIMAL     : return 0x4;
    case Types.INTEGER     : return 0x8;
    case Types.SMALLINT    : return 0x10;
    case Types.FLOAT       : return 0x20;
    case Types.REAL        : return 0x40;
    case Types.DOUBLE      : return 0x80;
    case Types.VARCHAR     : return 0x100;
    case Types.DATE        : return 0x8000;
    case Types.TIME        : return 0x10000;
    case Types.TIMESTAMP   : return 0x20000;
    default               : return 0x0;
    }
  }

  // Server info code holding the conversions supported from a JDBC type
  private static int sqlTypeToInfoCode(int fromType) {
    // An unlisted type gives 0, which supportsConvert treats as an unknown source type and answers
    // false.
    switch(fromType) {
    case Types.BIT         : return 121;
    case Types.TINYINT     : return 129;
    case Types.BIGINT      : return 138;
    case Types.LONGVARBINARY  : return 122;
    case Types.VARBINARY   : return 128;
    case Types.BINARY      : return 127;
    case Types.LONGVARCHAR : return 123;
    case Types.CHAR        : return 146;
    case Types.NUMERIC     : return 143;
    case Types.DECIMAL     : return 139;
    case Types.INTEGER     : return 142;
    case Types.SMALLINT    : return 145;
    case Types.FLOAT       : return 141;
    case Types.REAL        : return 144;
    case Types.DOUBLE      : return 140;
    case Types.VARCHAR     : return 147;
    case Types.DATE        : return 135;
    case Types.TIME        : return 136;
    case Types.TIMESTAMP   : return 137;
    default: return 0;
    }
  }

  /**
   * Reads the source type's flag word and tests the target's bit. For example, INTEGER to VARCHAR
   * reads info code 142 and tests 0x100. An unknown fromType such as Types.ARRAY gives false even
   * when toType is 0.
   */
  public final boolean supportsConvert(int fromType, int toType) throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    boolean knownType = false, validConversion = false;
    int conversionFlags = 0;

    // fromType 0 skips the handle read, and Integer.MAX_VALUE sets every bit a known target can
    // use, so any listed toType is then accepted.
    if (fromType == 0 || sqlTypeToInfoCode(fromType) > 0) {
      knownType = true;
      conversionFlags = (fromType != 0 ?
                         this.connection.getHandle().getInt(sqlTypeToInfoCode(fromType)) :
                         Integer.MAX_VALUE);

    }

    // toType 0 is accepted for any known source without testing a bit.
    validConversion = (toType == 0 || (conversionFlags & sqlTypeToMask(toType)) != 0);

    return (knownType && validConversion) ? true : false;
  }

  /**
   * No handle read is involved; the answer is true unless the connection is busy.
   */
  public final boolean supportsCoreSQLGrammar() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    return true;
  }

  /**
   * True when bit 16 of info code 75 is set.
   */
  public final boolean supportsCorrelatedSubqueries() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int result = this.connection.getHandle().getInt(75);

    return (result & 16) == 0 ? false : true;
  }

  /**
   * True only when code 77 holds 2; see dataDefinitionCausesTransactionCommit for the other values
   * tested on the same code.
   */
  public final boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int odtm = this.connection.getHandle().getInt(77);
    return (odtm == 2) ? true : false;
  }

  /**
   * True only when code 77 holds 1.
   */
  public final boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int odtm = this.connection.getHandle().getInt(77);
    return (odtm == 1) ? true : false;
  }

  public final boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return false;
  }

  /**
   * True only when info code 96 holds exactly 1.
   */
  public final boolean supportsExpressionsInOrderBy() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int orderBy = this.connection.getHandle().getInt(96);

    return (orderBy == 1) ? true : false;
  }

  public final boolean supportsExtendedSQLGrammar() throws SQLException {
    return true;
  }

  /**
   * Info code 60 serves three methods. Full outer joins need bit 4, while
   * supportsLimitedOuterJoins and supportsOuterJoins accept any nonzero value, so a value of 1
   * makes those two true and this one false.
   */
  public final boolean supportsFullOuterJoins() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int outerJoins = this.connection.getHandle().getInt(60);

    return (outerJoins & 4) == 0 ? false : true;
  }

  /**
   * Info code 60 aside, info code 33 serves three methods: any nonzero value means GROUP BY is
   * supported, 2 means beyond select and 3 means unrelated. So a value of 1 answers true only
   * here.
   */
  public final boolean supportsGroupBy() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int groupBy = this.connection.getHandle().getInt(33);

    return ( groupBy != 0 ) ? true : false;
  }

  public final boolean supportsGroupByBeyondSelect() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int groupBy = this.connection.getHandle().getInt(33);

    return (groupBy == 2 ) ? true : false;
  }

  public final boolean supportsGroupByUnrelated() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int groupBy = this.connection.getHandle().getInt(33);

    return (groupBy == 3 ) ? true : false;
  }

  public final boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return true;
  }

  /**
   * Any nonzero value at info code 100 counts as true.
   */
  public final boolean supportsLikeEscapeClause() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int escapeSupport = this.connection.getHandle().getInt(100);

    return ( escapeSupport != 0 ) ? true : false;
  }

  public final boolean supportsLimitedOuterJoins() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int outerJoins = this.connection.getHandle().getInt(60);

    return (outerJoins != 0) ? true : false;
  }

  public final boolean supportsMinimumSQLGrammar() throws SQLException {
    return true;
  }

  public final boolean supportsMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  public final boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return true;
  }

  public final boolean supportsMultipleResultSets() throws SQLException {
    return false;
  }

  public final boolean supportsMultipleTransactions() throws SQLException {
    return true;
  }

  public final boolean supportsNonNullableColumns() throws SQLException {
    return true;
  }

  public final boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return false;
  }

  public final boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return false;
  }

  public final boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return true;
  }

  public final boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return true;
  }

  /**
   * Any nonzero value at info code 106 counts as true.
   */
  public final boolean supportsOrderByUnrelated() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int prSolder = this.connection.getHandle().getInt(106);

    return ( prSolder != 0 ) ? true : false;
  }

  public final boolean supportsOuterJoins() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int outerJoins = this.connection.getHandle().getInt(60);

    return ( outerJoins != 0 ) ? true : false;
  }

  public final boolean supportsPositionedDelete() throws SQLException {
    return true;
  }

  public final boolean supportsPositionedUpdate() throws SQLException {
    return true;
  }

  /**
   * Info code 120 uses the same bit positions as the catalog code 11: 1 for data manipulation, 2
   * for procedure calls, 4 for table definitions, 8 for index definitions and 16 for privilege
   * definitions.
   */
  public final boolean supportsSchemasInDataManipulation() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int schemasSupport = this.connection.getHandle().getInt(120);

    return (schemasSupport & 1) == 0 ? false : true;
  }

  public final boolean supportsSchemasInIndexDefinitions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int schemasSupport = this.connection.getHandle().getInt(120);

    return (schemasSupport & 8) == 0 ? false : true;
  }

  public final boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int schemasSupport = this.connection.getHandle().getInt(120);

    return (schemasSupport & 16) == 0 ? false : true;
  }

  public final boolean supportsSchemasInProcedureCalls() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int schemasSupport = this.connection.getHandle().getInt(120);

    return (schemasSupport & 2) == 0 ? false : true;
  }

  public final boolean supportsSchemasInTableDefinitions() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int schemasSupport = this.connection.getHandle().getInt(120);

    return (schemasSupport & 4) == 0 ? false : true;
  }

  public final boolean supportsSelectForUpdate() throws SQLException {
    return true;
  }

  /**
   * True only when info code 108 holds exactly 1.
   */
  public final boolean supportsStoredProcedures() throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int procSupport = this.connection.getHandle().getInt(108);

    return (procSupport == 1) ? true : false;
  }

  public final boolean supportsSubqueriesInComparisons() throws SQLException {
    return true;
  }

  public final boolean supportsSubqueriesInExists() throws SQLException {
    return true;
  }

  public final boolean supportsSubqueriesInIns() throws SQLException {
    return true;
  }

  public final boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return true;
  }

  public final boolean supportsTableCorrelationNames() throws SQLException {
    return true;
  }

  /**
   * Every bit of level must be present in the mask at info code 78, and level must be positive.
   * For example, with a mask of 10 (2 and 8), level 2 is true, level 4 is false, level 10 is true,
   * and level 0 or below is false.
   */
  public final boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    if ( this.connection.isBusy() ) {
      return false;
    }
    int isolations = this.connection.getHandle().getInt(78);

    return ((level & isolations) != level || level <= 0) ? false : true;
  }

  public final boolean supportsTransactions() throws SQLException {
    return true;
  }

  public final boolean supportsUnion() throws SQLException {
    return true;
  }

  public final boolean supportsUnionAll() throws SQLException {
    return true;
  }

  public final boolean usesLocalFilePerTable() throws SQLException {
    return false;
  }

  public final boolean usesLocalFiles() throws SQLException {
    return false;
  }


  /**
   * Accepts only the three ResultSet type constants and throws -22059, carrying the value, for
   * anything else. The detection and visibility methods below call it before answering false.
   */
  private static void checkResultSetType(int type) throws SQLException {
    if ((type != ResultSet.TYPE_FORWARD_ONLY) &&
        (type != ResultSet.TYPE_SCROLL_INSENSITIVE) &&
        (type != ResultSet.TYPE_SCROLL_SENSITIVE)) {
      throw DriverUtil.createExceptionWithLong(-22059, (long)type);
    }
  }

  public final boolean deletesAreDetected(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final java.sql.Connection getConnection() throws SQLException {

    return connection;
  }

  /**
   * Below server version 40 the result is empty but keeps the full UDT column layout. From 40 to
   * 54, DATA_TYPE is derived from the type category: 2001 for DISTINCT, 2002 for STRUCTURED and
   * 2000 otherwise. BASE_TYPE is set only for DISTINCT types.
   */
  public final java.sql.ResultSet getUDTs(String catalog,
                                          String schemaPattern,
                                          String typeNamePattern,
                                          int[] types) throws SQLException {

    String QUERY = "";
    String WHERE_CLAUSE = "";
    // Below 40 the result is always empty but has the full column layout. From 40 to 54,
    // INFORMATION_SCHEMA is read. From 55 on, the SELNERIO.JDBC2_UDTS view is read.
    if(connection.getServerVersion() < 40) {
      QUERY = "select cast(null as varchar(128)) as \"TYPE_CAT\"," +
        "cast(null as varchar(128)) as \"TYPE_SCHEM\"," +
        "cast(null as varchar(128)) as \"TYPE_NAME\"," +
        "cast(null as varchar(128)) as \"CLASS_NAME\"," +
        "cast(null as varchar(128)) as \"DATA_TYPE\"," +
        "cast(null as varchar(128)) as \"REMARKS\"," +
        "cast(null as smallint) as \"BASE_TYPE\" " +
        "from " + oneRowTable + " ";
      WHERE_CLAUSE = "where 1=2 ";
      QUERY += WHERE_CLAUSE;
    } else if(connection.getServerVersion() < 55) {
      // For a DISTINCT type, BASE_TYPE is found by matching its DATA_TYPE name in
      // ODBC3_GETTYPEINFO. For INTERVAL types the match uses "INTERVAL " plus INTERVAL_TYPE
      // against the type name with "()" removed. Other categories fall through the CASE to null.
      QUERY = "select \"USER_DEFINED_TYPE_CATALOG\" as \"TYPE_CAT\", " +
                      "\"USER_DEFINED_TYPE_SCHEMA\" as \"TYPE_SCHEM\", " +
                      "\"USER_DEFINED_TYPE_NAME\" as \"TYPE_NAME\", " +
                      "cast(null as varchar(128)) as \"CLASS_NAME\", " +
                      "case \"USER_DEFINED_TYPE_CATEGORY\" " +
                        "when 'DISTINCT' then 2001 " +
                        "when 'STRUCTURED' then 2002 " +
                        "else 2000 " +
                        "end as \"DATA_TYPE\", " +
                        "'' as \"REMARKS\", " +
                      "cast(case \"USER_DEFINED_TYPE_CATEGORY\" " +
                        "when 'DISTINCT' then (" +
                                              "select \"GTI\".\"DATA_TYPE\" " +
                                              "from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" \"GTI\" " +
                                              "where \"GTI\".\"TYPE_NAME\"=\"UDT\".\"DATA_TYPE\" " +
                                              "or \"UDT\".\"DATA_TYPE\"='INTERVAL' " +
                                              "and 'INTERVAL '||\"UDT\".\"INTERVAL_TYPE\"=replace(\"GTI\".\"TYPE_NAME\",'()','')" +
                                              ") " +
                        "end as smallint) as \"BASE_TYPE\" " +
                      "from \"INFORMATION_SCHEMA\".\"USER_DEFINED_TYPES\" \"UDT\" ";


      WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern, "user_defined_type_schema", "like", Boolean.TRUE},
                                                        {typeNamePattern, "user_defined_type_name", "like", Boolean.FALSE} } );
      QUERY += WHERE_CLAUSE;

      // JDBC codes are translated to category names. For example, {Types.DISTINCT, Types.STRUCT}
      // gives "USER_DEFINED_TYPE_CATEGORY" in ('DISTINCT','STRUCTURED'). A null array adds no
      // filter.
      if (types != null) {
        QUERY += (WHERE_CLAUSE.length() == 0 ? "where " : "and ");
        QUERY += "\"USER_DEFINED_TYPE_CATEGORY\" in (";

        for (int i = 0; i < types.length; i++) {
          if (i > 0) {
            QUERY += ",";
          }
          switch(types[i]) {
            case Types.JAVA_OBJECT:
              QUERY += ("'JAVA_OBJECT'");
              break;
            case Types.DISTINCT:
              QUERY += ("'DISTINCT'");
              break;
            case Types.STRUCT:
              QUERY += ("'STRUCTURED'");
              break;
          }
        }
        QUERY += ") ";
      }

      QUERY += "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
    } else {
      // From 55 on, JDBC2_UDTS already holds every output column, so only the patterns and the
      // type list are added.
      WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern, "type_schem", "like", Boolean.TRUE},
                                                        {typeNamePattern, "type_name", "like", Boolean.FALSE} } );
      QUERY = "select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"CLASS_NAME\","
        + "\"DATA_TYPE\",\"REMARKS\",\"BASE_TYPE\" "
        + "from \"SELNERIO\".\"JDBC2_UDTS\" ";

      QUERY += WHERE_CLAUSE;

      // Here the codes are written as numbers directly. For example, {2001, 2002} gives
      // "DATA_TYPE" in (2001,2002).
      if (types != null) {
        QUERY += (WHERE_CLAUSE.length() == 0 ? "where " : "and ");
        QUERY += "\"DATA_TYPE\" in (";

        for (int i = 0; i < types.length; i++) {
          if (i > 0) {
            QUERY += ",";
          }
          QUERY += types[i];
        }
        QUERY += ") ";
      }

      QUERY += "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
    }

    // The busy check runs after the SQL text is built and before the statement is created.
    checkAvailable(279);
    java.sql.Statement statement = connection.createStatement();
    return (ResultSet)statement.executeQuery(QUERY);
  }

  public final boolean insertsAreDetected(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean othersDeletesAreVisible(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean othersInsertsAreVisible(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean othersUpdatesAreVisible(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean ownDeletesAreVisible(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean ownInsertsAreVisible(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean ownUpdatesAreVisible(int type) throws SQLException {
    checkResultSetType(type);
    return false;
  }

  public final boolean supportsBatchUpdates() throws SQLException {
    return true;
  }

  /**
   * Both known concurrencies defer to supportsResultSetType, so, for example,
   * TYPE_SCROLL_SENSITIVE with CONCUR_UPDATABLE gives false. Any other concurrency throws -22060
   * with the value.
   */
  public final boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    switch (concurrency) {
    case ResultSet.CONCUR_UPDATABLE:
    case ResultSet.CONCUR_READ_ONLY:
      return supportsResultSetType(type);

    default:
      throw DriverUtil.createExceptionWithLong(-22060, (long)concurrency);
    }
  }

  /**
   * Forward-only and scroll-insensitive are reported as supported and scroll-sensitive is not. Any
   * other value throws -22059.
   */
  public final boolean supportsResultSetType(int type) throws SQLException {
    switch (type) {
    case ResultSet.TYPE_FORWARD_ONLY:
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
      return true;

    case ResultSet.TYPE_SCROLL_SENSITIVE:
      return false;

    default:
      throw DriverUtil.createExceptionWithLong(-22059, (long)type);
    }
  }

  //
  // Builds a where clause from {value, column, operator, useCurrentUser} rows.
  // Rows with a null value are skipped; an empty value with useCurrentUser set
  // compares against the current user.
  //
  private String buildWhereClause( Object [][] conditions ) {

    // For example, {{"", "table_owner", "=", TRUE}, {"EMP", "table_name", "=", FALSE}} gives
    // "where table_owner = user and table_name = 'EMP' ". The result is "" when every value is
    // null, and otherwise it ends with a space.
    int conditionsLength = conditions.length;
    String result ="";
    boolean whereNeeded = true;

    for (int i = 0; i < conditionsLength; i++) {

      // Skipping null values is what makes each filter argument optional. The first non-null row,
      // wherever it sits, gets "where ", and each later one gets "and ".
      if (conditions[i][0] == null) {
        continue;
      }

      if (whereNeeded == true) {
        result += "where ";
        whereNeeded = false;
      } else {
        result += "and ";
      }

      result +=  conditions[i][1] + " "; // FIELD_NAME

      // The Boolean cast is evaluated only when the value is "", because of the short-circuit &&.
      // With the flag false, an empty value is compared as the literal ''.
      if ("".equals(conditions[i][0]) && ( (Boolean)conditions[i][3]).booleanValue()) {
        result += conditions[i][2] + " user "; // Oper
      } else {
        result += conditions[i][2] + " '" + escapeQuotes((String)conditions[i][0]) + "' "; // OPER, VALUE
      }
    }
    return result;
  }

  /**
   * Doubles every single quote so that the value stays inside one SQL string literal; for example,
   * O'Hara becomes O''Hara. Callers pass non-null values only: buildWhereClause skips null rows
   * and getTables skips null types.
   */
  private static String escapeQuotes(String inVal) {
    StringBuffer sb = new StringBuffer( inVal );
    int l = inVal.length();

    for ( int i = 0; i < l; i++ ) {
      if ( sb.charAt( i ) == '\'' ) {
        // After the insert, i and l both advance. The doubled quote is stepped over and the loop
        // still reaches the end of the lengthened buffer; without the skip, the inserted quote
        // would be seen again and doubled without end.
        sb.insert( i, '\'' );
        i++;
        l++;
      }
    }

    return sb.toString();
  }

  /**
   * Accepts only 1, 2, 4 and 8, which are the values of java.sql.Connection's read-uncommitted,
   * read-committed, repeatable-read and serializable constants. Any other value throws -22036
   * carrying it.
   */
  private static int toTransactionIsolation(int trLev) throws SQLException {
    switch (trLev) {
      case 1 :
        return (1);
      case 2 :
        return (2);
      case 4 :
        return (4);
      case 8 :
        return (8);
      default :
        throw DriverUtil.createExceptionWithLong(-22036, (long)trLev);
    }
  }

  /**
   * Below server version 30 the plain REMARKS column is used. From 30 on REMARKS_U is read,
   * renamed to REMARKS so that callers see one column name.
   */
  private String remarksColumn() {
    return (connection.getServerVersion() < 30)? "\"REMARKS\"" : "\"REMARKS_U\" as \"REMARKS\"";
  }

  //
  // These methods are new to JDBC3.0.
  //

  public final boolean supportsSavepoints() throws SQLException {
    return false;
  }

  public final boolean supportsNamedParameters() throws SQLException {
    return (false);
  }

  public final boolean supportsMultipleOpenResults() throws SQLException {
    return (false);
  }

  public final boolean supportsGetGeneratedKeys() throws SQLException {
    return (false);
  }

    /**
     * Below server version 55 the result is empty with the six supertype columns. From 55 on, rows
     * come from INFORMATION_SCHEMA.DIRECT_SUPERTYPES, filtered by the patterns and given no
     * ordering.
     */
    public final java.sql.ResultSet getSuperTypes
                          (
                           String catalog,
                           String schemaPattern,
                           String typeNamePattern
                          ) throws SQLException
    {
        String QUERY = null;

        if (connection.getServerVersion() < 55) {
            QUERY = "select cast(null as varchar(128)) as \"TYPE_CAT\", cast(null as varchar(128)) as "
                + "\"TYPE_SCHEM\", cast(null as varchar(128)) as \"TYPE_NAME\", "
                + "cast(null as varchar(128)) as \"SUPERTYPE_CAT\", cast(null as varchar(128)) as "
                + "\"SUPERTYPE_SCHEM\", cast(null as varchar(128)) as \"SUPERTYPE_NAME\" from "
                + oneRowTable
                + " where 1 = 2";
        } else {
            String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern, "udt_schema", "like", Boolean.TRUE},
                                                                     {typeNamePattern, "udt_name", "like", Boolean.FALSE} } );

            QUERY = "select \"UDT_CATALOG\" as \"TYPE_CAT\", \"UDT_SCHEMA\" as \"TYPE_SCHEM\", \"UDT_NAME\" as \"TYPE_NAME\", \"SUPERTYPE_CATALOG\", "
                + "\"SUPERTYPE_SCHEMA\", \"SUPERTYPE_NAME\" from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTYPES\" "
                + WHERE_CLAUSE;
      }

      java.sql.Statement statement = connection.createStatement();
      checkAvailable(280);

      return (ResultSet)statement.executeQuery(QUERY);
    }

    /**
     * Below server version 55 the result is empty with the four supertable columns. From 55 on,
     * rows come from INFORMATION_SCHEMA.DIRECT_SUPERTABLES, filtered by the patterns and given no
     * ordering.
     */
    public final java.sql.ResultSet getSuperTables
                          (
                           String catalog,
                           String schemaPattern,
                           String tableNamePattern
                          ) throws SQLException
    {
        String QUERY = null;
        if (connection.getServerVersion() < 55) {
            QUERY = "select cast(null as varchar(128)) as \"TABLE_CAT\", cast(null as varchar(128)) as "
                + "\"TABLE_SCHEM\", cast(null as varchar(128)) as \"TABLE_NAME\", "
                + "cast(null as varchar(128)) as \"SUPERTABLE_NAME\" from "
                + oneRowTable
                + " where 1 = 2 ";
        } else {
            String WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern, "table_schema", "like", Boolean.TRUE},
                                                                     {tableNamePattern, "table_name", "like", Boolean.FALSE} } );

            QUERY = "select \"TABLE_CATALOG\" as \"TABLE_CAT\" ,\"TABLE_SCHEMA\" as \"TABLE_SCHEM\" "
                + ",\"TABLE_NAME\" ,\"SUPERTABLE_NAME\" from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTABLES\" "
                + WHERE_CLAUSE;
        }

        java.sql.Statement statement = connection.createStatement();
        checkAvailable(281);

        return (ResultSet)statement.executeQuery(QUERY);
    }

  /**
   * Below server version 55 the result is empty with all twenty-one attribute columns. From 55 on,
   * JDBC3_ATTRIBUTES is filtered by the three patterns and by the shared version filter.
   */
  public final java.sql.ResultSet getAttributes(String catalog,
                                       String schemaPattern,
                                       String typeNamePattern,
                                       String attributeNamePattern) throws SQLException {
    String WHERE_CLAUSE = "";
    String QUERY = "";
    if (connection.getServerVersion() < 55) {
      QUERY = "select cast(null as varchar(128)) as \"TYPE_CAT\", " +
        "cast(null as varchar(128)) as \"TYPE_SCHEM\", " +
        "cast(null as varchar(128)) as \"TYPE_NAME\", " +
        "cast(null as varchar(128)) as \"ATTR_NAME\", " +
        "cast(null as smallint) as \"DATA_TYPE\", " +
        "cast(null as varchar(128)) as \"ATTR_TYPE_NAME\", " +
        "cast(null as integer) as \"ATTR_SIZE\", " +
        "cast(null as integer) as \"DECIMAL_DIGITS\", " +
        "cast(null as integer) as \"NUM_PREC_RADIX\", " +
        "cast(null as integer) as \"NULLABLE\", " +
        "cast(null as varchar(128)) as \"REMARKS\", " +
        "cast(null as varchar(128)) as \"ATTR_DEF\", " +
        "cast(null as integer) as \"SQL_DATA_TYPE\", " +
        "cast(null as integer) as \"SQL_DATETIME_SUB\", " +
        "cast(null as integer) as \"CHAR_OCTET_LENGTH\", " +
        "cast(null as integer) as \"ORDINAL_POSITION\", " +
        "cast(null as varchar(128)) as \"IS_NULLABLE\", " +
        "cast(null as varchar(128)) as \"SCOPE_CATALOG\", " +
        "cast(null as varchar(128)) as \"SCOPE_SCHEMA\", " +
        "cast(null as varchar(128)) as \"SCOPE_TABLE\", " +
        "cast(null as smallint) as \"SOURCE_DATA_TYPE\" " +
        "from " + oneRowTable +
        " where 1 = 2";
    } else {
      // The tuples are sorted by TYPE_CAT, TYPE_SCHEM, TYPE_NAME
      // and ORDINAL_POSITION.
      WHERE_CLAUSE = buildWhereClause(new Object [][] { {schemaPattern,        "type_schem", "like", Boolean.TRUE},
                                                        {typeNamePattern,      "type_name",  "like", Boolean.FALSE},
                                                        {attributeNamePattern, "attr_name",  "like", Boolean.FALSE} } );

      QUERY = "select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ATTR_NAME\",\"DATA_TYPE\", " +
        "\"ATTR_TYPE_NAME\",\"ATTR_SIZE\",\"DECIMAL_DIGITS\",\"NUM_PREC_RADIX\", " +
        "\"NULLABLE\",\"REMARKS\",\"ATTR_DEF\",\"SQL_DATA_TYPE\",\"SQL_DATETIME_SUB\", " +
        "\"CHAR_OCTET_LENGTH\",\"ORDINAL_POSITION\",\"IS_NULLABLE\", " +
        "\"SCOPE_CATALOG\",\"SCOPE_SCHEMA\",\"SCOPE_TABLE\",\"SOURCE_DATA_TYPE\" from " +
        "\"SELNERIO\".\"JDBC3_ATTRIBUTES\" ";


      // Here WHERE_CLAUSE becomes non-empty so that the version filter always follows a keyword,
      // even when all three patterns are null.
      WHERE_CLAUSE += (WHERE_CLAUSE.length() == 0 ? "where " : "and ");

      // Filter away platform specific data types
      String SELNERIO_PLATFORM_SPECIFIC_FILTER =
        "(\"INTERNAL_VERSION\" in (2,3,6)"               +
        " or "                                          +
        "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4))" +
        " or "                                          +
        "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))" +
        ") ";

      WHERE_CLAUSE += SELNERIO_PLATFORM_SPECIFIC_FILTER;
      QUERY += WHERE_CLAUSE;
    }

    // Appended in both branches. The empty form ends with "where 1 = 2" and this text starts with
    // a space, so the two still join correctly.
    QUERY += " order by \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ORDINAL_POSITION\" ";

    java.sql.Statement statement = connection.createStatement();
    checkAvailable(282);
    return (ResultSet)statement.executeQuery(QUERY);
  }

  /**
   * Only CLOSE_CURSORS_AT_COMMIT is reported as supported, which matches getResultSetHoldability;
   * every other value gives false rather than an exception.
   */
  public final boolean supportsResultSetHoldability(int holdability) throws SQLException {

    if (holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      return true;
    } else {
      return false;
    }
  }

  public final int getResultSetHoldability() throws SQLException {
    return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  /**
   * 2 is the value of DatabaseMetaData.sqlStateSQL, so SQLSTATE codes are reported in the SQL
   * style rather than the X/Open one.
   */
  public final int getSQLStateType() throws SQLException {
    return (2);
  }

  public final boolean supportsStatementPooling() throws SQLException {
    return (true);
  }

  /**
   * The message combines "DatabaseMetaData." with the text looked up for the caller's key, plus
   * the text for key 261. It is raised only while the connection is busy.
   */
  private void checkAvailable(int function) throws SQLException {
    if (this.connection.isBusy())
      throw DriverUtil.createExceptionWithTwoArgs(-22078, "DatabaseMetaData."+ErrorTextLoader.getErrorText(function), ErrorTextLoader.getErrorText(261));
  }

  /**
   * Every statement and handle read in this class goes through this connection, and getConnection
   * returns the same object.
   */
  private Connection  connection;
  /**
   * Used wherever a query must return no rows but keep a column layout. The constructor replaces
   * it for servers below version 30.
   */
  private String oneRowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";
  /**
   * True only when this object itself is an instance of iface; nothing else is wrapped.
   */
  public final boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * Returns this object when it matches iface, and otherwise throws -22000 naming the requested
   * interface.
   */
  public final Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this)) {
      return this;
    }
    throw DriverUtil.createExceptionWithArg(-22000, "unwrap to " + iface.getName());
  }

  /**
   * Reported as a constant; no handle is read and there is no busy check.
   */
  public final java.sql.RowIdLifetime getRowIdLifetime() throws SQLException {
    return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
  }

  /**
   * The two-argument form always throws -22000, while the no-argument getSchemas runs a query.
   */
  public final java.sql.ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    throw DriverUtil.createExceptionWithArg(-22000, "getSchemas with a pattern");
  }

  public final boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return false;
  }

  public final boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  public final java.sql.ResultSet getClientInfoProperties() throws SQLException {
    // Each of these unsupported methods throws -22000 with its own feature name as the message
    // argument, and never returns a result.
    throw DriverUtil.createExceptionWithArg(-22000, "getClientInfoProperties");
  }

  public final java.sql.ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    throw DriverUtil.createExceptionWithArg(-22000, "getFunctions");
  }

  public final java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    throw DriverUtil.createExceptionWithArg(-22000, "getFunctionColumns");
  }

  public final java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    throw DriverUtil.createExceptionWithArg(-22000, "getPseudoColumns");
  }

  public final boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  public final boolean updatesAreDetected(int type) throws SQLException {
    return false;
  }
}
