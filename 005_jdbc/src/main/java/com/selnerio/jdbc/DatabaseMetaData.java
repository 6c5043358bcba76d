/*
 * Answers java.sql.DatabaseMetaData calls for one connection in two ways. Scalar capabilities come
 * from numbered info values fetched through the connection's getXAResource() via getIntInfo or
 * getStringInfo, and are then returned as-is, compared with a code, tested bit by bit, or expanded
 * into a name list. Catalog methods build SQL text over server catalog views and run it on a new
 * statement from the same connection. They share buildWhereClause, which turns rows of (value,
 * column, operator, flag) into a where clause with values quoted by escapeQuotes, and several then
 * append their own predicate. The connection's protocol version picks between older and newer view
 * or column names.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

public final class DatabaseMetaData implements java.sql.DatabaseMetaData {
    /**
     * Source of every server lookup, every statement and the URL, user and read-only answers; set
     * once by the constructor and handed back unchanged by getConnection.
     */
    private Connection       connection;
    /**
     * INTERNAL_VERSION predicate shared by getBestRowIdentifier and getTypeInfo; the trailing
     * space lets "order by" follow it directly.
     */
    private static final String versionFilter = "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";
    /**
     * From-target for queries that only need a column layout and return no rows (getCatalogs,
     * getUDTs); the constructor may replace it depending on the protocol version.
     */
    private        String oneRowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";
    public DatabaseMetaData(Connection connection) throws SQLException {
        this.connection = connection;
        // Decided once per object: e.g. protocol 29 switches to SYSTEM.ONEROW, while 30 or above
        // keeps the INFORMATION_SCHEMA table.
        if (this.connection.getProtocolVersion() < 30) {
            oneRowTable = "\"SYSTEM\".\"ONEROW\"";
        }
    }
    /**
     * Boolean capabilities follow one pattern: fetch a numbered integer from the server and
     * compare it with a fixed code; nothing is cached in this class, so each call repeats the
     * lookup.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        return this.connection.getXAResource().getIntInfo(80) == 1;
    }
    public boolean allTablesAreSelectable() throws SQLException {
        return this.connection.getXAResource().getIntInfo(82) == 1;
    }
    /**
     * Info 77 is read by four methods that match the distinct codes 1, 2, 3 and 4, so for any
     * server value at most one of them answers true.
     */
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return this.connection.getXAResource().getIntInfo(77) == 3;
    }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return this.connection.getXAResource().getIntInfo(77) == 4;
    }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return this.connection.getXAResource().getIntInfo(102) == 1;
    }
    /**
     * Exact matches on schema and table, then versionFilter is appended and rows are ordered by
     * SCOPE. Example: schema null and table "T" gives "where table_name = 'T' and
     * "INTERNAL_VERSION" in (1,2,3,4,5,6) order by "SCOPE"".
     */
    public java.sql.ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // Each row is {value, column, operator, flag}; a null value drops the row, and a true flag
        // lets an empty-string value match the current user instead of a literal.
        Object[][] args = new Object[][] {
            new Object[] {schema, "table_schem", "=", new Boolean(true) } ,
            new Object[] {table, "table_name", "=", new Boolean(false)}};
        String tmp = buildWhereClause(args);
        // buildWhereClause returns "" when every value is null, so the keyword must be chosen here
        // to keep the SQL valid.
        tmp += (tmp.length() == 0) ? "where " : "and ";
        tmp += versionFilter;
        tmp =  "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", " +
            "\"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" " +
            "from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " +
            tmp +
            "order by \"SCOPE\"";
        // A new statement is created for each call and is not closed in this method.
        return this.connection.createStatement().executeQuery(tmp);
    }
    /**
     * String capabilities are returned exactly as getStringInfo gives them for the numbered id.
     */
    public String getCatalogSeparator() throws SQLException {
        return this.connection.getXAResource().getStringInfo(86);
    }
    public String getCatalogTerm() throws SQLException {
        return this.connection.getXAResource().getStringInfo(88);
    }
    /**
     * Yields a single TABLE_CAT column and no rows, because "where 1 = 2" is never true;
     * oneRowTable only supplies a from-target valid for the protocol in use.
     */
    public java.sql.ResultSet getCatalogs() throws SQLException {
        String query = "select cast(null as varchar(128))" +
        " as \"TABLE_CAT\" from " + oneRowTable + " where 1 = 2";
        return (ResultSet)this.connection.createStatement().executeQuery(query);
    }
    public java.sql.ResultSet getColumnPrivileges(String catalog, String schema,
                                         String table, String column) throws SQLException {
        // Schema and table must match exactly ("="), while the column name is a LIKE pattern, so
        // "%" and "_" in it act as wildcards.
        Object[][] args = new Object[][] {
            new Object[] { schema, "table_owner", "=", new Boolean(true)},
            new Object[] { table,  "table_name",  "=", new Boolean(false)},
            new Object[] { column, "column_name", "like",  new Boolean(false)}};
        // buildWhereClause output is either empty or ends in a space, and the explicit leading
        // space before "order by" keeps both cases valid.
        String sql = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" " +
        "as \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\", \"GRANTOR\", \"GRANTEE\", " +
        "\"PRIVILEGE\", \"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_COLUMNPRIVS\" " +
        buildWhereClause(args) + " order by \"COLUMN_NAME\", \"PRIVILEGE\"";
        return (ResultSet)this.connection.createStatement().executeQuery(sql);
    }
    /**
     * All three filters are LIKE patterns; a null argument removes its predicate entirely instead
     * of matching nothing.
     */
    public java.sql.ResultSet getColumns(String catalog, String schema,
                                String table, String column) throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] { schema, "table_schem", "like",  new Boolean(true)},
            new Object[] { table,  "table_name",  "like",  new Boolean(false)},
            new Object[] { column, "column_name", "like",  new Boolean(false)}};
        java.sql.Statement statement = this.connection.createStatement();
        // Holds the COLUMN_DEF select item: below protocol 30 the plain column, otherwise
        // COLUMN_DEF_U relabelled as COLUMN_DEF, so callers see the same label in either case.
        String whereClause = (this.connection.getProtocolVersion() < 30) ?
            "\"COLUMN_DEF\"" : "\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";
        String tmp = buildWhereClause(args);
        tmp += (tmp.length() == 0) ? "where " : "and ";
        // Same predicate text as versionFilter, written inline; the keyword before it depends on
        // whether any filter was built.
        tmp += "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";
        // remarksColumn applies the same protocol switch to REMARKS; rows come back ordered by
        // schema, table and ORDINAL_POSITION.
        return statement.executeQuery(
                "select \"TABLE_CAT\", \"TABLE_SCHEM\", \"TABLE_NAME\", " +
                "\"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", " +
                "\"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", " +
                "\"NUM_PREC_RADIX\", \"NULLABLE\", "+remarksColumn()+", "+whereClause+", " +
                "\"SQL_DATA_TYPE\", \"SQL_DATETIME_SUB\", \"CHAR_OCTET_LENGTH\", " +
                "\"ORDINAL_POSITION\", \"IS_NULLABLE\" " +
                "from \"SELNERIO\".\"ODBC3_COLUMNS\" " +
                tmp +
                " order by \"TABLE_SCHEM\", \"TABLE_NAME\", \"ORDINAL_POSITION\"");
    }
    /**
     * At least one table name is required: with both null it throws -22041 before any SQL is
     * built. Each side is filtered by exact schema and table, and a side whose values are null is
     * left open. Example: only foreignTable "ORDERS" gives "where fktable_name = 'ORDERS' ",
     * returning every foreign-key row of that table.
     */
    public java.sql.ResultSet getCrossReference(String primaryCatalog, String primarySchema,
                                       String primaryTable, String foreignCatalog,
                                       String foreignSchema,
                                       String foreignTable) throws SQLException {
        if (primaryTable == null && foreignTable == null) {
            throw ErrorFactory.createException (-22041);
        }
        Object[][] args = new Object[][] {
            new Object[] {primarySchema, "pktable_owner", "=", new Boolean(true)},
            new Object[] {primaryTable,  "pktable_name",  "=", new Boolean(false)},
            new Object[] {foreignSchema, "fktable_owner", "=", new Boolean(true)},
            new Object[] {foreignTable,  "fktable_name",  "=", new Boolean(false)}};
        String tmp = buildWhereClause(args);
        // The order by uses the FKTABLE_CAT and FKTABLE_SCHEM aliases defined in this select list.
        tmp = "select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" as " +
            "\"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", \"FKTABLE_QUALIFIER\"" +
            " as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", " +
            "\"FKCOLUMN_NAME\", \"KEY_SEQ\", \"UPDATE_RULE\", \"DELETE_RULE\", " +
            "\"FK_NAME\", \"PK_NAME\", \"DEFERRABILITY\" " +
            "from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " + tmp +
            "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp);
    }
    /**
     * Product name and version are whatever strings the server reports for these ids.
     */
    public String getDatabaseProductName() throws SQLException {
        return this.connection.getXAResource().getStringInfo(153);
    }
    public String getDatabaseProductVersion() throws SQLException {
        return this.connection.getXAResource().getStringInfo(94);
    }
    /**
     * The raw server value is not trusted as an isolation level; validateIsolationLevel passes
     * only the four java.sql.Connection levels through.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        int level = this.connection.getXAResource().getIntInfo(23);
        return validateIsolationLevel(level);
    }
    /**
     * Driver version numbers and strings are constants in this class and need no server call.
     */
    public int getDriverMajorVersion() {
        return 2;
    }
    public int getDriverMinorVersion() {
        return 12;
    }
    public String getDriverName() throws SQLException {
        return "selnerio";
    }
    public String getDriverVersion() throws SQLException {
        return "2.121";
    }
    /**
     * The table is required (-22041 when null). Filtering on the primary-key columns returns the
     * foreign keys that point at the given table, ordered by the referencing table and KEY_SEQ.
     */
    public java.sql.ResultSet getExportedKeys(String catalog, String schema,
                                     String table) throws SQLException {
        if (table == null) {
            throw ErrorFactory.createException (-22041);
        }
        Object[][] args = new Object[][] {
            new Object[] {schema, "pktable_owner", "=", new Boolean(true)},
            new Object[] {table,  "pktable_name",  "=", new Boolean(false)}};
        String tmp = buildWhereClause(args);
        tmp = "select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" " +
            "as \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", " +
            "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as " +
            "\"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"FKCOLUMN_NAME\", \"KEY_SEQ\", " +
            "\"UPDATE_RULE\", \"DELETE_RULE\", \"FK_NAME\", \"PK_NAME\", " +
            "\"DEFERRABILITY\" from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " +
            tmp +
            "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp);
    }
    public String getExtraNameCharacters() throws SQLException {
        return this.connection.getXAResource().getStringInfo(159);
    }
    public String getIdentifierQuoteString() throws SQLException {
        return this.connection.getXAResource().getStringInfo(149);
    }
    /**
     * Filters the foreign-key side instead of the primary-key side, so rows describe the keys the
     * given table refers to, ordered by the referenced table and KEY_SEQ; a null table throws
     * -22041.
     */
    public java.sql.ResultSet getImportedKeys(String catalog, String schema,
                                     String table) throws SQLException {
        if (table == null) {
            throw ErrorFactory.createException (-22041);
        }
        Object[][] args = new Object[][] {
            new Object[] {schema, "fktable_owner", "=", new Boolean(true)},
            new Object[] {table,  "fktable_name",  "=", new Boolean(false)}};
        String tmp = buildWhereClause(args);
        tmp = "select pktable_qualifier as pktable_cat, pktable_owner as " +
            "pktable_schem, pktable_name, pkcolumn_name, fktable_qualifier as " +
            "fktable_cat, fktable_owner as fktable_schem, fktable_name, " +
            "fkcolumn_name, key_seq, update_rule, delete_rule, " +
            "fk_name, pk_name, deferrability from selnerio.odbc_foreignkeys " +
            tmp +
            "order by pktable_cat, pktable_schem, pktable_name, key_seq";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp);
    }
    /**
     * Schema and table are exact matches. When unique is true, a predicate keeps rows whose
     * non_unique is 0 or null, and its keyword depends on the earlier filter: e.g. both names null
     * gives "where (non_unique = 0 or non_unique is null) ".
     */
    public java.sql.ResultSet getIndexInfo(String catalog, String schema, String table,
                                  boolean unique, boolean approximate)
        throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] {schema, "table_owner", "=", new Boolean(true)},
            new Object[] {table,  "table_name",  "=", new Boolean(false)}};
        String tmp = buildWhereClause(args);
        String uniqueWhere = "";
        if (unique) {
            uniqueWhere = ((tmp.length() == 0) ? "where " : "and ") +
                "(non_unique = 0 or non_unique is null) ";
        }
        // uniqueWhere is placed after tmp so that its "and" joins the schema/table predicates when
        // they exist.
        tmp = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" " +
            "as \"TABLE_SCHEM\", \"TABLE_NAME\", \"NON_UNIQUE\", " +
            "\"INDEX_QUALIFIER\", \"INDEX_NAME\", \"TYPE\", " +
            "\"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", \"COLUMN_NAME\", " +
            "\"COLLATION\" as \"ASC_OR_DESC\", \"CARDINALITY\", \"PAGES\", " +
            "\"FILTER_CONDITION\" from \"SELNERIO\".\"ODBC_STATISTICS\" " +
            tmp + uniqueWhere +
            "order by \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", \"ORDINAL_POSITION\"";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp);
    }
    /**
     * Each getMax* limit returns the server's integer for its id unchanged, with no range check.
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(37);
    }
    public int getMaxCatalogNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(38);
    }
    public int getMaxCharLiteralLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(39);
    }
    public int getMaxColumnNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(40);
    }
    public int getMaxColumnsInGroupBy() throws SQLException {
        return this.connection.getXAResource().getIntInfo(41);
    }
    public int getMaxColumnsInIndex() throws SQLException {
        return this.connection.getXAResource().getIntInfo(42);
    }
    public int getMaxColumnsInOrderBy() throws SQLException {
        return this.connection.getXAResource().getIntInfo(43);
    }
    public int getMaxColumnsInSelect() throws SQLException {
        return this.connection.getXAResource().getIntInfo(44);
    }
    public int getMaxColumnsInTable() throws SQLException {
        return this.connection.getXAResource().getIntInfo(45);
    }
    /**
     * Fixed at 0 with no server lookup, unlike the limits around it.
     */
    public int getMaxConnections() throws SQLException {
        return 0;
    }
    public int getMaxCursorNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(46);
    }
    public int getMaxIndexLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(48);
    }
    public int getMaxProcedureNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(50);
    }
    public int getMaxRowSize() throws SQLException {
        return this.connection.getXAResource().getIntInfo(51);
    }
    public int getMaxSchemaNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(52);
    }
    public int getMaxStatementLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(53);
    }
    /**
     * Also a constant 0 with no server lookup.
     */
    public int getMaxStatements() throws SQLException {
        return 0;
    }
    public int getMaxTableNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(54);
    }
    public int getMaxTablesInSelect() throws SQLException {
        return this.connection.getXAResource().getIntInfo(55);
    }
    public int getMaxUserNameLength() throws SQLException {
        return this.connection.getXAResource().getIntInfo(56);
    }
    // Joins the names whose bit is set in mask, lowest bit first, with commas.
    private String joinMaskedNames(int mask, String[] names) {
        String ret = "";
        int count = 0;
        // At most 32 bits are examined, one per name, and the loop stops early at the end of
        // names, so set bits beyond names.length are ignored. Example: mask 5 (binary 101) with
        // {"USER","DATABASE","IFNULL"} gives "USER,IFNULL".
        for (int index=0; index < 32; ++index) {
            if (index >= names.length) {
                break;
            }
            // Tests the lowest remaining bit. count only decides whether a comma is needed, so the
            // result has no leading or trailing comma and is "" when no listed bit is set.
            if ((mask & 0x01) == 1) {
                if (count > 0) {
                    ret += ",";
                }
                ret += names[index];
                ++count;
            }
            // Arithmetic shift keeps the sign bit of a negative mask, but the loop is bounded by
            // index, not by mask reaching zero, so it still ends.
            mask = mask >> 1;
        }
        return ret;
    }
    /**
     * Bit n of info 59 selects the nth name, so the order of this array defines the mapping;
     * reordering or inserting names changes every later position.
     */
    public String getNumericFunctions() throws SQLException {
        return joinMaskedNames(this.connection.getXAResource().getIntInfo(59),
                new String[] {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP", "FLOOR", "LOG", "MOD",
                              "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS", "ROUND",
                              "TRUNCATE"});
    }
    /**
     * Exact schema and table matches; with both null there is no where clause, and every
     * primary-key row is returned, ordered by column name.
     */
    public java.sql.ResultSet getPrimaryKeys(String catalog, String schema,
                                    String table) throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] {schema, "table_owner", "=", new Boolean(true)},
            new Object[] {table, "table_name", "=",  new Boolean(false)}};
        String tmp = buildWhereClause(args);
        tmp = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\"," +
            " \"TABLE_NAME\", \"COLUMN_NAME\", \"KEY_SEQ\", \"PK_NAME\"" +
            " from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" " + tmp + "order by \"COLUMN_NAME\"";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp);
    }
    /**
     * The same tmp, version predicate included, filters both halves of the union, so both views
     * must expose procedure_schem, procedure_name, column_name and INTERNAL_VERSION. Union (not
     * union all) drops rows duplicated across the halves, and the final order by sorts the
     * combined result.
     */
    public java.sql.ResultSet getProcedureColumns(String catalog, String schema,
                                         String procedure, String column) throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] {schema,    "procedure_schem", "like",  new Boolean(true) },
            new Object[] {procedure, "procedure_name",  "like", new Boolean(false)},
            new Object[] {column,    "column_name",     "like", new Boolean(false)}};
        String tmp = buildWhereClause(args);
        // tmp ends with a space in every case, so "union" and "order by" can be appended directly.
        tmp += (tmp.length() == 0) ? "where " : "and ";
        tmp += "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";
        String sql = "select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", " +
            "\"PROCEDURE_NAME\", \"COLUMN_NAME\", \"COLUMN_TYPE\", \"DATA_TYPE\", " +
            "\"TYPE_NAME\", \"PRECISION\", \"BUFFER_LENGTH\" as \"LENGTH\", " +
            "\"DECIMAL_DIGITS\" as \"SCALE\", \"NUM_PREC_RADIX\" as \"RADIX\", " +
            "\"NULLABLE\", \"REMARKS\" " +
            "from \"SELNERIO\".\"ODBC3_PROCRESCOLS\" " + tmp + "union " +
            "select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", " +
            "\"PROCEDURE_NAME\", \"COLUMN_NAME\", \"COLUMN_TYPE\", " +
            "\"DATA_TYPE\", \"TYPE_NAME\", \"PRECISION\", " +
            "\"BUFFER_LENGTH\" as \"LENGTH\", \"DECIMAL_DIGITS\" as \"SCALE\", " +
            "\"NUM_PREC_RADIX\" as \"RADIX\", \"NULLABLE\", \"REMARKS\" " +
            "from \"SELNERIO\".\"ODBC3_PROCPARAMS\" " + tmp +
            "order by \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\"";
        return (ResultSet)this.connection.createStatement().executeQuery(sql);
    }
    public String getProcedureTerm() throws SQLException {
        return this.connection.getXAResource().getStringInfo(116);
    }
    /**
     * Both filters are LIKE patterns; unlike getProcedureColumns, no version predicate is added.
     */
    public java.sql.ResultSet getProcedures(String catalog, String schema,
                                   String procedure) throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] { schema,    "procedure_schem", "like", new Boolean(true) },
            new Object[] { procedure, "procedure_name",  "like", new Boolean(false)}};
        String tmp =  buildWhereClause(args);
        tmp = "select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", " +
            "\"NUM_INPUT_PARAMS\", \"NUM_OUTPUT_PARAMS\", \"NUM_RESULT_SETS\", " +
            remarksColumn()+", \"PROCEDURE_TYPE\" " +
            "from \"SELNERIO\".\"ODBC3_PROCEDURES\" " +
            tmp +
            "order by \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\"";
        return this.connection.createStatement().executeQuery(tmp);
    }
    public String getSQLKeywords() throws SQLException {
        return this.connection.getXAResource().getStringInfo(161);
    }
    public String getSchemaTerm() throws SQLException {
        return this.connection.getXAResource().getStringInfo(114);
    }
    /**
     * Below protocol 35, names are taken from an identifier-usage view: schema rows give
     * OBJECT_NAME, other rows give OBJECT_SCHEMA, only rows with a non-null OBJECT_SCHEMA count,
     * and distinct collapses repeats. From 35 on, a schema view is read directly. Both forms yield
     * one TABLE_SCHEM column sorted by name.
     */
    public java.sql.ResultSet getSchemas() throws SQLException {
        java.sql.Statement statement = this.connection.createStatement();
        String sql;
        if (this.connection.getProtocolVersion() < 35) {
            sql = "select distinct case when \"OBJECT_TYPE\" = 'SCHEMA' then \"OBJECT_NAME\" else "
                + "\"OBJECT_SCHEMA\" end as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\""
                + " where \"OBJECT_SCHEMA\" is not null order by \"TABLE_SCHEM\"";
        } else {
            sql = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\""
                + " order by \"TABLE_SCHEM\"";
        }
        return (ResultSet)statement.executeQuery(sql);
    }
    public String getSearchStringEscape() throws SQLException {
        return this.connection.getXAResource().getStringInfo(110);
    }
    /**
     * Same bit-to-name expansion as getNumericFunctions, using info 74 and this array's order.
     */
    public String getStringFunctions() throws SQLException {
        return joinMaskedNames(this.connection.getXAResource().getIntInfo(74),
                new String[] {"CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE", "REPEAT", "REPLACE", "RIGHT",
                              "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", "LOCATE_2", "SOUNDEX", "SPACE",
                              "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION"});
    }
    /**
     * Only three names exist, so only bits 0 to 2 of info 76 can appear in the result.
     */
    public String getSystemFunctions() throws SQLException {
        return joinMaskedNames(this.connection.getXAResource().getIntInfo(76),
                new String[] {"USER", "DATABASE", "IFNULL"});
    }
    /**
     * Schema and table are LIKE patterns; rows are ordered by schema, table and privilege.
     */
    public java.sql.ResultSet getTablePrivileges(String catalog, String schema,
                                        String table) throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] { schema, "table_owner", "like",  new Boolean(true)},
            new Object[] {  table, "table_name",  "like",  new Boolean(false)}};
        String tmp = buildWhereClause(args);
        tmp = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" " +
            "as \"TABLE_SCHEM\", \"TABLE_NAME\", \"GRANTOR\", \"GRANTEE\", " +
            "\"PRIVILEGE\", \"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_TABLEPRIVS\" " +
            tmp + "order by \"TABLE_SCHEM\", \"TABLE_NAME\", \"PRIVILEGE\"";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp);
    }
    /**
     * No filter and no arguments: every table type the view lists, sorted.
     */
    public java.sql.ResultSet getTableTypes() throws SQLException {
        String tmp =  "select \"TABLE_TYPE\" from \"SELNERIO\".\"ODBC_TABLE_TYPES\"" +
            " order by \"TABLE_TYPE\"";
        return (this.connection.createStatement().executeQuery(tmp));
    }
    /**
     * Schema and table are LIKE patterns. types adds "table_type in(...)" with each non-null entry
     * quoted and escaped. Null entries are skipped, and if the array is null, empty or all null,
     * no type predicate is added, so every type is returned. Example: {"TABLE", null, "VIEW"} with
     * no names gives "where table_type in('TABLE','VIEW') order by ...".
     */
    public java.sql.ResultSet getTables(String catalog, String schema, String table,
                               String[] types) throws SQLException {
        Object[][] args = new Object[][] {
            new Object[] {schema, "table_owner", "like",  new Boolean(true)},
            new Object[] {table,  "table_name",  "like", new Boolean(false)}};
        String tmp1 = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\"," +
            "\"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\",\"TABLE_TYPE\", " +
            remarksColumn()+" from \"SELNERIO\".\"ODBC_TABLES\" ";
        String tmp3 = buildWhereClause(args);
        String tmp2 = tmp1 + tmp3;
        if (types != null) {
            // first records whether "in(" has been written yet; the keyword is chosen from tmp3
            // because only the schema/table filter can come before it.
            boolean first = true;
            for (int index=0; index<types.length; ++index) {
                if (types[index] == null)
                    continue;
                String where = "";
                if (first) {
                    tmp2 += (tmp3.length() == 0) ? "where " : "and ";
                    tmp2 += "table_type in(";
                    where = "'"+escapeQuotes(types[index])+"'";
                    first = false;
                } else {
                    where = ",";
                    where += "'"+escapeQuotes(types[index])+"'";
                }
                tmp2 += where;
            }
            // Closes the list only if at least one value was written, so "in()" is never emitted.
            if (!first)
                tmp2 += ") ";
        }
        tmp2 += "order by table_type, table_schem, table_name";
        return (ResultSet)this.connection.createStatement().executeQuery(tmp2);
    }
    /**
     * Same bit-to-name expansion over info 148 with 21 names; higher bits are ignored.
     */
    public String getTimeDateFunctions() throws SQLException {
        return joinMaskedNames(this.connection.getXAResource().getIntInfo(148),
                new String[] {"NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH", "QUARTER", "WEEK", "YEAR",
                              "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME",
                              "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT"});
    }
    /**
     * versionFilter is the only predicate, so "where" is written directly. COLUMN_SIZE and
     * AUTO_UNIQUE_VALUE are relabelled PRECISION and AUTO_INCREMENT.
     */
    public java.sql.ResultSet getTypeInfo() throws SQLException {
        String query = "select \"TYPE_NAME\", \"DATA_TYPE\", \"COLUMN_SIZE\" " +
        "as \"PRECISION\", \"LITERAL_PREFIX\", \"LITERAL_SUFFIX\", \"CREATE_PARAMS\", " +
        "\"NULLABLE\", \"CASE_SENSITIVE\", \"SEARCHABLE\", \"UNSIGNED_ATTRIBUTE\", " +
        "\"FIXED_PREC_SCALE\", \"AUTO_UNIQUE_VALUE\" as \"AUTO_INCREMENT\", " +
        "\"LOCAL_TYPE_NAME\", \"MINIMUM_SCALE\", \"MAXIMUM_SCALE\", " +
        "\"SQL_DATA_TYPE\", \"SQL_DATETIME_SUB\", \"NUM_PREC_RADIX\" " +
        "from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" where "+versionFilter +
        " order by \"DATA_TYPE\"";
        return (ResultSet)this.connection.createStatement().executeQuery(query);
    }
    /**
     * URL, user name and read-only state come from the connection, not from a server info id.
     */
    public String getURL() throws SQLException {
        return this.connection.getUrl();
    }
    public String getUserName() throws SQLException {
        return this.connection.getUser();
    }
    public java.sql.ResultSet getVersionColumns(String catalog, String schema,
                                       String table) throws SQLException {
        // "where 1 = 2" keeps the column layout of ODBC3_SPECCOLUMNS while returning no rows.
        String query = "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", " +
        "\"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", " +
        "\"PSEUDO_COLUMN\" from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" where 1 = 2";
        return this.connection.createStatement().executeQuery(query);
    }
    public boolean isCatalogAtStart() throws SQLException {
        return this.connection.getXAResource().getIntInfo(10) == 1;
    }
    public boolean isReadOnly() throws SQLException {
        return this.connection.isReadOnly();
    }
    /**
     * Inverted test: true only when info 12 is 0.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return this.connection.getXAResource().getIntInfo(12) == 0;
    }
    /**
     * The four null-sort answers read info 58 and match codes 4, 2, 0 and 1, so at most one is
     * true, and none for any other value.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return this.connection.getXAResource().getIntInfo(58) == 4;
    }
    public boolean nullsAreSortedAtStart() throws SQLException {
        return this.connection.getXAResource().getIntInfo(58) == 2;
    }
    public boolean nullsAreSortedHigh() throws SQLException {
        return this.connection.getXAResource().getIntInfo(58) == 0;
    }
    public boolean nullsAreSortedLow() throws SQLException {
        return this.connection.getXAResource().getIntInfo(58) == 1;
    }
    /**
     * The unquoted-identifier answers read info 155 and the quoted ones read 61, with the same
     * codes: 1 upper, 2 lower, 3 or 4 mixed.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return this.connection.getXAResource().getIntInfo(155) == 2;
    }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return this.connection.getXAResource().getIntInfo(61) == 2;
    }
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        int mixMode = this.connection.getXAResource().getIntInfo(155);
        return (mixMode == 4) || (mixMode == 3);
    }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        int mixMode = this.connection.getXAResource().getIntInfo(61);
        return (mixMode == 4) || (mixMode == 3);
    }
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return this.connection.getXAResource().getIntInfo(155) == 1;
    }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return this.connection.getXAResource().getIntInfo(61) == 1;
    }
    /**
     * The ANSI92 answers test bits of info 62: 1 for entry level, 4 for intermediate and 8 for
     * full.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(62) & 1) != 0;
    }
    public boolean supportsANSI92FullSQL() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(62) & 8) != 0;
    }
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(62) & 4) != 0;
    }
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(6) & 32) != 0;
    }
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        // 3072 is 1024 + 2048, so either of those two bits is enough for true.
        return (this.connection.getXAResource().getIntInfo(6) & 3072) != 0;
    }
    /**
     * Catalog answers use info 11 and schema answers use info 120 with the same bits per context:
     * 1 data manipulation, 2 procedure calls, 4 table definitions, 8 index definitions, 16
     * privilege definitions.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(11) & 1) != 0;
    }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(11) & 8) != 0;
    }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(11) & 16) != 0;
    }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(11) & 2) != 0;
    }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(11) & 4) != 0;
    }
    public boolean supportsColumnAliasing() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(92) & 1) != 0;
    }
    public boolean supportsConvert() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(130) & 1) != 0;
    }
    // Bit of a java.sql.Types value in a conversion mask.
    private int sqlTypeToFlag(int sqlType) {
        // Types not listed return 0, and a mask test against 0 is always false.
        switch (sqlType) {
            case java.sql.Types.BIT: return 0x01000;
            case java.sql.Types.TINYINT: return 0x02000;
            case java.sql.Types.BIGINT: return 0x04000;
            case java.sql.Types.LONGVARBINARY: return 0x40000;
            case java.sql.Types.VARBINARY: return 0x00800;
            case java.sql.Types.BINARY: return 0x00400;
            case java.sql.Types.LONGVARCHAR: return 0x00200;
            case java.sql.Types.CHAR: return 0x00001;
            case java.sql.Types.NUMERIC: return 0x00002;
            case java.sql.Types.DECIMAL: return 0x00004;
            case java.sql.Types.INTEGER: return 0x00008;
            case java.sql.Types.SMALLINT: return 0x00010;
            case java.sql.Types.FLOAT: return 0x00020;
            case java.sql.Types.REAL: return 0x00040;
            case java.sql.Types.DOUBLE: return 0x00080;
            case java.sql.Types.VARCHAR: return 0x00100;
            case java.sql.Types.DATE: return 0x08000;
            case java.sql.Types.TIME: return 0x10000;
            case java.sql.Types.TIMESTAMP: return 0x20000;
        }
        return 0;
    }
    // Info id holding the conversion mask of a java.sql.Types value.
    private int sqlTypeToColumnId(int sqlType) {
        // Unlisted types return 0, which supportsConvert treats as an unsupported source, with no
        // server call.
        switch (sqlType) {
            case java.sql.Types.BIT: return 121;
            case java.sql.Types.TINYINT: return 129;
            case java.sql.Types.BIGINT: return 138;
            case java.sql.Types.LONGVARBINARY: return 122;
            case java.sql.Types.VARBINARY: return 128;
            case java.sql.Types.BINARY: return 127;
            case java.sql.Types.LONGVARCHAR: return 123;
            case java.sql.Types.CHAR: return 146;
            case java.sql.Types.NUMERIC: return 143;
            case java.sql.Types.DECIMAL: return 139;
            case java.sql.Types.INTEGER: return 142;
            case java.sql.Types.SMALLINT: return 145;
            case java.sql.Types.FLOAT: return 141;
            case java.sql.Types.REAL: return 144;
            case java.sql.Types.DOUBLE: return 140;
            case java.sql.Types.VARCHAR: return 147;
            case java.sql.Types.DATE: return 135;
            case java.sql.Types.TIME: return 136;
            case java.sql.Types.TIMESTAMP: return 137;
        }
        return 0;
    }
    /**
     * fromType 0 (java.sql.Types.NULL) skips the lookup and uses Integer.MAX_VALUE, whose bits
     * cover every flag, and toType 0 is accepted outright. Otherwise the source's mask is fetched
     * and tested with the target's flag: INTEGER to VARCHAR reads info 142 and tests 0x00100. An
     * unknown target gets flag 0 and answers false.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        if (fromType == 0 || (sqlTypeToColumnId(fromType) > 0)) {
            int mask = (fromType != 0) ? this.connection.getXAResource().getIntInfo(sqlTypeToColumnId(fromType)) : Integer.MAX_VALUE;
            return (toType == 0) || ((mask & sqlTypeToFlag(toType)) != 0);
        } else {
            return false;
        }
    }
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(75) & 16) != 0;
    }
    public boolean supportsDataDefinitionAndDataManipulationTransactions()
        throws SQLException {
        return this.connection.getXAResource().getIntInfo(77) == 2;
    }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return this.connection.getXAResource().getIntInfo(77) == 1;
    }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return this.connection.getXAResource().getIntInfo(96) == 1;
    }
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return true;
    }
    public boolean supportsFullOuterJoins() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(60) & 4) != 0;
    }
    /**
     * Any non-zero info 33 means group by is supported; the two narrower answers need exactly 2 or
     * 3.
     */
    public boolean supportsGroupBy() throws SQLException {
        return this.connection.getXAResource().getIntInfo(33) != 0;
    }
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return this.connection.getXAResource().getIntInfo(33) == 2;
    }
    public boolean supportsGroupByUnrelated() throws SQLException {
        return this.connection.getXAResource().getIntInfo(33) == 3;
    }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }
    public boolean supportsLikeEscapeClause() throws SQLException {
        return this.connection.getXAResource().getIntInfo(100) != 0;
    }
    /**
     * Limited and general outer-join answers both test only for a non-zero info 60, while full
     * outer joins need bit 4.
     */
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return this.connection.getXAResource().getIntInfo(60) != 0;
    }
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }
    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }
    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }
    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }
    /**
     * Any non-zero info 106 counts as support.
     */
    public boolean supportsOrderByUnrelated() throws SQLException {
        return this.connection.getXAResource().getIntInfo(106) != 0;
    }
    public boolean supportsOuterJoins() throws SQLException {
        return this.connection.getXAResource().getIntInfo(60) != 0;
    }
    public boolean supportsPositionedDelete() throws SQLException {
        return true;
    }
    public boolean supportsPositionedUpdate() throws SQLException {
        return true;
    }
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(120) & 1) != 0;
    }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(120) & 8) != 0;
    }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(120) & 16) != 0;
    }
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(120) & 2) != 0;
    }
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return (this.connection.getXAResource().getIntInfo(120) & 4) != 0;
    }
    public boolean supportsSelectForUpdate() throws SQLException {
        return true;
    }
    public boolean supportsStoredProcedures() throws SQLException {
        return this.connection.getXAResource().getIntInfo(108) == 1;
    }
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }
    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }
    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }
    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }
    /**
     * True only when every bit of level is in the info-78 mask and level is positive. With mask 10
     * (2 | 8), level 2 is true, 4 is false, and 0 is false even though 0 & mask equals 0.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return (level & this.connection.getXAResource().getIntInfo(78)) == level && level > 0;
    }
    public boolean supportsTransactions() throws SQLException {
        return true;
    }
    public boolean supportsUnion() throws SQLException {
        return true;
    }
    public boolean supportsUnionAll() throws SQLException {
        return true;
    }
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }
    /**
     * Accepts only the three result-set type constants and otherwise throws -22059 with the value,
     * so the detect and visible methods below reject a bad argument instead of answering false.
     */
    private void checkResultSetType(int type) throws SQLException {
        if (type != ResultSet.TYPE_FORWARD_ONLY &&
            type != ResultSet.TYPE_SCROLL_INSENSITIVE &&
            type != ResultSet.TYPE_SCROLL_SENSITIVE ) {
            throw ErrorFactory.createExceptionWithLong (
                -22059, type);
        }
    }
    public boolean deletesAreDetected(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public java.sql.Connection getConnection() throws SQLException {
        return this.connection;
    }
    public java.sql.ResultSet getUDTs(String catalog, String schemaPattern,
                             String typeNamePattern, int[] types) throws SQLException {
        // Always an empty result; user-defined types are not reported.
        String query = "select cast(null as varchar(128)) as \"TYPE_CAT\"," +
            "cast(null as varchar(128)) as \"TYPE_SCHEM\"," +
            "cast(null as varchar(128)) as \"TYPE_NAME\"," +
            "cast(null as varchar(128)) as \"CLASS_NAME\"," +
            "cast(null as varchar(128)) as \"DATA_TYPE\"," +
            "cast(null as varchar(128)) as \"REMARKS\" from "+oneRowTable+" where 1 = 2 "+
            "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
        return (ResultSet)this.connection.createStatement().executeQuery(query);
    }
    public boolean insertsAreDetected(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }
    /**
     * Both concurrency constants defer to supportsResultSetType, so the answer depends only on
     * type. Any other concurrency throws -22060, and an invalid type throws -22059.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        switch (concurrency) {
          case ResultSet.CONCUR_UPDATABLE :
          case ResultSet.CONCUR_READ_ONLY :
              return supportsResultSetType(type);
          default :
              throw ErrorFactory.createExceptionWithLong
                  (-22060,concurrency);
        }
    }
    /**
     * Scroll-sensitive is reported as unsupported, while unknown values throw rather than
     * returning false.
     */
    public boolean supportsResultSetType(int type) throws SQLException {
        switch (type) {
          case ResultSet.TYPE_FORWARD_ONLY :
          case ResultSet.TYPE_SCROLL_INSENSITIVE :
              return true;
          case ResultSet.TYPE_SCROLL_SENSITIVE :
              return false;
        }
        throw ErrorFactory.createExceptionWithLong
            (-22059,type);
    }
    public boolean updatesAreDetected(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    /**
     * Rows with a null value are skipped; the first kept row opens with "where", later rows with
     * "and", and every fragment ends in a space. Example: {{"", "table_owner", "=", true}, {"A'B",
     * "table_name", "=", false}} gives "where table_owner = user and table_name = 'A''B' ".
     * Returns "" when every value is null.
     */
    private String buildWhereClause(Object[][] args) {
        String whereClause = "";
        boolean firstArgument = true;
        int length = args.length;
        for (int i=0; i < length; ++i){
            if (args[i][0] != null) {
                if (firstArgument) {
                    whereClause += "where ";
                    firstArgument = false;
                } else {
                    whereClause += "and ";
                }
                whereClause = whereClause + args[i][1] + " ";

                // Special case - want to find user name of the current user.
                if ("".equals(args[i][0]) &&
                    ((Boolean)args[i][3]).booleanValue()) {
                    whereClause = whereClause + args[i][2]+" user ";
                } else {
                    // The value is cast to String and its quotes are doubled, so it stays a single
                    // SQL string literal.
                    whereClause = whereClause + args[i][2]+" '" +
                        escapeQuotes((String)args[i][0]) + "' ";
                }
            }
        }
        return whereClause;
    }
    /**
     * Doubles every single quote. After inserting before position i, both i and length advance, so
     * the scan skips the new pair yet still reaches the end of the longer buffer. Example: "it's"
     * becomes "it''s". A null str throws NullPointerException from the StringBuffer constructor.
     */
    private String escapeQuotes(String str) {
        StringBuffer buf = new StringBuffer(str);
        int i=0, length = str.length();
        for (; i < length; ++i) {
            if (buf.charAt(i)  == '\'') {
                buf.insert(i, '\'');
                ++i;
                ++length;
            }
        }
        return buf.toString();
    }
    /**
     * Passes through only the four java.sql.Connection isolation constants; anything else,
     * including 0 (TRANSACTION_NONE), throws -22036 with the value.
     */
    private int validateIsolationLevel(int level) throws SQLException {
        switch (level) {
          case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
              return java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
          case java.sql.Connection.TRANSACTION_READ_COMMITTED:
              return java.sql.Connection.TRANSACTION_READ_COMMITTED;
          case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
              return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
          case java.sql.Connection.TRANSACTION_SERIALIZABLE:
              return java.sql.Connection.TRANSACTION_SERIALIZABLE;
        }
        throw ErrorFactory.createExceptionWithLong (-22036,level);
    }
    /**
     * REMARKS select item: below protocol 30 the plain column, otherwise REMARKS_U relabelled as
     * REMARKS. The version is read on every call, unlike oneRowTable, which is fixed at
     * construction.
     */
    private String remarksColumn() {
        return (this.connection.getProtocolVersion() < 30) ?
            "\"REMARKS\"" : "\"REMARKS_U\" as \"REMARKS\"";
    }
}
