package com.selnerio.jdbc;

/**
 * An implementation of java.sql.SQLWarning that also carries an error position and an error length.
 */
public class SQLWarning extends java.sql.SQLWarning {

    /**
     * These stay -1, meaning unknown or not applicable, unless the five-argument constructor sets
     * them.
     */
    private int errorPosition = -1;
    private int errorLength   = -1;

    /**
     * Creates a new warning object with the warning message.
     *
     * @param reason the warning message
     */
    public SQLWarning(String reason) {
        super(reason);
    }

    /**
     * Creates a new warning object with the given warning message and sqlstate. The vendor code by default is 0.
     *
     * @param reason   the warning message
     * @param sqlState the SQLSTATE of this warning
     */
    public SQLWarning(String reason, String sqlState) {
        super(reason, sqlState);
    }

    /**
     * Creates a new warning object with the given warning message, SQLState, vendor code and focal point for the
     * warning.
     *
     * @param reason        the warning message
     * @param sqlState      the SQLSTATE of this warning
     * @param vendorCode    the vendor error code
     * @param errorPosition the position in the SQL text that is the focal point of this warning
     * @param errorLength   the length of the focus in the SQL text
     */
    public SQLWarning(String reason, String sqlState, int vendorCode, int errorPosition, int errorLength) {
        super(reason, sqlState, vendorCode);
        this.errorPosition = errorPosition;
        this.errorLength   = errorLength;
    }

    /**
     * Creates a new warning object.
     */
    public SQLWarning() {
        super();
    }

    /**
     * Get the chained warning.
     *
     * @return The next chained warning.
     */
    @Override
    public java.sql.SQLWarning getNextWarning() {
        try {
            // Warnings share SQLException's next-exception chain. A non-warning added there with
            // setNextException makes this throw Error instead of ClassCastException.
            return (java.sql.SQLWarning) getNextException();
        } catch (ClassCastException e) {
            throw new Error("SQLWarning chain holds value that is not a SQLWarning");
        }
    }

    /**
     * Adds an warning to the end of this warning.
     *
     * @param w The next warning in the chain.
     */
    @Override
    public void setNextWarning(java.sql.SQLWarning w) {
        // SQLException.setNextException appends at the end of the chain, so earlier links are
        // kept.
        setNextException(w);
    }

    /**
     * Obtain the position in the SQL string that is the focus point for the warning condition.
     *
     * @return Position if applicable or -1, if unknown or n/a.
     */
    public int getErrorPosition() {
        return errorPosition;
    }

    /**
     * Obtain the length in the SQL string that is the focus for the warning condition.
     *
     * @return Length if applicable or -1, if unknown or n/a.
     */
    public int getErrorLength() {
        return errorLength;
    }
}
