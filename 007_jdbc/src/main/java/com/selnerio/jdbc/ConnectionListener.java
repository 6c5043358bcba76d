package com.selnerio.jdbc;

/** Generic callback interface for attaching listeners to a
 * connection. */
interface ConnectionListener {

    // connectionClosed -
    // Notifies client of event: "associated connection was closed".
    void connectionClosed();
}
