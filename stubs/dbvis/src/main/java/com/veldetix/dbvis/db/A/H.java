// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.db.A;

import java.sql.Connection;

/** A session of the tool: the connection it works on. */
public class H {
    private final Connection connection;

    public H(Connection connection) {
        this.connection = connection;
    }

    /** The session's connection. */
    public Connection Ģ() {
        return connection;
    }
}
