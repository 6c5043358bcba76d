package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Implements java.sql.DatabaseMetaData for one connection. Answers come from three places: fixed
 * constants, numbered values in the connection's server info, or queries on the SELNERIO and
 * INFORMATION_SCHEMA metadata views. The class and all its methods are final. Catalog arguments
 * never narrow a query.
 */
public final class DatabaseMetaData implements java.sql.DatabaseMetaData {
    // JDBC reference to the underlying database connection.
    private Connection connection;
    // Single-row system table used to build empty result sets.
    private String oneRowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";
    
    //--------------------------<Driver information>-----------------------------  
    
    /**
     * Creates the metadata object for the given connection.
     */
    DatabaseMetaData(Connection connection) throws SQLException {
        this.connection = connection;
        // Servers below version 30 expose the one-row table under SYSTEM. The empty-result queries
        // that select from oneRowTable depend on this choice.
        if (this.connection.getServerVersion() < 30) {
            oneRowTable = "\"SYSTEM\".\"ONEROW\"";
        }
    }
    
    /**
     * Retrieves whether the current user can call all the procedures returned by the method getProcedures.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean allProceduresAreCallable() throws SQLException {
        boolean retval = false;

        // Only the exact value 1 gives true.
        if (connection.getServerInfo().getIntValue(80) == 1) {
            retval = true;
        }

        return retval;
    }
    
    /**
     * Retrieves whether the current user can use all the tables returned by the method getTables in a SELECT statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean allTablesAreSelectable() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(82) == 1) {
            retval = true;
        }

        return retval;
    }
    
    /**
     * Retrieves whether or not a data definition statement within a transaction forces the transaction to commit.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        boolean retval = false;

        // Server value 77 holds one choice out of 1 to 4. Each value maps to exactly one of the
        // four transaction DDL methods.
        if (connection.getServerInfo().getIntValue(77) == 3) {
            retval = true;
        }

        return retval;
    }
    
    /**
     * Retrieves whether a data definition statement within a transaction is ignored.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(77) == 4) {
            retval = true;
        }

        return retval;
    }
    
    /**
     * Retrieves whether the return value for the method getMaxRowSize includes the SQL data types LONGVARCHAR and LONGVARBINARY.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        boolean retval = false;

        // Only the exact value 1 gives true.
        if (connection.getServerInfo().getIntValue(102) == 1) {
            retval = true;
        }

        return retval;
    }
    
    /**
     * Retrieves a description of a table's optimal set of columns that uniquely identifies a row.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name; must match the table name as it is stored in the database
     * @param scope the scope of interest; use same values as SCOPE
     * @param nullable include columns that are nullable.
     * @return ResultSet - each row is a column description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // The catalog, scope and nullable arguments do not narrow this query. An empty schema
        // matches the current user, while the table must match exactly.
        Object[][] args = new Object[][] {{schema, "table_schem", "=", new Boolean(true)}, {table, "table_name", "=", new Boolean(false)}};

        String additionalSQL = buildFilter(args);
        // buildFilter returns "" when schema and table are both null, so the version condition has
        // to open the where clause itself.
        if (additionalSQL.length() == 0) {
            additionalSQL += "where ";
        } else {
            additionalSQL += "and ";
        }
        // Applied whether or not a user filter is present, so every row has INTERNAL_VERSION 1
        // through 6.
        additionalSQL += "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";

        java.sql.Statement sqlStmt = connection.createStatement();

        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " + additionalSQL + "order by \"SCOPE\"";
        return sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves the String that this database uses as the separator between a catalog and table name.
     *
     * @return the separator string
     * @throws SQLException if a database access error occurs
     */
    public final String getCatalogSeparator() throws SQLException {
        // The string is returned exactly as the server gives it.
        String retval = connection.getServerInfo().getStringValue(86);
        return retval;
    }
    
    /**
     * Retrieves the database vendor's preferred term for "catalog".
     *
     * @return the vendor term
     * @throws SQLException if a database access error occurs
     */
    public final String getCatalogTerm() throws SQLException {
        String retval;
        retval = connection.getServerInfo().getStringValue(88);
        return retval;
    }
    
    /**
     * Retrieves the catalog names available in this database.
     *
     * @return a ResultSet object in which each row has a single String column that is a catalog name
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getCatalogs() throws SQLException {
        // "where 1 = 2" returns no rows but keeps a typed TABLE_CAT column, which matches catalog
        // names never being used.
        String sqlCommand = "select cast(null as varchar(128)) as \"TABLE_CAT\" from " + oneRowTable + " where 1 = 2";
        java.sql.Statement sqlStmt = connection.createStatement();
        // The cast to this package's ResultSet requires executeQuery to return that class.
        // Otherwise it throws ClassCastException.
        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves a description of the access rights for columns within a table. 
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table - a table name; must match the table name as it is stored in the database
     * @param columnNamePattern - a column name pattern; must match the column name as it is stored in the database
     * @return ResultSet - each row is a column privilege description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {

        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{schema, "table_owner", "=", new Boolean(true)}, {table, "table_name", "=", new Boolean(false)}, {columnNamePattern, "column_name", "like", new Boolean(false)}};
        // The table must match exactly, while column names are a "like" pattern.
        String sqlCommand = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\", \"GRANTOR\", \"GRANTEE\", \"PRIVILEGE\", \"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_COLUMNPRIVS\" ";

        sqlCommand += buildFilter(args);
        sqlCommand += " order by \"COLUMN_NAME\", \"PRIVILEGE\"";
        java.sql.Statement sqlStmt = connection.createStatement();

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves a description of table columns available in the specified catalog.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name pattern; must match the table name as it is stored in the database
     * @param columnNamePattern a column name pattern; must match the column name as it is stored in the database
     * @return ResultSet - each row is a column description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getColumns(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        String str_tmp;
        Object[][] args = new Object[][]{
                {schema, "table_schem", "like", new Boolean(true)}, {table, "table_name", "like", new Boolean(false)}, {columnNamePattern, "column_name", "like", new Boolean(false)}
        };
        
        java.sql.Statement sqlStmt = connection.createStatement();

        // Servers below version 30 provide COLUMN_DEF directly. Later ones provide COLUMN_DEF_U,
        // which is aliased back so the JDBC column name stays the same.
        if (connection.getServerVersion() < 30) {
        	str_tmp = "\"COLUMN_DEF\"";
        } else  {
        	str_tmp = "\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";
        }
        String additionalSQL = buildFilter(args);
        // Always restrict to the known internal versions.
        if (additionalSQL.length() == 0) {
            additionalSQL += "where ";
        } else {
            additionalSQL += "and ";
        }
        // Added after the user filter so both clauses combine with "and".
        additionalSQL += "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";
        String sqlCommand = "select \"TABLE_CAT\", " + "\"TABLE_SCHEM\", " +
                "\"TABLE_NAME\", " +
                "\"COLUMN_NAME\", " +
                "\"DATA_TYPE\", " +
                "\"TYPE_NAME\", " +
                "\"COLUMN_SIZE\", " +
                "\"BUFFER_LENGTH\", " +
                "\"DECIMAL_DIGITS\", " +
                "\"NUM_PREC_RADIX\", " +
                "\"NULLABLE\", " + remarksColumn() + ", " +
                str_tmp + ", " + "\"SQL_DATA_TYPE\", " +
                "\"SQL_DATETIME_SUB\", " + "\"CHAR_OCTET_LENGTH\", " +
                "\"ORDINAL_POSITION\", " + "\"IS_NULLABLE\" " +
                "from \"SELNERIO\".\"ODBC3_COLUMNS\" " + additionalSQL +
		" order by \"TABLE_SCHEM\", \"TABLE_NAME\", \"ORDINAL_POSITION\"";
        return sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves a description of the primary key columns that are referenced by a table's foreign key columns (the primary keys imported by a table).
     *
     * @param primaryCatalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param primarySchema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param primaryTable the name of the table that exports the key; must match the table name as it is stored in the database
     * @param foreignCatalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param foreignSchema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param foreignTable the name of the table that imports the key; must match the table name as it is stored in the database
     * @return ResultSet - each row is a primary key column description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // We need to set at least one table name otherwise this
        // method doesn't make sense
    	if (primaryTable == null && foreignTable == null) {
            throw ErrorFactory.error(-22041);
    	}

        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{primarySchema, "pktable_owner", "=", new Boolean(true)}, {primaryTable, "pktable_name", "=", new Boolean(false)}, {foreignSchema, "fktable_owner", "=", new Boolean(true)}, {foreignTable, "fktable_name", "=", new Boolean(false)}};
        java.sql.Statement sqlStmt = connection.createStatement();

        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", \"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"FKCOLUMN_NAME\", \"KEY_SEQ\", \"UPDATE_RULE\", \"DELETE_RULE\", \"FK_NAME\", \"PK_NAME\", \"DEFERRABILITY\" from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " + buildFilter(args) + "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves the name of this database product.
     *
     * @return the database product name
     * @throws SQLException if a database access error occurs
     */
    public final String getDatabaseProductName() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(153);
        return retval;
    }
    
    /**
     * Retrieves the version number of the underlying database, as a String.
     *
     * @return the version as a String
     * @throws SQLException if a database access error occurs
     */
    public final String getDatabaseProductVersion() throws SQLException {
        String retval;
        retval = connection.getServerInfo().getStringValue(94);
        return retval;
    }
    
    /**
     * Retrieves this database's default transaction isolation level.  The possible values are defined in java.sql.Connection.
     *
     * @return the default isolation level
     * @throws SQLException if a database access error occurs
     */
    public final int getDefaultTransactionIsolation() throws SQLException {
        int retval = 0;
        int isolation_level = 0;

        // The server value is returned only after checkIsolationLevel accepts it, so this method
        // never returns TRANSACTION_NONE.
        isolation_level = checkIsolationLevel(connection.getServerInfo().getIntValue(23));
        retval = isolation_level;
        return retval;
    }
    
    /**
     * Retrieves this JDBC driver's major version number.
     *
     * @return JDBC driver's major version number
     */
    public final int getDriverMajorVersion() {
        return 3;
    }
    
    /**
     * Retrieves this JDBC driver's minor version number.
     *
     * @return - JDBC driver's minor version number
     */
    public final int getDriverMinorVersion() {
        return 16;
    }
    
    /**
     * Retrieves the name of this JDBC driver.
     */
    public final String getDriverName() throws SQLException {
        return "selnerio";
    }
    
    /**
     * Retrieves the version of this JDBC driver.
     */
    public final String getDriverVersion() throws SQLException {
    	// This must stay in step with getDriverMajorVersion and getDriverMinorVersion, which
    	// return 3 and 16.
    	return "3.16 ";
    }
    
    /**
     * Retrieves a description of the foreign key columns that reference a table's primary key columns (the foreign keys exported by a table).
     * In practice this method is equal to getCrossReference if the foreign table is set to null.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name; must match the table name as it is stored in the database
     * @return ResultSet - each row is a foreign key column description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    	// A null table throws the error built for -22041. This gives the same rows as
    	// getCrossReference with the foreign side left null, ordered by the foreign key side.
    	if (table == null) {
            throw ErrorFactory.error(-22041);
    	}

        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{schema, "pktable_owner", "=", new Boolean(true)}, {table, "pktable_name", "=", new Boolean(false)}};
        java.sql.Statement sqlStmt = connection.createStatement();
        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", \"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"FKCOLUMN_NAME\", \"KEY_SEQ\", \"UPDATE_RULE\", \"DELETE_RULE\", \"FK_NAME\", \"PK_NAME\", \"DEFERRABILITY\" from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " + buildFilter(args) + "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves all the "extra" characters that can be used in unquoted identifier names (those beyond a-z, A-Z, 0-9 and _).
     *
     * @return the string containing the extra characters
     * @throws SQLException if a database access error occurs
     */
    public final String getExtraNameCharacters() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(159);
        return retval;
    }
    
    /**
     * Retrieves the string used to quote SQL identifiers. This method returns a space " " if identifier quoting is not supported. 
     *
     * @return the quoting string
     * @throws SQLException if a database access error occurs
     */
    public final String getIdentifierQuoteString() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(149);
        return retval;
    }
    
    /**
     * Retrieves a description of the primary key columns that are imported by a table (the primary keys referenced by a table's foreign key columns).
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name; must match the table name as it is stored in the database
     * @return ResultSet - each row is a foreign key column description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    	// A null table throws the error built for -22041.
    	if (table == null) {
            throw ErrorFactory.error(-22041);
    	}

        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{schema, "fktable_owner", "=", new Boolean(true)}, {table, "fktable_name", "=", new Boolean(false)}};
        java.sql.Statement sqlStmt = connection.createStatement();
        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select pktable_qualifier as pktable_cat, " +
                "pktable_owner as pktable_schem, " + "pktable_name, " +
                "pkcolumn_name, " + "fktable_qualifier as fktable_cat, " +
                "fktable_owner as fktable_schem, " + "fktable_name, " +
                "fkcolumn_name, " + "key_seq, " + "update_rule, " +
                "delete_rule, " + "fk_name, " + "pk_name, " +
                "deferrability " + "from selnerio.odbc_foreignkeys " +
                buildFilter(args) + "order by pktable_cat, " +
                "pktable_schem, " + "pktable_name, " + "key_seq";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves a description of a table's indexes and statistics.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name; must match the table name as it is stored in the database
     * @param unique - when true, return only indexes for unique values; when false, return indexes regardless of whether unique or not
     * @param approximate - when true, result is allowed to reflect approximate or out of data values; when false, results are requested to be accurate
     * @return ResultSet - each row is an index column description
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        Object[][] args = new Object[][] {{schema, "table_owner", "=", new Boolean(true)}, {table, "table_name", "=", new Boolean(false)}};

        // We may have some catalog and/or schema names which need quoting.
        String additionalSQL = buildFilter(args);
        String addFilter = "";

        // With unique set, rows whose NON_UNIQUE is null are kept along with those that are 0. The
        // approximate argument does not change the query.
        if (unique) {
            // The keyword depends on whether buildFilter wrote a where clause.
            if (additionalSQL.length() == 0) {
                addFilter = "where ";
            } else {
                addFilter = "and ";
            }
            addFilter +=
            		"(non_unique = 0 or non_unique is null) ";
        }

        java.sql.Statement sqlStmt = connection.createStatement();

        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"NON_UNIQUE\", \"INDEX_QUALIFIER\", \"INDEX_NAME\", \"TYPE\", \"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", \"COLUMN_NAME\", \"COLLATION\" as \"ASC_OR_DESC\", \"CARDINALITY\", \"PAGES\", \"FILTER_CONDITION\" from \"SELNERIO\".\"ODBC_STATISTICS\" " + additionalSQL + addFilter + "order by \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", \"ORDINAL_POSITION\"";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves the maximum number of hex characters this database allows in an inline binary literal.
     *
     * @return max the maximum length (in hex characters) for a binary literal; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxBinaryLiteralLength() throws SQLException {
        return connection.getServerInfo().getIntValue(37);
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows for a catalog name.
     *
     * @return the maximum number of characters allowed for a catalog name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxCatalogNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(38);
    }
    
    /**
     * Retrieves the maximum number of characters this database allows for a character literal.
     *
     * @return the maximum number of characters allowed for a character literal; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxCharLiteralLength() throws SQLException {
        return connection.getServerInfo().getIntValue(39);
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows for a column name.
     *
     * @return the maximum number of characters allowed for a column name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxColumnNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(40);
    }
    
    /**
     * Retrieves the maximum number of columns this database allows in a "GROUP BY" clause.
     *
     * @return the maximum number of columns allowed; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxColumnsInGroupBy() throws SQLException {
        return connection.getServerInfo().getIntValue(41);
    }
    
    /**
     * Retrieves the maximum number of columns this database allows in an index.
     *
     * @return the maximum number of columns allowed; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxColumnsInIndex() throws SQLException {
        return connection.getServerInfo().getIntValue(42);
    }
    
    /**
     * Retrieves the maximum number of columns this database allows in an "ORDER BY" clause.
     *
     * @return the maximum number of columns allowed; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxColumnsInOrderBy() throws SQLException {
        return connection.getServerInfo().getIntValue(43);
    }
    
    /**
     * Retrieves the maximum number of columns this database allows in a "SELECT" list.
     *
     * @return the maximum number of columns allowed; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxColumnsInSelect() throws SQLException {
        return connection.getServerInfo().getIntValue(44);
    }
    
    /**
     * Retrieves the maximum number of columns this database allows in a table.
     *
     * @return the maximum number of columns allowed; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxColumnsInTable() throws SQLException {
        return connection.getServerInfo().getIntValue(45);
    }
    
    /**
     * Retrieves the maximum number of concurrent connections to this database that are possible.
     *
     * @return the maximum number of active connections possible at one time; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxConnections() throws SQLException {
        // 0 is the JDBC value for no limit or an unknown limit. The server is not asked.
        return 0;
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows in a cursor name.
     * @return the maximum number of characters allowed in a cursor name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxCursorNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(46);
    }
    
    /**
     * Retrieves the maximum number of bytes this database allows for an index, including all of the parts of the index.
     *
     * @return the maximum number of bytes allowed; this limit includes the composite of all the constituent parts of the index; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxIndexLength() throws SQLException {
        return connection.getServerInfo().getIntValue(48);
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows in a procedure name.
     *
     * @return the maximum number of characters allowed for a procedure name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxProcedureNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(50);
    }
    
    /**
     * Retrieves the maximum number of bytes this database allows in a single row.
     *
     * @return the maximum number of bytes allowed for a row; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxRowSize() throws SQLException {
        return connection.getServerInfo().getIntValue(51);
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows in a schema name.
     *
     * @return the maximum number of characters allowed for a schema name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxSchemaNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(52);
    }
    
    /**
     * Retrieves the maximum number of characters this database allows in an SQL statement.
     *
     * @return the maximum number of characters allowed for an SQL statement; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxStatementLength() throws SQLException {
        return connection.getServerInfo().getIntValue(53);
    }
    
    /**
     * Retrieves the maximum number of active statements to this database that can be open at the same time.
     *
     * @return the maximum number of statements that can be open at one time; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxStatements() throws SQLException {
        // 0 is the JDBC value for no limit or an unknown limit. The server is not asked.
        return 0;
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows in a table name.
     *
     * @return the maximum number of characters allowed for a table name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxTableNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(54);
    }
    
    /**
     * Retrieves the maximum number of tables this database allows in a SELECT statement.
     *
     * @return the maximum number of tables allowed in a SELECT statement; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxTablesInSelect() throws SQLException {
        return connection.getServerInfo().getIntValue(55);
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows in a user name. 
     *
     * @return the maximum number of characters allowed for a user name; a result of zero means that there is no limit or the limit is not known
     * @throws SQLException if a database access error occurs
     */
    public final int getMaxUserNameLength() throws SQLException {
        return connection.getServerInfo().getIntValue(56);
    }
    
    /**
     * Turns a bit mask into a comma-separated list of names. Bit 0 picks allNames[0], bit 1 picks
     * allNames[1], and so on. Example: flags 5 (binary 101) with {"USER", "DATABASE", "IFNULL"}
     * gives "USER,IFNULL". A mask of 0 gives "". The loop stops at 32 bits or at the end of the
     * array, whichever comes first, so set bits with no matching name are ignored.
     */
    private static String flagsToNames(int flags, String[] allNames) {
        String str_tmp;
        int nFound = 0;
        int sp = 0;

        str_tmp = "";
        while (sp < 32 && sp < allNames.length) {
            if ((flags & 1) == 1) {
                if (nFound > 0) {
                    str_tmp +=
                            ",";
                }
                str_tmp += allNames[sp];
                nFound += 1;
            }
            // The shift is arithmetic, so a negative mask keeps feeding ones. The loop bound still
            // ends it after at most 32 steps.
            flags >>= 1;
            ++sp;
        }
        return str_tmp;
    }

    /**
     * Retrieves a comma separated list of math functions available with this database.  These are the Open /Open CLI math function names used in the JDBC function escape clause.
     *
     * @return the list of math functions supported by this database
     * @throws SQLException if a database access error occurs
     */
    public final String getNumericFunctions() throws SQLException {
        int fnc_flags;
        // The array position is the bit number in the server's mask: ABS is bit 0, ACOS bit 1, and
        // so on. Reordering or inserting names changes the result. With 24 names, bits 24 to 31
        // are ignored. Example: mask 3 gives "ABS,ACOS".
        final String[] ALL_NUMERIC_FNC_NAMES = {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS", "ROUND", "TRUNCATE" };

        fnc_flags = connection.getServerInfo().getIntValue(59);
        return flagsToNames(fnc_flags, ALL_NUMERIC_FNC_NAMES);
    }
    
    /**
     * Retrieves a description of a table's primary key columns.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name; must match the table name as it is stored in the database
     * @return ResultSet - each row is a primary key column description.
     * @throws SQLException - if a database access error occurs
     */
    public final java.sql.ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{schema, "table_owner", "=", new Boolean(true)}, {table, "table_name", "=", new Boolean(false)}};
        java.sql.Statement sqlStmt = connection.createStatement();
        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\", \"KEY_SEQ\", \"PK_NAME\" from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" " + buildFilter(args) + "order by \"COLUMN_NAME\"";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves a description of the given catalog's stored procedure parameter and result columns.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schemaPattern a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param procedureNamePattern a procedure name pattern; must match the procedure name as it is stored in the database
     * @param columnNamePattern a column name pattern; must match the column name as it is stored in the database
     * @return ResultSet - each row describes a stored procedure parameter or column.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        // We may have some catalog and/or schema names which need quoting
        Object[][] args = new Object[][] {{schemaPattern, "procedure_schem", "like", new Boolean(true)}, {procedureNamePattern, "procedure_name", "like", new Boolean(false)}, {columnNamePattern, "column_name", "like", new Boolean(false)}};
        // The same filter string goes into both halves of the union, so result columns and
        // parameters are filtered alike. The union is followed by its own filter and the version
        // condition.
        String additionalSQL = buildFilter(args);
        if (additionalSQL.length() == 0) {
            additionalSQL += "where ";
        } else {
            additionalSQL += "and ";
        }
        additionalSQL += "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) ";

        // UNION drops rows that appear in both views. The final order by sorts the combined rows,
        // not just the second select.
        String sqlStatement = "select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"COLUMN_NAME\", \"COLUMN_TYPE\", \"DATA_TYPE\", \"TYPE_NAME\", \"PRECISION\", \"BUFFER_LENGTH\" as \"LENGTH\", \"DECIMAL_DIGITS\" as \"SCALE\", \"NUM_PREC_RADIX\" as \"RADIX\", \"NULLABLE\", \"REMARKS\" from \"SELNERIO\".\"ODBC3_PROCRESCOLS\" " + additionalSQL + "union " +
                "select \"PROCEDURE_CAT\", " +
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
                "\"REMARKS\" " + "from \"SELNERIO\".\"ODBC3_PROCPARAMS\" " +
                additionalSQL + "order by \"PROCEDURE_SCHEM\", " +
                "\"PROCEDURE_NAME\"";

        java.sql.Statement statement = connection.createStatement();
        return (ResultSet) statement.executeQuery(sqlStatement);
    }
    
    /**
     * Retrieves the database vendor's preferred term for "procedure".
     *
     * @return the vendor term
     * @throws SQLException if a database access error occurs
     */
    public final String getProcedureTerm() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(116);
        return retval;
    }
    
    /**
     * Retrieves a description of the stored procedures available in the given catalog.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schemaPattern a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param procedureNamePattern - a procedure name pattern; must match the procedure name as it is stored in the database
     * @return ResultSet - each row is a procedure description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // We may have some catalog and/or schema names which need quoting
        Object[][] args = new Object[][] {{schemaPattern, "procedure_schem", "like", new Boolean(true)}, {procedureNamePattern, "procedure_name", "like", new Boolean(false)}};

        java.sql.Statement statement = connection.createStatement();
        // We may have some catalog and/or schema names which need quoting
        String sqlStatement = "select \"PROCEDURE_CAT\", " +
                "\"PROCEDURE_SCHEM\", " + "\"PROCEDURE_NAME\", " +
                "\"NUM_INPUT_PARAMS\", " + "\"NUM_OUTPUT_PARAMS\", " +
                "\"NUM_RESULT_SETS\", " + remarksColumn() + ", " +
                "\"PROCEDURE_TYPE\" " + "from \"SELNERIO\".\"ODBC3_PROCEDURES\" " +
                buildFilter(args) + "order by \"PROCEDURE_SCHEM\", " +
                "\"PROCEDURE_NAME\"";

        return statement.executeQuery(sqlStatement);
    }
    
    /**
     * Retrieves a comma-separated list of all of this database's SQL keywords that are NOT also SQL:2003 keywords.
     *
     * @return the list of this database's keywords that are not also SQL keywords
     * @throws SQLException if a database access error occurs
     */
    public final String getSQLKeywords() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(161);
        return retval;
    }
    
    /**
     * Retrieves the database vendor's preferred term for "schema".
     *
     * @return the vendor term
     * @throws SQLException if a database access error occurs
     */
    public final String getSchemaTerm() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(114);
        return retval;
    }
    
    /**
     * Retrieves the schema names available in this database. 
     *
     * @return a ResultSet object in which each row is a schema description
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getSchemas() throws SQLException {
        java.sql.Statement sqlStmt = connection.createStatement();

        String sqlCommand ;
        // Servers below version 35 have no schema view. For them the names are collected from
        // object usage: a schema row supplies its own name, and any other object supplies its
        // schema. DISTINCT removes the repeats this produces.
        if (connection.getServerVersion() < 35 ) {
            sqlCommand = "select distinct case when \"OBJECT_TYPE\" = 'SCHEMA' then \"OBJECT_NAME\" else \"OBJECT_SCHEMA\" end as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\" where \"OBJECT_SCHEMA\" is not null order by \"TABLE_SCHEM\"";
        } else {
	        // Later servers list schema names straight from EXT_SCHEMAS. DISTINCT keeps the
	        // one-row-per-schema rule.
	        sqlCommand = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" order by \"TABLE_SCHEM\""; 
        }
        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves the string that can be used to escape wildcard characters. This is the string that can be used to escape '_' or '%' in the catalog search parameters that are a pattern (and therefore use one of the wildcard characters).
     *
     * @return the string used to escape wildcard characters
     * @throws SQLException if a database access error occurs
     */
    public final String getSearchStringEscape() throws SQLException {
        String retval;

        retval = connection.getServerInfo().getStringValue(110);
        return retval;
    }
    
    /**
     * Retrieves a comma-separated list of string functions available with this database.  These are the  Open /Open CLI string function names used in the JDBC function escape clause.
     *
     * @return the list of string functions supported by this database
     * @throws SQLException if a database access error occurs
     */
    public final String getStringFunctions() throws SQLException {
        int fnc_flags;
        // The same bit order rule applies. Example: mask 4097 (1 | 4096) gives "CONCAT,UCASE",
        // since UCASE is at index 12.
        final String[] ALL_STRING_FNC_NAMES =
                new String[]{"CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", "LOCATE_2", "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION"
                };

        fnc_flags = connection.getServerInfo().getIntValue(74);
        return flagsToNames(fnc_flags, ALL_STRING_FNC_NAMES);
    }
    
    /**
     * Retrieves a comma-separated list of system functions available with this database.  These are the  Open /Open CLI system function names used in the JDBC function escape clause.
     *
     * @return a list of system functions
     * @throws SQLException if a database access error occurs
     */
    public final String getSystemFunctions() throws SQLException {
        int fnc_flags;
        // Three names, so only bits 0 to 2 count. Example: mask 5 gives "USER,IFNULL".
        final String[] ALL_SYSTEM_FNC_NAMES =
                new String[]{"USER", "DATABASE", "IFNULL"
                };

        fnc_flags = connection.getServerInfo().getIntValue(76);
        return flagsToNames(fnc_flags, ALL_SYSTEM_FNC_NAMES);
    }
    
    /**
     * Retrieves a description of the access rights for a table.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name pattern; must match the table name as it is stored in the database
     * @return ResultSet - each row is a table privilege description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getTablePrivileges(String catalog, String schema, String table) throws SQLException {
        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{schema, "table_owner", "like", new Boolean(true)}, {table, "table_name", "like", new Boolean(false)}};

        java.sql.Statement sqlStmt = connection.createStatement();

        // We may have some catalog and/or schema names which need quoting.
        String sqlCommand = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"GRANTOR\", \"GRANTEE\", \"PRIVILEGE\", \"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_TABLEPRIVS\" " + buildFilter(args) + "order by \"TABLE_SCHEM\", \"TABLE_NAME\", " +
                "\"PRIVILEGE\"";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves the table types available in this database.
     *
     * @return a ResultSet object in which each row has a single String column that is a table type
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getTableTypes() throws SQLException {
        java.sql.Statement sqlStmt = connection.createStatement();
        // Sorted so the table types come back in a stable order.
        return sqlStmt.executeQuery("select \"TABLE_TYPE\" from \"SELNERIO\".\"ODBC_TABLE_TYPES\" order by \"TABLE_TYPE\"");
    }
    
    /**
     * Retrieves a description of the tables available in the given catalog.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name pattern; must match the table name as it is stored in the database
     * @param types a list of table types to include; null returns all types
     * @return ResultSet - each row is a table description.
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getTables(String catalog, String schema, String table, String[] types) throws SQLException {
        // We may have some catalog and/or schema names which need quoting.
        Object[][] args = new Object[][] {{schema, "table_owner", "like", new Boolean(true)}, {table, "table_name", "like", new Boolean(false)}};

        // We may have some catalog and/or schema names which need quoting.
        String filterSQL = buildFilter(args);
        String additionalSQL = "select \"TABLE_QUALIFIER\" as \"TABLE_CAT\"," + "\"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\"," + "\"TABLE_TYPE\", " + remarksColumn() + " " +
                "from \"SELNERIO\".\"ODBC_TABLES\" " + filterSQL;
        // A null types array adds no type filter. Null entries inside the array are skipped, and
        // an array that is empty or holds only nulls also adds no filter. Example: {"TABLE", null,
        // "VIEW"} appends "table_type in('TABLE','VIEW') ".
        if (types != null) {
            boolean firstType = true;
            for (int i = 0; i < types.length; ++i) {
                if (types[i] != null) {
                    if (firstType) {
                        // The keyword depends on whether buildFilter wrote a where clause, because
                        // the type list is added after the schema and table filter.
                        if (filterSQL.length() == 0) {
                        	additionalSQL += "where ";
                        }
                        else {
                        	additionalSQL += "and ";
                        }
                        // Type names are escaped the same way buildFilter escapes its values.
                        additionalSQL += "table_type in('" + escapeQuotes(types[i]) + "'";
                        firstType = false;
                    } else {
                        additionalSQL += ",'" + escapeQuotes(types[i]) + "'";
                    }
                }
            }
            // firstType is still true only when no type was written, and then there is no "in("
            // list to close.
            if (!firstType) {
                additionalSQL += ") ";
            }
        }

        java.sql.Statement sqlStmt = connection.createStatement();
        // The order by clause is joined directly, so every piece before it must end with a space.
        return (ResultSet) sqlStmt.executeQuery(additionalSQL + "order by table_type, " + "table_schem, table_name");
    }
    
    /**
     * Retrieves a comma-separated list of time and date functions available with this database.
     *
     * @return the list of time and date functions supported by this database
     * @throws SQLException if a database access error occurs
     */
    public final String getTimeDateFunctions() throws SQLException {
        int fnc_flags;
        // 21 names, so bits 21 to 31 are ignored. NOW is bit 0.
        final String[] ALL_TIME_DATE_FNC_NAMES =
                new String[]{"NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH", "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT"
                };

        fnc_flags = connection.getServerInfo().getIntValue(148);
        return flagsToNames(fnc_flags, ALL_TIME_DATE_FNC_NAMES);
    }
    
    /**
     * Retrieves a description of all the data types supported by this database.
     *                            They are ordered by DATA_TYPE.
     *
     * @return ResultSet - each row is an SQL type description
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getTypeInfo() throws SQLException {
        java.sql.Statement sqlStmt = connection.createStatement();
        // Only types with INTERNAL_VERSION 1 through 6 are listed. COLUMN_SIZE and
        // AUTO_UNIQUE_VALUE are aliased to the older JDBC names PRECISION and AUTO_INCREMENT.
        String sqlCommand = "select \"TYPE_NAME\", " + "\"DATA_TYPE\", " +
                "\"COLUMN_SIZE\" as \"PRECISION\", " +
                "\"LITERAL_PREFIX\", " + "\"LITERAL_SUFFIX\", " +
                "\"CREATE_PARAMS\", " + "\"NULLABLE\", " +
                "\"CASE_SENSITIVE\", " + "\"SEARCHABLE\", " +
                "\"UNSIGNED_ATTRIBUTE\", " +
                "\"FIXED_PREC_SCALE\", " +
                "\"AUTO_UNIQUE_VALUE\" as \"AUTO_INCREMENT\", " +
                "\"LOCAL_TYPE_NAME\", " + "\"MINIMUM_SCALE\", " +
                "\"MAXIMUM_SCALE\", " + "\"SQL_DATA_TYPE\", " +
                "\"SQL_DATETIME_SUB\", " + "\"NUM_PREC_RADIX\" " +
                "from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" where " +
                "\"INTERNAL_VERSION\" in (1,2,3,4,5,6) " +
                " order by \"DATA_TYPE\"";

        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves the URL for this DBMS. 
     *
     * @return the URL for this DBMS or null if it cannot be generated
     * @throws SQLException if a database access error occurs
     */
     public final String getURL() throws SQLException {
        // The URL comes from the connection, so this metadata object keeps no copy of its own.
        String retString = connection.getUrl();

        return retString;
    }
     
    /**
     * Retrieves the user name as known to this database.
     *
     * @return the database user name
     * @throws SQLException if a database access error occurs
     */
    public final String getUserName() throws SQLException {
        String userName = connection.getCurrentUser();

        return userName;
    }
    
    /**
     * Retrieves a description of a table's columns that are automatically updated when any value in a row is updated.
     *
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schema a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param table a table name; must match the table name as it is stored in the database
     * @return ResultSet - each row is a column description
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        java.sql.Statement sqlStmt = connection.createStatement();

        // Always returns an empty result with the expected columns.
        String sqlCommand = "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" where 1 = 2";

        return sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves whether a catalog appears at the start of a fully qualified table name.  If not, the catalog appears at the end.
     *
     * @return true if the catalog name appears at the beginning of a fully qualified table name; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean isCatalogAtStart() throws SQLException {
        boolean retval = false;

        // Only the exact value 1 gives true.
        if (connection.getServerInfo().getIntValue(10) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database is in read-only mode.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean isReadOnly() throws SQLException {
        // Reads the connection's read-only setting rather than a server info value.
        boolean retval = connection.isReadOnly();

        return retval;
    }
    
    /**
     * Retrieves whether concatenations between NULL and non-NULL values are NULL.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean nullPlusNonNullIsNull() throws SQLException {
        boolean retval = false;

        // This test is the reverse of the others: the server value 0 means true, and every other
        // value means false.
        if (connection.getServerInfo().getIntValue(12) == 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether NULL values are sorted at the end regardless of sort order.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean nullsAreSortedAtEnd() throws SQLException {
        boolean retval = false;

        // Server value 58 holds one choice out of 0, 1, 2 and 4. At most one of the four null-sort
        // methods returns true.
        if (connection.getServerInfo().getIntValue(58) == 4) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether NULL values are sorted at the start regardless of sort order.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean nullsAreSortedAtStart() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(58) == 2) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether NULL values are sorted high.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean nullsAreSortedHigh() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(58) == 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether NULL values are sorted low.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean nullsAreSortedLow() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(58) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database treats mixed case unquoted SQL identifiers as case insensitive and stores them in lower case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean storesLowerCaseIdentifiers() throws SQLException {
        boolean retval = false;

        // Server value 155 gives 1 for upper case, 2 for lower case, and 3 or 4 for mixed case, so
        // these methods never overlap.
        if (connection.getServerInfo().getIntValue(155) == 2) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database treats mixed case quoted SQL identifiers as case insensitive and stores them in lower case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        boolean retval = false;

        // Server value 61 uses the same values as 155, but for quoted identifiers.
        if (connection.getServerInfo().getIntValue(61) == 2) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database treats mixed case unquoted SQL identifiers as case insensitive and stores them in mixed case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean storesMixedCaseIdentifiers() throws SQLException {
        boolean retval = false;
        int tmpInt;

        tmpInt = connection.getServerInfo().getIntValue(155);
        // Either 3 or 4 counts as mixed case storage.
        if (tmpInt == 4 || tmpInt == 3) {
            retval = true;
        }
        return (retval);
    }
    
    /**
     * Retrieves whether this database treats mixed case quoted SQL identifiers as case insensitive and stores them in mixed case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        boolean retval = false;
        int tmpInt;

        tmpInt = connection.getServerInfo().getIntValue(61);
        if (tmpInt == 4 || tmpInt == 3) {
            retval = true;
        }
        return (retval);
    }
    
    /**
     * Retrieves whether this database treats mixed case unquoted SQL identifiers as case insensitive and stores them in upper case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean storesUpperCaseIdentifiers() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(155) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database treats mixed case quoted SQL identifiers as case insensitive and stores them in upper case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(61) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the ANSI92 entry level SQL grammar.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsANSI92EntryLevelSQL() throws SQLException {
        boolean retval = false;

        // Server value 62 is a bit set: bit 1 for entry level, bit 4 for intermediate, bit 8 for
        // full. The three tests are independent.
        if ((connection.getServerInfo().getIntValue(62) & 1) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the ANSI92 full SQL grammar supported.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsANSI92FullSQL() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(62) & 8) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the ANSI92 intermediate SQL grammar supported.
     */
    public final boolean supportsANSI92IntermediateSQL() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(62) & 4) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports ALTER TABLE with add column.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsAlterTableWithAddColumn() throws SQLException {
        boolean retval = false;

        // Bit 0x20 of server value 6 means columns can be added.
        if ((connection.getServerInfo().getIntValue(6) & 0x20) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports ALTER TABLE with drop column.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsAlterTableWithDropColumn() throws SQLException {
        boolean retval = false;

        // 0xc00 tests two bits, 0x400 and 0x800. Either one makes this true.
        if ((connection.getServerInfo().getIntValue(6) & 0xc00) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a catalog name can be used in a data manipulation statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCatalogsInDataManipulation() throws SQLException {
        boolean retval = false;

        // Server value 11 is a bit set: 1 for data manipulation, 2 for procedure calls, 4 for
        // table definitions, 8 for index definitions, 0x10 for privilege definitions.
        if ((connection.getServerInfo().getIntValue(11) & 1) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a catalog name can be used in an index definition statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(11) & 8) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a catalog name can be used in a privilege definition statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(11) & 0x10) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a catalog name can be used in a procedure call statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCatalogsInProcedureCalls() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(11) & 2) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a catalog name can be used in a table definition statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCatalogsInTableDefinitions() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(11) & 4) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports column aliasing.
     * If so, the SQL AS clause can be used to provide names for computed columns or to provide alias
     * names for columns as required.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsColumnAliasing() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(92) & 1) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether the JDBC CONVERT function is supported.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsConvert() throws SQLException {
        boolean retval = false;

        // Only bit 1 of server value 130 is tested. Per-type answers come from the two-argument
        // overload.
        if ((connection.getServerInfo().getIntValue(130) & 1) != 0) {
            retval = true;
        }
        return retval;
    }
    
    // Maps a JDBC type to its bit in the server's conversion mask.
    private static int jdbcTypeToFlag(int jdbcType) {
        int retval;

        switch (jdbcType) {
            case Types.BIT:
                retval = 4096;
                break;
            case Types.TINYINT:
                retval = 8192;
                break;
            case Types.BIGINT:
                retval = 16384;
                break;
            case Types.LONGVARBINARY:
                retval = 262144;
                break;
            case Types.VARBINARY:
                retval = 2048;
                break;
            case Types.BINARY:
                retval = 1024;
                break;
            case Types.LONGVARCHAR:
                retval = 512;
                break;
            case Types.CHAR:
                retval = 1;
                break;
            case Types.NUMERIC:
                retval = 2;
                break;
            case Types.DECIMAL:
                retval = 4;
                break;
            case Types.INTEGER:
                retval = 8;
                break;
            case Types.SMALLINT:
                retval = 16;
                break;
            case Types.FLOAT:
                retval = 32;
                break;
            case Types.REAL:
                retval = 64;
                break;
            case Types.DOUBLE:
                retval = 128;
                break;
            case Types.VARCHAR:
                retval = 256;
                break;
            case Types.DATE:
                retval = 32768;
                break;
            case Types.TIME:
                retval = 65536;
                break;
            case Types.TIMESTAMP:
                retval = 131072;
                break;
            default:
                retval = 0;
        }
        return retval;
    }
    
    // Maps a JDBC type to the server info code holding its conversion mask.
    private static int jdbcTypeToCode(int jdbcType) {
        int retval;

        switch (jdbcType) {
            case Types.BIT:
                retval = 121;
                break;
            case Types.TINYINT:
                retval = 129;
                break;
            case Types.BIGINT:
                retval = 138;
                break;
            case Types.LONGVARBINARY:
                retval = 122;
                break;
            case Types.VARBINARY:
                retval = 128;
                break;
            case Types.BINARY:
                retval = 127;
                break;
            case Types.LONGVARCHAR:
                retval = 123;
                break;
            case Types.CHAR:
                retval = 146;
                break;
            case Types.NUMERIC:
                retval = 143;
                break;
            case Types.DECIMAL:
                retval = 139;
                break;
            case Types.INTEGER:
                retval = 142;
                break;
            case Types.SMALLINT:
                retval = 145;
                break;
            case Types.FLOAT:
                retval = 141;
                break;
            case Types.REAL:
                retval = 144;
                break;
            case Types.DOUBLE:
                retval = 140;
                break;
            case Types.VARCHAR:
                retval = 147;
                break;
            case Types.DATE:
                retval = 135;
                break;
            case Types.TIME:
                retval = 136;
                break;
            case Types.TIMESTAMP:
                retval = 137;
                break;
            default:
                retval = 0;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the JDBC CONVERT function for the given types.
     *
     * @param fromType the type to convert from
     * @param toType the type to convert to
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Answers from the server's conversion mask for the source type. jdbcTypeToCode picks
        // which server info value holds that mask, and jdbcTypeToFlag picks the bit for the target
        // type within it. Example: fromType INTEGER reads code 142; if that value is 264 (8 |
        // 256), then toType VARCHAR (256) gives true and toType DATE (32768) gives false.
        int convert_code = 0;
        boolean fromTypeSupported = false;
        boolean retval = true;

        // Check from parameter
        if (fromType == Types.NULL || jdbcTypeToCode(fromType) > 0) {
            fromTypeSupported = true;
        }

        // Check conversion to/from
        if (fromTypeSupported) {
            if (fromType == Types.NULL) {
                // No source type given: every conversion bit is set.
                convert_code = Integer.MAX_VALUE;
            } else {
                convert_code = connection.getServerInfo().getIntValue(jdbcTypeToCode(fromType));
            }
            // If toType isn't defined then it is assumed that all
            // types are acceptable.
            if (toType != Types.NULL &&
                (convert_code & jdbcTypeToFlag(toType)) == 0) {
                retval = false;
            }
        } else {
        	 retval = false;
        }

        return retval;
    }
    
    /**
     * Retrieves whether this database supports the ODBC Core SQL grammar.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports correlated subqueries.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsCorrelatedSubqueries() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(75) & 0x10) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports both data definition and data manipulation statements within a transaction.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        boolean retval = false;

        // Only the value 2 makes this true. Other values are handled by the other server value 77
        // methods.
        if (connection.getServerInfo().getIntValue(77) == 2) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports only data manipulation statements within a transaction.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(77) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether, when table correlation names are supported, they are restricted to being different from the names of the tables.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }
    
    /**
     * Retrieves whether this database supports expressions in ORDER BY lists.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsExpressionsInOrderBy() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(96) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports some form of extended SQL grammar.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsExtendedSQLGrammar() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports full nested outer joins.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsFullOuterJoins() throws SQLException {
        boolean retval = false;

        // Bit 4 of server value 60 is the full outer join. Any nonzero value counts as some outer
        // join.
        if ((connection.getServerInfo().getIntValue(60) & 4) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports some form of "GROUP BY" clause.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsGroupBy() throws SQLException {
        boolean retval = false;

        // Any nonzero value means some GROUP BY is supported. The values 2 and 3 then select the
        // stronger forms.
        if (connection.getServerInfo().getIntValue(33) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the SQL Integrity Enhancement Facility.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports some form of "GROUP BY" clause withcolumns not in the SELECT list.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsGroupByBeyondSelect() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(33) == 2) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports one form of "GROUP BY" clause using columns not in the SELECT list.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsGroupByUnrelated() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(33) == 3) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the escape character in "LIKE" clauses.
     *
     * @return true if supported otherwise false
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsLikeEscapeClause() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(100) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports some form of outer join.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsLimitedOuterJoins() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(60) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports the ODBC Minimum SQL grammar.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database treats mixed case unquoted SQL identifiers as case sensitive and as a result stores them in mixed case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsMixedCaseIdentifiers() throws SQLException {
        // A constant that does not consult the server, unlike storesMixedCaseIdentifiers.
        return false;
    }
    
    /**
     * Retrieves whether this database treats mixed case quoted SQL identifiers as case sensitive and as a result stores them in mixed case.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        // A constant that does not consult the server, unlike storesMixedCaseQuotedIdentifiers.
        return true;
    }
    
    /**
     * Retrieves whether this database allows multiple ResultSet objects to be returned from a CallableStatement object.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }
    
    /**
     * Retrieves whether this database allows for multiple transactions.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether columns in this database may be defined as non-nullable.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports open cursors across multiple transactions.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }
    
    /**
     * Retrieves whether this database supports open cursors across multiple transactions.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }
    
    /**
     * Retrieves whether this database supports open statements across multiple transactions.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports open statements across multiple transactions.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports some form of "ORDER BY" clause using columns not in the SELECT list.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsOrderByUnrelated() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(106) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports some form of outer join.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsOuterJoins() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(60) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports positioned DELETE statements.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsPositionedDelete() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports positioned UPDATE statements.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsPositionedUpdate() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether a schema name can be used in a data manipulation statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSchemasInDataManipulation() throws SQLException {
        boolean retval = false;

        // Server value 120 uses the same bit layout as server value 11, but for schemas.
        if ((connection.getServerInfo().getIntValue(120) & 1) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a schema name can be used in an index definition statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSchemasInIndexDefinitions() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(120) & 8) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a schema name can be used in a privilege definition statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(120) & 0x10) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a schema name can be used in a procedure call statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSchemasInProcedureCalls() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(120) & 2) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether a schema name can be used in a table definition statement.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSchemasInTableDefinitions() throws SQLException {
        boolean retval = false;

        if ((connection.getServerInfo().getIntValue(120) & 4) != 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports SELECT FOR UPDATE statements.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSelectForUpdate() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports stored procedure calls that use the stored procedure escape syntax.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsStoredProcedures() throws SQLException {
        boolean retval = false;

        if (connection.getServerInfo().getIntValue(108) == 1) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports subqueries in comparison expressions.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports subqueries in EXISTS expressions.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports subqueries in IN expressions.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports subqueries in quantified expressions.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports table correlation names.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports the given transaction isolation level.
     *
     * @param level one of the transaction isolation levels defined in java.sql.Connection
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        boolean retval = false;

        // level must be nonzero because any mask AND 0 equals 0, which would report
        // TRANSACTION_NONE as supported. Each isolation constant is one bit (1, 2, 4, 8). Example:
        // a mask of 10 (2 | 8) gives true for READ_COMMITTED and SERIALIZABLE and false for the
        // other two. A value with several bits set is true only when every one of those bits is
        // present.
        if (((connection.getServerInfo().getIntValue(78) & level) == level)
            && (level > 0)) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Retrieves whether this database supports transactions.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsTransactions() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports SQL UNION.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsUnion() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database supports SQL UNION ALL.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsUnionAll() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether this database uses a file for each table.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }
    
    /**
     * Retrieves whether this database stores tables in a local file.
     *
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean usesLocalFiles() throws SQLException {
        return false;
    }
    
    /**
     * Accepts the three JDBC result set types, including TYPE_SCROLL_SENSITIVE. Any other value
     * throws the error built for -22059 with that value attached. The visibility and detection
     * methods call it only to check their argument.
     */
    private static void checkResultSetType(int type) throws SQLException {
        if (type != ResultSet.TYPE_FORWARD_ONLY &&
                type != ResultSet.TYPE_SCROLL_SENSITIVE &&
                type != ResultSet.TYPE_SCROLL_INSENSITIVE) {
            throw ErrorFactory.errorWithValue(-22059, (long)type);
        }
    }

    /**
     * Retrieves whether or not a visible row delete can be detected by calling the method ResultSet.rowDeleted.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return always false
     * @throws SQLException - if a database access error occurs
     */
    public final boolean deletesAreDetected(int type) throws SQLException {
        // Checks the type first, so an invalid type throws instead of returning false.
        checkResultSetType(type);
        return false;
    }
    
    /**
     * Retrieves the connection that produced this metadata object.
     *
     * @return the connection that produced this metadata object
     * @throws SQLException if a database access error occurs
     */
    public final java.sql.Connection getConnection() throws SQLException {
        return connection;
    }
    
    /**
     * Retrieves a description of the user-defined types (UDTs) defined in a particular schema.
     * Schema-specific UDTs may have type <code>java.sql.Types.JAVA_OBJECT</code>, <code>java.sql.Types.STRUCT</code>, or <code> java.sql.Types.DISTINCT</code>.
     * 
     * Selnerio-SQL has no UDT's so this method will always return an empty ResultSet.
     * 
     * @param catalog a catalog name; must match the catalog name as it is stored in the database; "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param schemaPattern a schema name pattern; must match the schema name as it is stored in the database; "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param typeNamePattern a type name pattern; may be a fully qualified name
     * @param types an array of user-defined types (JAVA_OBJECT, STRUCT, or DISTINCT) to include; null returns all types
     * @return as above
     * @throws SQLException if a database access error occurs
     * @see ResultSet
     */
    public final java.sql.ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    	// Always empty. The types argument and the name patterns do not affect the query.
    	String sqlCommand = "select cast(null as varchar(128)) as \"TYPE_CAT\"," +
        "cast(null as varchar(128)) as \"TYPE_SCHEM\"," +
        "cast(null as varchar(128)) as \"TYPE_NAME\"," +
        "cast(null as varchar(128)) as \"CLASS_NAME\","+
        "cast(null as varchar(128)) as \"DATA_TYPE\","+
        "cast(null as varchar(128)) as \"REMARKS\" "+
        "from "+oneRowTable+" where 1 = 2 "+
        "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
        java.sql.Statement sqlStmt = connection.createStatement();
        return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Retrieves whether or not a visible row insert can be detected by calling the method ResultSet.rowInserted.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean insertsAreDetected(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    
    /**
     * Retrieves whether deletes made by others are visible.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean othersDeletesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }

    
    /**
     * True if others inserts made visible by refreshing or commiting data etc.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean othersInsertsAreVisible(int type) throws SQLException {
        checkResultSetType(type);
            return false;
    }
    
    /**
     * True if others updates made visible by refreshing or commiting data etc.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return true if so; false otherwise
     * @throws SQLException if a database access error occurs
     */
    public final boolean othersUpdatesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
            return false;
    }
    
    /**
     * True if deletes made by this are visible.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return always false
     * @throws SQLException if a database access error occurs
     */
    public final boolean ownDeletesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    
    /**
     * True if inserts made by this are visible.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return always false
     * @throws SQLException if a database access error occurs
     */
    public final boolean ownInsertsAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    
    /**
     * True if updates made by this are visible.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return always false
     * @throws SQLException if a database access error occurs
     */
    public final boolean ownUpdatesAreVisible(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
      
    
    //------------------------- JDBC 2.0 -----------------------------------

    
    /**
     * True if updates are detected by ResultSet.rowUpdated.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return always false
     * @throws SQLException if a database access error occurs
     */
    public final boolean updatesAreDetected(int type) throws SQLException {
        checkResultSetType(type);
        return false;
    }
    
    /**
     * Retrieves whether this database supports batch updates.
     *
     * @return true
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsBatchUpdates() throws SQLException {
        return true;
    }
    
    /**
     * Retrieves whether the given concurrency is supported with the given result set type.
     *
     * @param type the ResultSet type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @param concurrency an int representing ResultSet.CONCUR_READ_ONLY or ResultSet.CONCUR_UPDATABLE
     * @return True if supports
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsResultSetConcurrency(int type, int concurrency)
    	throws SQLException {
            // Both concurrency values give the same answer as supportsResultSetType, so
            // CONCUR_UPDATABLE is reported exactly like read-only. An unknown concurrency throws
            // before the type is looked at. An unknown type then throws from
            // supportsResultSetType.
            switch (concurrency) {
                case ResultSet.CONCUR_READ_ONLY:
                case ResultSet.CONCUR_UPDATABLE:
                    return supportsResultSetType(type);
                default:
                    throw ErrorFactory.errorWithValue(-22060, (long)concurrency);
            }
    }
    
    
    /**
     * Forward-only and scroll-insensitive result sets are supported.
     *
     * @param type a result set type; one of ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
     * @return true if so; false otherwise  
     * @throws SQLException if a database access error occurs
     */
    public final boolean supportsResultSetType(int type) throws SQLException {
        // Unlike checkResultSetType, TYPE_SCROLL_SENSITIVE is a valid argument here that returns
        // false rather than throwing. Unknown values throw the error built for -22059.
        switch (type) {
            case ResultSet.TYPE_FORWARD_ONLY:
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
            	return true;
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                return false;
            default:
                throw ErrorFactory.errorWithValue(-22059, (long)type);
        }
    }
    
   //--------------------------JDBC 3.0------------------------------
    /**
     * Retrieves whether this database supports savepoints.
     *
     * @return false
     * @throws SQLException if there is a problem with the connection
     */
     public final boolean supportsSavepoints() throws SQLException {
            return false;
    }
    
    /**
     * Retrieves whether this database supports named parameters to callable statements.
     */
    	public final boolean supportsNamedParameters()
                    throws SQLException {
            return false;
    } 
    
    /**
     * Retrieves whether a CallableStatement can return multiple open result sets.
     */
       public final boolean supportsMultipleOpenResults() 
      	throws SQLException {
            return false;
    }
    
    /**
     * Retrieves whether auto-generated keys can be retrieved.
     */
       public final boolean supportsGetGeneratedKeys()
    	throws SQLException {
            return false;
    }  
    
    /**
     * Retrieves whether this database supports the given result set holdability.
     */
       public final boolean supportsResultSetHoldability(int holdability) throws SQLException {
            // Only CLOSE_CURSORS_AT_COMMIT is accepted, which matches getResultSetHoldability.
            if (holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT) {
                return true;
            }
            return false;
    }
    
    /**
    	 *  Retrieves the default holdability of this type of <code>ResultSet</code>
       */
        public final int getResultSetHoldability()
                    throws SQLException{
            return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }
    
    /**
    	 * Retrieves a description of the super types defined in a particular
    	 * schema and catalog.
       */
        public final java.sql.ResultSet getSuperTypes
        (String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        	// Always empty, with the six super type columns declared as varchar(128).
        	String sqlCommand = "select cast(null as varchar(128)) as \"TYPE_CAT\", cast(null as varchar(128)) as \"TYPE_SCHEM\", cast(null as varchar(128)) as \"TYPE_NAME\", cast(null as varchar(128)) as \"SUPERTYPE_CAT\", cast(null as varchar(128)) as \"SUPERTYPE_SCHEM\", cast(null as varchar(128)) as \"SUPERTYPE_NAME\" " +
        	"from "+oneRowTable+" where 1 = 2";
        	java.sql.Statement sqlStmt = connection.createStatement();
            return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }

    /**
    	 * Retrieves a description of the sub tables defined in a particular
    	 * schema and catalog.
    	 */
        public final java.sql.ResultSet getSuperTables(String catalog,
                    String schemaPattern, String tableNamePattern) throws SQLException {
            // Always empty, with the four super table columns declared as varchar(128).
            String sqlCommand = "select cast(null as varchar(128)) as \"TABLE_CAT\", cast(null as varchar(128)) as \"TABLE_SCHEM\", cast(null as varchar(128)) as \"TABLE_NAME\", cast(null as varchar(128)) as \"SUPERTABLE_NAME\" "+"from "+oneRowTable+" where 1 = 2";
    		java.sql.Statement sqlStmt = connection.createStatement();
            return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
    	 * Retrieves a description of the given attribute of the given type for
    	 * a user-defined type (UDT) that is available in the given schema and
    	 * catalog.
    	 */
    	public final java.sql.ResultSet getAttributes(String catalog, String schemaPattern,
    	String typeNamePattern, String attributeNamePattern) throws SQLException {
            // Always empty. The casts give each column the SQL type its name suggests, so callers
            // that read ints or smallints get typed nulls.
            String sqlCommand = 
            	"select cast(null as varchar(128)) as \"TYPE_CAT\", "+
                "cast(null as varchar(128)) as \"TYPE_SCHEM\", "+
                "cast(null as varchar(128)) as \"TYPE_NAME\", "+
                "cast(null as varchar(128)) as \"ATTR_NAME\", "+
                "cast(null as smallint) as \"DATA_TYPE\", "+
                "cast(null as varchar(128)) as \"ATTR_TYPE_NAME\", "+
                "cast(null as integer) as \"ATTR_SIZE\", "+
                "cast(null as integer) as \"DECIMAL_DIGITS\", "+
                "cast(null as integer) as \"NUM_PREC_RADIX\", "+
                "cast(null as integer) as \"NULLABLE\", "+
                "cast(null as varchar(128)) as \"REMARKS\", "+
                "cast(null as varchar(128)) as \"ATTR_DEF\", "+
                "cast(null as integer) as \"SQL_DATA_TYPE\", "+
                "cast(null as integer) as \"SQL_DATETIME_SUB\", "+
                "cast(null as integer) as \"CHAR_OCTET_LENGTH\", "+
                "cast(null as integer) as \"ORDINAL_POSITION\", "+
                "cast(null as varchar(128)) as \"IS_NULLABLE\", "+
                "cast(null as varchar(128)) as \"SCOPE_CATALOG\", "+
                "cast(null as varchar(128)) as \"SCOPE_SCHEMA\", "+
                "cast(null as varchar(128)) as \"SCOPE_TABLE\", "+
                "cast(null as smallint) as \"SOURCE_DATA_TYPE\" "+
                "from "+oneRowTable+" where 1 = 2";
    		java.sql.Statement sqlStmt = connection.createStatement();
            return (ResultSet) sqlStmt.executeQuery(sqlCommand);
    }
    
    /**
     * Reads the first two characters of the product version string as the major number. The string
     * must be at least two characters long and start with two digits. A shorter string throws
     * StringIndexOutOfBoundsException and a non-digit throws NumberFormatException. Example:
     * "10.01" gives 10.
     */
    public final int getDatabaseMajorVersion()
                    throws SQLException {
        String ProductVersion = connection.getServerInfo().getStringValue(94);
        return Integer.valueOf(ProductVersion.substring(0,2)).intValue();
    }    

    /**
     * Reads characters 3 and 4 of the same string, skipping the separator at index 2, so "10.01"
     * gives 1. The string needs at least five characters, with digits at those two places.
     */
    public final int getDatabaseMinorVersion()
                    throws SQLException {
        String ProductVersion = connection.getServerInfo().getStringValue(94);
        return Integer.valueOf(ProductVersion.substring(3,5)).intValue();
    }
    
    /**
     * Retrieves the major JDBC version number for this
     * driver.
     *
     * @return the JDBC version as an int.  3 for JDBC 3.x
     * @exception SQLException if a database access error occurs
     */
     public final int getJDBCMajorVersion()
        throws SQLException {
            return 3;
     }
    
    /**
     * Retrieves the minor JDBC version number for this
     * driver.
     *
     * @return the JDBC version as an int..0 for JDBC 3.0
     * @exception SQLException if a database access error occurs
     * @see #getSQLStateType
     */
     public final int getJDBCMinorVersion()
        throws SQLException {
            return 0;
     }
     
     /**
     * Retrieves the type of <code>SQLState</code> (XOPEN or SQL
     * the method <code>SQLException.getSQLState</code>
     * returns.
     *
     * @return the type of SQLState values; always sqlStateSQL99
     * @exception SQLException if a database access error occurs
     */                
    public final int getSQLStateType()
    	throws SQLException {
            // sqlStateSQL99 is the constant inherited from java.sql.DatabaseMetaData.
            return (sqlStateSQL99);
    } 
     
     /**
      * Positioned Blob updates are not supported, so this method always throws.
      */
     public final boolean locatorsUpdateCopy()
                    throws SQLException {
            // Always throws the error built for -22000 with that text, and never returns a value.
            throw ErrorFactory.errorWithText(-22000,"positioned Blob updates");
    }
    
    /**
     * Retrieves whether this database supports statement pooling.
     */
    public final boolean supportsStatementPooling() throws SQLException {
        return true;
    }
    
    //---------------------------- helper methods---------------------------------
    // Builds a where/and clause; an empty value with the flag set matches the current user.
    private String buildFilter(Object filter_arr[][]) {
        int i;
        int num_items = filter_arr.length;
        boolean first = true;

        String retStr = "";

        for (i = 0; i < num_items; ++i) {
            if (filter_arr[i][0] != null) {
                if (first) {
                    retStr += "where ";
                    first = false;
                } else {
                    retStr += "and ";
                }
                retStr += filter_arr[i][1] + " ";
                // The flag in [3] is read only when the value is exactly "". It must then be a
                // Boolean, or the cast throws ClassCastException. With the flag false, "" is
                // quoted like any other value, and "like ''" matches only empty names.
                if ("".equals(filter_arr[i][0]) &&
                    ((Boolean)filter_arr[i][3]).booleanValue()) {
                    retStr += String.valueOf(filter_arr[i][2]) + " user ";
                } else {
                    // Only the value is quoted and escaped. The column name and operator come from
                    // the fixed arrays built in this class and go into the SQL as they stand.
                    retStr += String.valueOf(filter_arr[i][2]) + " '" +
                            String.valueOf(escapeQuotes((String)filter_arr[i][0])) +
                            "' ";
                }
            }
        }
        return retStr;
    }
    
    /**
     * Doubles every single quote so the text can sit inside a SQL string literal, for example
     * O'Brien becomes O''Brien. The inner i++ steps over the quote just inserted, so it is never
     * seen again and the loop cannot run forever. len++ follows the buffer as it grows. A null
     * text throws NullPointerException from the StringBuffer constructor, so callers pass only
     * non-null values.
     */
    private static String escapeQuotes(String text) {
        StringBuffer sb = new StringBuffer(text);
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (sb.charAt(i) == '\'') {
                sb.insert(i, '\'');
                len++;
                i++;
            }
        }

        return (sb.toString());
    }
    
    /**
     * Accepts only the four JDBC isolation levels and returns them unchanged. Any other server
     * value, including 0 (TRANSACTION_NONE), throws the error built for -22036 with that value
     * attached.
     */
    private static int checkIsolationLevel(int level) throws SQLException {

        switch (level) {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                return level;
            default:
                throw ErrorFactory.errorWithValue(-22036, (long)level);
        }
    }
    
    /**
     * Servers below version 30 use the REMARKS column. Later ones use REMARKS_U, aliased to
     * REMARKS, so callers see one column name either way.
     */
    private String remarksColumn() {
        if (connection.getServerVersion() < 30) {
            return "\"REMARKS\"";
        } else  {
            return "\"REMARKS_U\" as \"REMARKS\"";
        }
    }

}
