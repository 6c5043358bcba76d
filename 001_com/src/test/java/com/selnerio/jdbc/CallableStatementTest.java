package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/** Procedures created on the stand-in, called through CallableStatement. */
public class CallableStatementTest extends StandInTestBase {

    @Test
    public void inOutAndInOutParameters() throws Exception {
        stmt.executeUpdate("create procedure c1(in a int, out b int, inout c varchar(10), out d decimal(8,2), out e timestamp)"
                + " begin atomic set b = a * 2; set c = c || 'xyz'; set d = a + 0.25; set e = timestamp '2020-01-02 03:04:05'; end");
        java.sql.CallableStatement cs = conn.prepareCall("{call c1(?, ?, ?, ?, ?)}");
        cs.setInt(1, 21);
        cs.registerOutParameter(2, Types.INTEGER);
        cs.setString(3, "ab");
        cs.registerOutParameter(3, Types.VARCHAR);
        cs.registerOutParameter(4, Types.DECIMAL);
        cs.registerOutParameter(5, Types.TIMESTAMP);
        cs.execute();
        assertEquals(42, cs.getInt(2));
        assertEquals(Integer.valueOf(42), cs.getObject(2));
        assertEquals("abxyz", cs.getString(3));
        assertEquals(new BigDecimal("21.25"), cs.getBigDecimal(4));
        assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05"), cs.getTimestamp(5));
        assertFalse(cs.wasNull());

        cs.setInt(1, 5);
        cs.setNull(3, Types.VARCHAR);
        cs.execute();
        assertEquals(10, cs.getInt(2));
        assertNull(cs.getString(3));
        assertTrue(cs.wasNull());

        java.sql.ParameterMetaData md = cs.getParameterMetaData();
        assertEquals(java.sql.ParameterMetaData.parameterModeIn, md.getParameterMode(1));
        assertEquals(java.sql.ParameterMetaData.parameterModeOut, md.getParameterMode(2));
        assertEquals(java.sql.ParameterMetaData.parameterModeInOut, md.getParameterMode(3));
    }

    @Test
    public void aFunctionsValueIsOutParameterOne() throws Exception {
        stmt.executeUpdate("create function twice(x int) returns int return x * 2");
        java.sql.CallableStatement cs = conn.prepareCall("{? = call twice(?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 21);
        cs.execute();
        assertEquals(42, cs.getInt(1));
    }

    @Test
    public void aProcedureReturnsAResultSet() throws Exception {
        stmt.executeUpdate("create table c2t (id int, name varchar(5))");
        stmt.executeUpdate("insert into c2t values (1, 'a'), (2, 'b'), (3, 'c')");
        stmt.executeUpdate("create procedure c2(in n int) reads sql data dynamic result sets 1 begin atomic"
                + " declare cur cursor with return for select id, name from c2t where id <= n order by id; open cur; end");
        java.sql.CallableStatement cs = conn.prepareCall("{call c2(?)}");
        cs.setInt(1, 2);
        java.sql.ResultSet rs = cs.executeQuery();
        assertEquals("NAME", rs.getMetaData().getColumnName(2));
        assertTrue(rs.next());
        assertEquals("a", rs.getString(2));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
    }

    @Test
    public void aCallRunsOnceAndItsErrorsComeBack() throws Exception {
        stmt.executeUpdate("create table c3t (id int)");
        stmt.executeUpdate("create procedure c3(in n int) modifies sql data begin atomic"
                + " if n < 0 then signal sqlstate '45000' set message_text = 'negative'; end if; insert into c3t values (n); end");
        stmt.execute("call c3(1)");
        java.sql.CallableStatement cs = conn.prepareCall("call c3(?)");
        cs.setInt(1, 2);
        cs.execute();
        assertEquals(2, ((Number) value("select count(*) from c3t")).intValue());
        cs.setInt(1, -1);
        try {
            cs.execute();
            fail();
        } catch (SQLException e) {
            assertEquals("45000", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("negative"));
        }
    }

    @Test
    public void outValuesAreRefusedBeforeTheCall() throws Exception {
        stmt.executeUpdate("create procedure c4(out b int) begin atomic set b = 1; end");
        java.sql.CallableStatement cs = conn.prepareCall("call c4(?)");
        cs.registerOutParameter(1, Types.INTEGER);
        try {
            cs.getInt(1);
            fail();
        } catch (SQLException e) {
            assertEquals(-22070, e.getErrorCode());
        }
    }

    @Test
    public void executeUpdateOfACallGivesItsCount() throws Exception {
        stmt.executeUpdate("create table c5t (id int)");
        stmt.executeUpdate("create procedure c5(in n int) modifies sql data begin atomic insert into c5t values (n); end");
        assertEquals(0, stmt.executeUpdate("call c5(1)"));
        assertEquals(1, ((Number) value("select count(*) from c5t")).intValue());
    }
}
