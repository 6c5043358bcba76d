package com.selnerio.jdbc;

import java.sql.SQLWarning;

/*  Interface for message communication shared by the driver classes
 */

interface Communicator {

  void setCancelFlag (boolean cancel);

  boolean isCancelled ();

  int getTimeout ();

  /**
   * Warnings are collected here rather than thrown.
   */
  void addWarning (SQLWarning warning);

  int getStatementId ();

  long getCompNumber ();
  
}
