package com.selnerio.jdbc;

import java.sql.SQLWarning;

/**
 *
 * INTERNAL:
 *
 * Accessor is only used internally by the Selnerio JDBC driver.
 */

interface Accessor {
        /**
         * Callback through which a read records NULL state and adds warnings.
         */
        void setWasNull(boolean b);
        void addWarning(SQLWarning sqlWarning);
}
