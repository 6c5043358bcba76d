package com.selnerio.jdbc;

/** Describes the intro and column parts of a row.
 */
final class
RowDescriptor
{
    /** Tells which row format is in use.
     **/
    private IntMap session;
    
    /** The column for the intro part of the row. May be null.
    **/
    private ColumnBase introColumn;
    
    /** Array of columns supporting the columns part of the row. May be null.
     **/
    private ColumnBase[] columns;

    /** Index of the most recently added column.
     **/
    private int last;

    /** The known maximum size of a row, or -1 when it is not known.
     **/
    private int maximumSize = -1;
    
    /**
     * A count of zero or less leaves columns null, so getColumnCount() gives 0 and addColumn
     * cannot be used.
     */
    RowDescriptor(IntMap session,
		  int columnCount)
    {
	this.session = session;
	if( columnCount > 0 )
	    this.columns = new ColumnBase[columnCount];
    }

    /** Returns the number of columns described in this descriptor.
     **/
    final int
    getColumnCount()
    {
	return this.columns != null ? this.columns.length : 0;
    }

    /** Sets the locations within row data messages of all parts of this
     ** descriptor.
     ** 
     ** @param introColumn The intro, as a ColumnBase object
     **/
    final void
    layout(ColumnBase introColumn)
    {
	ColumnBase column;

	this.introColumn = introColumn;

	int vIndex = 0, dataOffset = 0;
	// Index -1 places the intro column first. A relocatable column ends its segment, so the next
	// column starts at the next variable index with offset 0. Fixed columns pack one after
	// another: fixed lengths 4 and 6 followed by a relocatable column give offsets 0, 4 and 10 in
	// segment 0, and the column after that gets segment 1, offset 0.
	for( int ix = -1; ix < getColumnCount(); ++ix ) {
	    column = (ix < 0) ?this.introColumn :this.columns[ix];
	    if( column != null ) {
		column.setLocation(vIndex, dataOffset);
		if( column.relocatable ) {
		    vIndex += 1;
		    dataOffset = 0;
		} else
		    dataOffset += column.getLength();
	    }
	}
    }

    /** Returns the intro for this layout.
     **/
    final ColumnBase
    getIntroColumn()
    {
	return(introColumn);
    }
    
    /** Notes a column with this descriptor and all its property values.
     ** Columns must be added in strictly ascending order; this routine
     ** does not verify this.
     ** 
     ** @param column The column, as a ColumnBase object
     **/
    final void
    addColumn(ColumnBase column)
    {
	int src;
	// Ordinals are 1-based; ordinal 0 or one above the column count throws
	// ArrayIndexOutOfBoundsException. last names this column, so getLastColumn() gives the most
	// recently added column, not the highest ordinal.
	this.columns[src = column.ordinal - 1] = column;
	this.last = src;
	// Find the nearest preceding column that is present
	for( ; --src >= 0 && columns[src] == null;)
	    ;
	ColumnBase preceding = (src >= 0) ?this.columns[src] :null;
	// The variable format follows the same placement rule as layout(). The fixed format has no
	// variable index (-1) and only a running offset. The intro column is never taken as the
	// preceding column here.
	if( session.isVariableFormat() ) {
	    if( preceding != null ) {
		column.setLocation(preceding.variableIndex +
				   (preceding.relocatable ? 1 :0),
				   preceding.relocatable ?0 :
				   (preceding.dataOffset +
				    preceding.getLength()));
	    } else
		column.setLocation(0, 0);
	} else {
	    if( preceding != null )
		column.setLocation(-1,
				   preceding.dataOffset + preceding.getLength());
	    else
		column.setLocation(-1, 0);
	}
    }

    /** Builds a header from a layout.
     ** 
     ** @param layout The description
     ** @param image  Where to build it
     **/
    static void 
    encodeRowLayout(RowDescriptor layout,
		    ColumnValue   image)
    {
	// In variable format the header holds a 4-byte first offset, 4 bytes for each relocatable
	// column (intro included), and 4 more when the last added column is fixed. Two relocatable
	// columns and a fixed last column give 4+8+4 = 16. Each stored offset counts from the header
	// start, header included.
	int offset = 0, rVIndex = 0, base = image.getEnd();
	boolean s_bit = image.isVariableFormat();

	if( s_bit ) {
	    offset += 4;

	    /* Sum up the needed offset amounts */

	    if( layout != null ) {
		ColumnBase cd;

		/* Each relocatable column needs an offset */
	    
		for( int colix = -1; colix < layout.getColumnCount();
		     ++colix )
		    if( (cd = layout.getColumn(colix)) != null
			&& cd.relocatable )
			offset += 4;
	    
		/* So does a trailing fixed column */

		if( layout.getLastColumn() != null 
		    && !layout.getLastColumn().relocatable )
		    offset += 4;
	    }
	    
	    rVIndex += 1;
	    image.setRowInt(rVIndex, offset);

	    /* put sum-ups in header */

	    if( layout != null ) {
		ColumnBase cd;

		for( int colix = -1; colix < layout.getColumnCount();
		     ++colix )
		    if( (cd = layout.getColumn(colix)) != null ) {
			offset += cd.getLength();
			if( cd.relocatable )
			    image.setRowInt(1 + rVIndex++, offset);
		    }
	    
		if( layout.getLastColumn() != null 
		    && !layout.getLastColumn().relocatable ) {
		    image.setRowInt(1 + rVIndex++, offset);
		}
	    }
	
	} else if( layout != null ) {
	    offset += sumHeaderLengths(layout);
	}

	// The end advances by the aligned size. Only when base is 3 is int slot 2 written with base +
	// rVIndex, which is 3 in fixed format.
	image.setEnd(base + SqlErrors.align(offset));
	if( base == 3 )
	    image.setInt(2, base + rVIndex);
    }

    /** Builds a header portion of a row from an intro.
     ** 
     ** @param layout The description
     ** @param image  Where to build it
     **/
    static void 
    encodeIntroLayout(RowDescriptor layout,
		      ColumnValue   image)
    {
	// Same scheme as encodeRowLayout, for the intro column alone. Fixed format uses getSize()
	// here, but variable format uses getLength().
	int offset = 0, rVIndex = 0, base = image.getEnd();
	boolean s_bit = image.isVariableFormat();
	
	if( s_bit ) {
	    offset += 4;

	    /* Sum up the needed offset amounts */

	    if( layout != null && layout.introColumn != null &&
		layout.introColumn.relocatable )
		offset += 4;
		    
	    rVIndex += 1;
	    image.setRowInt(rVIndex, offset);

	    if( layout != null && layout.introColumn != null ) {
		offset += layout.introColumn.getLength();
		if( layout.introColumn.relocatable )
		    image.setRowInt(1 + rVIndex++, offset);
	    }
			    
	} else if( layout != null && layout.introColumn != null ) {
	    offset += layout.introColumn.getSize();
	}

	image.setEnd(base + SqlErrors.align(offset));
	if( base == 3 )
	    image.setInt(2, base + rVIndex);
    }

    /** Finds a column by its index; -1 gives the intro column.
     ** 
     ** @return       The column object, or null
     **/
    final ColumnBase
    getColumn(int ordinal)
    {
	// Any ordinal other than -1 needs columns to be non-null. Out-of-range ordinals give null.
	if( ordinal == -1 )
	    return this.introColumn;
	else if( ordinal < 0 || ordinal >= this.columns.length )
	    return null;
	else
	    return this.columns[ordinal];
    }

    /** Returns the column most recently added, or null when there are no
     ** columns.
     **/
    private ColumnBase
    getLastColumn()
    {
	// Gives null when the slot at last has not been filled.
	if( this.columns == null || this.columns.length == 0 )
	    return null;
	else
	    return this.columns[this.last];
    }

    /** Feeds a WasNullSetter visitor to all columns.
     * 
     * @param visitor The visitor
     */
    final void
    acceptVisitor(WasNullSetter visitor)
    {
	for( int colix = -1; colix < getColumnCount(); ++colix )
	    if( getColumn(colix) != null )
		getColumn(colix).setWarnings(visitor);
    }

    /** Returns the encoded size of a row described by this layout.
     **/
    static int
    getEncodedSize(RowDescriptor layout,
		   ColumnValue   rowImage) {
	// A relocatable last column reads the end offset that encodeRowLayout stored after it. A fixed
	// last column ends at its absolute offset plus its size. No columns gives 0.
	if( layout != null && layout.columns != null &&
	    layout.columns.length != 0 ) {
	    if( layout.session.isVariableFormat() ) {
		if( layout.getLastColumn().relocatable )
		    return(rowImage.getRowValue
			   (1 + layout.getLastColumn().variableIndex));
		else {
		    return((layout.getLastColumn().getAbsoluteOffset(rowImage)
			    + layout.getLastColumn().getSizeFor(rowImage)));
		}
	    } else
		return sumHeaderLengths(layout);
	}
	return 0;
    }

    static int
    sumColumnLengths(RowDescriptor layout) 
    {
	int offset = 0;
	if( layout != null )
	    for( int c_ix = -1; c_ix < layout.getColumnCount(); ++c_ix )
		if( layout.getColumn(c_ix) != null )
		    offset += layout.getColumn(c_ix).getLength();
	return offset;
    }

    static int
    sumHeaderLengths(RowDescriptor layout) 
    {
	int offset = 0;

	/* Use the known maximum size, else sum up the column sizes */
	
	if( layout != null ) {
	    // -1 marks the size as unknown; the +1 below turns it into a zero start for the sum.
	    if( (offset = layout.maximumSize) == -1 ) {
		offset += 1; // from -1 to 0
		for( int ix = -1; ix < layout.getColumnCount(); ++ix ) {
		    if( layout.getColumn(ix) != null ) {
			offset += layout.getColumn(ix).getSize();
		    }
		}
	    }
	    
	}
	return offset;
    }

    /** Counts the rows held in rowImage. With a fixed format the count is
     ** derived from the row size; otherwise the rows are walked one by one
     ** and the row offset is restored afterwards.
     **/
    final int
    countRows(ColumnValue rowImage)
    {
	int nRows = 0;
	// In fixed format every row has the same aligned size after a 3-byte prefix. An end of 67 with
	// 16-byte rows gives 4. An encoded size of 0 throws ArithmeticException.
	if( !rowImage.isVariableFormat() )
	    nRows += (rowImage.getEnd() - 3)/ SqlErrors.align(getEncodedSize(this, rowImage));
	else {
	    // getEncodedSize reads the row at the current row offset, so the offset is stepped to each
	    // row in turn. It is restored so callers see it unchanged.
	    int rOff = rowImage.getRowOffset(), base = rOff, tgt = rowImage.getEnd();
	    while( rOff < tgt ) {
		int size = SqlErrors.align(RowDescriptor.getEncodedSize(this, rowImage));
		if( size <= 0 )
		    break;
		++nRows;
		rOff += size;
		rowImage.setRowOffset(rOff);
	    }
	    rowImage.setRowOffset(base);
	}
	
	return nRows;
    }

    /** Used by toString() to describe one column. */
    private static String
    describeColumn(ColumnBase column)
    {
	return (column == null) ?"null" :
	    (new StringBuffer("{").append(column.toString().replace('\n', ','))
	     .append("}")).toString();
    }

    public final String
    toString()
    {
    	String str = "";
    	str += "introColumn=" + describeColumn(introColumn) + "\n";
    	str += "columns=";
    	if (columns != null) {
	    str += "{";
	    for (int i = 0; i < columns.length; i++) {
	    	if (i > 0)
		    str += ",";
	    	str += describeColumn(columns[i]);
	    }
	    str += "}";
    	} else {
	    str += "null";
    	}
    	str += "\n";
    	str += "last=" + last + "\n";
    	str += "maximum_size=" + maximumSize + "\n";
    	return str;
    }
}
