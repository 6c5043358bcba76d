package com.selnerio.jdbc;

/**
 * Receives the arguments of a server callback registered with Connection.registerCallback.
 */
public interface Callback
{
    void callback(String[] args);
}
