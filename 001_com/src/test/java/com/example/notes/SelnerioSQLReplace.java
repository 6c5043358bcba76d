package com.example.notes;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SQL replacement rules of the notes app, for a context without assets: SelnerioSQLReplace
 * of the layer reads them from xmldata of this class in the app's package.
 */
public class SelnerioSQLReplace {
    public byte[] xmldata;

    public SelnerioSQLReplace() throws IOException {
        try (InputStream in = SelnerioSQLReplace.class.getResourceAsStream("sqlreplace.xml")) {
            xmldata = in.readAllBytes();
        }
    }
}
