/*
 * Represents a binary or character large-object column, tracking its declared length and a locator
 * field 12 bytes into the column data. The kind code picks the behaviour: kind 0 allows only the
 * binary accessors, any other kind allows only the character ones, and a mismatched call raises
 * error -22006. Character writes turn a character count into a byte count by multiplying by kind.
 * They pass the stream to ColumnBuffer.writeLob, then store the returned byte count divided by
 * kind in the locator. Reads take the stored count from the locator and ask the buffer for a
 * stream, or build a Blob or Clob from a 12-byte locator copy.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class LobValue extends ColumnBase {
    /**
     * Declared length from the column descriptor; it appears in the type name and sets the width
     * of the locator field.
     */
    protected long length;
    /**
     * Sub-field holding the stored value's length, placed 12 bytes past the column start; its
     * width comes from the declared length.
     */
    protected ColumnType locator;
    /**
     * Kind 0 means binary; for character kinds the value is also the bytes-per-character factor in
     * every length conversion, e.g. kind 3 turns 10 characters into 30 bytes.
     */
    private int kind;

    LobValue(PacketBuffer packet, int index, int descriptorOffset, int dataOffset, boolean nullable, int columnFlags, int kind) {
        super(packet, index, descriptorOffset, dataOffset, nullable, columnFlags);
        // Combined from two descriptor ints, read at offsets +3 and +2, through combineLong.
        this.length = ErrorFactory.combineLong(packet.readInt(descriptorOffset + 3), packet.readInt(descriptorOffset + 2));
        int lengthBytes = ErrorFactory.lengthBytes(this.length);
        this.locator = new ColumnType(dataOffset + 12, lengthBytes, 0);
        this.kind = kind;
        // kind 4 is handled the same way as kind 3
        if (this.kind == 4) {
            // The remap matters because kind is also the multiplier and divisor in the character
            // length conversions, so those must see 3.
            this.kind = 3;
        }

    }

    int getHeaderOffset() {
        // The 12 bytes before the locator, plus the locator width as rounded by paddedSize.
        return 12 + ErrorFactory.paddedSize(ErrorFactory.lengthBytes(this.length));
    }

    void setPosition(int position, int offset) {
        this.position = position;
        this.offset = offset;
        // The locator moves with the column and stays 12 bytes past it, matching the dataOffset +
        // 12 used in the constructor.
        this.locator.setPosition(position + 12, offset + 12);
    }

    int getIntLength() {
        // Clamps lengths above the int range: a declared length of 3,000,000,000 reports
        // 2147483647.
        return this.length > 2147483647L ? Integer.MAX_VALUE : (int)this.length;
    }

    int getJdbcType() {
        return this.kind != 0 ? 2005 : 2004;
    }

    String getTypeName() {
        switch (this.kind) {
            case 0:
                return "BLOB(" + this.length + ")";
            case 1:
                return "CLOB(" + this.length + ")";
            default:
                // Every nonzero kind other than 1, including a kind 4 remapped to 3, is named
                // NCLOB.
                return "NCLOB(" + this.length + ")";
        }
    }

    String getJavaClassName() throws SQLException {
        return this.kind == 0 ? "[B" : "java.lang.String";
    }

    boolean isCharacterType() {
        return this.kind != 0;
    }

    boolean supportsUpdate() {
        return false;
    }

    InputStream getBinaryStream(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        if (this.kind != 0) {
            throw ErrorFactory.error(-22006);
        } else {
            // The locator holds the stored byte length, which is passed on as the length of the
            // returned stream.
            long lobLength = this.locator.readLong(buffer);
            return buffer.getLobStream(statement, this, lobLength);
        }
    }

    void setBinaryStream(StatementInfo statement, ColumnBuffer buffer, InputStream stream, int streamLength) throws SQLException {
        if (this.kind != 0) {
            throw ErrorFactory.error(-22006);
        } else {
            this.writeBinaryStream(statement, buffer, stream, (long)streamLength);
        }
    }

    void writeBinaryStream(StatementInfo statement, ColumnBuffer buffer, InputStream stream, long streamLength) throws SQLException {
        if (this.kind != 0) {
            throw ErrorFactory.error(-22006);
        } else {
            // writeLob receives both the declared length and the caller's stream length; only a
            // non-negative result is recorded in the locator.
            long written = buffer.writeLob(statement, this, this.length, stream, streamLength);
            if (written >= 0L) {
                this.locator.setLong(buffer, written);
            }

        }
    }

    void setBytes(StatementInfo statement, ColumnBuffer buffer, byte[] bytes) throws SQLException {
        if (this.kind != 0) {
            throw ErrorFactory.error(-22006);
        } else {
            // A null array stores SQL NULL rather than an empty value.
            if (bytes != null) {
                long written = buffer.writeLob(statement, this, this.length, new ByteArrayInputStream(bytes), (long)bytes.length);
                if (written >= 0L) {
                    this.locator.setLong(buffer, written);
                }
            } else {
                buffer.setNull(this);
            }

        }
    }

    Blob getBlob(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        if (this.kind != 0) {
            throw ErrorFactory.error(-22006);
        } else {
            long lobLength = this.locator.readLong(buffer);
            // writeLobLocator fills this 12-byte copy; when it returns false, no Blob is created
            // and null is returned.
            byte[] locatorBytes = new byte[12];
            if (buffer.writeLobLocator(this, locatorBytes, 0)) {
                return new Blob(buffer.getConnection(), statement, this.headerOffset, locatorBytes, lobLength);
            } else {
                return null;
            }
        }
    }

    void setBlob(StatementInfo statement, ColumnBuffer buffer, Blob blob) throws SQLException {
        if (this.kind != 0) {
            throw ErrorFactory.error(-22006);
        } else {
            if (blob == null) {
                buffer.setNull(this);
            } else {
                InputStream binaryStream = blob.getBinaryStream();
                try {
                    this.writeBinaryStream(statement, buffer, binaryStream, blob.length());
                } catch (SQLException writeError) {
                    // If the write fails the stream is still closed, and the write error is raised.
                    try {
                        binaryStream.close();
                    } catch (IOException ignored) {
                    }
                    throw writeError;
                }

                // After a successful write the stream is closed. A close failure is raised
                // as error -22077.
                try {
                    binaryStream.close();
                } catch (IOException closeError) {
                    throw ErrorFactory.errorWithMessage(-22077, closeError.getMessage());
                }
            }

        }
    }

    void setCharacterStream(StatementInfo statement, ColumnBuffer buffer, InputStream stream, int streamLength) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            // The int length is widened and then treated as a character count by
            // writeCharacterStream.
            this.writeCharacterStream(statement, buffer, stream, (long)streamLength);
        }
    }

    void writeCharacterStreamInt(StatementInfo statement, ColumnBuffer buffer, InputStream stream, int streamLength) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            // Routes to the halving path in writeAsciiStream, not to writeCharacterStream.
            this.writeAsciiStream(statement, buffer, stream, (long)streamLength);
        }
    }

    void setCharacterReader(StatementInfo statement, ColumnBuffer buffer, Reader reader, int readerLength) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            this.writeReaderChars(statement, buffer, reader, (long)readerLength);
        }
    }

    void writeCharacterStream(StatementInfo statement, ColumnBuffer buffer, InputStream stream, long streamLength) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            ChunkedInputStream chunkedStream = null;
            long byteLength = 0L;
            if (stream != null) {
                chunkedStream = new ChunkedInputStream(stream, 1, this.kind);
                // The length is a character count scaled to bytes: 100 characters with kind 3
                // become 300. A null stream reaches writeLob as null with length 0.
                byteLength = streamLength * (long)this.kind;
            }

            long written = buffer.writeLob(statement, this, this.length, chunkedStream, byteLength);
            if (written >= 0L) {
                // Stored as a character count, so 300 written bytes with kind 3 record 100.
                this.locator.setLong(buffer, written / (long)this.kind);
            }

        }
    }

    void writeAsciiStream(StatementInfo statement, ColumnBuffer buffer, InputStream stream, long streamLength) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            ChunkedInputStream chunkedStream = null;
            long byteLength = 0L;
            if (stream != null) {
                chunkedStream = new ChunkedInputStream(stream, 2, this.kind);
                // The stream length is halved, dropping any remainder, then scaled: 10 with kind 3
                // gives 5*3 = 15, and 11 also gives 15.
                byteLength = streamLength / 2L * (long)this.kind;
            }

            long written = buffer.writeLob(statement, this, this.length, chunkedStream, byteLength);
            if (written >= 0L) {
                this.locator.setLong(buffer, written / (long)this.kind);
            }

        }
    }

    void writeReaderChars(StatementInfo statement, ColumnBuffer buffer, Reader reader, long readerLength) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            ReaderInputStream readerStream = null;
            long byteLength = 0L;
            if (reader != null) {
                readerStream = new ReaderInputStream(reader, this.kind);
                byteLength = readerLength * (long)this.kind;
            }

            long written = buffer.writeLob(statement, this, this.length, readerStream, byteLength);
            if (written >= 0L) {
                this.locator.setLong(buffer, written / (long)this.kind);
            }

        }
    }

    Reader getCharacterStream(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            // The character count times kind gives the byte length the buffer must supply; a null
            // stream yields a null reader.
            long byteLength = this.locator.readLong(buffer) * (long)this.kind;
            InputStream stream = buffer.getLobStream(statement, this, byteLength);
            return (Reader)(stream == null ? null : new InputStreamReader(stream, this.kind));
        }
    }

    InputStream getAsciiStream(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            long byteLength = this.locator.readLong(buffer) * (long)this.kind;
            InputStream stream = buffer.getLobStream(statement, this, byteLength);
            if (stream == null) {
                return null;
            } else {
                // Only kind 3 data is decoded and re-encoded at one byte per character; kind 1
                // bytes are returned unchanged.
                if (this.kind == 3) {
                    InputStreamReader reader = new InputStreamReader(stream, this.kind);
                    stream = new ReaderInputStream(reader, 1);
                }

                return stream;
            }
        }
    }

    InputStream getUnicodeStream(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            long byteLength = this.locator.readLong(buffer) * (long)this.kind;
            InputStream stream = buffer.getLobStream(statement, this, byteLength);
            if (stream == null) {
                return null;
            } else {
                // As for the ASCII stream, only kind 3 is re-encoded, here at width 2; kind 1
                // bytes pass through unchanged.
                if (this.kind == 3) {
                    InputStreamReader reader = new InputStreamReader(stream, this.kind);
                    stream = new ReaderInputStream(reader, 2);
                }

                return stream;
            }
        }
    }

    void setString(StatementInfo statement, ColumnBuffer buffer, String value) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            ReaderInputStream readerStream = null;
            long byteLength = 0L;
            if (value != null) {
                readerStream = new ReaderInputStream(new StringCharReader(value), this.kind);
                // value.length() counts UTF-16 units, so a 4-unit string with kind 3 requests 12
                // bytes.
                byteLength = value.length() * this.kind;
            }

            long written = buffer.writeLob(statement, this, this.length, readerStream, byteLength);
            if (written >= 0L) {
                this.locator.setLong(buffer, written / (long)this.kind);
            }

        }
    }

    Clob getClob(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            long lobLength = this.locator.readLong(buffer);
            byte[] locatorBytes = new byte[12];
            if (buffer.writeLobLocator(this, locatorBytes, 0)) {
                // The Clob receives a byte length (characters times kind) and a flag that is true
                // only for kind 3.
                return new Clob(buffer.getConnection(), statement, this.headerOffset, locatorBytes, lobLength * (long)this.kind, this.kind == 3);
            } else {
                return null;
            }
        }
    }

    void setClob(StatementInfo statement, ColumnBuffer buffer, Clob clob) throws SQLException {
        if (this.kind == 0) {
            throw ErrorFactory.error(-22006);
        } else {
            if (clob == null) {
                buffer.setNull(this);
            } else {
                Reader characterStream = clob.getCharacterStream();
                try {
                    this.writeReaderChars(statement, buffer, characterStream, clob.length());
                } catch (SQLException writeError) {
                    // If the write fails the reader is still closed, and the write error is raised.
                    try {
                        characterStream.close();
                    } catch (IOException ignored) {
                    }
                    throw writeError;
                }

                // The reader is closed only once the write has succeeded here; an IOException from
                // close is turned into error -22077 carrying its message.
                try {
                    characterStream.close();
                } catch (IOException closeError) {
                    throw ErrorFactory.errorWithMessage(-22077, closeError.getMessage());
                }
            }

        }
    }

    Object getObject(StatementInfo statement, ColumnBuffer buffer) throws SQLException {
        // Kind decides the result: any character kind returns getClob's value and kind 0 returns
        // getBlob's, and either may be null.
        return this.kind != 0 ? this.getClob(statement, buffer) : this.getBlob(statement, buffer);
    }
}
