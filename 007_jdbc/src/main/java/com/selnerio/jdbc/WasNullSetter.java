/*
 * Extends WarningSink with one setter taking a boolean was-null flag.
 */
package com.selnerio.jdbc;

interface WasNullSetter extends WarningSink {

    void setWasNull(boolean val);
}
