/*
 * Exercises values of user-defined structured types in a column of the table shape. Values are
 * written through setObject from an SQLData class, from driver Structs read back or built by
 * createStruct, and from Structs of another implementation; they are read back as a Struct or
 * mapped through a type map. The types and table are created once for the class run, guarded by a
 * static flag, and rows are cleared before each test. Several tests first read a POINT column
 * because the connection learns a type's name from a column of it, and a fresh connection refuses
 * struct values it cannot yet match.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Structured values: a column of a user-defined type, read as a Struct or through a type map. */
public class StructTest extends StandInTestBase {

    /** The Java class a type map gives the type POINT. */
    public static class Point implements SQLData {
        /**
         * readSQL and writeSQL handle x then label, matching the attribute order of point.
         */
        int x;
        String label;
        String typeName;

        public String getSQLTypeName() {
            return typeName;
        }

        public void readSQL(SQLInput in, String type) throws SQLException {
            // The name the driver passes is kept so getSQLTypeName can return it; points built by
            // point() leave it null.
            typeName = type;
            x = in.readInt();
            label = in.readString();
        }

        public void writeSQL(SQLOutput out) throws SQLException {
            out.writeInt(x);
            out.writeString(label);
        }
    }

    /**
     * Static because the server and its tables last for the whole class while a new instance
     * serves each test.
     */
    private static boolean created;

    @Before
    public void types() throws Exception {
        if (!created) {
            stmt.executeUpdate("create type point as (x int, label varchar(20))");
            stmt.executeUpdate("create type pair as (a int, b int)");
            stmt.executeUpdate("create table shape (id int, p point)");
            created = true;
        }
        // Clears rows from earlier tests so each test sees only its own ids.
        stmt.executeUpdate("delete from shape");
    }

    private void insert(int id, Object p) throws Exception {
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into shape values (?, ?)");
        ps.setInt(1, id);
        if (p == null) {
            // A null is sent with Types.STRUCT as its type.
            ps.setNull(2, java.sql.Types.STRUCT);
        } else {
            ps.setObject(2, p);
        }
        ps.executeUpdate();
    }

    private java.sql.ResultSet row(int id) throws Exception {
        java.sql.ResultSet rs = stmt.executeQuery("select p from shape where id = " + id);
        // Each caller expects its id to have a row; the result set is returned positioned on it.
        assertTrue(rs.next());
        return rs;
    }

    private static Point point(int x, String label) {
        Point p = new Point();
        p.x = x;
        p.label = label;
        return p;
    }

    @Test
    public void sqlDataWrittenThenReadAsStructAndThroughTypeMaps() throws Exception {
        insert(1, point(7, "seven"));
        java.sql.Struct s = (java.sql.Struct) row(1).getObject(1);
        // The type name comes back qualified by schema, in upper case.
        assertEquals("PUBLIC.POINT", s.getSQLTypeName());
        assertEquals(7, ((Number) s.getAttributes()[0]).intValue());
        assertEquals("seven", s.getAttributes()[1]);

        Map<String, Class<?>> map = new HashMap<>();
        // The map key must be the qualified name the driver reports.
        map.put("PUBLIC.POINT", Point.class);
        Point p = (Point) row(1).getObject(1, map);
        assertEquals(7, p.x);
        assertEquals("seven", p.label);
        assertEquals("PUBLIC.POINT", p.typeName);
        // Once the connection has a type map, plain getObject uses it too.
        conn.setTypeMap(map);
        assertEquals("seven", ((Point) row(1).getObject(1)).label);
    }

    @Test
    public void structsWrittenBackByTypeIdOrQualifiedNameAndNull() throws Exception {
        insert(1, point(1, "one"));
        java.sql.Struct read = (java.sql.Struct) row(1).getObject(1);
        // A Struct read from the driver is written back as it is.
        insert(2, read);
        assertEquals("one", ((java.sql.Struct) row(2).getObject(1)).getAttributes()[1]);
        // the name is known to the connection once a column of the type was read
        insert(3, conn.createStruct("PUBLIC.POINT", new Object[] {3, "three"}));
        assertArrayEquals(new Object[] {3, "three"}, ((java.sql.Struct) row(3).getObject(1)).getAttributes());
        insert(4, null);
        java.sql.ResultSet rs = row(4);
        assertNull(rs.getObject(1));
        // A null struct reads as null, and wasNull confirms it.
        assertTrue(rs.wasNull());
    }

    @Test
    public void mismatchesAreRejected() throws Exception {
        insert(1, point(1, "one"));
        // the connection learns the type's name from a column of it
        assertEquals("PUBLIC.POINT", ((java.sql.Struct) row(1).getObject(1)).getSQLTypeName());
        try {
            // A PAIR value in a POINT column is refused with -22095, as is a plain string below;
            // one attribute of two gives -22096.
            insert(2, conn.createStruct("PUBLIC.PAIR", new Object[] {1, 2}));
            fail("another type");
        } catch (SQLException e) {
            assertEquals(-22095, e.getErrorCode());
        }
        try {
            insert(2, conn.createStruct("PUBLIC.POINT", new Object[] {1}));
            fail("too few attributes");
        } catch (SQLException e) {
            assertEquals(-22096, e.getErrorCode());
        }
        try {
            insert(2, "text");
            fail("not a structured value");
        } catch (SQLException e) {
            assertEquals(-22095, e.getErrorCode());
        }
        Map<String, Class<?>> map = new HashMap<>();
        map.put("PUBLIC.POINT", String.class);
        try {
            // The map points POINT at String, which is not SQLData, so reading fails with -22098.
            row(1).getObject(1, map);
            fail("not SQLData");
        } catch (SQLException e) {
            assertEquals(-22098, e.getErrorCode());
        }
    }

    @Test
    public void aFreshConnectionRefusesWhatItCannotMatchYet() throws Exception {
        // Pass 0 tries a struct from createStruct and pass 1 a string; on a connection that has
        // read no POINT column both are refused with -22095 already at setObject.
        for (int i = 0; i < 2; i++) {
            try (java.sql.Connection fresh = connect()) {
                Object x = i == 0 ? fresh.createStruct("PUBLIC.POINT", new Object[] {1, "one"}) : "x";
                try {
                    fresh.prepareStatement("insert into shape values (1, ?)").setObject(1, x);
                    fail();
                } catch (SQLException e) {
                    assertEquals(-22095, e.getErrorCode());
                }
            }
        }
    }

    @Test
    public void aValueSetAfterNullIsStoredAndNullReadsAsNullThroughATypeMap() throws Exception {
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into shape values (1, ?)");
        ps.setNull(1, java.sql.Types.STRUCT);
        // The later setObject replaces the earlier null, so the point is stored.
        ps.setObject(1, point(5, "five"));
        assertEquals(1, ps.executeUpdate());
        assertEquals("five", ((java.sql.Struct) row(1).getObject(1)).getAttributes()[1]);
        insert(2, null);
        Map<String, Class<?>> map = new HashMap<>();
        map.put("PUBLIC.POINT", Point.class);
        // A null value read through a type map stays null rather than becoming an empty Point.
        assertNull(row(2).getObject(1, map));
        conn.setTypeMap(map);
        assertNull(row(2).getObject(1));
    }

    @Test
    public void theCatalogListsTheTypesAndTheirAttributes() throws Exception {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        // Only STRUCT types are listed, in name order, so PAIR comes before POINT.
        java.sql.ResultSet rs = md.getUDTs(null, null, "%", new int[] {java.sql.Types.STRUCT});
        assertTrue(rs.next());
        assertEquals("PAIR", rs.getString("TYPE_NAME"));
        assertTrue(rs.next());
        assertEquals("POINT", rs.getString("TYPE_NAME"));
        assertEquals(java.sql.Types.STRUCT, rs.getInt("DATA_TYPE"));
        rs = md.getAttributes(null, "PUBLIC", "POINT", "%");
        assertTrue(rs.next());
        assertEquals("X", rs.getString("ATTR_NAME"));
        assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
        assertTrue(rs.next());
        assertEquals("LABEL", rs.getString("ATTR_NAME"));
        // ATTR_SIZE reflects the declared varchar(20) of label.
        assertEquals(20, rs.getInt("ATTR_SIZE"));
    }

    /** A Struct of another driver, known only by its type name and attributes. */
    private static java.sql.Struct foreign(String typeName, Object... attributes) {
        // The anonymous Struct offers only a name and attributes, so the driver must write it from
        // these alone.
        return new java.sql.Struct() {
            public String getSQLTypeName() {
                return typeName;
            }

            public Object[] getAttributes() {
                return attributes;
            }

            public Object[] getAttributes(Map<String, Class<?>> map) {
                return attributes;
            }
        };
    }

    @Test
    public void aForeignStructWithAQuotedTypeNameIsWritten() throws Exception {
        insert(1, point(1, "one"));
        assertEquals("PUBLIC.POINT", ((java.sql.Struct) row(1).getObject(1)).getSQLTypeName());
        // Quotes around either part of the name delimit an identifier; both forms must resolve to
        // the type PUBLIC.POINT.
        insert(2, foreign("\"PUBLIC\".POINT", 2, "two"));
        insert(3, foreign("PUBLIC.\"POINT\"", 3, "three"));
        assertArrayEquals(new Object[] {2, "two"}, ((java.sql.Struct) row(2).getObject(1)).getAttributes());
        assertArrayEquals(new Object[] {3, "three"}, ((java.sql.Struct) row(3).getObject(1)).getAttributes());
    }
}
