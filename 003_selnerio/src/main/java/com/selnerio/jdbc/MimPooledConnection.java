package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * An object that provides hooks for handling connection pooling. The
 * physical connection that underlies the logical connection can be reused.
 */
public class MimPooledConnection implements
      PooledConnection,
      ConnectionListener
{
    final static boolean   isXA = false;
    /*
     * The physical connection that this instance represents.
      */
    private Connection   con = null;

    /*
     * If the connectionInUse flag is true, a connection has already been
     * handed out. When this flag is true and getConnection is called on this
     * PooledConnection, another instance of the Connection class (the
     * logical connection) is created.
     */
    private boolean connectionInUse = false;

    /*
     * A list of event listeners. The only events that can occur are
     * connectionClosed and connectionErrorOccurred.
     */
    private java.util.Vector listeners = new Vector();

    // --- Constructor -------------------------------------------------------

    /*
     * Create a physical connection for Pooled Connection use.
     */
    MimPooledConnection(String server, int port,
                        String database,
                        String user, String password,
                        int timeout)
             throws SQLException
    {
        con = new Connection (server, Integer.toString(port),
                              database, user, password,
                              timeout);
        // Registers this object with the physical connection as its pool listener.
        con.setPoolInfo(this instanceof MimXAConnection, this);
    }

    // --- addConnectionEventListener ----------------------------------------
    /**
     * Add an event listener.
     *
     * @param listener    The listener to add
     */
    public synchronized void addConnectionEventListener(
        ConnectionEventListener listener) {
        // After close() the listener list is null, so adds and removes are silently ignored once
        // con is null.
        if (con != null) {
            listeners.addElement(listener);
        }
    }
    // --- removeConnectionEventListener -------------------------------------
    /**
     * Remove an event listener.
     *
     * @param listener    The listener to remove
     */
    public synchronized void removeConnectionEventListener(
        ConnectionEventListener listener) {
        if (con != null) {
            listeners.removeElement(listener);
        }
    }

    /*
     * Statements are not pooled, so no statement event occurs and the listener is not kept.
     */
    public void addStatementEventListener(javax.sql.StatementEventListener listener) {
    }

    public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
    }

    // --- getConnection -----------------------------------------------------
    /*
     * Get a connection instance that can be used by an application from
     * a PooledConnection.  The application can then use this logical
     * connection instance to talk to the physical connection that
     * underlies the PooledConnection.
     *
     * If the physical connection is in use (if an application currently
     * has a connection instance that can be used to talk to the physical
     * connection), give the application a new connection.
     */
    public synchronized java.sql.Connection getConnection ()
           throws SQLException {
        // A closed pooled connection refuses with -22073.
        if (con == null) {
            throw DriverUtil.createException(-22073);
        }
        /*
         * Create new connection.
         */
        if (connectionInUse) {
            // A second request while a handle is out replaces con with a reincarnated connection,
            // and the returned handle is that newer object. Only this method touches
            // connectionInUse, and it only ever sets it true, so every later call reincarnates
            // again.
            con = con.reincarnate();
        }

        connectionInUse = true;
        return con;
    }

    // --- close -------------------------------------------------------------
    /*
     * Close the physical connection.
     */
    public synchronized void close() throws SQLException {
        // Closing twice throws -22073 rather than being ignored.
        if (con == null) {
            throw DriverUtil.createException(-22073);
        } else {
            con.destroy();
        }
        // Release memory connected to JDBC through the driver
        con = null;
        // With listeners null, the event methods must check con before touching the list.
        listeners = null;
    }

    // --- connectionClosed --------------------------------------------------
    /**
     * Fire the event that an application closed a logical connection. If
     * the physical connection has been closed, do nothing.
     */
    public void connectionClosed() {
        ConnectionEvent event = new ConnectionEvent(this);
        java.util.Vector copy;

        // The list is copied under the lock and the listeners are called outside it. A listener
        // may then add or remove listeners, or close this object, without changing the list being
        // iterated.
        synchronized (this) {
            if (con == null) {
                return;
            }

            //Create a local copy of the list of listeners
            copy = (java.util.Vector) listeners.clone();
        }

        for (int i = 0; i < copy.size(); i++) {
            ((ConnectionEventListener)copy.elementAt(i))
            .connectionClosed(event);
        }
    }

    // --- connectionErrorOccurred -------------------------------------------
    /**
     * Fire the event that an error occurred. If the physical connection has
     * been closed, do nothing.
     *
     * @param errorException    The exception with the error.
     */
    public void connectionErrorOccurred(SQLException errorException) {
        ConnectionEvent event = new ConnectionEvent(this, errorException);
        java.util.Vector copy;

        synchronized (this) {
            // Same rule as connectionClosed: do nothing once closed, and notify from a copy
            // outside the lock.
            if (con == null) {
                return;
            }
            copy = (java.util.Vector) listeners.clone();
        }

        for (int i = 0; i < copy.size(); i++) {
            ((ConnectionEventListener)copy.elementAt(i))
            .connectionErrorOccurred(event);
        }
    }

    /*
     * Used by MimXAResource to reach the physical connection.
     */
    Connection getCurrentConnection() {
      // Returns null after close().
      return con;
    }
}
