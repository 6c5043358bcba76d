/*
 * Stand-in for the Selnerio SQL server, which cannot be had (stubs/server). It listens on
 * localhost TCP, speaks the wire protocol exactly as the JDBC driver in 001_com writes and reads
 * it (MimBuf, IntMap, Connection, SocketStream, ColumnValueCodec, ResultSetMetaData), and hands
 * the SQL to an in-memory HSQLDB database, which does all SQL work. Session.java answers the
 * requests; Values.java maps HSQLDB's types and values onto the driver's row layout; Lobs.java
 * keeps the large objects behind their locators; Structs.java keeps the structured types;
 * Catalog.java creates the catalog views of the driver's DatabaseMetaData and Info.java answers
 * its server info table.
 *
 * Start: java -cp 'stubs/server/target/classes:stubs/server/target/lib/*' com.selnerio.standin.Server [port]
 * The port defaults to 1360, the driver's default. Databases and users come from the system
 * properties standin.databases (comma separated names, default "db") and standin.users
 * (comma separated user:password pairs, default "dba:dba"); every user may open every
 * database. The program idents that ENTER takes come from standin.programs (comma separated
 * ident:password pairs, default none). Names of databases, users and idents are compared
 * without regard to case, as the driver sends them in upper case; passwords are compared exactly.
 */
package com.selnerio.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Server implements AutoCloseable {

    /** The driver's default port (Driver.defaultProperties). */
    public static final int DEFAULT_PORT = 1360;

    /** Each server in a JVM gets its own HSQLDB databases. */
    private static final AtomicInteger instances = new AtomicInteger();

    private final int requestedPort;
    private final String hsqlPrefix;
    /** Upper-case database name → HSQLDB URL. */
    private final Map<String, String> databases = new LinkedHashMap<>();
    /** Upper-case user name → password. */
    private final Map<String, String> users = new LinkedHashMap<>();
    /** Upper-case program ident → password. */
    private final Map<String, String> programs = new LinkedHashMap<>();
    /** HSQLDB URL → the structured types of that database. */
    private final Map<String, Structs> structs = new ConcurrentHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private ServerSocket listener;
    private Thread acceptor;

    /** A server for the port (0 picks a free one), with databases and users from the system properties. */
    public Server(int port) {
        this.requestedPort = port;
        this.hsqlPrefix = "jdbc:hsqldb:mem:standin" + instances.incrementAndGet() + "_";
        for (String db : System.getProperty("standin.databases", "db").split(",")) {
            if (!db.trim().isEmpty()) {
                String name = db.trim().toUpperCase(Locale.ROOT);
                databases.put(name, hsqlPrefix + name + ";hsqldb.tx=mvcc");
            }
        }
        pairs(System.getProperty("standin.users", "dba:dba"), users);
        pairs(System.getProperty("standin.programs", ""), programs);
    }

    /** Puts the name:password pairs of a comma separated list into names. */
    private static void pairs(String list, Map<String, String> names) {
        for (String pair : list.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                names.put(pair.substring(0, colon).trim().toUpperCase(Locale.ROOT), pair.substring(colon + 1));
            }
        }
    }

    /** Opens the databases, starts listening on localhost and returns the bound port. */
    public synchronized int start() throws IOException {
        for (String url : databases.values()) {
            try (Connection c = DriverManager.getConnection(url, "SA", "")) {
                c.isValid(1);
                Debugger.setup(c); // the catalog views the PSM debugger reads
                Catalog.setup(c); // the catalog views the driver's DatabaseMetaData reads
            } catch (SQLException e) {
                throw new IOException("cannot open " + url + ": " + e.getMessage(), e);
            }
        }
        listener = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "standin-accept-" + listener.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Session session = new Session(this, socket, sessionIds.incrementAndGet());
                synchronized (this) {
                    sessions.add(session);
                }
                session.start();
            } catch (IOException e) {
                // the listener was closed
            }
        }
    }

    /** HSQLDB URL of a database, or null if the server has no such database. */
    String databaseUrl(String name) {
        return databases.get(name.trim().toUpperCase(Locale.ROOT));
    }

    /** The structured types of a database. */
    Structs structs(String url) {
        return structs.computeIfAbsent(url, Structs::new);
    }

    /** The password of a user, or null if the server has no such user. */
    String password(String user) {
        return users.get(user.trim().toUpperCase(Locale.ROOT));
    }

    /** The password of a program ident (ENTER), or null if the server has no such ident. */
    String programPassword(String ident) {
        return programs.get(ident.trim().toUpperCase(Locale.ROOT));
    }

    synchronized void ended(Session session) {
        sessions.remove(session);
    }

    /** Stops listening, ends every session and drops the in-memory databases. */
    @Override
    public void close() {
        List<Session> open;
        synchronized (this) {
            try {
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
            open = new ArrayList<>(sessions);
        }
        for (Session s : open) {
            s.close();
        }
        for (String url : databases.values()) {
            try (Connection c = DriverManager.getConnection(url, "SA", "")) {
                c.createStatement().execute("SHUTDOWN");
            } catch (SQLException e) {
                // already gone
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Server server = new Server(port);
        int bound = server.start();
        System.out.println("Selnerio stand-in server (HSQLDB) listening on localhost:" + bound
                + ", databases " + server.databases.keySet() + ", users " + server.users.keySet());
        Thread.currentThread().join();
    }
}
