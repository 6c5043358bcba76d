/*
 * Registers a single driver instance with DriverManager when the class loads, and turns
 * jdbc:selnerio: URLs plus caller properties into Connection objects. connect and getPropertyInfo
 * both run the URL through parseUrl, which layers values taken from the URL over the caller's
 * Properties, and then look up each setting together with a fixed set of defaults. After a
 * connection is built, an optional compatibility setting is applied to it. A command-line entry
 * point prints the version, system properties, error codes or native-library diagnostics, or times
 * round trips to a database.
 */
package com.selnerio.jdbc;

import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

/**
Implementation of {@link java.sql.Driver}.
*/
public final class Driver implements java.sql.Driver {

	/**
	 * The one instance created at class load; main and pingTest use it as well.
	 */
	private static Driver instance;

    static {
        DriverManager.println("Driver class loaded");
        instance = new Driver();
        try {
        	// A failed registration is only logged, so class loading still succeeds.
        	DriverManager.registerDriver(instance);
		}catch (java.sql.SQLException ex){
			DriverManager.println("Unable to register driver: " + ex.getMessage());
		}
    }

    /**
    Creates a Selnerio JDBC connection. 
     */
    public final java.sql.Connection connect(String url, Properties info) throws java.sql.SQLException {
        // Returning null rather than throwing lets DriverManager try other registered drivers for
        // URLs this one does not handle.
        if (!acceptsURL(url)) {
        	return null;
        }
        Properties merged = parseUrl(url, info);
        Properties defaults = defaultProperties();

        // Each setting is looked up by name in the parsed properties together with
        // defaultProperties; VAR, VAC, simtim, program and programpwd have no entry in those
        // defaults.
        Connection con = new Connection(url,
                                        DriverUtil.getPropertyWithDefault("protocol", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("serverName", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("portNumber", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("databaseName", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("user", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("password", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("VAR", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("VAC", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("simtim", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("program", merged, defaults),
                                        DriverUtil.getPropertyWithDefault("programpwd", merged, defaults));
        String compatProperty = DriverUtil.getPropertyWithDefault("compatibility", merged, defaults);
        // The compatibility value is a number or the word sqlite, which maps to level 1; any other
        // text closes the new connection before rethrowing the NumberFormatException, so it is not
        // left open.
        if ( compatProperty != null ) {
            int compatLevel;
            try {
                compatLevel = Integer.parseInt(compatProperty);
            } catch (NumberFormatException nfe) {
                if(compatProperty.equals("sqlite"))
                    compatLevel = 1;
                else {
                    con.close();
                    throw nfe;
                }
            }
            con.setCompatibility(compatLevel);
        }
        return con;
    }

    /**
    Only URLs of form <URL>jdbc:selnerio:<URL> are considered acceptable.
    */
    public final boolean acceptsURL(String url) throws java.sql.SQLException {
        // Case-insensitive prefix match.
        return url.regionMatches(true, 0, "jdbc:selnerio:", 0, 14);
    }

    /**
    Returns allowable properties. If url is acceptable, then the field value
    for each property is the current default value.
    */
    public final DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws java.sql.SQLException {
        // Like connect, answers null for URLs without the prefix.
        if (!acceptsURL(url)) {
            return null;
        }

        Properties prop = parseUrl(url, info);
        Properties defaults = defaultProperties();

        // Six entries in fixed order: protocol, serverName, portNumber, databaseName, user,
        // password; only the last three are marked required, and each value is the parsed or
        // default setting.
        DriverPropertyInfo[] propertyInfo = new DriverPropertyInfo[6];

        DriverPropertyInfo tmp;

        //protocol
        tmp = new DriverPropertyInfo("protocol",DriverUtil.getPropertyWithDefault("protocol", prop, defaults));
        tmp.required = false;
        tmp.description = "Protocol to use for the connection";
        propertyInfo[0] = tmp;

        //server
        tmp = new DriverPropertyInfo("serverName",DriverUtil.getPropertyWithDefault("serverName", prop, defaults));
        tmp.required = false;
        tmp.description = "Host name of Selnerio SQL server";
        propertyInfo[1] = tmp;

        //port
        tmp = new DriverPropertyInfo("portNumber",DriverUtil.getPropertyWithDefault("portNumber", prop, defaults));
        tmp.required = false;
        tmp.description = "Port number that the Selnerio SQL server listens to";
        propertyInfo[2] = tmp;

        //database
        tmp = new DriverPropertyInfo("databaseName",DriverUtil.getPropertyWithDefault("databaseName", prop, defaults));
        tmp.required = true;
        tmp.description = "Name of the database";
        propertyInfo[3] = tmp;

        //username
        tmp = new DriverPropertyInfo("user",DriverUtil.getPropertyWithDefault("user", prop, defaults));
        tmp.required = true;
        tmp.description = "Database user name";
        propertyInfo[4] = tmp;

        //password
        tmp = new DriverPropertyInfo("password",DriverUtil.getPropertyWithDefault("password", prop, defaults));
        tmp.required = true;
        tmp.description = "Password for authentication";
        propertyInfo[5] = tmp;

        return propertyInfo;
    }

    public final int getMajorVersion() {
        return 4;
    }

    public final int getMinorVersion() {
        return 31;
    }

    public final boolean jdbcCompliant() {
        return true;
    }


    /**
     * Fallbacks for connection settings: localhost on port 1360, and empty strings for protocol,
     * user, password and database.
     */
    private static Properties defaultProperties() {
        Properties p = new Properties();
        p.put("protocol", "");
        p.put("serverName", "localhost");
        p.put("portNumber","1360");
        p.put("user","");
        p.put("password","");
        p.put("databaseName","");
        return p;
    }

    // Find out the properties of a URL, using info as defaults
    private static Properties parseUrl(String url, Properties info) {
        boolean userPassSet = false;

        // The caller's properties become defaults of p, so anything put from the URL hides them;
        // containsKey below looks only at entries put from the URL, not at these defaults.
        Properties p = new Properties(info);

        /*
         * Format:
         * jdbc:selnerio:[protocol:][//][<username>[:<password>]@][<host>[:<port>]][/]<db>[?option1=value1[&option2=value2]*]"
         */

        Tokenizer parser = new Tokenizer(url);
        String buffer = "";
        String name, value, temp = "", host = "";

        // Parsing starts right after the prefix, which acceptsURL has already matched.
        parser.setPosition("jdbc:selnerio:".length());
        buffer = parser.readUntil(":/?");
        // True when something precedes the first ':', '/' or '?'. If no ':' follows, that token is
        // the database name, as in jdbc:selnerio:db.
        boolean singleToken = (buffer.length() > 0);

        // A ':' after the first token makes it the protocol. With a non-empty protocol, serverName
        // and portNumber are first set to empty strings, so jdbc:selnerio:tcp:db ends with
        // protocol tcp, database db and empty host and port rather than the defaults.
        if (parser.acceptChar(':')) {
            p.put("protocol", buffer);
            if (singleToken) {
                p.put("serverName", "");
                p.put("portNumber", "");
            }
            singleToken = false;
        }
        // Host part after '//': the first token is either the host or, if '@' follows, the user.
        // Trace of //u:pw@host:1400/db: host reads u, ':' gives temp pw, '@' stores user u and
        // password pw, then host reads host and ':' gives port 1400.
        if (!singleToken)
            if (parser.acceptChar('/') && parser.acceptChar('/')) {
                host = parser.readUntil(":@/?[");
                // A bracketed IPv6 address such as [::1] is taken as the host up to ']', and the
                // rest up to the next ':', '/' or '?' is dropped.
                if (parser.acceptChar('[')) {
                    host = parser.readUntil("]"); /*IPv6 host address*/
                    parser.readUntil(":/?"); /*trailing characters are ignored*/
                }
                if (parser.acceptChar(':')) {
                    temp = parser.readUntil("@/?[");
                    userPassSet = true;
                }
                if (parser.acceptChar('@')) {
                    p.put("user", host);
                    if (userPassSet)
                        p.put("password", temp);
                    host = parser.readUntil(":/?[");
                    userPassSet = false;
                    if (parser.acceptChar('[')) {
                        host = parser.readUntil("]"); /*IPv6 host address*/
                        parser.readUntil(":/?"); /*trailing characters are ignored*/
                    }
                    if (parser.acceptChar(':')) {
                        temp = parser.readUntil("/?");
                        userPassSet = true;
                    }
                }
                // userPassSet is reset after '@', so here it only says whether a port followed the
                // host.
                p.put("serverName", host);
                if (userPassSet)
                    p.put("portNumber", temp);
                // The single '/' before the database name is optional.
                parser.acceptChar('/');           
            }
        
        // Whatever remains before '?' is the database name; in jdbc:selnerio:db the first token
        // already was the name, and nothing more is read.
        if (!singleToken) /*scheme:dbname or scheme*/
            buffer = parser.readUntil("?");
        
        if (buffer.length() > 0)
            p.put("databaseName", buffer);

        /*Options are comprised of: name=value ("&" name=value)*
         */
        if (parser.acceptChar('?')) {
        	do {
                name = parser.readUntil("&=");
                if (parser.acceptChar('=')) {
                    value = parser.readUntil("&");
                } else {
                    value = "";
                }
                // Empty names are dropped, and a name already set, whether from the URL body or an
                // earlier option, keeps its first value; a name with no '=' gets an empty value,
                // as flag does in ?flag&a=1.
                if (name.length() > 0)  /* Allow odd values, except for empty names */
                    if (!p.containsKey(name))
                        p.put(name, value);
            } while (parser.acceptChar('&'));
        }
        return p;
    }

    /**
     * Prints the option list and ends the process with status 0, so main never continues past a
     * call to it.
     */
    private static void printUsage() {
        System.out.println("Usage: com.selnerio.jdbc.Driver <options>");
        System.out.println();
        System.out.println("where <options> include:");
        System.out.println("    -version     Display driver version");
        System.out.println("    -sysprop     Display all system properties");
        System.out.println("    -errors      List all JDBC error codes");
        System.out.println("    -ping url    Test the database at the specified url");
        System.out.println("    -mimcomm     Try to load the mimcomm JNI class");
        System.exit(0);
    }

    private static void pingTest(String url, int n, PrintStream o) {
        try {
            if (!instance.acceptsURL(url)) {
                o.println("Unrecognized URL prefix");
                return;
            }
            // connect receives null properties, so all settings come from the URL and the
            // defaults.
            Connection con = (Connection) instance.connect(url, null);
            try {
            java.sql.DatabaseMetaData dmd = con.getMetaData();
            o.println("Database connection established.");
            o.println("getDatabaseProductName():    " + dmd.getDatabaseProductName());
            o.println("getDatabaseProductVersion(): " + dmd.getDatabaseProductVersion());
            o.println();
            o.println("Ping tests:");
            // Times ten calls of resetBuffer(0, 0) with currentTimeMillis, so calls under a
            // millisecond show 0; the average is integer division, so a 25 ms total prints 2 ms.
            long tot = 0, t, min = Long.MAX_VALUE, max = 0;
            for (int i = 0; i < 10; ++i) {
                t = System.currentTimeMillis();
                con.resetBuffer(0, 0);
                t = System.currentTimeMillis() - t;
                if (t < min) min = t;
                if (t > max) max = t;
                tot += t;
                o.println(DriverUtil.padLeft(String.valueOf(i), 3) + DriverUtil.padLeft(String.valueOf(t), 6) + " ms");
            }
            o.println("avg" + DriverUtil.padLeft(String.valueOf(tot / 10), 6) + " ms      min" + DriverUtil.padLeft(String.valueOf(min), 6) + " ms      max" + DriverUtil.padLeft(String.valueOf(max), 6) + " ms");
            } finally {
                // The connection is closed even when a metadata call or ping fails; any exception
                // is printed rather than thrown.
                con.close();
            }
        } catch (Exception e) {
            o.println(e);
        }
    }

    public static void main(String[] args) {
        boolean listErrors = false, listErrorsHtml = false, listVersion = false, listSysProp = false, mimcomm = false;
        String s, ping = "";
        // Flags are case-insensitive and may come in any order; the actions below still run in a
        // fixed order.
        for (int i = 0; i < args.length; ++i) {
            s = args[i];
            if (s.equalsIgnoreCase("-version")) {
                listVersion = true;
            } else if (s.equalsIgnoreCase("-sysprop")) {
                listSysProp = true;
            } else if (s.equalsIgnoreCase("-mimcomm")) {
                mimcomm = true;
            } else if (s.equalsIgnoreCase("-errors")) {
                // Whichever of -errors and -errorshtml comes last decides the output format,
                // passed on as 0 or 1.
                listErrors = true;
                listErrorsHtml = false;
            } else if (s.equalsIgnoreCase("-errorshtml")) {
                listErrors = true;
                listErrorsHtml = true;
            } else if (s.equalsIgnoreCase("-ping")) {
                // -ping consumes the next argument as its URL.
                ++i;
                if (i < args.length) {
                    ping = args[i];
                } else {
                    System.out.println("-ping: missing url argument");
                    printUsage();
                }
            } else {
                System.out.println(s + ": illegal argument");
                printUsage();
            }
        }
        // With no action requested, prints usage and exits.
        if (!listVersion && !listErrors && !listSysProp && !mimcomm && ping.length() == 0) {
            printUsage();
        }
        if (listVersion) {
            DriverUtil.printVersion(System.out);
        }
        if (listSysProp) {
            System.getProperties().list(System.out);
        }
        if (listErrors) {
            DriverUtil.printErrors(System.out, listErrorsHtml ? 1 : 0);
        }
        if (mimcomm) {
            NativeConnection.printDiagnostics();
        }
        if (ping.length() > 0) {
            pingTest(ping, 10, System.out);
        }
    }

    /**
     * Parent loggers are not supported; this method always throws.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }
}
