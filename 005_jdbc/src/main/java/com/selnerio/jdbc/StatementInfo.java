package com.selnerio.jdbc;

/**
 * Statement information passed to result sets and column types, allowing
 * access to otherwise private members of the Statement class.
 *
 */
interface StatementInfo 
{
	/** Set the cancel flag for this statement. */
	void setCancelFlag(boolean value);

	/**
	 * Return true if the cancel flag is set.
	 */
	boolean isCancelled();

	/**
	 * Get the timeout value.
	 *
	 * @return The number of seconds for a timeout.
	 */
	int getTimeout();

	/**
	 * Add a warning.
	 *
	 * @param warning
	 *            The warning.
	 */
	void addWarning(SQLWarning warning);

	/**
	 * Return the statementId.
	 *
	 * @return The statement Id.
	 */
	int getStatementId();

	/**
	 * Return the current compNumber.
	 *
	 * @return The current compNumber.
	 */
	long getCompNumber();
}
