package com.selnerio.jdbc;

/**
 * An implementation of java.sql.SQLException that also carries an error position and an error length.
 */
public class SQLException extends java.sql.SQLException {

    /**
     * These stay -1, meaning unknown or not applicable, unless the five-argument constructor sets
     * them.
     */
    private int errorPosition = -1;
    private int errorLength   = -1;

    /**
     * Creates a new exception object with the given message, SQLState, vendor code and focal point for the
     * error.
     *
     * @param reason        the error message
     * @param sqlState      the SQLSTATE of this error
     * @param vendorCode    the vendor error code
     * @param errorPosition the position in the SQL text that is the focal point of this error
     * @param errorLength   the length of the focus in the SQL text
     */
    public SQLException(String reason, String sqlState, int vendorCode, int errorPosition, int errorLength) {
        super(reason, sqlState, vendorCode);
        this.errorPosition = errorPosition;
        this.errorLength   = errorLength;
    }

    /**
     * Obtain the position in the SQL string that is the focus point for the error condition.
     *
     * @return Position if applicable or -1, if unknown or n/a.
     */
    public int getErrorPosition() {
        return errorPosition;
    }

    /**
     * Obtain the length in the SQL string that is the focus for the error condition.
     *
     * @return Length if applicable or -1, if unknown or n/a.
     */
    public int getErrorLength() {
        return errorLength;
    }
}
