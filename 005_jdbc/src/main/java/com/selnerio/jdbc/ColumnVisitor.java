package com.selnerio.jdbc;

import java.sql.SQLWarning;

 /**
  * Interface for ColumnBuffer classes to pass back warnings and
  * wasNull values to objects that implement it.
 */
interface ColumnVisitor {
    // Add a warning to a collection of warnings
    void addWarning(SQLWarning warning);

    // Whether the column just retrieved was null.
    void setWasNull(boolean wasNull);
}
