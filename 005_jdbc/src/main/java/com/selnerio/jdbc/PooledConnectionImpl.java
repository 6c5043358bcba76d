/*
 * Wraps one physical Connection as a javax.sql PooledConnection and relays its close and error
 * notifications to registered ConnectionEventListeners. The constructor opens the connection and
 * installs this object as its close handler, which routes calls into connectionClosed2 and
 * connectionErrorOccurred2. Once close() runs, the connection and listener list are null. After
 * that, getConnection and close fail with -22073, listener changes are ignored and events are
 * dropped.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class PooledConnectionImpl implements PooledConnection, PooledConnectionListener
{
    // debugging switch
    static final boolean DEBUG = false;

    private Connection connection = null;
    private boolean handedOut = false;
    private Vector eventListeners = new Vector();

    // constructor
    PooledConnectionImpl(String serverHost, int serverPort, String databaseName, String userName,
                          String password, int loginTimeoutSec) throws SQLException
    {
        connection = new Connection(serverHost, Integer.toString(serverPort), databaseName, userName, password, loginTimeoutSec);
        connection.setCloseHandler(false, this);
    }


    // ---------------------------------------------------------------------------
    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
    {
        if (connection != null)
            eventListeners.addElement(listener);
    }


    // ---------------------------------------------------------------------------
    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
    {
        if (connection != null)
            eventListeners.removeElement(listener);
    }


    // ---------------------------------------------------------------------------
    public synchronized java.sql.Connection getConnection() throws SQLException
    {
        if (connection == null) {
            throw DriverUtils.createException(-22073);
        }
        // The first call hands out the connection itself. handedOut is never cleared, so every
        // later call replaces it with connection.reincarnate2() and returns that instead.
        if (handedOut)
            connection = connection.reincarnate2();
        handedOut = true;
        return connection;
    }


    // ---------------------------------------------------------------------------
    public synchronized void close() throws SQLException
    {
        if (connection == null) {
            throw DriverUtils.createException(-22073);
        }
        connection.dispose();
        connection = null;
        // Nulling both fields is the closed marker that the listener and event methods check.
        eventListeners = null;
    }

    // ---------------------------------------------------------------------------
    public void connectionClosed2()
    {
        ConnectionEvent event = new ConnectionEvent(this);
        Vector listeners = null;

        synchronized (this) {
            if (connection == null)
                return;
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners, or call back into this object, while the event is delivered.
            listeners = (Vector)eventListeners.clone();
        }

        for (int i = 0; i < listeners.size(); i++)
            ((ConnectionEventListener)listeners.elementAt(i)).connectionClosed(event);
    }


    // ---------------------------------------------------------------------------
    public void connectionErrorOccurred2(SQLException e)
    {
        ConnectionEvent event = new ConnectionEvent(this, e);
        Vector listeners = null;

        synchronized (this) {
            if (connection == null)
                return;
            listeners = (Vector)eventListeners.clone();
        }

        for (int i = 0; i < listeners.size(); i++)
            ((ConnectionEventListener)listeners.elementAt(i)).connectionErrorOccurred(event);
    }


    // ---------------------------------------------------------------------------
    Connection getConnectionImpl()
    {
        // Returns the current physical connection, or null after close, without checking.
        return connection;
    }

}
