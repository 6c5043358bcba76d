/*
 * Carries a reason, an SQL state and a vendor error code, and links further exceptions into a
 * chain.
 */
package com.selnerio.jdbc;

public class SQLException extends Exception
{
  private String sqlState;
  private int errorCode;
  private SQLException nextException;

  public SQLException(String reason, String state, int code)
  {
    super(reason);
    sqlState = state;
    errorCode = code;
  }

  public SQLException(String reason, String state)
  {
    super(reason);
    sqlState = state;
    errorCode = 0;
  }

  public SQLException(String reason)
  {
    super(reason);
    sqlState = null;
    errorCode = 0;
  }

  public SQLException()
  {
    super();
    sqlState = null;
    errorCode = 0;
  }

  public String getSQLState()
  {
    return sqlState;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public SQLException getNextException()
  {
    return nextException;
  }

  /**
   * Walks to the end of the chain and appends there; a.setNextException(b) and then
   * a.setNextException(c) give a → b → c.
   */
  public synchronized void setNextException(SQLException next)
  {
    SQLException self = this;
    while (self.nextException != null)
      self = self.nextException;

    self.nextException = next;
  }

}
