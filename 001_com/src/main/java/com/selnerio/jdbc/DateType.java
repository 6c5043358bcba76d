/*
 * Implements a DATE column on top of NumericColumn. Values are read from the codec as date text
 * and turned into a Date, or into a Timestamp at midnight. Every write goes through writeString.
 * When the codec rejects text with SQLState 22018, writeString parses it as Timestamp text and
 * writes only the date part, provided the time is exactly midnight. Each numeric and boolean
 * getter and setter fails with error -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

final class DateType extends NumericColumn {
    DateType(IntMap map, int n1, int n2, int n3, int n4, boolean z, int n5) throws SQLException {
        super(map, n1, n2, n3, n4, z, n5);
    }

    final int getDisplaySize() {
        // Ten characters, the length of date text in the yyyy-mm-dd form that getDate hands to
        // Date.valueOf.
        return 10;
    }

    final int getJdbcType() {
        return java.sql.Types.DATE;
    }

    final String getTypeName() {
        return "DATE";
    }

    final Object readValue(StatementContext statementContext,
            ColumnValueCodec valuesSource) throws SQLException {
        return getDate(valuesSource);
    }

    final String getJavaClassName() throws SQLException {
        return "java.sql.Date";
    }

    final String getString(ColumnValueCodec dataSource) throws SQLException {
        // The same constant 12 is passed when writing in writeString, so reading and writing go
        // through the same codec path.
        return dataSource.getDateTimeString(this, this.precision, this.scale, 12);
    }

    final Date getDate(ColumnValueCodec dataSource) throws SQLException {
        final String value = getString(dataSource);
        // A null string means SQL NULL and yields null. Text that Date.valueOf cannot parse throws
        // IllegalArgumentException, not SQLException.
        return value == null ? null : Date.valueOf(value);
    }

    final Timestamp getTimestamp(ColumnValueCodec dataSource) throws SQLException {
        final String value = this.getString(dataSource);
        // Appending a midnight time with nine fraction digits gives Timestamp.valueOf its full
        // pattern, so a stored date reads back as that day at 00:00:00.0.
        return value == null ? null : Timestamp.valueOf(value + " 00:00:00.000000000");
    }

    final long getLong(ColumnValueCodec dataSource) throws SQLException {
        // This getter and the other numeric and boolean getters all fail with error -22006,
        // wrapped by wrapError; no numeric reading of a date is offered.
        throw this.wrapError(false, DriverUtil.createException(-22006));
    }

    final double getDouble(ColumnValueCodec dataSource) throws SQLException {
        throw this.wrapError(false, DriverUtil.createException(-22006));
    }

    final float getFloat(ColumnValueCodec dataSource) throws SQLException {
        throw this.wrapError(false, DriverUtil.createException(-22006));
    }

    final BigDecimal getBigDecimal(ColumnValueCodec dataSource) throws SQLException {
        throw this.wrapError(false, DriverUtil.createException(-22006));
    }

    final BigDecimal getScaledBigDecimal(ColumnValueCodec dataSource, int n) throws SQLException {
        throw this.wrapError(false, DriverUtil.createException(-22006));
    }

    final boolean getBoolean(ColumnValueCodec dataTarget) throws SQLException {
        throw this.wrapError(false, DriverUtil.createException(-22006));
    }

    final void setString(StatementContext statementContext,
            ColumnValueCodec dataTarget, String string) throws SQLException {
        this.writeString(dataTarget, string);
    }

    final void writeString(ColumnValueCodec codec, String string) throws SQLException {
        try {
            // The text is first offered to the codec unchanged. Only a 22018 rejection leads to
            // the Timestamp fallback; any other failure is rethrown as is.
            codec.setDateTimeFromString(this, this.precision, this.scale, 12, string);
        } catch (SQLException outer) {
            if (outer.getSQLState().equals("22018")) {
                Timestamp ts = null;
                try {
                    ts = Timestamp.valueOf(string);
                } catch (IllegalArgumentException ex) {
                    // Text that is neither a date nor a timestamp reports the codec's original
                    // error, not the parse failure.
                    throw outer;
                }
                // Characters 11 to 18 of the normalised Timestamp text are hh:mm:ss. Any other
                // time of day, or a non-zero fraction, would be lost, so error -22061 is raised
                // instead.
                String norm = ts.toString();
                if (norm.substring(11, 11 + 8).equals("00:00:00") && ts.getNanos() == 0) {
                    // For example, text with time 00:00:00 normalises to a string ending in
                    // 00:00:00.0, and its first ten characters, the date part, are written
                    // instead.
                    String inner = norm.substring(0, 10);
                    codec.setDateTimeFromString(this, this.precision, this.scale, 12, inner);
                } else {
                    throw this.wrapSetError(DriverUtil.createException(-22061));
                }
            } else {
                throw outer;
            }
        }
    }

    final void setDate(ColumnValueCodec dataTarget, Date x) throws SQLException {
        if (x != null) {
            // Both this method and setTimestamp send a non-null value through writeString, so the
            // 22018 fallback covers them; null is stored as SQL NULL.
            this.writeString(dataTarget, padLeftTo10(x.toString()));
        } else {
            dataTarget.setNull(this);
        }
    }

    final void setTimestamp(ColumnValueCodec dataTarget, Timestamp x) throws SQLException {
        if (x != null) {
            // If the codec rejects the Timestamp text with 22018, only an exact midnight value is
            // accepted; any other time fails with -22061.
            this.writeString(dataTarget, padDecimalPoint(x.toString()));
        } else {
            dataTarget.setNull(this);
        }
    }

    final void setBoolean(ColumnValueCodec dataTarget, boolean x) throws SQLException {
        // All numeric and boolean setters throw -22006 through wrapSetError and never call the
        // target.
        throw this.wrapSetError(DriverUtil.createException(-22006));
    }

    final void setBigDecimal(ColumnValueCodec dataTarget, BigDecimal x) throws SQLException {
        throw this.wrapSetError(DriverUtil.createException(-22006));
    }

    final void setFloat(ColumnValueCodec dataTarget, float x) throws SQLException {
        throw this.wrapSetError(DriverUtil.createException(-22006));
    }

    final void setDouble(ColumnValueCodec dataTarget, double x) throws SQLException {
        throw this.wrapSetError(DriverUtil.createException(-22006));
    }

    final void setLong(ColumnValueCodec dataTarget, long x) throws SQLException {
        throw this.wrapSetError(DriverUtil.createException(-22006));
    }
}
