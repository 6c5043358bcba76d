/*
 * Answers JDBC metadata calls for one Connection in three ways: fixed constants, values read from
 * the connection's server-info table through getIntInfo and getStringInfo, and SQL queries on
 * catalog views run on a new Statement. Query methods turn their arguments into rows of {value,
 * column, operator, flag}, which buildConditions makes into a WHERE clause with quoted values, and
 * then append further filters with "where" or "and" depending on whether that clause came back
 * empty. The server version reported by the connection picks column names, table names and whole
 * query shapes. onerowTable, fixed in the constructor, lets several methods return an empty result
 * that still has the right columns. Most server-info methods return a fixed default when the
 * connection is closed, while each query method calls checkOpen before executing, so a closed
 * connection raises an error instead.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Keeps no state besides the connection and the one-row table name, so every answer is read from
 * the connection, or computed from it, at the moment of the call.
 */
public final class DatabaseMetaData implements java.sql.DatabaseMetaData {

// Connection reference
private Connection connection;

/**
 * Quoted name of a table that the empty-result queries use as their FROM source. Each such query
 * adds a where 1 = 2 or where 1=2 filter, so no row ever comes back, and the rows of this table
 * never matter. The constructor may swap in another name. getCatalogs, getSchemas, getUDTs,
 * getSuperTypes, getSuperTables and getAttributes build it into their SQL.
 */
private String onerowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";


/**
 Constructor.
 Note that the Connection object needs to be passed in here. Although
 it is commonly assumed that DatabaseMetaData's lifetime will be a
 subperiod of the associated Connection's, there is no way of forcing
 this.
 */

DatabaseMetaData(Connection conn) {
	connection = conn;
	// The version is checked once here, so the table name chosen for this object does not change
	// afterwards. Servers below 30 get the SYSTEM table, all others keep the INFORMATION_SCHEMA
	// one.
	if (connection.getServerVersion() < 30) {
		onerowTable = "\"SYSTEM\".\"ONEROW\"";
	}
}


/**
 Does server-info function.
 */

public final boolean allProceduresAreCallable() {
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;

	// Reads integer server-info item 80, and only the exact value 1 means true. Any other value,
	// including 0 or an unexpected code, gives false, just as a closed connection does.
	iReturn = connection.getServerInfo().getIntInfo(80);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean allTablesAreSelectable() {
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;

	// Same pattern as allProceduresAreCallable, on item 82: the value 1 means true and anything
	// else means false.
	iReturn = connection.getServerInfo().getIntInfo(82);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean dataDefinitionCausesTransactionCommit() {
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 77 is shared by four methods, and each one tests for a single value.
	// supportsDataManipulationTransactionsOnly wants 1,
	// supportsDataDefinitionAndDataManipulationTransactions wants 2, this method wants 3 and
	// dataDefinitionIgnoredInTransactions wants 4. So for any one server value at most one of the
	// four answers true.
	iReturn = connection.getServerInfo().getIntInfo(77);
	if (iReturn == 3) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean dataDefinitionIgnoredInTransactions() {
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;

	// Same item 77 as the method above. Here only the value 4 gives true.
	iReturn = connection.getServerInfo().getIntInfo(77);
	if (iReturn == 4) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean doesMaxRowSizeIncludeBlobs() {
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;

	// Item 102 follows the one-means-true rule. A closed connection answers false without a server
	// round trip.
	iReturn = connection.getServerInfo().getIntInfo(102);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does d_besrid function.
 */

public final java.sql.ResultSet getBestRowIdentifier(String catalog, String schema, String table,
                                      int scope, boolean nullable) throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{schema,    "table_schem", "=",    new Boolean(true)},
		{table,     "table_name",  "=",    new Boolean(false)},
	};

 	// A null table name is rejected with driver error -22041 before any SQL is built. A null
 	// schema only drops its filter, and an empty schema is matched against the current user. The
 	// catalog, scope and nullable arguments are not used in the query.
 	if (table == null)
		throw Errors.error(-22041);
	// Create string with criterias.
	String condition = buildConditions(cond);

 	// Build CONDITION.
 	if (condition.length() == 0) {
 		// Picks the word that joins the version filter below. It opens the WHERE clause when
 		// buildConditions returned nothing, and extends the existing clause otherwise. Without
 		// this step an empty condition would leave a bare predicate right after the view name.
 		condition += "where ";
 	} else {
 		condition += "and ";
 	}

	// Keeps rows whose INTERNAL_VERSION is 2, 3 or 6 without further checks. Rows with version 5
	// are kept unless DATA_TYPE is -1 or -4, and rows with version 1 unless TYPE_NAME is BOOLEAN.
	// getColumns, getProcedureColumns, getTypeInfo and getAttributes repeat the same predicate
	// word for word.
	condition += "(\"INTERNAL_VERSION\" in (2,3,6) " +
						   "or (\"INTERNAL_VERSION\"=5 " +
						   	"and \"DATA_TYPE\" not in (-1,-4)) " +
						   "or (\"INTERNAL_VERSION\"=1 " +
						   "and \"TYPE_NAME\" not in ('BOOLEAN'))) ";

	// Return BesrId.
	java.sql.Statement st = connection.createStatement();
	// Runs after the statement is created and just before execution. The argument 262 only picks,
	// through Messages.name, the text that names this method in the error raised for a closed
	// connection.
	checkOpen(262);

	// Column names come straight from ODBC3_SPECCOLUMNS with no aliases, and rows are ordered by
	// SCOPE. The condition already ends in a space, so "order by" can follow it directly.
	return (st.executeQuery("select \"SCOPE\", " +
							"\"COLUMN_NAME\", " +
							"\"DATA_TYPE\", " +
							"\"TYPE_NAME\", " +
							"\"COLUMN_SIZE\", " +
							"\"BUFFER_LENGTH\", " +
							"\"DECIMAL_DIGITS\", " +
							"\"PSEUDO_COLUMN\" " +
							"from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" " +
							condition + "order by \"SCOPE\""));
}


/**
 Does server-info function.
 */

public final String getCatalogSeparator() {
	// A closed connection falls back to "." here, whereas most other string getters in this class
	// fall back to the empty string.
	if (connection.isConnectionClosed())
		return ".";

	// The initial empty string is always overwritten by item 86, so the server value is returned
	// as it stands.
	String strReturn = "";
	strReturn = connection.getServerInfo().getStringInfo(86);

	return strReturn;
}


/**
 Does server-info function.
 */

public final String getCatalogTerm() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	// Returns string item 88 as it stands. A closed connection gives the empty string.
	strReturn = connection.getServerInfo().getStringInfo(88);

	return strReturn;
}


/**
 Returns a list of catalogs.
 We are using oneRow.

 */

public final java.sql.ResultSet getCatalogs() throws SQLException {
	// The predicate 1 = 2 is never true, so the result never has rows. The caller still gets a
	// result set whose single TABLE_CAT column is typed varchar(128), taken from the one-row table
	// picked in the constructor.
	String sqlText = "select cast(null as varchar(128)) as \"TABLE_CAT\" " +
			 			"from " + onerowTable + " where 1 = 2";
	java.sql.Statement st = connection.createStatement();
	// 263 names this method in the closed-connection error. The statement has already been created
	// by the time the check runs.
	checkOpen(263);

	return (ResultSet)st.executeQuery(sqlText);
}


/**
 Does d_colpriv function.
 */

public final java.sql.ResultSet getColumnPrivileges(String catalog, String schema, String table,
						  String column)
	     throws SQLException {

	// The schema row uses = with the flag that turns an empty value into the current user, the
	// table row uses =, and the column row uses like, so the column argument can be a pattern. A
	// null in any row drops that row's filter, and the catalog argument is never read.
	Object[][] cond = {
		 {schema, "table_owner",   "=",    new Boolean(true)},
		 {table,       "table_name",    "=",    new Boolean(false)},
		 {column,       "column_name",    "like",    new Boolean(false)},
	};

	java.sql.Statement st = connection.createStatement();
	checkOpen(264);
	// TABLE_QUALIFIER and TABLE_OWNER are renamed to TABLE_CAT and TABLE_SCHEM in the result. Rows
	// are sorted by column name and then by privilege.
	return ((ResultSet)st.executeQuery("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", " +
							"\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
							"\"TABLE_NAME\", " +
							"\"COLUMN_NAME\", " +
							"\"GRANTOR\", " +
							"\"GRANTEE\", " +
							"\"PRIVILEGE\", " +
							"\"IS_GRANTABLE\" " +
							 "from \"SELNERIO\".\"ODBC_COLUMNPRIVS\" " +
							 buildConditions(cond) + " order by \"COLUMN_NAME\", \"PRIVILEGE\""));
}


/**
 Does d_columns function.
 */

public final java.sql.ResultSet getColumns(String catalog, String schema, String table,
                            String column) throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{schema,    "table_schem", "like",    new Boolean(true)},
		{table,     "\"OC\".\"TABLE_NAME\"",  "like",    new Boolean(false)},
		{column,    "\"OC\".\"COLUMN_NAME\"", "like",    new Boolean(false)},
	};

	// The statement is created before any SQL is assembled. The closed-connection check comes only
	// just before execution, further down.
	java.sql.Statement st = connection.createStatement();

	String col_Def = new String();
	// Servers below version 30 expose COLUMN_DEF directly. Newer ones read COLUMN_DEF_U under the
	// alias COLUMN_DEF, so the caller sees the same column name either way. remarksColumn applies
	// the same version split to REMARKS.
	if (connection.getServerVersion() < 30)
		col_Def = "\"OC\".\"COLUMN_DEF\"";
	else
		col_Def = "\"OC\".\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";

	// Create string with criterias
	String condition = buildConditions(cond);

 	// Build CONDITION.
 	if (condition.length() == 0) {
 		// Same where/and choice as in getBestRowIdentifier, so the version filter below attaches
 		// correctly whether or not any of the schema, table or column filters were set.
 		condition += "where ";
 	} else {
 		condition += "and ";
 	}

 	// Builds a numeric type code from INFORMATION_SCHEMA type names, read through the IC alias
 	// that is joined only for servers below 35. For example 'INTEGER' gives 4 and 'CHARACTER
 	// VARYING' gives 12. For 'Integer' the code depends on OC.COLUMN_SIZE: size 4 gives 5, size 9
 	// gives 4 and size 19 gives -5. 'INTERVAL' goes through the nested CASE on IC.INTERVAL_TYPE,
 	// where 'DAY TO HOUR' gives 108. Any unlisted name or interval kind gives 0.
 	String interval_case = "case \"IC\".\"DATA_TYPE\" when 'CHARACTER' then 1 " +
                 "when 'NUMERIC' then 2 when 'DECIMAL' then 3 when 'INTEGER' then 4 " +
                 "when 'SMALLINT' then 5 when 'FLOAT' then 6 when 'Float' then 6 " +
                 "when 'REAL' then 7 when 'DOUBLE PRECISION' then 8 when 'DATE' then 91 " +
                 "when 'TIME' then 92 when 'TIMESTAMP' then 93 " +
                 "when 'CHARACTER VARYING' then 12 " +
                 "when 'BINARY LARGE OBJECT' then 2004 " +
                 "when 'CHARACTER LARGE OBJECT' then 2005 " +
                 "when 'BINARY' then -2 " +
                 "when 'BINARY VARYING' then -3 when 'BIGINT' then -5 " +
                 "when 'Integer' then case when \"OC\".\"COLUMN_SIZE\"<5 then 5 " +
                 "when \"OC\".\"COLUMN_SIZE\"<10 then 4 else -5 end " +
                 "when 'NATIONAL CHARACTER' then -8 " +
                 "when 'NATIONAL CHARACTER VARYING' then -9 " +
                 "when 'INTERVAL' then case \"IC\".\"INTERVAL_TYPE\" " +
                 "when 'YEAR' then 101 when 'MONTH' then 102 " +
                 "when 'DAY' then 103 when 'HOUR' then 104 " +
                 "when 'MINUTE' then 105 when 'SECOND' then 106 " +
                 "when 'YEAR TO MONTH' then 107 when 'DAY TO HOUR' then 108 " +
                 "when 'DAY TO MINUTE' then 109 when 'DAY TO SECOND' then 110 " +
                 "when 'HOUR TO MINUTE' then 111 when 'HOUR TO SECOND' then 112 " +
                 "when 'MINUTE TO SECOND' then 113 " +
                 "else 0 end else 0 end";

	// The same INTERNAL_VERSION filter as in getBestRowIdentifier, kept in its own variable so it
	// can be rewritten for older servers before it is appended.
	String cond_general = "(\"INTERNAL_VERSION\" in (2,3,6) or " +
				  "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
				  "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";
	if (connection.getServerVersion() < 35) {
		// For servers below 35, Errors.replace is given the quoted DATA_TYPE token and
		// interval_case, and its result becomes the filter. This matches the SELECT list below,
		// which on those servers also uses interval_case in place of OC.DATA_TYPE.
		cond_general = Errors.replace(cond_general, "\"DATA_TYPE\"", interval_case);
	}
	// The filter ends in a space, so the join conditions added for older servers can start with
	// "and" directly after it.
	condition += cond_general;

	// Return table info.
	checkOpen(265);
	// Three parts depend on the server version: DATA_TYPE, SQL_DATA_TYPE and the extra IC table
	// with its join. Below 35, SQL_DATA_TYPE folds the derived code: 91, 92 and 93 become 9, 101
	// to 113 become 10, -9 becomes -1, and any other code is kept. So a TIMESTAMP column, 93,
	// reports 9. IC is joined on catalog, schema, table and column name. The SCOPE and
	// SOURCE_DATA_TYPE columns are typed nulls, there to complete the column layout.
	return st.executeQuery("select \"OC\".\"TABLE_CAT\",\"OC\".\"TABLE_SCHEM\",\"OC\".\"TABLE_NAME\",\"OC\".\"COLUMN_NAME\"" +
	//	Older servers derive the data type from INFORMATION_SCHEMA.COLUMNS.
			((connection.getServerVersion() >= 35) ? ",\"OC\".\"DATA_TYPE\"" : "," + interval_case) + 
			",\"OC\".\"TYPE_NAME\",\"OC\".\"COLUMN_SIZE\",\"OC\".\"BUFFER_LENGTH\",\"OC\".\"DECIMAL_DIGITS\",\"OC\".\"NUM_PREC_RADIX\"" +
			",\"OC\".\"NULLABLE\"," + remarksColumn() + "," + col_Def +
			(connection.getServerVersion() >= 35 ? ",\"OC\".\"SQL_DATA_TYPE\"" : ",case " + interval_case + " when 91 then 9 when 92 then 9 when 93 then 9 " +
				"when 101 then 10 when 102 then 10 when 103 then 10 when 104 then 10 when 105 then 10 " +
				"when 106 then 10 when 107 then 10 when 108 then 10 when 109 then 10 " +
				"when 110 then 10 when 111 then 10 when 112 then 10 when 113 then 10 " +
				"when -9 then -1 " +
				"else " + interval_case + 
				" end") +
			",\"OC\".\"SQL_DATETIME_SUB\",\"OC\".\"CHAR_OCTET_LENGTH\",\"OC\".\"ORDINAL_POSITION\",\"OC\".\"IS_NULLABLE\"," +
				"cast(null as varchar(128))as\"SCOPE_CATLOG\"," +
				"cast(null as varchar(128))as\"SCOPE_SCHEMA\"," +
				"cast(null as varchar(128))as\"SCOPE_TABLE\"," +
				"cast(null as smallint)as\"SOURCE_DATA_TYPE\"" +
			"from \"SELNERIO\".\"ODBC3_COLUMNS\" \"OC\" " + 
			(connection.getServerVersion() < 35 ? ",\"INFORMATION_SCHEMA\".\"COLUMNS\" \"IC\"" : "") + condition +
                 (connection.getServerVersion() < 35 ? "and \"TABLE_CATALOG\"=\"OC\".\"TABLE_CAT\" " +
			"and \"IC\".\"TABLE_SCHEMA\"=\"OC\".\"TABLE_SCHEM\" " +
			"and \"IC\".\"TABLE_NAME\"=\"OC\".\"TABLE_NAME\" " +
			"and \"IC\".\"COLUMN_NAME\"=\"OC\".\"COLUMN_NAME\" " : "") +
			" order by \"OC\".\"TABLE_SCHEM\", \"OC\".\"TABLE_NAME\", \"OC\".\"ORDINAL_POSITION\"");
}


/**
 Does d_crfkey function.
 */

public final java.sql.ResultSet getCrossReference(String primaryCatalog, String primarySchema,
                                   String primaryTable, String foreignCatalog,
                                   String foreignSchema, String foreignTable)
		 	throws SQLException {

	// Check that one table is present.
 	if (primaryTable == null && foreignTable == null)
		throw Errors.error(-22041);

	// Build conditions.
	Object[][] cond = {
		{primarySchema,    "pktable_owner", "=",    new Boolean(true)},
		{primaryTable,     "pktable_name",  "=",    new Boolean(false)},
		{foreignSchema,    "fktable_owner", "=",    new Boolean(true)},
		{foreignTable,     "fktable_name",  "=",    new Boolean(false)},
	};

	// Create string with criterias.
	String condition = buildConditions(cond);

	// Return crfkey.
	java.sql.Statement st = connection.createStatement();
	// Reached only when at least one table name is given. An empty schema on either side is
	// matched against the current user, and a null argument drops its filter. So naming only the
	// primary table lists every foreign key that points at it. Both catalog arguments are ignored.
	checkOpen(266);
	// Rows are sorted by the foreign table's catalog, schema and name, then by KEY_SEQ, so the
	// columns of a multi-column key come out in sequence.
	return ((ResultSet)st.executeQuery("select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", " +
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
							"from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " +
							condition + "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", " +
							"\"FKTABLE_NAME\"," + " \"KEY_SEQ\""));
}


/**
 Does server-info function.
 */

public final String getDatabaseProductName() {

	String strResult = "";

	// Product codes 80, 81 and 82 map to fixed names without a server round trip. Any other code
	// reads string item 153. Unlike most getters here, this method does not test whether the
	// connection is closed first.
	int sConnType = connection.getProductCode();
	switch (sConnType) {
		case 80:
			strResult = "Selnerio SQL Engine";
			break;
		case 81:
			strResult = "Selnerio SQL Mobile";
			break;
		case 82:
			strResult = "Selnerio SQL Micro";
			break;
		default:
			strResult = connection.getServerInfo().getStringInfo(153);
	}
	return strResult;
}


/**
 Does server-info function.
 */

public final String getDatabaseProductVersion() {
	// 20 is only the starting capacity of the buffer; it grows as the product name and the second
	// set of numbers are appended.
	StringBuffer result = new StringBuffer(20);

	// The four numbers come from the connection. getDatabaseMajorVersion and
	// getDatabaseMinorVersion return the same major and minor values.
	int major = connection.getMajorVersion();
	int minor = connection.getMinorVersion();
	int build = connection.getBuildNumber();
	int revis = connection.getRevision();

	// Major and minor are written as exactly two zero-padded digits, and build as four, using
	// integer division and modulo. Higher digits are dropped. So major 7, minor 6 and build 23
	// give 07.06.0023, and a major of 123 would be written as 23.
	result.append((char)('0' + (major / 10) % 10));
	result.append((char)('0' + major % 10));
	result.append('.');
	result.append((char)('0' + (minor / 10) % 10));
	result.append((char)('0' + minor % 10));
	result.append('.');
	result.append((char)('0' + (build / 1000) % 10));
	result.append((char)('0' + (build / 100) % 10));
	result.append((char)('0' + (build / 10) % 10));
	result.append((char)('0' + build % 10));

	// Build version string using the format:
	//      <build-major>.<build-minor>.<build-number> <name>
	//                   <major>.<minor>.<build>
	result.append(' ');
	// After the padded part comes the product name, then the numbers again without padding. For
	// product code 80 with the numbers above, the text so far is 07.06.0023 Selnerio SQL Engine
	// 7.6.23.
	result.append(getDatabaseProductName());
	result.append(' ');
	result.append(major);
	result.append('.');
	result.append(minor);
	result.append('.');
	result.append(build);
	// A positive revision adds one letter counted from a: revision 1 gives a and revision 2 gives
	// b, so 7.6.23 becomes 7.6.23b. A revision of 0 or below adds nothing.
	if (revis > 0) {
		result.append((char)(revis - 1 + 'a'));
	}

	// Return result string.
	return result.toString();
}


/**
 Does server-info function
 */

public final int getDefaultTransactionIsolation() throws SQLException {

	// A closed connection reports TRANSACTION_NONE instead of raising an error.
	if (connection.isConnectionClosed())
		return Connection.TRANSACTION_NONE;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(23);

	// Item 23 values 1, 2, 4 and 8 map to the four isolation constants in rising order. Any other
	// value, including 0, raises driver error -22036 carrying that value, rather than falling back
	// to TRANSACTION_NONE.
	switch (iReturn) {
	case 1:
		return Connection.TRANSACTION_READ_UNCOMMITTED;

	case 2:
		return Connection.TRANSACTION_READ_COMMITTED;

	case 4:
		return Connection.TRANSACTION_REPEATABLE_READ;

	case 8:
		return Connection.TRANSACTION_SERIALIZABLE;

	default:
		// SQLState.
		throw Errors.error(-22036, (long)iReturn);
	}
}


/**
 Returns the driver's major version number.
 */

public final int getDriverMajorVersion() {
	//Drivers major version.
	return 3;
}


/**
 Returns the driver's minor version number.
 */

public final int getDriverMinorVersion() {
	//Drivers minor version.
	return 25;
}


/**
 Returns the driver's name.
 */

public final String getDriverName() {
	// Drivers name.
	return "selnerio";
}


/**
 Returns the driver's version string.
 */

public final String getDriverVersion() {
	// Drivers version.
	return "3.25 ";
}


/**
 Does d_crfkey function.
 */

public final java.sql.ResultSet getExportedKeys(String primaryCatalog, String primarySchema,
                                 String primaryTable) throws SQLException {

	// Check then table is present.
 	if (primaryTable == null)
		throw Errors.error(-22041);

	// Build conditions.
	Object[][] cond = {
		{primarySchema,    "pktable_owner", "=",    new Boolean(true)},
		{primaryTable,     "pktable_name",  "=",    new Boolean(false)},
	};

	// Create string with criterias
	String condition = buildConditions(cond);

	// Return export keys.
	java.sql.Statement st = connection.createStatement();
	// 267 names this method in the closed-connection error.
	checkOpen(267);
	// The filter is on the primary-key side, so each row is a foreign-key column in some other
	// table that refers to primaryTable. Rows are sorted by the foreign table and then by KEY_SEQ.
	return ((ResultSet)st.executeQuery("select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", " +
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
							"from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " +
							condition + "order by \"FKTABLE_CAT\", " +
							"\"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\""));
}


/**
 Does server-info function.
 */

public final String getExtraNameCharacters() {
	// Returns string item 159 as it stands, or the empty string when the connection is closed.
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	strReturn = connection.getServerInfo().getStringInfo(159);

	return strReturn;
}


/**
 Does server-info function.
 */

public final String getIdentifierQuoteString() {
	// A closed connection falls back to a double quote, the character the SQL built in this class
	// uses around identifiers.
	if (connection.isConnectionClosed())
		return "\"";

	String strReturn = "";
	strReturn = connection.getServerInfo().getStringInfo(149);

	return strReturn;
}


/**
 Does d_imfkey function.
 */

public final java.sql.ResultSet getImportedKeys(String primaryCatalog,
				  String primarySchema,
				  String primaryTable)
	   throws SQLException {

	// Check then table is present.
 	if (primaryTable == null)
		throw Errors.error(-22041);

	// Build conditions.
	Object[][] cond = {
		{primarySchema,    "fktable_owner", "=",    new Boolean(true)},
		{primaryTable,     "fktable_name",  "=",    new Boolean(false)},
	};

	// Create string with criterias
	String condition = buildConditions(cond);

	// Return import keys.
	java.sql.Statement st = connection.createStatement();
	// 268 names this method in the closed-connection error.
	checkOpen(268);
	// The table argument filters fktable_name, so the rows describe the primary keys that this
	// table's foreign keys refer to. Rows are sorted by the referenced table and then by KEY_SEQ.
	return ((ResultSet)st.executeQuery("select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", " +
							"\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", " +
							"\"PKTABLE_NAME\", " +
							"\"PKCOLUMN_NAME\", " +
							"\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", " +
							"\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", " +
							"\"FKTABLE_NAME\", " + "\"FKCOLUMN_NAME\", " +
							"\"KEY_SEQ\", \"UPDATE_RULE\", " +
							"\"DELETE_RULE\", " +
							"\"FK_NAME\", " +
							"\"PK_NAME\", " +
							"\"DEFERRABILITY\" " +
							"from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" " +
							condition + "order by \"PKTABLE_CAT\", \"PKTABLE_SCHEM\", " +
							"\"PKTABLE_NAME\", " + "\"KEY_SEQ\""));
}


/**
 Does d_index function.
 */

public final java.sql.ResultSet getIndexInfo(String catalog, String schema, String table,
                              boolean unique, boolean approximate)
		 throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{schema,    "table_owner", "=",    new Boolean(true)},
		{table,     "table_name",  "=",    new Boolean(false)},
	};

	// Look for unique indexes.
	String wanted_unique = "";

	// When unique is true, an extra predicate keeps rows whose NON_UNIQUE is 0 or null.
	// buildConditions is called here only to learn whether the base clause is empty, which decides
	// whether the predicate opens with where or follows with and. The approximate argument is not
	// used.
	if (unique == true) {

		// Build CONDITION.
		String condition = buildConditions(cond);

		if (condition.length() == 0) {
			wanted_unique += "where ";
		} else {
			wanted_unique += "and ";
		}

		// Not 0 or null and any result.
		wanted_unique += "(non_unique = 0 or non_unique is null) ";
	}

	// Return index.
	java.sql.Statement st = connection.createStatement();
	checkOpen(269);
	// buildConditions is called again to produce the actual text. Its output depends only on cond,
	// so both calls give the same clause and wanted_unique joins it correctly. Indexes are listed
	// unique first, then by type, name and column position.
	return ((ResultSet)st.executeQuery("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
							"\"TABLE_NAME\", \"NON_UNIQUE\", \"INDEX_QUALIFIER\", \"INDEX_NAME\", \"TYPE\", " +
							"\"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", \"COLUMN_NAME\", " +
							"\"COLLATION\" as \"ASC_OR_DESC\", \"CARDINALITY\", " +
							"\"PAGES\", \"FILTER_CONDITION\" " +
							"from \"SELNERIO\".\"ODBC_STATISTICS\" " +
							buildConditions(cond) + wanted_unique +
							"order by \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", " +
							"\"ORDINAL_POSITION\", \"TABLE_SCHEM\", \"TABLE_NAME\""));
}


/**
 Does server-info function
 */

public final int getMaxBinaryLiteralLength() {
	// This and the other integer limit getters below return 0 when the connection is closed.
	// Otherwise they return their server-info item unchanged, each reading a different item
	// number.
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(37);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxCatalogNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(38);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxCharLiteralLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(39);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxColumnNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(40);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxColumnsInGroupBy() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(41);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxColumnsInIndex() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(42);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxColumnsInOrderBy() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(43);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxColumnsInSelect() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(44);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxColumnsInTable() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(45);

	return iReturn;
}


/**
 Returns the maximum number of connections, 0 meaning no known limit.
 */

public final int getMaxConnections() {
	// A constant that never asks the server. 0 is the value used for no known limit.
	return 0;
}


/**
 Does server-info function
 */

public final int getMaxCursorNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(46);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxIndexLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(48);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxProcedureNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(50);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxRowSize() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(51);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxSchemaNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(52);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxStatementLength() {
	// Unlike the other limit getters, this one reports 128 rather than 0 when the connection is
	// closed.
	if (connection.isConnectionClosed())
		// Default value.
		return 128;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(53);

	return iReturn;
}


/**
 Returns the maximum number of open statements, 0 meaning no known limit.
 */

public final int getMaxStatements() {
	// A constant like getMaxConnections, with 0 standing for no known limit.
	return 0;
}


/**
 Does server-info function
 */

public final int getMaxTableNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(54);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxTablesInSelect() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(55);

	return iReturn;
}


/**
 Does server-info function
 */

public final int getMaxUserNameLength() {
	if (connection.isConnectionClosed())
		return 0;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(56);

	return iReturn;
}


/**
 Processes interpreted substements in ODBC driver information. Takes a bit
 mask and a string array indexed with bits. Each name with a set bit is
 added to a list, the names are separated by comma (,)
 Used in assembling the list of string and numeric functions.
 */

private
static
String
	joinNames(int bitmask, String[] names) {
	// Stays empty when no bit selects a name, so a mask of 0 gives the empty string.
	String result = "";

	int	items = 0;
	// Walks at most 32 bits and at most names.length entries. Each pass tests the lowest bit and
	// then shifts right, so bit i selects names[i]. For example the mask 5, binary 101, with the
	// numeric list gives ABS,ASIN. Set bits beyond the end of the array are never read.
	for (int i = 0; i < 32 && i < names.length; i++) {
		if ((bitmask & 1) == 1) {
			// Add comma before each item, except the first.
			if (items > 0) result += ",";

			// Add the name.
			result += names[i];
			// The count is used only to decide whether a comma goes before the next name.
			items  += 1;
		}

		// Next bit.
		bitmask >>= 1;
	}
	return result;
}


/**
 Does server-info function with bitmask with list of numeric functions and
 the function joinNames().
 */

public final String getNumericFunctions() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	int		iReturn  = 0;

	// Item 59 is a bit mask whose bit positions follow the order of the array below. Reordering or
	// inserting names would change which functions are reported.
	iReturn = connection.getServerInfo().getIntInfo(59);

	strReturn = joinNames(iReturn,
						  new String[] {
					"ABS",		"ACOS",		"ASIN",		"ATAN",
					"ATAN2",	"CEILING", 	"COS",		"COT",
					"EXP",		"FLOOR",	"LOG",		"MOD",
					"SIGN",		"SIN",		"SQRT",		"TAN",
					"PI",		"RAND",		"DEGREES",	"LOG10",
					"POWER", 	"RADIANS",	"ROUND",	"TRUNCATE"
	});
	return strReturn;
}


/**
 Does d_primck function.
 */

public final java.sql.ResultSet getPrimaryKeys(String catalog, String schema, String table)
							throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{	schema, "table_owner",	"=",	new Boolean(true)	},
		{	table, 	"table_name", 	"=", 	new Boolean(false) 	},
	};

	// Return pkey.
	java.sql.Statement st = connection.createStatement();
	// 270 names this method in the closed-connection error. The catalog argument is not used.
	checkOpen(270);
	// Rows are sorted by COLUMN_NAME, not by KEY_SEQ. Callers who need the key order must use the
	// KEY_SEQ column.
	return ((ResultSet)st.executeQuery("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
							"\"TABLE_NAME\", \"COLUMN_NAME\", \"KEY_SEQ\", \"PK_NAME\" " +
							"from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" " +
							buildConditions(cond) + "order by \"COLUMN_NAME\""));
}


/**
 Does d_colgrt function.
 */

public final java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern,
		        String procedureNamePattern,
		        String columnNamePattern)
	     throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{schemaPattern,    "procedure_schem",   "like",    new Boolean(true)},
		{procedureNamePattern,     "procedure_name",    "like",    new Boolean(false)},
		{columnNamePattern,       "column_name",       "like",    new Boolean(false)},
	};

	// Create string with criterias
	String condition = buildConditions(cond);

	// Build CONDITION.
 	if (condition.length() == 0) {
 		// Picks where or and, so the version filter attaches whether or not any pattern filter was
 		// set.
 		condition += "where ";
 	} else {
 		condition += "and ";
 	}

	// The same version filter is built into both halves of the union below, so result-set columns
	// and parameters are screened alike.
	String cond_general = "(\"INTERNAL_VERSION\" in (2,3,6) or " +
				  "(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
				  "(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";
	condition += cond_general;

	// Both halves select the same thirteen columns in the same order, which union requires.
	// REMARKS is qualified with its view name. Part 1 ends in "union ", so part 2 can be appended
	// directly.
	String sqlTextPart1 = "select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", " +
							 "\"PROCEDURE_NAME\", \"COLUMN_NAME\", \"COLUMN_TYPE\", \"DATA_TYPE\", " +
							 "\"TYPE_NAME\", \"PRECISION\", \"BUFFER_LENGTH\" as \"LENGTH\", " +
							 "\"DECIMAL_DIGITS\" as \"SCALE\", \"NUM_PREC_RADIX\" as \"RADIX\", " +
							 "\"NULLABLE\", \"SELNERIO\".\"ODBC3_PROCRESCOLS\".\"REMARKS\" from \"SELNERIO\".\"ODBC3_PROCRESCOLS\" " +
							 condition + "union ";

	// Because plain union removes duplicate rows, two identical rows from the two views show up
	// once. The order by at the end sorts the whole union, not just this half.
	String sqlTextPart2 = "select \"PROCEDURE_CAT\", " +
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
						"\"SELNERIO\".\"ODBC3_PROCPARAMS\".\"REMARKS\" " +
						"from \"SELNERIO\".\"ODBC3_PROCPARAMS\" " +
						condition +
						"order by \"PROCEDURE_SCHEM\", " +
						"\"PROCEDURE_NAME\"";



	// Return column grant.
	String sqlText = sqlTextPart1 + sqlTextPart2;
	// The two parts are joined only here, once both carry the same condition text.
	java.sql.Statement st = connection.createStatement();
	// 271 names this method in the closed-connection error.
	checkOpen(271);
	return ((ResultSet)st.executeQuery(sqlText));
}


/**
 Does server-info function
 */

public final String getProcedureTerm() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	// Returns string item 116 as it stands, or the empty string when the connection is closed.
	strReturn = connection.getServerInfo().getStringInfo(116);

	return strReturn;
}


/**
 Does d_proced function.
 */

public final java.sql.ResultSet getProcedures(String catalog, String schemaPattern,
			        String namePattern) throws SQLException {
	// Build conditions.
	Object[][] cond = {
		{schemaPattern,    "procedure_schem",   "like",    new Boolean(true)},
		{namePattern,     "procedure_name",    "like",    new Boolean(false)},
	};

	// Return procedure.
	java.sql.Statement st = connection.createStatement();
	// Here the closed-connection check runs before the SQL is built, using 272 as this method's
	// name.
	checkOpen(272);
	String condition = buildConditions(cond);
	// remarksColumn picks REMARKS or REMARKS_U by server version, so the result column is named
	// REMARKS either way.
	String sqlText = "select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", " +
		"\"PROCEDURE_NAME\", \"NUM_INPUT_PARAMS\", \"NUM_OUTPUT_PARAMS\", " +
		"\"NUM_RESULT_SETS\", " + remarksColumn() + ", " +
		"\"PROCEDURE_TYPE\" " +
		"from \"SELNERIO\".\"ODBC3_PROCEDURES\" " +
		condition + "order by \"PROCEDURE_SCHEM\"," +
		"\"PROCEDURE_NAME\"";

	return (st.executeQuery(sqlText));
}


/**
 Does server-info function
 */

public final String getSQLKeywords() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	// Returns string item 161 as it stands, or the empty string when the connection is closed.
	strReturn = connection.getServerInfo().getStringInfo(161);

	return strReturn;
}


/**
 Does server-info function
 */

public final String getSchemaTerm() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	// Returns string item 114 as it stands, or the empty string when the connection is closed.
	strReturn = connection.getServerInfo().getStringInfo(114);

	return strReturn;
}


/**
 Does d_ischma function.
 */

public final java.sql.ResultSet getSchemas() throws SQLException {

	String sqlText;
	java.sql.Statement st = connection.createStatement();

	// Three query shapes by server version: below 35, from 35 up to below 40, and 40 or above.
	// Each one yields a single column named TABLE_SCHEM, sorted by name.
	if (connection.getServerVersion() < 35){
		// Collects schema names from object usage. A row whose type is SCHEMA gives its own name,
		// and any other row gives the schema it belongs to. The union adds SYSTEM from the one-row
		// table only when INFORMATION_SCHEMA.TABLES lists a table in that schema, and it also
		// removes duplicate names.
		sqlText = "select distinct case when \"OBJECT_TYPE\" = 'SCHEMA' " +
			"then \"OBJECT_NAME\" else \"OBJECT_SCHEMA\" end as \"TABLE_SCHEM\" " +
				  "from \"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\" " +
				  "where \"OBJECT_SCHEMA\" is not null " +
				  "union select 'SYSTEM' from " + onerowTable + " where " +
				  "exists (select * from \"INFORMATION_SCHEMA\".\"TABLES\" where " +
				  "\"TABLE_SCHEMA\"='SYSTEM') " +
				  "order by \"TABLE_SCHEM\"";
	} else if (connection.getServerVersion() < 40){
		// Reads the EXT_SCHEMAS view and keeps the same conditional SYSTEM row as the branch
		// above.
		sqlText = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" " +
				  "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" " +
				  "union select 'SYSTEM' from " + onerowTable + " where " +
				  "exists (select * from \"INFORMATION_SCHEMA\".\"TABLES\" where " +
				  "\"TABLE_SCHEMA\"='SYSTEM') order by \"TABLE_SCHEM\"";

	} else {
		// From version 40 the view alone is used, with no extra SYSTEM row.
		sqlText = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" " +
				  "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" order by \"TABLE_SCHEM\"";

	}

	// Runs after the SQL is built and the statement created. 273 names this method in the error.
	checkOpen(273);

	return ((ResultSet)st.executeQuery(sqlText));
}


/**
 Does server-info function
 */

public final String getSearchStringEscape() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	// Returns string item 110 as it stands, or the empty string when the connection is closed.
	strReturn = connection.getServerInfo().getStringInfo(110);

	return strReturn;
}


/**
 Does server-info function.
 Returns a list of the String functions supported
 */

public final String getStringFunctions() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	int		iReturn  = 0;

	// Item 74 is read as a bit mask over the array below, in array order. Names such as LOCATE_2
	// are reported exactly as written.
	iReturn = connection.getServerInfo().getIntInfo(74);

	strReturn = joinNames(iReturn,
		              	  new String[] {
		            	  "CONCAT", 		"INSERT",			"LEFT",
		            	  "LTRIM", 			"LENGTH", 			"LOCATE", 			"LCASE",
		            	  "REPEAT", 		"REPLACE", 			"RIGHT", 			"RTRIM",
		            	  "SUBSTRING", 		"UCASE", 			"ASCII", 			"CHAR",
		            	  "DIFFERENCE", 	"LOCATE_2",			"SOUNDEX", 			"SPACE",
						  "BIT_LENGTH",		"CHAR_LENGTH",		"CHARACTER_LENGTH",	"OCTET_LENGTH",
						  "POSITION"
	});
	return strReturn;
}


/**
 Does server-info function
 */

public final String getSystemFunctions() {
	if (connection.isConnectionClosed())
		return "";

	String strReturn = "";
	int		iReturn  = 0;

	iReturn = connection.getServerInfo().getIntInfo(76);

	// With only three names, only the lowest three bits of item 76 can affect the result.
	strReturn = joinNames(iReturn,
		                  new String[]{
		                  "USER", "DATABASE", "IFNULL"});

	return strReturn;
}


/**
 Does d_tabpriv function.
 */

public final java.sql.ResultSet getTablePrivileges(String catalog, String schemaPattern,
			         String tableNamePattern)
	     throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{ schemaPattern, "table_owner",	"like",	new Boolean(true)	},
		{ tableNamePattern, 	"table_name", 	"like",  new Boolean(false) },
	};

	// Return table grant.
	java.sql.Statement st = connection.createStatement();
	// 274 names this method in the closed-connection error. The catalog argument is not used.
	checkOpen(274);
	// Both arguments go through like, so they can be patterns. An empty schema is matched against
	// the current user. Rows are sorted by schema, table and privilege.
	return ((ResultSet)st.executeQuery("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
							"\"TABLE_NAME\", \"GRANTOR\", \"GRANTEE\", \"PRIVILEGE\", " +
							"\"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_TABLEPRIVS\" " +
							buildConditions(cond) + "order by \"TABLE_SCHEM\", \"TABLE_NAME\", " +
							"\"PRIVILEGE\""));
}


/**
 Does d_tabtyp function.
 */

public final java.sql.ResultSet getTableTypes() throws SQLException {

	// Return table types.
	java.sql.Statement st = connection.createStatement();
	checkOpen(275);
	// Takes no arguments and no filter. 275 names this method in the error.
	return (st.executeQuery("select \"TABLE_TYPE\" from \"SELNERIO\".\"ODBC_TABLE_TYPES\" order by " +
	                        "\"TABLE_TYPE\""));
}


/**
 Does d_table function.
 */

public final java.sql.ResultSet getTables(String catalog, String schemaPattern,
		        String tableNamePattern, String types[])
	     throws SQLException {

	// Build conditions.
	Object[][] cond = {
		{schemaPattern,    "table_owner",   "like",    new Boolean(true)},
		{tableNamePattern,     "table_name",    "like",    new Boolean(false)},
	};

	// Do query.
	String sqlText =
		"select \"TABLE_QUALIFIER\" as \"TABLE_CAT\",\"TABLE_OWNER\" as \"TABLE_SCHEM\", " +
		"\"TABLE_NAME\",\"TABLE_TYPE\", "+remarksColumn() +
        ",cast(null as varchar(128)) as \"TYPE_CAT\" "+
		",cast(null as varchar(128)) as \"TYPE_SCHEM\" "+
		",cast(null as varchar(128)) as \"TYPE_NAME\" "+
		",cast(null as varchar(128)) as \"SELF_REFERENCING_COL_NAME\" "+
		",cast(null as varchar(128)) as \"REF_GENERATION\" "+
		"from \"SELNERIO\".\"ODBC_TABLES\" ";


	// Create string with criterias.
	String condition = buildConditions(cond);
	// The condition already ends in a space, so the type list or the order by can follow it
	// directly.
	sqlText += condition;

	// TABLE_TYPES.
	if ( types != null && types.length > 0) {
		boolean first_item = true;
		String list = "";
		// Build condition string.
		for(int i=0; i < types.length; i++) {
			// Null entries are skipped. If every entry is null, first_item stays true and neither
			// the clause nor its closing parenthesis is added. For example, types {"TABLE", null,
			// "VIEW"} after a non-empty condition give and table_type in('TABLE','VIEW') .
			if ( types[i]!=null ) {
				if (first_item) {
					list += (condition.length() == 0) ? "where " : "and ";
					// Each type name is escaped with escapeQuotes, so a name holding a quote stays
					// a single SQL string literal.
					list += "table_type in('" + escapeQuotes(types[i]) + "'";
					first_item = false;
				}else {
					list += ",'" + escapeQuotes(types[i]) + "'";
				}
			}
		}	if (!first_item)
			list += ") ";

		// The list is appended even when it is empty, which leaves the SQL unchanged when types is
		// empty or holds only nulls.
		sqlText += list;
	}

	// Every branch ends in a space, so this order by always attaches cleanly.
	sqlText += "order by table_type, table_schem, table_name";

	// Execute statement.
	java.sql.Statement st = connection.createStatement();
	checkOpen(276);
	return ((ResultSet)st.executeQuery(sqlText));
}


/**
 Does server-info function
 */

public final String getTimeDateFunctions() {
	if (connection.isConnectionClosed())
		return "";
	String strReturn = "";
	int		iReturn  = 0;

	// Item 148 is read as a bit mask over the array below, in the order the names are listed.
	iReturn = connection.getServerInfo().getIntInfo(148);

	strReturn = joinNames(iReturn,
		new String[]{	"NOW", 			"CURDATE",			"DAYOFMONTH",		"DAYOFWEEK",
						"DAYOFYEAR",	"MONTH", 			"QUARTER",			"WEEK",
						"YEAR",			"CURTIME", 			"HOUR",				"MINUTE",
						"SECOND",		"TIMESTAMPADD", 	"TIMESTAMPDIFF", 	"DAYNAME",
						"MONTHNAME",	"CURRENT_DATE",		"CURRENT_TIME",		"CURRENT_TIMESTAMP",
						"EXTRACT"
	});

	return strReturn;
}


/**
 Does d_typinf function.
 */

public final java.sql.ResultSet getTypeInfo() throws SQLException {
	java.sql.Statement st = connection.createStatement();
	// For servers below 40, data types 101 to 113 and -92 to -80 get the prefix INTERVAL followed
	// by one quote. The doubled quote inside the SQL string is an escaped quote. AND binds tighter
	// than OR, so the test reads as two separate ranges. All other rows keep their stored
	// LITERAL_PREFIX.
	String case_literal_prefix = "case when data_type>=101 and data_type<=113 or "+
		"data_type>=-92 and data_type<=-80 then 'INTERVAL '''"+
		" else \"LITERAL_PREFIX\" end \"LITERAL_PREFIX\"";
	// Pairs each code of the negative range with one of 101 to 113 and gives the closing quote
	// plus the interval qualifier. For example, 104 and -84 both get ' HOUR(8). Any other row
	// keeps its stored LITERAL_SUFFIX.
	String case_literal_suffix = "case when data_type=-92 or data_type=113 then "+
		"''' MINUTE(10) TO SECOND(9)'"+
		"when data_type=-91 or data_type=112 then ''' HOUR(8) TO SECOND(9)'"+
		"when data_type=-90 or data_type=111 then ''' HOUR(8) TO MINUTE'"+
		"when data_type=-89 or data_type=110 then ''' DAY(7) TO SECOND(9)'"+
		"when data_type=-88 or data_type=109 then ''' DAY(7) TO MINUTE'"+
		"when data_type=-87 or data_type=108 then ''' DAY(7) TO HOUR'"+
		"when data_type=-82 or data_type=107 then ''' YEAR(7) TO MONTH'"+
		"when data_type=-86 or data_type=106 then ''' SECOND(12,9)'"+
		"when data_type=-85 or data_type=105 then ''' MINUTE(10)'"+
		"when data_type=-84 or data_type=104 then ''' HOUR(8)'"+
		"when data_type=-83 or data_type=103 then ''' DAY(7)'"+
		"when data_type=-81 or data_type=102 then ''' MONTH(7)'"+
		"when data_type=-80 or data_type=101 then ''' YEAR(7)'"+
		"else \"LITERAL_SUFFIX\" end \"LITERAL_SUFFIX\"";
		
	checkOpen(277);
	// From server version 40 the stored prefix and suffix columns are used as they are.
	// COLUMN_SIZE is renamed PRECISION and AUTO_UNIQUE_VALUE is renamed AUTO_INCREMENT. Rows are
	// sorted by DATA_TYPE, INTERNAL_TYPEORDER and TYPE_NAME, after the same version filter as
	// getColumns.
	return ((ResultSet)st.executeQuery("select \"TYPE_NAME\", " +
							"\"DATA_TYPE\", " +
							"\"COLUMN_SIZE\" as \"PRECISION\", " +
							(connection.getServerVersion() >= 40 ? "\"LITERAL_PREFIX\"" : case_literal_prefix) + 
                            ", " +
							(connection.getServerVersion() >= 40 ? "\"LITERAL_SUFFIX\"" : case_literal_suffix) + 
                            ", " +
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
							"\"NUM_PREC_RADIX\", " +
							"\"INTERNAL_TYPEORDER\" " +
							"from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" " +
							"where (\"INTERNAL_VERSION\" in (2,3,6) or " +
							"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
							"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) " +
							" order by \"DATA_TYPE\",\"INTERNAL_TYPEORDER\",\"TYPE_NAME\""));
}


/**
 Does server-info function.
 */

public final String getURL(){
	return connection.getUrl();
}


/**
 Does server-info function.
 */

public final String getUserName (){
	return connection.getUser();
}


/**
 Does d_verclm function.
 */

public final java.sql.ResultSet getVersionColumns(String catalog, String schema, String table)
	     throws SQLException {
	// Always returns an empty result set.
 	String sqlText = "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", " +
 							 "\"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", " +
 							 "\"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" " +
 							 "from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" where 1 = 2";

	// The arguments are ignored. where 1 = 2 gives a result with no rows but with the
	// ODBC3_SPECCOLUMNS column layout.
	java.sql.Statement st = connection.createStatement();
	checkOpen(278);
	return (st.executeQuery(sqlText));
}


/**
 Does server-info function.
 */

public final boolean isCatalogAtStart() {
	//  Return boolean if catalog or scheme is the first part of a
	//  full tablename.

	if (connection.isConnectionClosed())
		return true;

	int iReturn = 0;

	// Only the value 1 of item 10 gives true. Unlike most getters, a closed connection answers
	// true here.
	iReturn = connection.getServerInfo().getIntInfo(10);

	if (iReturn == 1)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean isReadOnly() {
	//  Return boolean if server is in readonly mode.
	return this.connection.isReadOnly();
}


/**
 Does server-info function.
 */

public final boolean nullPlusNonNullIsNull() {
	if (connection.isConnectionClosed())
		return false;
	int iReturn = 0;
	// The test is inverted compared with most getters: the value 0 of item 12 means true, and any
	// other value means false.
	iReturn = connection.getServerInfo().getIntInfo(12);
	if (iReturn == 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean nullsAreSortedAtEnd() {
	//  Return nulls are sort at end of query result.
	if (connection.isConnectionClosed())
		return true;

	int iReturn = 0;
	// Item 58 is shared by the four null-ordering methods: 0 means high, 1 low, 2 start and 4 end.
	// Only one of them can be true for a given value. With a closed connection only this method
	// answers true.
	iReturn = connection.getServerInfo().getIntInfo(58);
	if (iReturn == 4) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean nullsAreSortedAtStart() {
	//  Return nulls are sort at start of query result.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 58. Only the value 2 gives true.
	iReturn = connection.getServerInfo().getIntInfo(58);
	if (iReturn == 2) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean nullsAreSortedHigh() {
	//  Return nulls are high.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 58. Only the value 0 gives true.
	iReturn = connection.getServerInfo().getIntInfo(58);
	if (iReturn == 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean nullsAreSortedLow() {
	//  Return nulls are low.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 58. Only the value 1 gives true.
	iReturn = connection.getServerInfo().getIntInfo(58);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean storesLowerCaseIdentifiers(){
	//  Return storesLowerCaseIdentifiers.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 155 covers unquoted identifiers: 1 means upper case, 2 lower case, and 3 or 4 mixed
	// case. Item 61 uses the same values for quoted identifiers in the quoted variants below.
	iReturn = connection.getServerInfo().getIntInfo(155);
	if (iReturn == 2) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean storesLowerCaseQuotedIdentifiers(){
	//  Return storesLowerCaseQuotedIdentifiers.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 61, the quoted-identifier counterpart of item 155. The value 2 means lower case.
	iReturn = connection.getServerInfo().getIntInfo(61);
	if (iReturn == 2) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean storesMixedCaseIdentifiers(){
	//  Return storesMixedCaseIdentifiers.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	iReturn = connection.getServerInfo().getIntInfo(155);
	// Either 3 or 4 counts as mixed case, so two server values lead to the same answer.
	if (iReturn == 4 || iReturn == 3) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean storesMixedCaseQuotedIdentifiers(){
	//  Return storesMixedCaseQuotedIdentifiers.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	iReturn = connection.getServerInfo().getIntInfo(61);
	// Item 61 with the same two mixed-case values, 3 and 4.
	if (iReturn == 4 || iReturn == 3) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean storesUpperCaseIdentifiers(){
	//  Return storesUpperCaseIdentifiers.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 155. Only the value 1 means upper case.
	iReturn = connection.getServerInfo().getIntInfo(155);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean storesUpperCaseQuotedIdentifiers(){
	//  Return storesUpperCaseQuotedIdentifiers.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 61. Only the value 1 means upper case for quoted identifiers.
	iReturn = connection.getServerInfo().getIntInfo(61);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsANSI92EntryLevelSQL() {
	//  Return supportsANSI92EntryLevelSQL.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 62 is a set of independent bits: 0x1 is tested here, 0x4 by the intermediate check and
	// 0x8 by the full check. Several of the three methods can be true at once.
	iReturn = connection.getServerInfo().getIntInfo(62);
	if ((iReturn & 0x0001) != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsANSI92FullSQL() {
	//  Return supportsANSI92FullSQL.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 62. True when bit 0x8 is set, whatever the other bits are.
	iReturn = connection.getServerInfo().getIntInfo(62);
	if ((iReturn & 0x0008) != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsANSI92IntermediateSQL() {
	//  Return supportsANSI92IntermediateSQL.
	if (connection.isConnectionClosed())
		return false;
	int iReturn = 0;
	iReturn = connection.getServerInfo().getIntInfo(62);
	// Same item 62. True when bit 0x4 is set.
	if ((iReturn & 0x0004) != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsAlterTableWithAddColumn() {
	//  Return supportsAlterTableWithAddColumn.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 6 is a bit mask. Bit 0x20 is tested here, and the drop-column method tests two other
	// bits.
	iReturn = connection.getServerInfo().getIntInfo(6);
	if ((iReturn & 0x00000020) != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsAlterTableWithDropColumn() {
	//  Return supportsAlterTableWithDropColumn.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	iReturn = connection.getServerInfo().getIntInfo(6);
	// The mask 0xC00 covers two bits, 0x400 and 0x800, and either one alone is enough for true.
	if ((iReturn & 0x00000C00) != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsCatalogsInDataManipulation() {
	//  Return if catalog names can be used in data manipulation statements.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 11 is a bit mask shared by the five catalog methods: 0x1 for data manipulation, 0x2 for
	// procedure calls, 0x4 for table definitions, 0x8 for index definitions and 0x10 for privilege
	// definitions.
	iReturn = connection.getServerInfo().getIntInfo(11);
	if ((iReturn & 0x00000001) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsCatalogsInIndexDefinitions() {
	//  Return if catalog names can be used in index statements.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 11. Bit 0x8 is tested.
	iReturn = connection.getServerInfo().getIntInfo(11);
	if ((iReturn & 0x00000008) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsCatalogsInPrivilegeDefinitions() {
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 11. Bit 0x10 is tested.
	iReturn = connection.getServerInfo().getIntInfo(11);
	if ((iReturn & 0x00000010) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsCatalogsInProcedureCalls() {
	//  Return if catalog names can be used in procedure calls.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 11. Bit 0x2 is tested.
	iReturn = connection.getServerInfo().getIntInfo(11);
	if ((iReturn & 0x00000002) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsCatalogsInTableDefinitions() {
	//  Return if catalog names can be used in table definitions.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same item 11. Bit 0x4 is tested.
	iReturn = connection.getServerInfo().getIntInfo(11);
	if ((iReturn & 0x00000004) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsColumnAliasing() {
	//  Return supportsColumnAliasing.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 92, lowest bit. A closed connection answers false.
	iReturn = connection.getServerInfo().getIntInfo(92);
	if ((iReturn & 0x00000001) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsConvert() {
	//  Return supportsConvert.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// The variant without arguments tests only the lowest bit of item 130. It does not consult the
	// per-type items that the two-argument variant reads.
	iReturn = connection.getServerInfo().getIntInfo(130);
	if ((iReturn & 0x00000001) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Maps a JDBC type to the server-info item holding its conversions,
 0 if there is none.
 */

private
static
int
	infoIndex(int param) {
	// Each mapped JDBC type has its own server-info item, whose bits list the target types it
	// converts to. 0 marks an unmapped type, and supportsConvert treats that as no conversion.
	switch (param) {
	case Types.BIT:
		return 121;

	case Types.TINYINT:
		return 129;

	case Types.NUMERIC:
		return 143;

	case Types.DECIMAL:
		return 139;

	case Types.DOUBLE:
		return 140;

	case Types.REAL:
		return 144;

	case Types.SMALLINT:
		return 145;

	case Types.INTEGER:
		return 142;

	case Types.FLOAT:
		return 141;

	case Types.CHAR:
		return 146;

	case Types.VARCHAR:
		return 147;

  	case Types.DATE:
		return 135;

   	case Types.TIME:
		return 136;

   	case Types.TIMESTAMP:
		return 137;

   	case Types.LONGVARCHAR:
		return 123;

 	case Types.BINARY:
		return 127;

  	case Types.VARBINARY:
		return 128;

   	case Types.BIGINT:
		return 138;

    case Types.LONGVARBINARY:
		return 122;

	default:
		return 0;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsConvert(int fromType, int toType) {
	// Return supportsConvert.
	if (connection.isConnectionClosed())
		return false;

	boolean lRV1, lRV2;
	int 	iReturn = 0;

 	// A source type with no item makes lRV1 false and leaves iReturn at 0, so the whole answer is
 	// false whatever the target.
 	if( fromType!=Types.NULL && infoIndex(fromType)<=0 ) {
		lRV1 = false;
 	}
	else {
		lRV1 = true;
		if( fromType != Types.NULL) {
			iReturn = connection.getServerInfo().getIntInfo(infoIndex(fromType));
	 	}
		else {
			// Types.NULL as the source sets every bit below the sign bit, so any mapped target
			// passes. If the target is also NULL, the answer is true.
			iReturn = Integer.MAX_VALUE;
		}
	}

	if ( toType!=Types.NULL) {
		// Picks the target's bit within the source type's item, and an unmapped target gives mask
		// 0 and so false. For example, INTEGER as the source reads item 142 and VARCHAR as the
		// target tests bit 0x100, so an item value of 0x109 gives true.
		lRV2 = ( iReturn & (
			(toType==Types.BIT) ? 0x00001000 :
			(toType==Types.TINYINT) ? 0x00002000 :
			(toType==Types.NUMERIC) ? 0x00000002 :
			(toType==Types.DECIMAL) ? 0x00000004 :
			(toType==Types.DOUBLE) ? 0x00000080 :
			(toType==Types.REAL) ? 0x00000040 :
			(toType==Types.SMALLINT) ? 0x00000010 :
			(toType==Types.INTEGER) ? 0x00000008 :
			(toType==Types.FLOAT) ? 0x00000020 :
			(toType==Types.CHAR) ? 0x00000001 :
			(toType==Types.VARCHAR) ? 0x00000100 :
		    (toType==Types.DATE) ? 0x00008000 :
		  	(toType==Types.TIME) ? 0x00010000 :
		  	(toType==Types.TIMESTAMP) ? 0x00020000 :
		 	(toType==Types.LONGVARCHAR) ? 0x00000200 :
		  	(toType==Types.BINARY) ? 0x00000400 :
		  	(toType==Types.VARBINARY) ? 0x00000800 :
		  	(toType==Types.BIGINT) ? 0x00004000 :
		    (toType==Types.LONGVARBINARY) ? 0x00040000 : 0) ) != 0;
	}
	else {
		lRV2 = true;
	}
	// Both halves must hold. A NULL target only skips the bit test; an unmapped source still makes
	// the answer false.
	return lRV1 && lRV2;
}


/**
 Does server-info function.
 */

public final boolean supportsCoreSQLGrammar() {
	//  Return supportsCoreSQLGrammar.

	if (connection.isConnectionClosed())
		return false;
	else
		return true;
}


/**
 Does server-info function.
 */

public final boolean supportsCorrelatedSubqueries() {
	//  Return supportsCorrelatedSubqueries.
	if (connection.isConnectionClosed())
		return false;
	int iReturn = 0;
	// Item 75, bit 0x10. Other bits of the item do not affect this answer.
	iReturn = connection.getServerInfo().getIntInfo(75);
	if ((iReturn & 0x00000010) != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsDataDefinitionAndDataManipulationTransactions() {
	//  Return supportsDataDefinitionAndDataManipulationTransactions.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 77 value 2, one of the four single-value tests listed at
	// dataDefinitionCausesTransactionCommit.
	iReturn = connection.getServerInfo().getIntInfo(77);
	if (iReturn == 2)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsDataManipulationTransactionsOnly() {
	//  Return supportsDataManipulationTransactionsOnly.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 77 value 1.
	iReturn = connection.getServerInfo().getIntInfo(77);
	if (iReturn == 1)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsDifferentTableCorrelationNames() {
	//  Return supportsDifferentTableCorrelationNames.
	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsExpressionsInOrderBy() {
	//  Return supportsExpressionsInOrderBy.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 96. Only the value 1 gives true.
	iReturn = connection.getServerInfo().getIntInfo(96);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsExtendedSQLGrammar() {
	//  Return supportsExtendedSQLGrammar.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsFullOuterJoins() {
	//  Return supportsFullOuterJoins.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 60 is shared with the other two outer-join methods. Here bit 0x4 is needed. The other
	// two accept any non-zero value, so whenever this method answers true, they do too.
	iReturn = connection.getServerInfo().getIntInfo(60);

	if ((iReturn & 0x00000004) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsGroupBy() {
	//  Return supportsGroupBy.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 33: any non-zero value means true here. The two methods below test for the specific
	// values 2 and 3.
	iReturn = connection.getServerInfo().getIntInfo(33);
	if (iReturn != 0)
		return true;
	else
		return false;
}


/**
 Does server-info function.
 */

public final boolean supportsGroupByBeyondSelect() {
	//  Return supportsGroupByBeyondSelect.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 33, only the value 2.
	iReturn = connection.getServerInfo().getIntInfo(33);
	if (iReturn == 2) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsGroupByUnrelated() {
	//  Return supportsGroupByUnrelated.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 33, only the value 3.
	iReturn = connection.getServerInfo().getIntInfo(33);
	if (iReturn == 3) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsIntegrityEnhancementFacility() {
	//  Return supportsIntegrityEnhancementFacility.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsLikeEscapeClause() {
	//  Return supportsLikeEscapeClause.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 100. Any non-zero value gives true.
	iReturn = connection.getServerInfo().getIntInfo(100);
	if (iReturn != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsLimitedOuterJoins() {
	//  Return supportsLimitedOuterJoins.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 60. Any non-zero value gives true, including a value that only has the full-outer-join
	// bit set.
	iReturn = connection.getServerInfo().getIntInfo(60);
	if (iReturn != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsMinimumSQLGrammar() {
	//  Return supportsMinimumSQLGrammar.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsMixedCaseIdentifiers() {
	//  Return supportsMixedCaseIdentifiers.

	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsMixedCaseQuotedIdentifiers() {
	//  Return supportsMixedCaseQuotedIdentifiers.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsMultipleResultSets() {
	//  Return supportsMultipleResultSets.

	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsMultipleTransactions() {
	//  Return supportsMultipleTransactions.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsNonNullableColumns() {
	//  Return supportsNonNullableColumns.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsOpenCursorsAcrossCommit() {
	//  Return supportsOpenCursorsAcrossCommit.

	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsOpenCursorsAcrossRollback() {

	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsOpenStatementsAcrossCommit() {
	//  Return supportsOpenStatementsAcrossCommit.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsOpenStatementsAcrossRollback() {
	//  Return supportsOpenStatementsAcrossRollback.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsOrderByUnrelated() {
	//  Return supportsOrderByUnrelated.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 106. Any non-zero value gives true.
	iReturn = connection.getServerInfo().getIntInfo(106);
	if (iReturn != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsOuterJoins() {
	//  Return supportsOuterJoins.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Same test as supportsLimitedOuterJoins on item 60, so the two methods always agree.
	iReturn = connection.getServerInfo().getIntInfo(60);
	if (iReturn != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsPositionedDelete() {
	//  Return supportsPositionedDelete.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsPositionedUpdate() {
	//  Return supportsPositionedUpdate.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsSchemasInDataManipulation() {
	//  Return supportsSchemasInDataManipulation.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 120 uses the same bit layout as item 11 for catalogs. Bit 0x1 means data manipulation.
	iReturn = connection.getServerInfo().getIntInfo(120);
	if ((iReturn & 0x00000001) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsSchemasInIndexDefinitions() {
	//  Return supportsSchemasInIndexDefinitions.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 120, bit 0x8.
	iReturn = connection.getServerInfo().getIntInfo(120);
	if ((iReturn & 0x00000008) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsSchemasInPrivilegeDefinitions() {
	//  Return supportsSchemasInPrivilegeDefinitions.
	if (connection.isConnectionClosed()) return false;

	int iReturn = 0;
	// Item 120, bit 0x10.
	iReturn = connection.getServerInfo().getIntInfo(120);
	if ((iReturn & 0x00000010) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsSchemasInProcedureCalls() {
	//  Return supportsSchemasInProcedureCalls.
	if (connection.isConnectionClosed()) return false;

	int iReturn = 0;
	// Item 120, bit 0x2.
	iReturn = connection.getServerInfo().getIntInfo(120);
	if ((iReturn & 0x00000002) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsSchemasInTableDefinitions() {
	//  Return supportsSchemasInTableDefinitions.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 120, bit 0x4.
	iReturn = connection.getServerInfo().getIntInfo(120);
	if ((iReturn & 0x00000004) != 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsSelectForUpdate() {
	//  Return supportsSelectForUpdate.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsStoredProcedures() {
	//  Return supportsStoredProcedures.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;
	// Item 108. Only the value 1 gives true.
	iReturn = connection.getServerInfo().getIntInfo(108);
	if (iReturn == 1) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsSubqueriesInComparisons() {
	//  Return supportsSubqueriesInComparisons.

	return true;
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsSubqueriesInExists() {
	//  Return supportsSubqueriesInExists.

	return true;
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsSubqueriesInIns() {
	//  Return supportsSubqueriesInIns.

	return true;
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsSubqueriesInQuantifieds() {
	//  Return supportsSubqueriesInQuantifieds.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsTableCorrelationNames() {
	//  Return supportsTableCorrelationNames.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsTransactionIsolationLevel(int level) {
	//  Return supportsTransactionIsolationLevel.
	if (connection.isConnectionClosed())
		return false;

	int iReturn = 0;

	iReturn = connection.getServerInfo().getIntInfo(78);

	// Every bit of level must be present in item 78, and level must be positive. With the standard
	// constants, an item value of 6 supports READ_COMMITTED (2) and REPEATABLE_READ (4) but not
	// SERIALIZABLE (8). TRANSACTION_NONE (0) is always false here.
	if ((level & iReturn) == level && level > 0) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final boolean supportsTransactions() {
	//  Return supportsTransactions.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsUnion() {
	//  Return supportsUnion.

	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsUnionAll() {
	//  Return supportsUnionAll.

	return true;
}


/**
 Does server-info function.
 */

public final boolean usesLocalFilePerTable() {
	//  Return usesLocalFilePerTable.

	return false;
}


/**
 Does server-info function.
 */

public final boolean usesLocalFiles() {
	//  Return usesLocalFiles.

	return false;
}


// none of the methods do any updates so if the resulset type is legal should
// return false!
private static void checkResultSetType(int type) throws SQLException{
	// Accepts the three ResultSet types and raises -22059 carrying any other value. The visibility
	// and detection methods below call it before returning their constant false.
	switch(type) {
	case ResultSet.TYPE_FORWARD_ONLY:
	case ResultSet.TYPE_SCROLL_INSENSITIVE:
	case ResultSet.TYPE_SCROLL_SENSITIVE:
		break;
	default:
		throw Errors.error(-22059, (long)type);
	}
}


/**
 Does server-info function.
 */

public final boolean deletesAreDetected(int type) throws SQLException {
	// An unknown type raises -22059 rather than returning false. Any valid type answers false.
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final java.sql.Connection getConnection(){
	// Returns the same Connection object that was passed to the constructor.
	return connection;
}  // getConnection()


/**
 Does table 36 of jdbc function.
 */

public final java.sql.ResultSet getUDTs(String catalog, String schemaPattern,
		      String typeNamePattern, int[] types) throws SQLException {
	String sqlText;
	java.sql.Statement st;

	// Three query shapes by server version: below 40, from 40 to below 65, and 65 or above. The
	// first never returns rows. It uses the one-row table with where 1=2 and ignores every
	// argument.
	if (connection.getServerVersion() < 40){
		// A server not supporting user defined types returns an empty
		// result set, fetched using onerow.

  		sqlText = "select cast(null as varchar(128)) as \"TYPE_CAT\"," +
  			"cast(null as varchar(128)) as \"TYPE_SCHEM\"," +
  			"cast(null as varchar(128)) as \"TYPE_NAME\"," +
  			"cast(null as varchar(128)) as \"CLASS_NAME\"," +
  			"cast(null as varchar(128)) as \"DATA_TYPE\"," +
  			"cast(null as varchar(128)) as \"REMARKS\"," +
  			"cast(null as smallint) as \"BASE_TYPE\" from " +onerowTable + " " +
  			"where 1=2 ";
	} else {
		// Servers from 40 up to below 65 read INFORMATION_SCHEMA.USER_DEFINED_TYPES and translate
		// the type category into a JDBC type code.
		if ((connection.getServerVersion() < 65)) {
			// Older servers store UDTs in INFORMATION_SCHEMA.USER_DEFINED_TYPES.

			Object[][] cond = {
	  			{schemaPattern,  "user_defined_type_schema",  "like", new Boolean(true)},
	  			{typeNamePattern,"user_defined_type_name",  "like", new Boolean(false)},
	  		};

	  		// DISTINCT maps to 2001, STRUCTURED to 2002 and any other category to 2000. For
	  		// DISTINCT types, BASE_TYPE comes from a subquery on ODBC3_GETTYPEINFO. It matches the
	  		// type name, or for INTERVAL, compares 'INTERVAL ' joined with INTERVAL_TYPE against
	  		// TYPE_NAME with '()' removed. Other categories get a null BASE_TYPE, since the CASE
	  		// has no else.
	  		sqlText = "select \"USER_DEFINED_TYPE_CATALOG\" as \"TYPE_CAT\", " +
	  			"\"USER_DEFINED_TYPE_SCHEMA\" as \"TYPE_SCHEM\", " +
	  			"\"USER_DEFINED_TYPE_NAME\" as \"TYPE_NAME\", " +
	  			"cast(null as varchar(128)) as \"CLASS_NAME\", " +
	  			"case \"USER_DEFINED_TYPE_CATEGORY\" " +
	  			"when 'DISTINCT' then 2001 " +
	  			"when 'STRUCTURED' then 2002 " +
	  			"else 2000 end as \"DATA_TYPE\", " +
	  			"'' as \"REMARKS\", " +
	  			"cast(case \"USER_DEFINED_TYPE_CATEGORY\" " +
	  			"when 'DISTINCT' then " +
	  			"(select \"GTI\".\"DATA_TYPE\" from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" \"GTI\" " +
	  			"where \"GTI\".\"TYPE_NAME\"=\"UDT\".\"DATA_TYPE\" or " +
	  			"\"UDT\".\"DATA_TYPE\"='INTERVAL' and 'INTERVAL '||\"UDT\".\"INTERVAL_TYPE\"=replace(\"GTI\".\"TYPE_NAME\",'()','')" +
	  			") " +
	  			"end as smallint) as \"BASE_TYPE\" " +
	  			"from \"INFORMATION_SCHEMA\".\"USER_DEFINED_TYPES\" \"UDT\" ";

	  		String condition = buildConditions(cond);
	  		sqlText = sqlText + condition;

	  		// JDBC 3.0 specifies TYPES is of types JAVA_OBJECT (= 2000), STRUCT (= 2002)
	  		// and DISTINCT(= 2001). These should be mapped to the corresponding UDT
	  		// types as in ISO SQL.

	  		if (types != null) {
				// The category filter is added only when types is non-null. It joins the pattern
				// filter with and, or opens the clause with where.
				sqlText += (condition.length() == 0) ? "where " : "and ";
				sqlText += "\"USER_DEFINED_TYPE_CATEGORY\" in (";

				for (int i = 0; i < types.length; i++) {
					if (i > 0) {
						sqlText += ",";
					}

					// The requested codes 2000, 2001 and 2002 are turned back into category names,
					// so the filter compares against the stored text. For example, {2001, 2002}
					// gives in ('DISTINCT','STRUCTURED').
					switch (types[i]) {
					case 2000:
						sqlText += "'JAVA_OBJECT'";
						break;

					case 2001:
						sqlText += "'DISTINCT'";
						break;

					case 2002:
						sqlText += "'STRUCTURED'";
						break;
					}
				}

				sqlText += ") ";
	  		}
		}
		else {
			Object[][] cond = {
				{ schemaPattern, "type_schem", "like", new Boolean(true) },
				{ typeNamePattern, "type_name", "like", new Boolean (false) },
			};

	    	// Servers from 65 read the JDBC2_UDTS view, which already has the JDBC column names.
	    	sqlText = "select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"CLASS_NAME\",\"DATA_TYPE\",\"REMARKS\",\"BASE_TYPE\" " +
				"from " + "\"SELNERIO\".\"JDBC2_UDTS\" ";

	    	String condition = buildConditions(cond);
	    	sqlText = sqlText + condition;

	    	// JDBC 3.0 specifies TYPES is of types JAVA_OBJECT (= 2000), STRUCT (= 2002)
	    	// and DISTINCT(= 2001). These should be matched by the corresponding UDT
			// types as in ISO SQL.

	    	if (types != null) {
	    		sqlText += (condition.length() == 0) ? "where " : "and ";
	    		sqlText += "\"DATA_TYPE\" in (";

	    		for (int i = 0; i < types.length; i++) {
	    			if (i > 0) {
	    				sqlText += ",";
	    			}

	    			// This view stores DATA_TYPE as a number, so the codes are appended unchanged.
	    			// For example, {2001, 2002} gives "DATA_TYPE" in (2001,2002).
	    			sqlText += types[i];
	    		}

	    		sqlText += ") ";
	    	}
		}

		//The sort order of the resulting rows are specified in JDBC 3.0 (even though
		//they were not in JDBC 2.0).
		sqlText += "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
	}

	// Here the closed-connection check runs before the statement is created, with 279 naming this
	// method.
	checkOpen(279);

	st = connection.createStatement();

	return (ResultSet)st.executeQuery(sqlText);
}


/**
 Does server-info function.
 */

public final boolean insertsAreDetected(int type) throws SQLException {
	// Like deletesAreDetected, this validates the type and then answers false. The remaining
	// visibility methods follow the same pattern.
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean othersDeletesAreVisible(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean othersInsertsAreVisible(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean othersUpdatesAreVisible(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean ownDeletesAreVisible(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean ownInsertsAreVisible(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean ownUpdatesAreVisible(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsBatchUpdates() {
	return true;
}


/**
 Does server-info function.
 */

public final boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
	// Both valid concurrency values defer to supportsResultSetType, so the answer depends only on
	// the type. For example, (TYPE_SCROLL_SENSITIVE, CONCUR_UPDATABLE) gives false. Any other
	// concurrency value raises -22060.
	switch(concurrency) {
	case ResultSet.CONCUR_READ_ONLY:
	case ResultSet.CONCUR_UPDATABLE:
		return supportsResultSetType(type);
	default:
		throw Errors.error(-22060,
										(long)concurrency);
	}
}


/**
 Does server-info function.
 */

public final boolean supportsResultSetType(int type) throws SQLException
{
	// Forward-only and scroll-insensitive answer true and scroll-sensitive answers false. Unlike
	// checkResultSetType, this method reports a difference between the three valid types, but it
	// raises the same -22059 for anything else.
	switch(type) {
	case ResultSet.TYPE_FORWARD_ONLY:
	case ResultSet.TYPE_SCROLL_INSENSITIVE:
		return true;
	case ResultSet.TYPE_SCROLL_SENSITIVE:
		return false;
	default:
		throw Errors.error(-22059, (long)type);
	}
}


/**
 Does server-info function.
 */

public final boolean updatesAreDetected(int type) throws SQLException {
	checkResultSetType(type);
	return false;
}


/**
 * Rows with a null value are skipped. The first kept row opens with where and later rows follow
 * with and, and every piece ends in a space, so callers can append more text directly. Column and
 * operator are inserted as given, and only the value is quoted and escaped. For example, {{"",
 * "table_owner", "=", true}, {"T'1", "table_name", "like", false}} gives where table_owner = user
 * and table_name like 'T''1' .
 */
private String buildConditions (Object[][] curr) {
	String condition = "";
	boolean is_first = true;

	int len = curr.length ;

	for (int i = 0; i < len; i++) {
		// Only the null test decides whether a row counts. An empty string still produces a
		// filter.
		if (curr[i][0] != null) {
			if (is_first) {
				condition += "where ";
				is_first = false;
			}
			else
				condition += "and ";
			// curr[i][0] value to compare with
			// curr[i][1] column name
			// curr[i][2] comparison operator
			// curr[i][3] whether an empty value means the current user
			condition += curr[i][1] + " ";
			// Only an empty value in a row whose flag is true becomes the SQL keyword user. An
			// empty value with a false flag becomes the literal '' and matches only empty names.
			if ("".equals(curr[i][0]) && (Boolean)curr[i][3])
				condition += curr[i][2] + " user ";
			else
				condition += curr[i][2] + " '" + escapeQuotes((String)curr[i][0]) + "' ";
		}
	}
	// Returns the empty string when every value is null. Callers test its length to decide whether
	// their own filters start with where or and.
	return condition;
}  // buildConditions (Object[][] curr)


/**
 Replaces ' characters with '' in strings.
 */

private static String escapeQuotes(final String input) {
	// The buffer starts as a copy of input, and quotes are inserted in place while indexes are
	// counted in the growing buffer.
	StringBuffer strBuf = new StringBuffer(input);

	int i = 0;

	// Go through all chars.
	int size = input.length();
	// size grows with each insertion, so the loop reaches the end of the longer buffer.
	while(i < size) {

		// Is this char to be "escaped".
 		if(strBuf.charAt(i) == '\'') {

 			// Insert escape character.
 			strBuf.insert(i, '\'');
 			// Together with the i++ below, this moves the index past both quotes of the inserted
 			// pair, so the new quote is never doubled again. For example, O'Brien becomes
 			// O''Brien, and '' becomes ''''.
 			size++;
 			i++;
 		}
 		i++;
	}
	return strBuf.toString();
}  // escapeQuotes(final String input)


/**
 Get remarks-string from catalog.
 */

private
String
	remarksColumn() {
	// Below server version 30 the column is plain REMARKS. From 30 on, REMARKS_U is read under the
	// alias REMARKS, so result column names do not change between versions.
	return connection.getServerVersion() < 30
		? "\"REMARKS\""
		: "\"REMARKS_U\" as \"REMARKS\"";
}


// ADDED IN JDBC 3.0 STUFF
/**
 Does server-info function.
 */

public final boolean supportsSavepoints() {
	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsNamedParameters() {
	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsMultipleOpenResults() {
	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsGetGeneratedKeys() {
	return false;
}


/**
 Does server-info function.
 */

public final boolean supportsResultSetHoldability(int holdability) {
	// Only CLOSE_CURSORS_AT_COMMIT gives true, the same value getResultSetHoldability reports.
	if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
		return true;
	}
	else {
		return false;
	}
}


/**
 Does server-info function.
 */

public final int getResultSetHoldability() {
	return ResultSet.CLOSE_CURSORS_AT_COMMIT;
}


/**
 Does table 36 of jdbc function.
 */

public final java.sql.ResultSet getSuperTypes(String catalog, String schemaPattern,
		        String typeNamePattern)
	     throws SQLException {
	String sqlText;
	// Servers below 65 get a query with no rows that still has the six result columns. The
	// arguments are not used in that case.
	if (connection.getServerVersion() < 65){
		// Older servers have no support for the involved tables/columns
		// in this query, but need to return an empty result set.

		sqlText = "select cast(null as varchar(128)) as \"TYPE_CAT\", " +
			"cast(null as varchar(128)) as \"TYPE_SCHEM\", " +
			"cast(null as varchar(128)) as \"TYPE_NAME\", " +
			"cast(null as varchar(128)) as \"SUPERTYPE_CAT\", " +
			"cast(null as varchar(128)) as \"SUPERTYPE_SCHEM\", " +
			"cast(null as varchar(128)) as \"SUPERTYPE_NAME\"" +
			" from " + onerowTable + " where 1 = 2";
	} else {
		// An empty schema pattern is matched against the current user, and a null pattern drops
		// its filter.
		Object [][] cond = {
			{schemaPattern, "udt_schema", "like", new Boolean(true)},
			{typeNamePattern, "udt_name", "like",new Boolean(false)},
		};
		// The query has no order by, so rows come back in whatever order the server returns them.
		sqlText = "select " +
			"\"UDT_CATALOG\" as \"TYPE_CAT\", " +
			"\"UDT_SCHEMA\" as \"TYPE_SCHEM\", " +
			"\"UDT_NAME\" as \"TYPE_NAME\", " +
			"\"SUPERTYPE_CATALOG\", " +
			"\"SUPERTYPE_SCHEMA\", " +
			"\"SUPERTYPE_NAME\" " +
			"from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTYPES\" " +
			buildConditions(cond);
	}
	java.sql.Statement st = connection.createStatement();
	// 280 names this method in the closed-connection error.
	checkOpen(280);
	return (ResultSet)st.executeQuery(sqlText);
}


/**
 Does table 36 of jdbc function.
 */

public final java.sql.ResultSet getSuperTables(String catalog, String schemaPattern,
		         String tableNamePattern)
	     throws SQLException {

	String sqlText;

	// Servers below 65 get a four-column query with no rows, built on the one-row table.
	if (connection.getServerVersion() < 65){
		sqlText = "select cast(null as varchar(128)) as \"TABLE_CAT\", " +
			"cast(null as varchar(128)) as \"TABLE_SCHEM\", " +
			"cast(null as varchar(128)) as \"TABLE_NAME\", " +
			"cast(null as varchar(128)) as \"SUPERTABLE_NAME\" " +
			"from " + onerowTable + " " +
			"where 1 = 2 ";
	} else {

  		Object[][] cond = {
  			{ schemaPattern, "table_schema", "like", new Boolean(true) },
  			{ tableNamePattern, "table_name", "like", new Boolean(false) },
  		};

	// The view's TABLE_CATALOG and TABLE_SCHEMA are renamed TABLE_CAT and TABLE_SCHEM. As in
	// getSuperTypes, no order is requested.
	sqlText = "select \"TABLE_CATALOG\" as \"TABLE_CAT\" ," +
		"\"TABLE_SCHEMA\" as \"TABLE_SCHEM\" ," +
		"\"TABLE_NAME\" ," +
		"\"SUPERTABLE_NAME\" from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTABLES\" " +
		buildConditions(cond);
	}
	java.sql.Statement st = connection.createStatement();
	// 281 names this method in the closed-connection error.
	checkOpen(281);
	return (ResultSet)st.executeQuery(sqlText);
}


/**
 Does table 36 of jdbc function.
 */

public final java.sql.ResultSet getAttributes(String catalog, String schemaPattern,
		        String typeNamePattern,
		        String attributeNamePattern)
	     throws SQLException {
	String sqlText;
	// The version test here is inclusive: a server reporting exactly 45 still gets the query with
	// no rows, which has 21 typed null columns.
	if (connection.getServerVersion() <= 45) {
		// Older servers have no support for the involved tables/columns
		// in this query, but need to return an empty result set.

		sqlText = "select cast(null as varchar(128)) as \"TYPE_CAT\", " +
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
			"from " + onerowTable + " where 1 = 2";
	} else {

  		Object[][] cond = {
  			{ schemaPattern, "type_schem", "like", new Boolean(true) },
  			{ typeNamePattern, "type_name", "like", new Boolean(false) },
  			{ attributeNamePattern, "attr_name", "like", new Boolean(false) },
  		};

  		// The condition is kept in a variable because the version filter below has to know whether
  		// it is empty.
  		String condition = buildConditions(cond);
  		sqlText =
  			"select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ATTR_NAME\"," +
			"\"DATA_TYPE\", \"ATTR_TYPE_NAME\",\"ATTR_SIZE\",\"DECIMAL_DIGITS\"," +
			"\"NUM_PREC_RADIX\", \"NULLABLE\",\"REMARKS\",\"ATTR_DEF\"," +
			"\"SQL_DATA_TYPE\",\"SQL_DATETIME_SUB\", \"CHAR_OCTET_LENGTH\"," +
			"\"ORDINAL_POSITION\",\"IS_NULLABLE\", \"SCOPE_CATALOG\"," +
			"\"SCOPE_SCHEMA\",\"SCOPE_TABLE\",\"SOURCE_DATA_TYPE\" " +
  			"from \"SELNERIO\".\"JDBC3_ATTRIBUTES\" " +
  			condition;
  		// Adds the same INTERNAL_VERSION filter as getColumns, opening with where when no pattern
  		// was given.
  		sqlText += ((condition.length() == 0) ? "where " : "and ") +
  			"(\"INTERNAL_VERSION\" in (2,3,6) or " +
  			"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
  			"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";

	}
	//The sort order of the resulting rows are specified in JDBC 3.0 (it wasn't in 2.0)
	sqlText += " order by \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ORDINAL_POSITION\" ";
	// The order by applies to both branches. The empty-result branch supplies every sort column as
	// an alias, so the statement works on old servers too.
	java.sql.Statement st = connection.createStatement();
	checkOpen(282);
	return (ResultSet)st.executeQuery(sqlText);
}


/**
 Does table 36 of jdbc function.
 */

public final int getDatabaseMajorVersion(){
	// The same major number that getDatabaseProductVersion writes in padded form.
	return connection.getMajorVersion();
}


/**
 Does table 36 of jdbc function.
 */

public final int getDatabaseMinorVersion(){
	return connection.getMinorVersion();
}


/**
 Does table 36 of jdbc function.
 */

public final int getJDBCMajorVersion(){
	// Together with getJDBCMinorVersion, reports JDBC 3.0 as a fixed value that does not depend on
	// the server.
	return 3;
}


/**
 Does table 36 of jdbc function.
 */

public final int getJDBCMinorVersion(){
	return 0;
}


/**
 Does table 36 of jdbc function.
 */

public final int getSQLStateType(){
	// A fixed constant. It does not read any server-info item.
	return java.sql.DatabaseMetaData.sqlStateSQL99;
}


/**
 Does server-info function.
 */

public final boolean locatorsUpdateCopy() throws SQLException {
	// Always raises driver error -22000 with the text "positioned Blob updates". Callers never
	// receive a boolean from this method.
	throw Errors.error(-22000, "positioned Blob updates");
}


/**
 Does table 36 of jdbc function.
 */

public final boolean supportsStatementPooling(){
	return true;
}


/**
 Checks if the connection is open.
 */

private void checkOpen(int jdbc) throws SQLException {
	// Each query method passes its own number, 262 to 282. Messages.name(jdbc) is appended to
	// "DatabaseMetaData.", and Messages.name(261) gives the second argument of error -22078. An
	// open connection returns without any other effect.
	if (connection.isConnectionClosed()){
		throw Errors.error(-22078, 
				"DatabaseMetaData." + Messages.name(jdbc),
				 Messages.name(261));
	}
}


} // class DatabaseMetaData
