/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): the catalog views the driver's
 * DatabaseMetaData queries (its SQL stays as the driver sends it). setup creates them on HSQLDB
 * when the server starts, over HSQLDB's own catalog (INFORMATION_SCHEMA and its SYSTEM_ tables,
 * which hold what JDBC's DatabaseMetaData answers), with the column names the driver's SQL uses.
 * The views of schema SELNERIO are real views there; those the driver reads under
 * "INFORMATION_SCHEMA" go to Debugger.SCHEMA, as HSQLDB's INFORMATION_SCHEMA takes no views,
 * and catalog() points the driver's SQL at them.
 *
 * INTERNAL_VERSION: the driver keeps rows whose INTERNAL_VERSION is 2, 3 or 6 and filters the
 * others by type; every type HSQLDB lists is one the stand-in serves, so the views give 3.
 */
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

final class Catalog {

    private static final String S = "SELNERIO", IS = "INFORMATION_SCHEMA", STANDIN = Debugger.SCHEMA;
    /** The attributes of the structured types (Structs.created), as SYSTEM_UDTATTRIBUTES has them. */
    static final String ATTRIBUTES = STANDIN + ".STRUCT_ATTRIBUTES";
    /** The views read under "INFORMATION_SCHEMA" that HSQLDB lacks: Debugger.setup's, then setup's. */
    private static final String[] VIEWS = {"SCHEMATA", "ROUTINES", "EXT_SOURCE_DEFINITION",
        "EXT_ONEROW", "EXT_SCHEMAS", "DIRECT_SUPERTYPES", "DIRECT_SUPERTABLES"};
    /** The parameters of a procedure of HSQLDB's routine (R) in the given modes. */
    private static final String PARAMS = "(SELECT COUNT(*) FROM " + IS + ".PARAMETERS P WHERE P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA"
            + " AND P.SPECIFIC_NAME = R.SPECIFIC_NAME AND P.PARAMETER_MODE IN ";
    private static final String PROCEDURE_COLUMNS = "SELECT PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME,"
            + " COLUMN_TYPE, DATA_TYPE, TYPE_NAME, PRECISION, LENGTH AS BUFFER_LENGTH, SCALE AS DECIMAL_DIGITS,"
            + " RADIX AS NUM_PREC_RADIX, NULLABLE, REMARKS, 3 AS INTERNAL_VERSION FROM " + IS + ".SYSTEM_PROCEDURECOLUMNS";

    private Catalog() {
    }

    /** Creates the views on a database of the server (Server.start), after Debugger.setup. */
    static void setup(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA " + S + " AUTHORIZATION DBA");
            s.execute("CREATE VIEW " + S + ".ODBC_TABLES AS SELECT TABLE_CAT AS TABLE_QUALIFIER, TABLE_SCHEM AS TABLE_OWNER,"
                    + " TABLE_NAME, TABLE_TYPE, REMARKS AS REMARKS_U FROM " + IS + ".SYSTEM_TABLES"
                    + " WHERE TABLE_SCHEM <> '" + STANDIN + "'");
            s.execute("CREATE VIEW " + S + ".ODBC_TABLE_TYPES AS SELECT TABLE_TYPE FROM " + IS + ".SYSTEM_TABLETYPES");
            s.execute("CREATE VIEW " + S + ".ODBC3_COLUMNS AS SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
                    + " TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS AS REMARKS_U,"
                    + " COLUMN_DEF AS COLUMN_DEF_U, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, ORDINAL_POSITION,"
                    + " IS_NULLABLE, 3 AS INTERNAL_VERSION FROM " + IS + ".SYSTEM_COLUMNS");
            s.execute("CREATE VIEW " + S + ".ODBC3_SPECCOLUMNS AS SELECT SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE,"
                    + " BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN, TABLE_SCHEM, TABLE_NAME, 3 AS INTERNAL_VERSION"
                    + " FROM " + IS + ".SYSTEM_BESTROWIDENTIFIER");
            s.execute("CREATE VIEW " + S + ".ODBC_PRIMARYKEYS AS SELECT TABLE_CAT AS TABLE_QUALIFIER, TABLE_SCHEM AS TABLE_OWNER,"
                    + " TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME FROM " + IS + ".SYSTEM_PRIMARYKEYS");
            // NON_UNIQUE is HSQLDB's BOOLEAN; the driver compares it with 0
            s.execute("CREATE VIEW " + S + ".ODBC_STATISTICS AS SELECT TABLE_CAT AS TABLE_QUALIFIER, TABLE_SCHEM AS TABLE_OWNER,"
                    + " TABLE_NAME, CASE WHEN NON_UNIQUE THEN 1 ELSE 0 END AS NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, TYPE,"
                    + " ORDINAL_POSITION AS SEQ_IN_INDEX, COLUMN_NAME, ASC_OR_DESC AS COLLATION, CARDINALITY, PAGES,"
                    + " FILTER_CONDITION FROM " + IS + ".SYSTEM_INDEXINFO");
            s.execute("CREATE VIEW " + S + ".ODBC_FOREIGNKEYS AS SELECT PKTABLE_CAT AS PKTABLE_QUALIFIER,"
                    + " PKTABLE_SCHEM AS PKTABLE_OWNER, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT AS FKTABLE_QUALIFIER,"
                    + " FKTABLE_SCHEM AS FKTABLE_OWNER, FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE,"
                    + " FK_NAME, PK_NAME, DEFERRABILITY FROM " + IS + ".SYSTEM_CROSSREFERENCE");
            s.execute("CREATE VIEW " + S + ".ODBC_TABLEPRIVS AS SELECT TABLE_CATALOG AS TABLE_QUALIFIER,"
                    + " TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE AS PRIVILEGE, IS_GRANTABLE"
                    + " FROM " + IS + ".TABLE_PRIVILEGES");
            s.execute("CREATE VIEW " + S + ".ODBC_COLUMNPRIVS AS SELECT TABLE_CATALOG AS TABLE_QUALIFIER,"
                    + " TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE AS PRIVILEGE,"
                    + " IS_GRANTABLE FROM " + IS + ".COLUMN_PRIVILEGES");
            // HSQLDB keeps a procedure's DYNAMIC RESULT SETS only in its text
            s.execute("CREATE VIEW " + S + ".ODBC3_PROCEDURES AS SELECT SP.PROCEDURE_CAT, SP.PROCEDURE_SCHEM, SP.PROCEDURE_NAME,"
                    + " " + PARAMS + "('IN', 'INOUT')) AS NUM_INPUT_PARAMS, " + PARAMS + "('OUT', 'INOUT')) AS NUM_OUTPUT_PARAMS,"
                    + " CAST(COALESCE(REGEXP_SUBSTRING(REGEXP_SUBSTRING(R.ROUTINE_DEFINITION, 'DYNAMIC RESULT SETS [0-9]+'),"
                    + " '[0-9]+'), '0') AS INTEGER) AS NUM_RESULT_SETS, SP.REMARKS AS REMARKS_U, SP.PROCEDURE_TYPE"
                    + " FROM " + IS + ".SYSTEM_PROCEDURES SP JOIN " + IS + ".ROUTINES R"
                    + " ON R.SPECIFIC_SCHEMA = SP.PROCEDURE_SCHEM AND R.SPECIFIC_NAME = SP.SPECIFIC_NAME");
            // COLUMN_TYPE 3 is a result column (procedureColumnResult), the others are parameters
            s.execute("CREATE VIEW " + S + ".ODBC3_PROCPARAMS AS " + PROCEDURE_COLUMNS + " WHERE COLUMN_TYPE <> 3");
            s.execute("CREATE VIEW " + S + ".ODBC3_PROCRESCOLS AS " + PROCEDURE_COLUMNS + " WHERE COLUMN_TYPE = 3");
            s.execute("CREATE VIEW " + S + ".ODBC3_GETTYPEINFO AS SELECT TYPE_NAME, DATA_TYPE, PRECISION AS COLUMN_SIZE,"
                    + " LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, NULLABLE, CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE,"
                    + " FIXED_PREC_SCALE, AUTO_INCREMENT AS AUTO_UNIQUE_VALUE, LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE,"
                    + " SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX, ROWNUM() AS INTERNAL_TYPEORDER, 3 AS INTERNAL_VERSION"
                    + " FROM " + IS + ".SYSTEM_TYPEINFO");
            // HSQLDB lists a structured type as the distinct type over OTHER that holds its values
            s.execute("CREATE TABLE " + ATTRIBUTES + " AS (SELECT * FROM " + IS + ".SYSTEM_UDTATTRIBUTES) WITH NO DATA");
            s.execute("CREATE VIEW " + S + ".JDBC2_UDTS AS SELECT U.TYPE_CAT, U.TYPE_SCHEM, U.TYPE_NAME,"
                    + " CASE WHEN A.TYPE_NAME IS NULL THEN U.CLASS_NAME ELSE 'java.sql.Struct' END AS CLASS_NAME,"
                    + " CASE WHEN A.TYPE_NAME IS NULL THEN U.DATA_TYPE ELSE " + java.sql.Types.STRUCT + " END AS DATA_TYPE,"
                    + " U.REMARKS, CASE WHEN A.TYPE_NAME IS NULL THEN U.BASE_TYPE END AS BASE_TYPE FROM " + IS + ".SYSTEM_UDTS U"
                    + " LEFT JOIN (SELECT DISTINCT TYPE_SCHEM, TYPE_NAME FROM " + ATTRIBUTES + ") A"
                    + " ON A.TYPE_SCHEM = U.TYPE_SCHEM AND A.TYPE_NAME = U.TYPE_NAME");
            s.execute("CREATE VIEW " + S + ".JDBC3_ATTRIBUTES AS SELECT A.*, 3 AS INTERNAL_VERSION FROM (SELECT * FROM "
                    + IS + ".SYSTEM_UDTATTRIBUTES UNION ALL SELECT * FROM " + ATTRIBUTES + ") A");

            s.execute("CREATE VIEW " + STANDIN + ".EXT_ONEROW AS SELECT DUMMY FROM (VALUES ('X')) AS T(DUMMY)");
            s.execute("CREATE VIEW " + STANDIN + ".EXT_SCHEMAS AS SELECT SCHEMA_NAME FROM " + IS + ".SCHEMATA"
                    + " WHERE SCHEMA_NAME <> '" + STANDIN + "'");
            // HSQLDB has no type or table inheritance, so these have no rows
            s.execute("CREATE VIEW " + STANDIN + ".DIRECT_SUPERTYPES AS SELECT USER_DEFINED_TYPE_CATALOG AS UDT_CATALOG,"
                    + " USER_DEFINED_TYPE_SCHEMA AS UDT_SCHEMA, USER_DEFINED_TYPE_NAME AS UDT_NAME,"
                    + " USER_DEFINED_TYPE_CATALOG AS SUPERTYPE_CATALOG, USER_DEFINED_TYPE_SCHEMA AS SUPERTYPE_SCHEMA,"
                    + " USER_DEFINED_TYPE_NAME AS SUPERTYPE_NAME FROM " + IS + ".USER_DEFINED_TYPES WHERE 1 = 0");
            s.execute("CREATE VIEW " + STANDIN + ".DIRECT_SUPERTABLES AS SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME,"
                    + " TABLE_NAME AS SUPERTABLE_NAME FROM " + IS + ".TABLES WHERE 1 = 0");
        }
    }

    /** The SQL with the views of setup and Debugger.setup read from Debugger.SCHEMA (Session.execute). */
    static String catalog(String sql) {
        if (!sql.contains("\"INFORMATION_SCHEMA\".\"")) {
            return sql;
        }
        for (String view : VIEWS) {
            sql = sql.replace("\"INFORMATION_SCHEMA\".\"" + view + "\"", "\"" + STANDIN + "\".\"" + view + "\"");
        }
        return sql;
    }
}
