package com.selnerio.jdbc;

/**
 * A warning generated when data truncation occurs when executing an
 * sql statement.
 */
public class DataTruncationWarning extends SQLWarning {

    /**
     * Fields are set once in the constructor and have no setters.
     */
    private int index;
    /**
     * input and output are independent flags, and the constructor does not require exactly one of
     * them to be set.
     */
    private boolean input;
    private boolean output;
    /**
     * Both lengths are stored as given, with no check that dataLength is at most originalLength.
     */
    private int dataLength;
    private int originalLength;

    /**
     * Constructs a new data truncation warning.
     *
     * @param index The column index.
     * @param input Indicates whether this data truncation occurred when transferring data to the database.
     * @param output Indicates whether this data truncation occurred when transferring data from the database.
     * @param dataLength The length of the actually transferred data.
     * @param originalLength The length of the original data that wasn't transferred due to truncation.
     */
    public DataTruncationWarning(int index, boolean input, boolean output, int dataLength, int originalLength) {
        // 01004 is the standard SQLSTATE for a data truncation warning.
        super("Data truncation", "01004");
        this.index = index;
        this.input = input;
        this.output = output;
        this.dataLength = dataLength;
        this.originalLength = originalLength;
    }

    /**
     * Returns the column index in the result set that has been truncated.
     *
     * @return The column index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns a flag indicating whether the data truncation occurred when
     * setting the value for a statement parameter.
     *
     * @return <code>true</code> if a statement parameter was truncated or <code>false</code> otherwise.
     */
    public boolean getInput() {
        return input;
    }
    
    /**
     * Returns a flag indicating whether the data truncation occurred when
     * returning the value from for a result set.
     *
     * @return <code>true</code> if a result set was truncated or <code>false</code> otherwise.
     */
    public boolean getOutput() {
        return output;
    }
    
    /**
     * Returns the number of bytes actually transferred whether the data truncation occured.
     *
     * @return The byte length transferred.
     */
    public int getDataLength() {
        return dataLength;
    }
    
    /**
     * Returns the original byte length of the data that wasn't transferred due to truncation.
     *
     * @return The original bytelength.
     */
    public int getOriginalLength() {
        return originalLength;
    }
}
