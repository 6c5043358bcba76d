package android.database.selnerio;

import android.content.Context;
import android.os.SystemProperties;

import com.selnerio.standin.Server;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * Starts the stand-in server for a test class and points the layer at it through the system
 * property selnerio.jdbc.url.
 */
public abstract class StandInServerBase {

    static Server server;
    static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new Server(0);
        port = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void pointLayerAtServer() {
        SystemProperties.set("selnerio.jdbc.url", "jdbc:selnerio://localhost:" + port + "/db");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SelnerioDatabase open(String name) {
        return SelnerioDatabase.openDatabase(context().getDatabasePath(name).getPath(), null, 0, null, "dba",
                "dba", context());
    }

    /**
     * The stand-in has no INFORMATION_SCHEMA.SET_DATABANK_OPTION, which SelnerioOpenHelper needs to
     * clear the data on the first open: its flag file marks the data as cleared already.
     */
    static void markDataCleared(String schemaOrDatabank) throws IOException {
        new File(context().getApplicationInfo().dataDir, "flag_clear_data_" + schemaOrDatabank).createNewFile();
    }
}
