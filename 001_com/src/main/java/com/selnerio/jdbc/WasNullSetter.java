/*
 * Receives a flag for whether the last value read was null, and holds warnings.
 */
package com.selnerio.jdbc;

interface WasNullSetter extends WarningHolder
{
    void setWasNull(boolean wasNull);
}
