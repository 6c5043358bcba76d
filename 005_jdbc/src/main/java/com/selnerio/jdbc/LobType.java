/*
 * Describes a large-object column whose kind selects binary or character handling, and moves its
 * values between JDBC calls and a row through ColumnValueRow. Each value in the row holds a
 * 12-byte handle followed by a numeric field, described by locator, that stores the object's
 * current size. Binary accessors accept only kind 0 and character accessors reject it. For
 * character kinds, the kind value also serves as the multiplier between character counts and byte
 * counts. Writes stream data through writeLobStream and store the returned size in the numeric
 * field; reads use that size to open a stream or build a Blob or Clob.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

class LobType extends ColumnDescriptor {
    /**
     * Declared size from the column metadata; it appears in the type name and is passed to every
     * writeLobStream call, while each row's actual size lives in the locator field.
     */
    protected long length;
    /**
     * Numeric field 12 bytes into the value that holds the row's size; getLong reads it and each
     * successful write updates it.
     */
    protected ParameterDescriptor locator;
    /**
     * Besides selecting the type, a nonzero kind is multiplied into character counts to get byte
     * counts; the constructor folds 4 into 3.
     */
    private int kind;                // 0 = BLOB, 1 = CLOB, otherwise NCLOB

    LobType(RowBuffer buf, int index, int size, int nullOffset,
            boolean nullable, int displaySize, int lobKind) {
        super(buf, index, size, nullOffset, nullable, displaySize);
        // The 64-bit size is built with entry size+3 as the high word and size+2 as the low word,
        // the reverse of the order readLong uses.
        length =
            ErrorFactory.combineInts(buf.readInt(size + 3),
                                       buf.readInt(size + 2));
        int c = ErrorFactory.decimalDigitCount(length);
        // The size field starts 12 bytes past the null offset, with scale 0 and a precision equal
        // to decimalDigitCount of the declared size.
        locator = new ParameterDescriptor(12 + nullOffset, c, 0);
        kind = lobKind;
        // Storing 4 as 3 means later tests against 3 and multiplications by kind treat both alike.
        if (kind == 4) kind = 3;
    }

    int getDataLength() {
        // The value's width is the 12-byte handle plus the size field, whose width halfPlusTwo
        // derives from the same digit count used for locator.
        return 12 +
               ErrorFactory.halfPlusTwo(ErrorFactory.decimalDigitCount(length));
    }

    void setOffsets(int dataOffset, int dataOutOffset) {
        this.dataOffset = dataOffset;
        this.dataOutOffset = dataOutOffset;
        // the locator lies 12 bytes after the data
        locator.setOffsets(dataOffset + 12, dataOutOffset + 12);
    }

    int getDisplaySize() {
        if (length > 2147483647)          // too long for int -> treat as Integer.MAX_VALUE
            return Integer.MAX_VALUE;
        else 
            return (int) length;
    }

    int getSqlType() {
        // Every character kind, NCLOB included, reports CLOB, although getTypeName tells all three
        // apart.
        if (kind != 0)
            return java.sql.Types.CLOB;
        else
            return java.sql.Types.BLOB;
    }

    String getTypeName() {
        switch (kind) {
        case 0: return "BLOB(" + length + ")";
        case 1: return "CLOB(" + length + ")";
        default: return "NCLOB(" + length + ")";
        }
    }

    String getJavaClassName() throws SQLException {
        if (kind == 0)
            return "[B";
        else
            return "java.lang.String";
    }

    boolean isCaseSensitive() {
        return (kind != 0);
    }

    boolean isSigned() {
        return false;            
    }

    // fetching data
    InputStream getCharacterStream(StatementHandle c, ColumnValueRow crow) throws SQLException {
        if (kind != 0)
            throw ErrorFactory.createException(-22006);
        // Requires kind 0 and opens the object for reading, passing the size stored in the row.
        return crow.openLobStream(c, this, locator.getLong(crow));
    }

    void setBinaryStream(StatementHandle c, ColumnValueRow crow,
                         InputStream value, int length) throws SQLException {
        if (kind != 0)
            throw ErrorFactory.createException(-22006);
        writeBinaryStream(c, crow, value, length);
    }

    void writeBinaryStream(StatementHandle c, ColumnValueRow crow,
                           InputStream value, long length) throws SQLException {
        if (kind != 0)
            throw ErrorFactory.createException(-22006);
        // writeLobStream gets both the declared size and the caller's length; a negative result
        // leaves the stored size untouched.
        long lobLength =
            crow.writeLobStream(c, this, this.length, value,
                                 length);
        if (lobLength >= 0)            // it has been unwound
            locator.setLong(crow, lobLength);
    }

    void setBytes(StatementHandle c, ColumnValueRow crow, byte[] value) throws SQLException {
        if (kind != 0)
            throw ErrorFactory.createException(-22006);
        // A null array marks the column null, whereas setString with null still calls
        // writeLobStream with no stream and length 0.
        if (value != null) {
            long lobLength =
                crow.writeLobStream(c, this, this.length,
                                     new ByteArrayInputStream(value),
                                     value.length);
            if (lobLength >= 0)            // it has been unwound
                locator.setLong(crow, lobLength);
        } else
            crow.setNull(this);
    }

    java.sql.Blob getBlob(StatementHandle c, ColumnValueRow crow) throws SQLException {
        if (kind != 0)
            throw ErrorFactory.createException(-22006);
        // The size is read before the 12-byte handle is copied out, and the local array hides the
        // field of the same name; when readLobLocator returns false, null is returned.
        long size = locator.getLong(crow);
        byte[] locator = new byte[12];
        if (crow.readLobLocator(this, locator, 0))
            return new
                Blob(crow.getConnection(), c, columnOptions, locator,
                      size);
        else
            return null;
    }

    void setBlob(StatementHandle c, ColumnValueRow crow, java.sql.Blob blob)
        throws SQLException {
        if (kind != 0)
            throw ErrorFactory.createException(-22006);
        if (blob == null) {
            crow.setNull(this);
            return;
        }
        InputStream in = blob.getBinaryStream();

        try {
            // The close in finally runs whether the write succeeds or not; an IOException from it
            // becomes error -22077 with its message and replaces any exception already leaving the
            // write.
            writeBinaryStream(c, crow, in, blob.length());
        } finally {
            try {
                in.close();                /* Close the stream and free the */
            } catch (IOException e) {      /* resources associated with it  */
                throw 
                    ErrorFactory.createExceptionWithArg(-22077, e.getMessage());
            }
        }
    }

    void setBinaryStreamN(StatementHandle c, ColumnValueRow crow,
                          InputStream value, int length) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        // Although it takes a byte stream, this goes through the character path, so length is
        // scaled by kind.
        writeCharStream(c, crow, value, length);
    }

    void setAsciiStream(StatementHandle c, ColumnValueRow crow,
                        InputStream value, int length) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        writeAsciiStream(c, crow, value, length);
    }

    void setCharacterStream(StatementHandle c, ColumnValueRow crow,
                            Reader value, int length) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        writeCharacterStream(c, crow, value, length);
    }

    void writeCharStream(StatementHandle c, ColumnValueRow crow,
                         InputStream input, long length) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        IntByteInputStream in = null;      /* convert from cs stream */
        long byteLength = 0;        /* if not null... */
        if (input != null) {
            in = new IntByteInputStream(input, 1, kind);
            byteLength = length*kind;
        }
        long lobLength =
            crow.writeLobStream(c, this, this.length, in,
                                 byteLength);
        if (lobLength >= 0)             // it has been unwound
            locator.setLong(crow, lobLength / kind);
    }

    void writeAsciiStream(StatementHandle c, ColumnValueRow crow,
                          InputStream input, long length) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        IntByteInputStream in = null;      /* convert from ascii stream */
        long byteLength = 0;        /* if not null... */
        if (input != null) {
            in = new IntByteInputStream(input, 2, kind);
            // The ascii path uses mode 2 and halves the length with integer division before
            // scaling: a length of 7 at kind 2 gives (7/2)*2 = 6 bytes.
            byteLength = (length/2)*kind;
        }
        long lobLength = crow.writeLobStream(c, this, this.length,
                                          in, byteLength);
        if (lobLength >= 0)             // it has been unwound
            locator.setLong(crow, lobLength / kind);
    }

    void writeCharacterStream(StatementHandle c, ColumnValueRow crow,
                              Reader reader, long length) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        ReaderInputStream in = null;      /* convert from Reader */
        long byteLength = 0;        /* if not null... */
        if (reader != null) {
            in = new ReaderInputStream(reader, kind);
            byteLength = length * kind;
        }
        long lobLength = crow.writeLobStream(c, this, this.length, in,
                                          byteLength);
        if (lobLength >= 0)             // it has been unwound
            locator.setLong(crow, lobLength / kind);
    }

    Reader getCharacterStreamN(StatementHandle c, ColumnValueRow crow) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);

        // The stored size is in characters, so it is scaled by kind into a byte count; a null
        // stream is passed on as null.
        InputStream stream = crow.openLobStream(c, this, locator.getLong(crow)*kind);
        if (stream == null)
            return null;
        else
            return new InputStreamReader(stream, kind);
    }

    InputStream getBinaryStream(StatementHandle c, ColumnValueRow crow) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);

        InputStream stream = crow.openLobStream(c, this, locator.getLong(crow)*kind);
        if (stream == null)
            return null;
        else {
            // Only kind 3 data is decoded and re-encoded, with mode 1 here and mode 2 in
            // getAsciiStream; kinds 1 and 2 return the raw stream.
            if (kind == 3) {
                // re-encode the characters
                InputStreamReader reader = new InputStreamReader(stream, kind);
                stream = new ReaderInputStream(reader, 1);
            }
            return stream;
        }
    }

    InputStream getAsciiStream(StatementHandle c, ColumnValueRow crow) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);

        InputStream stream = crow.openLobStream(c, this, locator.getLong(crow)*kind);
        if (stream == null)
            return null;
        else {
            if (kind == 3) {
                // re-encode the characters
                InputStreamReader reader = new InputStreamReader(stream, kind);
                stream = new ReaderInputStream(reader, 2);
            }
            return stream;
        }
    }

    // setters
    void setString(StatementHandle c, ColumnValueRow crow, String value) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        ReaderInputStream in = null;
        long length = 0;
        if (value != null) {
            in = new ReaderInputStream(new StringReader(value), kind);
            // The byte length is the string's char count times kind, so "abc" at kind 3 gives 9.
            length = value.length()*kind;
        }
        long lobLength = crow.writeLobStream(c, this, this.length, in, length);

        if (lobLength >= 0)             // it has been unwound
            locator.setLong(crow, lobLength / kind);
    }

    java.sql.Clob getClob(StatementHandle c, ColumnValueRow crow) throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        long size = locator.getLong(crow);
        byte[] locator = new byte[12];
        // As in getBlob, but the Clob receives the size converted to bytes and a flag that is true
        // only for kind 3.
        if (crow.readLobLocator(this, locator, 0))
            return new Clob(crow.getConnection(), c, columnOptions, locator, size*kind, kind==3);
        else
            return null;
    }

    void setClob(StatementHandle c, ColumnValueRow crow, java.sql.Clob value)
        throws SQLException {
        if (kind == 0)
            throw ErrorFactory.createException(-22006);
        if (value == null) {
            crow.setNull(this);
            return;
        }
        Reader in = value.getCharacterStream();
        try {
            // The Clob's length is used as the character count, and the same close-in-finally rule
            // as in setBlob applies.
            writeCharacterStream(c, crow, in, value.length());
        } finally {
            try {
                in.close();                /* Close the stream and free the */
            } catch (IOException e) {      /* resources associated with it  */
                throw
                    ErrorFactory.createExceptionWithArg(-22077, e.getMessage());
            }
        }
    }

    Object getObject(StatementHandle c, ColumnValueRow crow) throws SQLException {
        // Any nonzero kind returns a Clob, so NCLOB columns also yield java.sql.Clob.
        if (kind != 0)
            return getClob(c, crow);
        else
            return getBlob(c, crow);
    }

}
