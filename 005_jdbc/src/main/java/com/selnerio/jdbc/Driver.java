package com.selnerio.jdbc;

import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * See java.sql.Driver for information about the methods.
 */
final public class Driver implements java.sql.Driver
{
    /**
     * The driver instance registered with the DriverManager.
     */
    static Driver instance;

    /**
     * Static initialization.
     */
    static {
        // Loading this class registers one shared instance with DriverManager. A registration
        // failure is only logged, so loading the class never fails because of it.
        DriverManager.println("Driver class loaded");
        instance = new Driver();
        try {
            DriverManager.registerDriver(instance);
        } catch (SQLException e) {
            DriverManager.println("Unable to register driver: "+e.getMessage());
         }
    }

    /**
     * Tries to make a database connection:
     */
    public java.sql.Connection connect(String url, Properties info)
        throws SQLException
    {
        // Returning null for a URL that is not ours lets DriverManager go on to the next
        // registered driver.
        if (!acceptsURL(url)) {
            return null;
        }
        // Concatenate url and info, the properties given url parts:
        Properties props = parseUrl(url, info);

        // Handle defaults:
        Properties defaults = defaultProperties();

        // Values found in the URL shadow those in info, and the defaults are passed as the last
        // fallback. Besides the five standard properties, connect also reads VAR, VAC and simtim.
        return new Connection(url,
                              ErrorFactory.getProperty("serverName", props, defaults),
                              ErrorFactory.getProperty("portNumber", props, defaults),
                              ErrorFactory.getProperty("databaseName", props, defaults),
                              ErrorFactory.getProperty("user", props, defaults),
                              ErrorFactory.getProperty("password", props, defaults),
                              ErrorFactory.getProperty("VAR", props, defaults),
                              ErrorFactory.getProperty("VAC", props, defaults),
                              ErrorFactory.getProperty("simtim", props, defaults));
    }

    /**
     * Determines the behaviour of DriverManager.getConnection
     */
    public boolean acceptsURL(String url) throws SQLException
    {
        // The prefix is matched without regard to case. 14 is the length of "jdbc:selnerio:", and
        // parseUrl starts scanning at that same offset.
        return url.regionMatches(true, 0, "jdbc:selnerio:", 0, 14);
    }

    /**
     * Gets information about the possible properties for this driver.
     */
    public DriverPropertyInfo [] getPropertyInfo(String url, Properties info)
        throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        // Concatenate url and info, the properties given url parts:
        Properties props = parseUrl(url, info);

        // Handle defaults:
        Properties defaults = defaultProperties();

        // Only the five connection properties are reported here. VAR, VAC and simtim, which
        // connect reads, are not listed.
        DriverPropertyInfo p1 =
          new DriverPropertyInfo("serverName",
                                  ErrorFactory.getProperty("serverName", props, defaults));
        p1.required = false;
        p1.description = "Host name of Selnerio SQL server";
        DriverPropertyInfo p2 =
          new DriverPropertyInfo("portNumber",
                                  ErrorFactory.getProperty("portNumber", props, defaults));
        p2.required = false;
        p2.description = "Port number that the Selnerio SQL server listens to";
        DriverPropertyInfo p3 =
          new DriverPropertyInfo("databaseName",
                                  ErrorFactory.getProperty("databaseName", props, defaults));
        // These are flagged as required even though defaultProperties supplies an empty string for
        // each of them.
        p3.required = true;
        p3.description = "Name of the database";
        DriverPropertyInfo p4 =
          new DriverPropertyInfo("user",
                                  ErrorFactory.getProperty("user", props, defaults));
        p4.required = true;
        p4.description = "Database user name";
        DriverPropertyInfo p5 =
          new DriverPropertyInfo("password",
                                  ErrorFactory.getProperty("password", props, defaults));
        p5.required = true;
        p5.description = "Password for authentication";

        DriverPropertyInfo[] response = new DriverPropertyInfo[5];
        response[0] = p1;
        response[1] = p2;
        response[2] = p3;
        response[3] = p4;
        response[4] = p5;
        return response;
    }

    /**
     * Gets the driver's major version number.
     */
    public int getMajorVersion()
    {
        return 2;
    }

    /**
     * Returns the driver's minor version number.
     */
    public int getMinorVersion()
    {
        return 12;
    }

    /**
     * Reports whether this driver is a genuine JDBC COMPLIANT (tm) driver.
     */
    public boolean jdbcCompliant()
    {
        return true;
    }

    /**
     * Returns a prefilled set of properties with some default values where
     * <code>Driver.getPropertyInfo</code> and <code>Driver.connect</code>
     * could take their default settings from.
     * <p>
     * The default settings are:
     * <ul>
     * <li>serverName = localhost, <li>portNumber = 1360, <li>user = "",
     * <li>password = "", <li>databaseName = ""
     * @return A Properties object with default values that others should base
     * their behaviour on.
     */
    private static Properties defaultProperties() {
        // A fresh object is built on every call, so a caller can never change the defaults another
        // caller sees. Port 1360 matches the default in SelnerioDataSource.
        Properties defaults = new Properties();
        defaults.put("serverName",    "localhost");
        defaults.put("portNumber",    "1360");
        defaults.put("user",          "");
        defaults.put("password",      "");
        defaults.put("databaseName",  "");
        return defaults;
    }

    /**
     * This method parses the given database <code>url</code>
     * and its <code>info</code> to extract the values that will comprise
     * a new Properties structure to be used by
     * <code>Driver.getPropertyInfo</code> and <code>Driver.connect</code>
     * to enable a connect to the server.
     * <p>
     * Possible <code>url</code> parts are in the format
     * <pre>
     * jdbc:selnerio://<i>user</i>:<i>password</i>@<i>serverName</i>:<i>portNumber</i>/<i>databaseName</i>?<i>key</i>=<i>value</i>&amp;...
     * </pre>
     * @param url the database url to parse
     * @param info the Properties given to Driver.connect that can supply
     * additional values
     * @return a Properties object that corresponds to the given url and info
     * that can be used by Driver.getPropertyInfo and Driver.connect
     */
    private static Properties parseUrl(String url, Properties info) {
        // Note when using the Properties(defaults) constructor that it
        // doesn't just accept - it only lets us get access to - all entries.
        // It does NOT allow us to update the defaults.

        Properties props = new Properties(info);

        // Entries put into props shadow those of info, which serves only as a read-through
        // fallback and is never modified.
        StringScanner scanner = new StringScanner(url);
        String serverName    = "";
        String portNumber    = "";
        String databaseName  = "";
        boolean b;
        // Skip the 14-character prefix already checked by acceptsURL.
        scanner.setPosition(14);                        // was "jdbc:selnerio:"

        // The authority part is parsed only after "//". Without it, as in "jdbc:selnerio:db?k=v", the
        // rest is the database name and the query.
        if (scanner.acceptChar('/') &&
            scanner.acceptChar('/')) {                  // was "//"
            // Until an '@' is seen, the first token may be the user or the host, and the part
            // after ':' may be the password or the port. b records whether a ':' part was read.
            serverName = scanner.readUntil(":@/?");
            if (scanner.acceptChar(':')) {
                // was "user:password" or "server:port"...
                portNumber = scanner.readUntil("@/?");
                b = true;
            } else b = false;
            if (scanner.acceptChar('@')) {              // ...it was "user:password"
                props.put("user", serverName);
                if (b)
                    props.put("password", portNumber);
				serverName = scanner.readUntil(":/?");
				if (scanner.acceptChar(':')) {
						// ...it was "server:port"
						portNumber = scanner.readUntil("/?");
						b = true;
				} else b = false;
            }
			props.put("serverName", serverName);
			if (b)	// was "server:port"
			    props.put("portNumber", portNumber);
            // Consumes the slash that separates the authority from the database name.
            scanner.acceptChar('/');
        }
        // The database name runs up to '?'. An empty name leaves the value from info or the
        // default in effect.
        databaseName = scanner.readUntil("?");
        if (databaseName.length() > 0) {
            props.put("databaseName", databaseName);
        }
        String key, value;
        if (scanner.acceptChar('?')) {
            do {
                key = scanner.readUntil("&=");
                if (scanner.acceptChar('=')) {
                    value = scanner.readUntil("&");
                } else {
                    value = "";
                }
                // containsKey checks only the entries of props itself, not the info fallback.
                // Query values therefore override info, but never the values from the authority or
                // path. For a repeated key the first one wins: "?a=1&a=2" keeps a=1. A key without
                // '=' gets an empty value.
                if (key.length() > 0 && !props.containsKey(key)) {
                    props.put(key, value);
                }
            } while (scanner.acceptChar('&'));
        }
        return props;
    }

    /**
     * Used by main to print usage and quit.
     */
    private static void printUsageAndExit() {
        // Always exits with status 0, whether usage was requested or an argument was illegal.
        System.out.println("Usage: com.selnerio.jdbc.Driver -options");
        System.out.println();
        System.out.println("where options include:");
        System.out.println("    -version     Display driver version");
        System.out.println("    -sysprop     Display all system properties");
        System.out.println("    -errors      List all JDBC error codes");
        System.out.println("    -ping url    Test the database at the specified url");
        System.exit(0);
    }

    /**
     * Prints some ping statistics to output.
     * @param url  the url of the server to include
     * @param loop how many times the test loop shall run
     */
    static void runPingTest(String url, int loop, PrintStream output) {
        try
        {
            if (instance.acceptsURL(url)) {
                // Passing null info means only the URL and the defaults supply values. The cast
                // reaches setBufferParams, which java.sql.Connection does not have.
                Connection con = (Connection)instance.connect(url, null);
                try {

                java.sql.DatabaseMetaData meta = con.getMetaData();
                output.println("Database connection established.");
                output.println("getDatabaseProductName():    "+meta.getDatabaseProductName());
                output.println("getDatabaseProductVersion(): "+meta.getDatabaseProductVersion());

                long start=0;
                long end;
                long time = 0;
                // min starts at Long.MAX_VALUE so that the first sample always replaces it. Times
                // come from currentTimeMillis, so a fast call may show 0 ms.
                long min = Long.MAX_VALUE;
                long max = 0;
                long sum = 0;

                output.println();
                output.println("Ping tests:");
                for (int i=0; i<loop; i++) {
                    start = System.currentTimeMillis();
                    con.setBufferParams(0, 0);
                    end  = System.currentTimeMillis();
                    time = end-start;

                    // Record the minimum and maximum values:
                    if (time < min) min = time;
                    if (time > max) max = time;

                    // Record for the average:
                    sum += time;
                    output.println(ErrorFactory.padLeft(String.valueOf(i), 3) +
                                   ErrorFactory.padLeft(String.valueOf(time), 6)+" ms");
                }
                output.println("avg"+
                               ErrorFactory.padLeft(String.valueOf(sum/10), 6)+" ms"+
                               "      min"+
                               ErrorFactory.padLeft(String.valueOf(min), 6)+" ms"+
                               "      max"+
                               ErrorFactory.padLeft(String.valueOf(max), 6)+" ms");

                } finally {
                    con.close();
                }
            } else {
                output.println("Unrecognized URL prefix");
            }
        } catch (Exception e) {
            // Any failure, including a failed connect, is printed and not rethrown.
            output.println(e);
        }
    }


    /**
     * Prints driver related information when run as main.
     * This method is supposed to be used from the shell and not within
     * each driver session.
     */
    public static void main(String argv[]) {
        boolean version   = false;
        boolean errors    = false;
        boolean sysprop   = false;
        boolean html      = false;
        String url        = "";
        // Options are handled in order. Between -errors and -errorshtml, the later one decides the
        // output format.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equalsIgnoreCase("-version")) {
                version = true;
            } else if (argv[i].equalsIgnoreCase("-sysprop")) {
                sysprop = true;
            } else if (argv[i].equalsIgnoreCase("-errors")) {
                errors = true;
                html   = false;
            } else if (argv[i].equalsIgnoreCase("-errorshtml")) {
                errors = true;
                html   = true;
            } else if (argv[i].equalsIgnoreCase("-ping")) {
                // -ping consumes the next argument as its URL.
                if (++i < argv.length) {
                    url = argv[i];
                } else {
                    System.out.println("-ping: missing url argument");
                    printUsageAndExit();
                }
            } else {
                System.out.println(argv[i]+": illegal argument");
                printUsageAndExit();
            }
        }
        if (!version &&
            !errors &&
            !sysprop &&
            url.length() == 0) {
            // Nothing to do...
            printUsageAndExit();
        }
        // The actions always run in this fixed order, whatever order the options were given in.
        if (version) {
            ErrorFactory.printVersion(System.out);
        }
        if (sysprop) {
            System.getProperties().list(System.out);
        }
        if (errors) {
            ErrorFactory.printErrorCodes(System.out, html);
        }
        if (url.length() > 0) {
            // No more than 10 loops - this is a short test...
            runPingTest(url, 10, System.out);
        }
    }

}
