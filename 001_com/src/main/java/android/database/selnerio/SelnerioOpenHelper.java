package android.database.selnerio;

import android.content.Context;
import android.database.SelnerioDatabaseErrorHandler;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * A helper class to manage database creation and version management.
 * 
 * <p>
 * You create a subclass implementing {@link #onCreate},
 * {@link #onUpgrade} and optionally {@link #onOpen}, and this class
 * takes care of opening the database, creating the schema if its version is
 * 0, and upgrading it as necessary.
 * 
 */
public abstract class SelnerioOpenHelper {

	private static final String TAG = "SelnerioOpenHelper";

	private static final boolean DEBUG_WAIT = true;

	private Context mContext;
	private String mName;
	private String mJdbcUid;
	private String mJdbcPwd;
	private SelnerioDatabaseErrorHandler mErrorHandler = null;
	protected SelnerioDatabase.CursorFactory mFactory;
	protected SelnerioDatabase mDatabase = null;

	private static final String DEFEAULT_JDBC_UID = "MIMERSERVICE";
	private static final String DEFEAULT_JDBC_PWD = "YOUR_JDBC_PASSWORD";

	private static final boolean OPEN_IN_READONLY_WHENEVER_POSSIBLE = false;

	/**
	 * -1 turns off version handling: postOpenHandling then never calls onCreate or onUpgrade.
	 */
	private int mNewVersion;

	/**
	 * -1 means the stored version has not been read yet. After the first read the value is cached
	 * for the life of the helper.
	 */
	private int currentSchemaVersion;

	/**
	 * Create a helper object to create, open, and/or manage a database. The
	 * database is not actually created or opened until one of
	 * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
	 * 
	 * @param context
	 *            to use to open or create the database
	 * @param name
	 *            of the database file
	 * @param factory
	 *            to use for creating cursor objects
	 * @param version
	 *            number of the database (starting at 1); if the database
	 *            version differs, {@link #onUpgrade} will be used to upgrade
	 *            the database
	 */
	public SelnerioOpenHelper(Context context, String name,
			SelnerioDatabase.CursorFactory factory, int version) {
		this(context, name, factory, version, (SelnerioDatabaseErrorHandler) null,
				(String) null, (String) null);
	}

	public SelnerioOpenHelper(Context context, String name,
			SelnerioDatabase.CursorFactory factory, int version,
			String jdbcpUid, String jdbcPwd) {
		this(context, name, factory, version, (SelnerioDatabaseErrorHandler) null,
				jdbcpUid, jdbcPwd);
	}

	public SelnerioOpenHelper(Context context, String name,
			SelnerioDatabase.CursorFactory factory, int version,
			SelnerioDatabaseErrorHandler errorHandler, String jdbcUid,
			String jdbcPwd) {
		// Versions below 1 are rejected because a stored version of 0 marks a freshly created
		// database.
		if (version < 1)
			throw new IllegalArgumentException("Version must be >= 1, was "
					+ version);

		if (SelnerioDatabase.WAIT_FOR_DEBUGGER)
			Debug.waitForDebugger();

		this.mContext = context;
		this.mName = name;
		this.mFactory = factory;
		this.mNewVersion = version;
		this.currentSchemaVersion = -1;
		// A null or empty user or password falls back to the defaults. Every constructor does the
		// same.
		if (jdbcUid == null || "".equals(jdbcUid)) {
			this.mJdbcUid = DEFEAULT_JDBC_UID;
		} else {
			this.mJdbcUid = jdbcUid;
		}
		if (jdbcPwd == null || "".equals(jdbcPwd)) {
			this.mJdbcPwd = DEFEAULT_JDBC_PWD;
		} else {
			this.mJdbcPwd = jdbcPwd;
		}
		this.mErrorHandler = errorHandler;
	}

	/**
	 * mNewVersion is -1 here, so opening never runs onCreate or onUpgrade.
	 */
	public SelnerioOpenHelper(Context context, SelnerioDatabase.CursorFactory factory,
			String jdbcUid, String jdbcPwd, int version) {
		if (SelnerioDatabase.WAIT_FOR_DEBUGGER)
			Debug.waitForDebugger();
		this.mContext = context;
		this.mNewVersion = -1;
		this.mFactory = factory;
		this.currentSchemaVersion = -1;

		if (jdbcUid == null || "".equals(jdbcUid)) {
			this.mJdbcUid = DEFEAULT_JDBC_UID;
		} else {
			this.mJdbcUid = jdbcUid;
		}
		if (jdbcPwd == null || "".equals(jdbcPwd)) {
			this.mJdbcPwd = DEFEAULT_JDBC_PWD;
		} else {
			this.mJdbcPwd = jdbcPwd;
		}
	}

	public SelnerioOpenHelper(String jdbcUid, String jdbcPwd) {
		if (SelnerioDatabase.WAIT_FOR_DEBUGGER)
			Debug.waitForDebugger();
		if (jdbcUid == null || "".equals(jdbcUid)) {
			this.mJdbcUid = DEFEAULT_JDBC_UID;
		} else {
			this.mJdbcUid = jdbcUid;
		}
		if (jdbcPwd == null || "".equals(jdbcPwd)) {
			this.mJdbcPwd = DEFEAULT_JDBC_PWD;
		} else {
			this.mJdbcPwd = jdbcPwd;
		}
		mNewVersion = -1;
		this.currentSchemaVersion = -1;
	}

	/**
	 * Create and/or open a database that will be used for reading and writing.
	 * The first time this is called, the database will be opened and
	 * {@link #onCreate}, {@link #onUpgrade} and/or {@link #onOpen} will
	 * be called.
	 * 
	 * <p>
	 * Once opened successfully, the database is cached, so you can call this
	 * method every time you need to write to the database. (Make sure to call
	 * {@link #close} when you no longer need the database.)
	 * 
	 * @return a read/write database object valid until {@link #close} is called
	 */
	public synchronized SelnerioDatabase getWritableDatabase() {

		try {
			// An already open database is reused. The read-only flag is cleared because it may
			// have been set since the last call.
			if (mDatabase != null && mDatabase.isOpen()) {
				mDatabase.setReadOnly(false);
				return mDatabase;
			}

			preOpenHandling();
			String path = mContext.getDatabasePath(mName).getPath();
			mDatabase = SelnerioDatabase.openDatabase(path, mFactory,
					0, mErrorHandler, mJdbcUid,
					mJdbcPwd, mContext);
			postOpenHandling();
			return mDatabase;
		} catch (RuntimeException | Error ve) {
			if (mDatabase != null) {
				mDatabase.close();
			}
			throw ve;
		}
	}

	/**
	 * Create and/or open a database. The database is always opened for
	 * reading and writing, so this returns the same object as
	 * {@link #getWritableDatabase}.
	 * 
	 * @return a database object valid until {@link #close} is called.
	 */
	public synchronized SelnerioDatabase getReadableDatabase() {

		try {
			if (mDatabase != null && mDatabase.isOpen()) {
				return mDatabase;
			}

			preOpenHandling();
			String path = mContext.getDatabasePath(mName).getPath();

			mDatabase = SelnerioDatabase.openDatabase(path, mFactory,
					0, mErrorHandler, mJdbcUid,
					mJdbcPwd, mContext);
			// The readable variant also opens read-write, so both getters return the same kind of
			// object.
			mDatabase.setReadOnly(false);
			postOpenHandling();
			return mDatabase;
		} catch (RuntimeException | Error ve) {
			if (mDatabase != null) {
				mDatabase.close();
			}
			throw ve;
		}
	}

	/**
	 * SELNERIO SQL specific. Called before the database is opened.
	 */
	protected void preOpenHandling() {
	}

	/**
	 * SELNERIO SQL specific. Called after the database has been opened; clears
	 * data if needed, creates or upgrades the schema and calls
	 * {@link #onOpen}.
	 */
	protected void postOpenHandling() {

		// Data clearing runs before the version check, so on first run clear_data() executes
		// before onCreate or onUpgrade.
		ckeckClearData();
		try {
			if (mNewVersion != -1) {
				if (currentSchemaVersion == -1) {
					currentSchemaVersion = mDatabase.getVersion();
				}
				if (currentSchemaVersion != mNewVersion) {
					Log.i(TAG, "postOpenHandling: name=" + mName
							+ " new version=" + mNewVersion
							+ " currentSchemaVersion=" + currentSchemaVersion
							+ " mDatabase.getVersion()="
							+ mDatabase.getVersion());
					try {
						// A stored version of 0 means the database is new. A higher stored
						// version goes to onDowngrade, a lower one to onUpgrade.
						if (currentSchemaVersion == 0) {
							// The database has just been created.
							onCreate(mDatabase);
						} else if (currentSchemaVersion > mNewVersion) {
							onDowngrade(mDatabase, currentSchemaVersion,
									mNewVersion);
						} else {
							// This is the upgrade.
							onUpgrade(mDatabase, currentSchemaVersion,
									mNewVersion);
						}
						mDatabase.setVersion(mNewVersion);
						// Updating the cache means a later reopen through this helper skips the
						// schema callbacks.
						currentSchemaVersion = mNewVersion;

					} catch (Exception e) {
						Log.e(TAG, "Error in openDatabase", e);
					}
				}
			}

			// onOpen runs on every open, after any schema work. Exceptions from it are logged and
			// not rethrown.
			onOpen(mDatabase);
			Log.w(TAG, "Opened " + mJdbcUid + ".");
		} catch (Exception e) {
			Log.e(TAG, "Error in SelnerioOpenHelper.postOpenHandling()", e);
		}
	}

	/**
	 * Close any open database object.
	 */
	public synchronized void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should
	 * happen.
	 * 
	 * @param db
	 *            The database.
	 */
	public abstract void onCreate(SelnerioDatabase db);

	/**
	 * Called when the database needs to be upgraded. The implementation should
	 * use this method to drop tables, add tables, or do anything else it needs
	 * to upgrade to the new schema version.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	public abstract void onUpgrade(SelnerioDatabase db, int oldVersion,
			int newVersion);

	/**
	 * Called when the database needs to be downgraded. If not overridden, the
	 * default implementation rejects the downgrade and throws a
	 * SelnerioException.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	public void onDowngrade(SelnerioDatabase db, int oldVersion, int newVersion) {
		throw new SelnerioException("Can't downgrade database from version "
				+ oldVersion + " to " + newVersion);
	}

	/**
	 * Called when the database has been opened. The implementation should check
	 * whether the database is read-only before updating it.
	 * <p>
	 * This method is called after the database schema has been created or
	 * upgraded as necessary.
	 * 
	 * @param db
	 *            The database.
	 */
	public void onOpen(SelnerioDatabase db) {
	}

	public String getDatabaseName() {
		return this.mName;
	}

	/**
	 * Selnerio specific. Sets the WORK option on the databank.
	 * 
	 * @param databank
	 *            , the target databank.
	 * @param db
	 *            , the database object.
	 * @throws SelnerioException
	 */
	public void setWorkOption(String databank, SelnerioDatabase db)
			throws SelnerioException {
		CallableStatement cstmt = null;
		try {
			// Parameters are 1 = databank, 2 = option name, 3 = VARCHAR out value. The out value
			// is read and discarded.
			cstmt = db.prepareCall("INFORMATION_SCHEMA.SET_DATABANK_OPTION");
			cstmt.setString(1, databank);
			cstmt.setString(2, "WORK");
			cstmt.registerOutParameter(3, Types.VARCHAR);
			cstmt.executeUpdate();
			cstmt.getString(3);
		} catch (SQLException sqle) {
			Log.v(TAG, "Could not set database option", sqle);
			// Only the message of the SQLException carries over into the SelnerioException.
			throw new SelnerioException(sqle.getMessage());
		} finally {
			// Close failures are ignored so they cannot replace the exception already in flight.
			try {
				if (cstmt != null)
					cstmt.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Selnerio specific. Removes any values that have been set by the option on
	 * the databank.
	 * 
	 * @param databank
	 *            , the target databank.
	 * @param db
	 *            , the database object.
	 * @throws SelnerioException
	 */
	public void resetWorkOption(String databank, SelnerioDatabase db)
			throws SelnerioException {

		CallableStatement cstmt = null;
		try {
			cstmt = db.prepareCall("INFORMATION_SCHEMA.RESET_DATABANK_OPTION");
			cstmt.setString(1, databank);
			cstmt.registerOutParameter(2, Types.VARCHAR);
			cstmt.executeUpdate();
			cstmt.getString(2);
		} catch (SQLException sqle) {
			// For this error code the call is rerun outside the current transaction, which is
			// ended first and begun again afterwards.
			if (sqle.getErrorCode() == -14009) {
				try {
					db.endTransaction();
					cstmt.executeUpdate();
					db.beginTransaction();
				} catch (android.database.SQLException aSQLe) {
					Log.v(TAG, "Could not reset database option "
							+ "because of transaction conflicts", aSQLe);
					throw new SelnerioException(aSQLe.getMessage());
				} catch (java.sql.SQLException sqle2) {
					Log.v(TAG, "Could not reset database option "
							+ "because of transaction conflicts", sqle2);
					throw new SelnerioException(sqle2.getMessage());
				}

			} else {
				Log.v(TAG, "Could not reset database option", sqle);
				throw new SelnerioException(sqle.getMessage());
			}
		} finally {
			try {
				if (cstmt != null)
					cstmt.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Selnerio SQL specific. It is not meaningful for Selnerio SQL so on Selnerio it
	 * does nothing.
	 */
	public void setWriteAheadLoggingEnabled(boolean enabled) {
	}

	/**
	 * Prefix of the flag file. The suffix is the schema name or, failing that, the databank name.
	 */
	private static String mFileFlagClearData = "flag_clear_data";

	/**
	 * Selnerio SQL specific. Checks for a flag file in the application data
	 * directory. If it is missing, the data is cleared by calling clear_data()
	 * and the flag file is created, so the clearing happens only once.
	 */
	public void ckeckClearData() {
		String fileDirPath = this.mContext.getApplicationInfo().dataDir;
		File fileDir = new File(fileDirPath);

		if (SelnerioTrace.TRACE_ALL_SQL)
			Log.d(TAG, "defaultschema: " + mDatabase.getDefaultSchema()
					+ " defaultdatabank: " + mDatabase.getDefaultDatabank()
					+ " schemaName: " + mDatabase.getSchemaName());

		// If the data directory cannot be listed as a directory, no clearing happens.
		if (fileDir.isDirectory()) {
			String defaultDatabank = mDatabase.getDefaultDatabank();
			String schemaName = mDatabase.getSchemaName();

			String defaultSchema = mDatabase.getDefaultSchema();
			// Example: defaultSchema "" and schemaName "S1" give "flag_clear_data_S1". If both are
			// empty and the databank is "D1", the result is "flag_clear_data_D1".
			String schema = (defaultSchema.equals("") ? schemaName
					: defaultSchema);
			String checkFileName = mFileFlagClearData
					+ "_"
					+ (schema.equals("") ? defaultDatabank : schema);

			String[] files = fileDir.list();
			List<String> fileList = Arrays.asList(files);

			// Clearing happens only while the flag file is absent. Deleting the file makes the
			// next open clear the data again.
			if (fileList.contains(checkFileName)) {
				Log.d(TAG, "CheckFile exists: " + checkFileName);
			} else {
				Log.d(TAG, "CheckFile doesn't exist. Start to clear database.");

				Connection mConnection = mDatabase.getConnection();

				// The data is cleared with the WORK option set on the databank.
				try {
					this.setWorkOption(defaultDatabank, this.mDatabase);
					try {
						Statement stmt = mConnection.createStatement();
						try {
							String clearsql = "call clear_data()";
							if (SelnerioTrace.TRACE_ALL_SQL)
								Log.v(TAG, "SelnerioSQL: " + clearsql);
							stmt.execute(clearsql);
							Log.d(TAG, defaultDatabank + " is cleared");
						} catch (SQLException se) {
							Log.e(TAG,
									"failed to clear data because of exception: "
											+ se);
						} finally {
							stmt.close();

						}

						// The flag file is created even when clear_data() failed and was only
						// logged, so a failed clear is not retried.
						File fileFlagClearData = new File(fileDirPath
								+ File.separator + checkFileName);
						fileFlagClearData.createNewFile();
						Log.d(TAG,
								"clear data check file created: "
										+ checkFileName);
					} catch (java.sql.SQLException e) {
						// SQLExceptions from creating or closing the statement are rethrown in
						// converted form. The finally block below still resets the option.
						throw SelnerioUtil.newSQLException(e);
					} catch (IOException e) {
						Log.e(TAG,
								"COuld not create check file "
										+ " for clearing data: "
										+ checkFileName);
					}
				} finally {
					// The WORK option is reset whether clearing succeeded or threw.
					this.resetWorkOption(defaultDatabank, this.mDatabase);
				}
			}
		}
	}
}
