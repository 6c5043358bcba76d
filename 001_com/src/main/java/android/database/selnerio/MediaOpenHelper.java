package android.database.selnerio;

import android.content.Context;
import android.database.SelnerioDatabaseErrorHandler;
import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A helper class to manage database creation and storage areas mapping
 * when opening the internal and external media databases.
 */
public abstract class MediaOpenHelper extends SelnerioOpenHelper {

    /** The base name for Selnerio databanks that can be used when opening the media databases. */
    protected String defaultDatabank = null;

    /** Indicates if the databank targeted for the media database needs cleaning.
        This indicates that a full media database update is necessary. */
    protected boolean needsCleaning = false;

    private static final String TAG = "MediaOpenHelper";
    private Context mContext;
    private String mName;
    private int mNewVersion;
    private int currentSchemaVersion;
    private String mJdbcUid;
    private String mJdbcPwd;
    private SelnerioDatabaseErrorHandler mErrorHandler;

    /**
     * Creates a new instance of <code>SelnerioOpenHelper</code>.
     *
     * @param context the context.
     * @param name the name of the database to open.
     * @param factory a factory for {@link Cursor} objects to use with this database.
     * @param version the version the application requires.
     */
    public MediaOpenHelper(Context context, String name, SelnerioDatabase.CursorFactory factory,
            int version) {
        // Delegates with a null error handler and null credentials.
        this(context, name, factory, version, null, null, null);
    }

    /**
     * Creates a new instance of <code>SelnerioOpenHelper</code>, for use when opening databases
     * with non-default usernames and passwords.
     *
     * @param context the context.
     * @param name the name of the database to open.
     * @param factory a factory for {@link Cursor} objects to use with this database.
     * @param version the version the application requires.
     * @param jdbcUid the JDBC username to use when connecting to the Selnerio databases.
     * @param jdbcPwd the JDBC password to use when connecting to the Selnerio databases.
     */
    public MediaOpenHelper(Context context, String name, SelnerioDatabase.CursorFactory factory,
            int version, String jdbcUid, String jdbcPwd) {
        // Same as the full constructor but with no error handler.
        this(context, name, factory, version, null, jdbcUid, jdbcPwd);
    }

    /**
     * Creates a new instance of <code>SelnerioOpenHelper</code>, for use when opening databases
     * with non-default usernames and passwords.
     *
     * @param context the context.
     * @param name the name of the database to open.
     * @param factory a factory for {@link Cursor} objects to use with this database.
     * @param version the version the application requires.
     * @param errorHandler The {@link SelnerioDatabaseErrorHandler} to be used when database
     * corruption is reported by the Selnerio SQL database.
     * @param jdbcUid the JDBC username to use when connecting to the Selnerio databases.
     * @param jdbcPwd the JDBC password to use when connecting to the Selnerio databases.
     */
    public MediaOpenHelper(Context context, String name, SelnerioDatabase.CursorFactory factory,
            int version, SelnerioDatabaseErrorHandler errorHandler,
            String jdbcUid, String jdbcPwd) {
        // Local copies are kept because preOpenHandling reads them to open its own temporary
        // database.
        super(context, name, factory, version, errorHandler, jdbcUid, jdbcPwd);
        mContext = context;
        mName = name;
        mNewVersion = version;
        currentSchemaVersion = -1;
        mJdbcUid = jdbcUid;
        mJdbcPwd = jdbcPwd;
        this.mErrorHandler = errorHandler;
    }

    /**
     * Creates a new instance of <code>SelnerioOpenHelper</code> without a database name.
     *
     * @param context the context.
     * @param factory a factory for {@link Cursor} objects to use with this database.
     * @param jdbcUid the JDBC username to use when connecting to the Selnerio databases.
     * @param jdbcPwd the JDBC password to use when connecting to the Selnerio databases.
     * @param version version the application requires
     */
    public MediaOpenHelper(Context context, SelnerioDatabase.CursorFactory factory,
            String jdbcUid, String jdbcPwd, int version) {
        // No database name is given, so mName and mErrorHandler stay null here.
        super(context, factory, jdbcUid, jdbcPwd, version);
        mContext = context;
        mNewVersion = version;
        currentSchemaVersion = -1;
        mJdbcUid = jdbcUid;
        mJdbcPwd = jdbcPwd;
    }

    /**
     * Creates a new instance of <code>MediaOpenHelper</code> with the given username and password.
     *
     * @param jdbcUid the database username.
     * @param jdbcPwd the database password.
     */
    public MediaOpenHelper(String jdbcUid, String jdbcPwd) {
        // Only the credentials are set, so mContext and mName stay null.
        super(jdbcUid, jdbcPwd);
        mJdbcUid = jdbcUid;
        mJdbcPwd = jdbcPwd;
    }

    /**
     * Additional work done before the database is opened: maps the database path
     * to a Selnerio databank and schema.
     */
    @Override
    protected void preOpenHandling() {
        // The path is computed from the context and name before anything is opened. It is the key
        // for the mapping lookup and is rewritten twice below.
        String path = mContext.getDatabasePath(mName).getPath();

        String programIdent = null;
        SelnerioDatabase tmpDatabase = null;
        Log.i(TAG, "Trying to map database " + path);
        if (path != null) {
            PreparedStatement pstmt = null;
            try {
                // Open a temporary database only to read and write the mappings.
                tmpDatabase = SelnerioDatabase.openDatabase(path, mFactory, 0, mErrorHandler,
                        mJdbcUid, mJdbcPwd, mContext);
                // If neither lookup finds a row, the mapping calls below still run. They use
                // whatever defaultDatabank already holds (a subclass may have set it), a null
                // program ident and this empty schema.
                String defaultSchema = "";

                Connection con = tmpDatabase.getConnection();

                // An exact path match takes priority and leaves needsCleaning unchanged.
                pstmt = con.prepareStatement("select databank,p_ident,schema from "
                        + "compatibility.database_mappings where path = ?");
                pstmt.setString(1, path);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    defaultDatabank = rs.getString(1);
                    programIdent = rs.getString(2);
                    defaultSchema = rs.getString(3);
                    rs.close();
                } else {
                    rs.close();
                    pstmt.close();
                    // With no exact match, an existing media mapping is reused. An underscore in
                    // LIKE matches any single character, so the second pattern needs at least one
                    // character after "media_external". The external.db pattern also accepts
                    // "media_external" itself. Both queries take the row with the smallest lru
                    // value.
                    if (path.endsWith("external.db")) {
                        pstmt = con.prepareStatement("select databank,p_ident,schema from "
                                + "compatibility.database_mappings where p_ident like 'media_external%' order by lru asc");
                    } else {
                        pstmt = con.prepareStatement("select databank,p_ident,schema from "
                                + "compatibility.database_mappings where p_ident like 'media_external_%' order by lru asc");
                    }
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        defaultDatabank = rs.getString(1);
                        // When mapping databanks we need to do clean up.
                        needsCleaning = true;
                        programIdent = rs.getString(2);
                        defaultSchema = rs.getString(3);
                        rs.close();
                        pstmt.close();
                    }
                }

                // Map the path with /data/user/0 replaced by /data/data.
                String n_path = path.replace("/data/user/0", "/data/data");

                // prepareCall returns a CallableStatement, which can be held in the
                // PreparedStatement variable.
                pstmt.close();
                pstmt = con.prepareCall("call compatibility.map_database(?,?,?,?)");
                Log.i(TAG, "Mapped database " + n_path + " " + defaultDatabank +
                        " " + defaultSchema);

                pstmt.setString(1, n_path);
                pstmt.setString(2, defaultDatabank);
                pstmt.setString(3, defaultSchema);
                pstmt.setString(4, programIdent);
                pstmt.executeUpdate();

                rs.close();
                pstmt.close();

                // Also map the auxiliary path with /data/data replaced by /data/user/0.
                n_path = path.replace("/data/data", "/data/user/0");
                // The order of parameters must match map_database: path, databank, schema, program
                // ident.
                pstmt = con.prepareCall("call compatibility.map_auxiliary_database(?,?,?,?)");
                Log.i(TAG, "Mapped auxiliary database " + n_path + " " + defaultDatabank +
                        " " + defaultSchema);

                pstmt.setString(1, n_path);
                pstmt.setString(2, defaultDatabank);
                pstmt.setString(3, defaultSchema);
                pstmt.setString(4, programIdent);
                pstmt.executeUpdate();

                rs.close();
                pstmt.close();

            } catch (SQLException se) {
                Log.e(TAG, "Error getting database mappings", se);
                defaultDatabank = null;
            } finally {
                if (pstmt != null) {
                    // Close failures are ignored so they cannot hide the original outcome.
                    try {pstmt.close();} catch (SQLException se) {}
                }
                if (tmpDatabase != null) {
                    try {
                        tmpDatabase.close();
                    } catch (Exception e) {
                        // Ignore if already closed.
                    }
                }
                if (defaultDatabank == null) {
                    Log.e(TAG, "Unable to map external database");
                }
            }
        }
        // The superclass step runs last, even after a failed mapping, so any mapping written above
        // exists before the real open.
        super.preOpenHandling();
    }

    @Override
    protected void postOpenHandling() {
        super.postOpenHandling();
    }
}
