package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** DatabaseMetaData: the driver's own SQL against the catalog views the stand-in creates. */
public class DatabaseMetaDataTest extends StandInTestBase {

    /** Column col of every row, as strings. */
    private static List<String> column(java.sql.ResultSet rs, String col) throws Exception {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(col));
        }
        return values;
    }

    @Test
    public void productAndDriverNamesAndVersions() throws Exception {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        assertEquals("Selnerio SQL Engine", md.getDatabaseProductName());
        assertEquals("11.02.0000 Selnerio SQL Engine 11.2.0", md.getDatabaseProductVersion());
        assertEquals(11, md.getDatabaseMajorVersion());
        assertEquals(2, md.getDatabaseMinorVersion());
        assertEquals("selnerio", md.getDriverName());
        assertEquals("3.24 ", md.getDriverVersion());
    }

    @Test
    public void scalarAnswersComeFromTheServerInfoTable() throws Exception {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        assertEquals("\"", md.getIdentifierQuoteString());
        assertEquals(128, md.getMaxColumnNameLength());
        assertEquals(java.sql.Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
        assertTrue(md.supportsTransactionIsolationLevel(java.sql.Connection.TRANSACTION_SERIALIZABLE));
        assertFalse(md.supportsTransactionIsolationLevel(0));
        assertTrue(md.storesUpperCaseIdentifiers());
        assertFalse(md.storesLowerCaseIdentifiers());
        assertTrue(md.supportsConvert(Types.INTEGER, Types.VARCHAR));
        assertTrue(md.supportsSchemasInTableDefinitions());
        assertTrue(md.supportsFullOuterJoins());
        assertTrue(("," + md.getNumericFunctions() + ",").contains(",ABS,"));
        assertEquals("USER,DATABASE,IFNULL", md.getSystemFunctions());
    }

    @Test
    public void aPatternEscapedWithTheSearchStringEscapeFindsTheTable() throws Exception {
        stmt.executeUpdate("create table md_t (i int)");
        java.sql.DatabaseMetaData md = conn.getMetaData();
        String pattern = "MD" + md.getSearchStringEscape() + "_%";
        assertEquals(List.of("MD_T"), column(md.getTables(null, "PUBLIC", pattern, null), "TABLE_NAME"));
    }

    @Test
    public void tablesColumnsAndKeys() throws Exception {
        stmt.executeUpdate("create table m1 (id int primary key, name varchar(10) default 'x' not null)");
        stmt.executeUpdate("create table m2 (id int, m1_id int references m1 (id))");
        stmt.executeUpdate("create view m3 as select id from m1");
        java.sql.DatabaseMetaData md = conn.getMetaData();
        assertEquals(List.of("M1", "M2", "M3"), column(md.getTables(null, "PUBLIC", "M_", null), "TABLE_NAME"));
        assertEquals(List.of("M3"), column(md.getTables(null, null, "M%", new String[] {"VIEW"}), "TABLE_NAME"));

        java.sql.ResultSet rs = md.getColumns(null, "PUBLIC", "M1", null);
        assertTrue(rs.next());
        assertEquals("ID", rs.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
        assertTrue(rs.next());
        assertEquals("NAME", rs.getString(4));
        assertEquals(10, rs.getInt("COLUMN_SIZE"));
        assertEquals(java.sql.DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
        assertEquals("'x'", rs.getString("COLUMN_DEF"));
        assertEquals(2, rs.getInt("ORDINAL_POSITION"));
        assertFalse(rs.next());

        assertEquals(List.of("ID"), column(md.getPrimaryKeys(null, "PUBLIC", "M1"), "COLUMN_NAME"));
        assertEquals(List.of("M1_ID"), column(md.getIndexInfo(null, "PUBLIC", "M2", false, false), "COLUMN_NAME"));
        assertEquals(List.of(), column(md.getIndexInfo(null, "PUBLIC", "M2", true, false), "COLUMN_NAME"));
        assertEquals(List.of("M1_ID"), column(md.getImportedKeys(null, "PUBLIC", "M2"), "FKCOLUMN_NAME"));
        assertEquals(List.of("M2"), column(md.getExportedKeys(null, "PUBLIC", "M1"), "FKTABLE_NAME"));
        assertEquals(List.of("ID"), column(md.getCrossReference(null, "PUBLIC", "M1", null, "PUBLIC", "M2"), "PKCOLUMN_NAME"));
        assertEquals(List.of("ID"), column(md.getBestRowIdentifier(null, "PUBLIC", "M1", 0, true), "COLUMN_NAME"));
        assertTrue(column(md.getTablePrivileges(null, "PUBLIC", "M1"), "PRIVILEGE").contains("SELECT"));
        assertTrue(column(md.getColumnPrivileges(null, "PUBLIC", "M1", "NA%"), "PRIVILEGE").contains("UPDATE"));
    }

    @Test
    public void proceduresAndTheirParameters() throws Exception {
        stmt.executeUpdate("create procedure m4(in a int, out b int, inout c varchar(5)) begin atomic set b = a; end");
        stmt.executeUpdate("create procedure m5() reads sql data dynamic result sets 1 begin atomic"
                + " declare cur cursor with return for select * from (values 1) as t(x); open cur; end");
        java.sql.DatabaseMetaData md = conn.getMetaData();
        java.sql.ResultSet rs = md.getProcedures(null, "PUBLIC", "M_");
        assertTrue(rs.next());
        assertEquals("M4", rs.getString("PROCEDURE_NAME"));
        assertEquals(2, rs.getInt("NUM_INPUT_PARAMS"));
        assertEquals(2, rs.getInt("NUM_OUTPUT_PARAMS"));
        assertEquals(0, rs.getInt("NUM_RESULT_SETS"));
        assertTrue(rs.next());
        assertEquals("M5", rs.getString("PROCEDURE_NAME"));
        assertEquals(1, rs.getInt("NUM_RESULT_SETS"));
        assertFalse(rs.next());

        rs = md.getProcedureColumns(null, "PUBLIC", "M4", "%");
        List<String> columns = new ArrayList<>();
        while (rs.next()) {
            columns.add(rs.getString("COLUMN_NAME") + " " + rs.getInt("COLUMN_TYPE") + " " + rs.getInt("DATA_TYPE"));
        }
        assertEquals(List.of("A 1 4", "B 4 4", "C 2 12"), columns);
    }

    @Test
    public void typesSchemasCatalogsAndTableTypes() throws Exception {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        java.sql.ResultSet rs = md.getTypeInfo();
        List<String> types = new ArrayList<>();
        while (rs.next()) {
            types.add(rs.getString("TYPE_NAME") + " " + rs.getInt("DATA_TYPE"));
        }
        assertTrue(types.toString(), types.contains("INTEGER 4") && types.contains("VARCHAR 12") && types.contains("BLOB 2004"));
        List<String> schemas = column(md.getSchemas(), "TABLE_SCHEM");
        assertTrue(schemas.toString(), schemas.contains("PUBLIC") && schemas.contains("SELNERIO"));
        assertFalse(md.getCatalogs().next());
        assertTrue(column(md.getTableTypes(), "TABLE_TYPE").containsAll(List.of("TABLE", "VIEW")));
        assertFalse(md.getSuperTables(null, null, null).next());
        assertFalse(md.getUDTs(null, null, null, null).next());
    }
}
