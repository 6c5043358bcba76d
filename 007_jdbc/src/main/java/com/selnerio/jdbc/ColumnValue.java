package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.Arrays;

class ColumnValue extends IntMap {

  // 3-byte blank characters used to pad fixed-length string columns
  private static final byte[] blankPadTemplate = {
      0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32,
      0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32,
      0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32,
      0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32};

  static {
    // table of powers of ten, not referenced
    double[] powersOfTen = {1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0, 1E06, 1E07, 1E08, 1E09, 1E10, 1E11, 1E12, 1E13,
        1E14, 1E15, 1E16, 1E17, 1E18, 1E19, 1E20, 1E21, 1E22, 1E23, 1E24, 1E25, 1E26, 1E27, 1E28, 1E29, 1E30,
        1E31, 1E32, 1E33, 1E34, 1E35, 1E36, 1E37, 1E38, 1E39, 1E40, 1E41, 1E42, 1E43, 1E44, 1E45};
  }

  // separators between the fields of each interval type, indexed by type - 12
  private static final char[][] intervalSeparators = {
      {
          '-', '-'
      }, 
      {
          ':', ':', '.'
      }, 
      {
          '-', '-', ' ', ':', ':', '.'
      }, 
      new char[0], 
      new char[0], 
      new char[0], 
      new char[0], 
      new char[0], 
      {
        '.'
      }, 
      {
        '-'
      }, 
      {
        ' '
      }, 
      {
          ' ', ':'
      }, 
      {
          ' ', ':', ':', '.'
      }, 
      {
        ':'
      }, 
      {
          ':', ':', '.'
      }, 
      {
          ':', '.'
      }};

  private boolean nullable;

  private IndexRange cursor;

  ColumnValue(MimBuf buffer, int offset) {
    super(buffer, offset);
  }

  ColumnValue(Connection connection, int type, int size, boolean flag) {
    super(connection, 1, size);
    nullable = true;
  }

  ColumnValue(MimBuf container) {
    super(container);
  }

  protected final void setBuffer(MimBuf container) {
    super.setBuffer(container);
  }

  final void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  protected final void initAt(int position, boolean nullable) {
    super.resetTo(position);
    this.nullable = false;
  }

  protected final void copyFrom(ColumnValue source) {
    super.assign((IntMap) source);
    nullable = source.nullable;
  }

  final void setNull(ColumnBase col) {
    int pos = base + col.offsetIn(this);
    int len = col.getDataLength();
    col.setLength(this, len);
    Arrays.fill(getBytes(), pos, pos + len, (byte) -1);
  }

  final String getStringValue(ColumnBase columnBase, int offset, int length, int byteSize) {
    char[] buffer = connection.bufferPool.allocChars(length << 1);
    try {
      int dataSize;
      if ((dataSize = readChars(buffer, columnBase, offset, length, byteSize)) == -1) {
        return null;
      } else {
        String string;
        return string = new String(buffer, 0, dataSize);
      }
    } finally { 
      connection.bufferPool.releaseChars(buffer);
    }
  }

  final int readChars(char buffer[], ColumnBase columnBase, int offset, int length, int byteSize) {
    if (checkNull(columnBase, offset)) {
      return -1;
    }

    int dataSize;
    if (byteSize == 1) {
      SqlErrors.decodeSingleByte(buffer, 0, getBytes(), base + offset + 1, length);
      dataSize = length;
    } else {
      long chars_copied;
      dataSize = (int) (chars_copied = SqlErrors.decodeMultiByte(buffer, 0, buffer.length, 
                                             getBytes(), base + offset + 1, 
                                             base + offset + 1 + length * byteSize));
    }

    return dataSize;
  }

  final InputStream getBinaryStream(SessionContext sessionContext, ColumnBase columnBase, int length, int mode) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    } else {
      return new ColumnInputStream(sessionContext, this, base + columnBase.offsetIn(this) + 1, length, mode, false);
    }
  }

  private void padSpaces(int offset, int fromLen, int toLen) {
    for (int i = fromLen; i < toLen; i++) {
      getBytes()[offset++] = 32;
    }
  }

  private void padZeros(int offset, int fromLen, int toLen) {
    for (int i = fromLen; i < toLen; i++) {
      getBytes()[offset++] = 0;
    }
  }

  final int setBytesFromStream(ColumnBase columnBase, int maxLen, InputStream inputStream, int dataLength) throws SQLException {
    if (inputStream == null) {
      setNull(columnBase);
      return -1;
    } else if (dataLength > maxLen) {
      throw new DataTruncation(columnBase.ordinal, true, false, dataLength, maxLen);
    }

    int pos;
    columnBase.setLength(this, dataLength + 1);
    pos = base + columnBase.offsetIn(this);
    getBytes()[pos++] = flagByte();

    int actualLength = 0;
    try {
      int n;
      while (actualLength < dataLength
             && (n = inputStream.read(getBytes(), pos + actualLength, dataLength - actualLength)) != -1) {
        actualLength += n;
      }
    } catch (UnsupportedEncodingIOException uio) {
      throw SqlErrors.error(-22052);
    } catch (IOException ioe) {
      throw SqlErrors.error(-22046);
    }

    if (actualLength == dataLength && actualLength != -1) {
      int end = pos + actualLength;
      if (columnBase instanceof CharacterColumn) {
        padSpaces(end, dataLength, maxLen);
      } else if (columnBase instanceof BinaryColumn) {
        padZeros(end, dataLength, maxLen);
      }
      return actualLength;
    } else {
      throw SqlErrors.errorWithLengths(-22089, String.valueOf(actualLength == -1 ? 0
                                                             : actualLength),
                                                   String.valueOf(dataLength));
    }
  }

  final int setStreamUnbounded(ColumnBase columnBase, int maxLen, InputStream inputStream) throws SQLException {
    if (inputStream == null) {
      setNull(columnBase);
      return -1;
    }

    int bytesTransferred = 0;
    int pos = base + columnBase.offsetIn(this);
    getBytes()[pos++] = flagByte();
    int oneChunkTransferred = 0;
    try {
      while (bytesTransferred < maxLen) {
        if ((oneChunkTransferred = inputStream.read(getBytes(), 
                                                    pos + bytesTransferred, 
                                                    maxLen - bytesTransferred)) == -1) {
          break;
        }
        bytesTransferred += oneChunkTransferred;
      }
      if (oneChunkTransferred != -1 && inputStream.read() == -1) {
        oneChunkTransferred = -1;
      }
    } catch (UnsupportedEncodingIOException uio) {
      throw SqlErrors.error(-22052);
    } catch (IOException ioe) {
      throw SqlErrors.error(-22046);
    }

    if (oneChunkTransferred != -1) {
      throw new DataTruncation(columnBase.ordinal, true, false, maxLen, -1);
    }

    if (columnBase instanceof CharacterColumn) {
      padSpaces(pos + bytesTransferred, bytesTransferred, maxLen);
    } else if (columnBase instanceof BinaryColumn) {
      padZeros(pos + bytesTransferred, bytesTransferred, maxLen);
    }

    return bytesTransferred;
  }

  final LobStream getLobStream(SessionContext sessionContext, ColumnBase columnBase, 
                                long l1, boolean canScrollForwardOnly) throws SQLException {
    byte[] readuHandleBuffer = new byte[12];
    if (getRawBytesInto(columnBase, readuHandleBuffer, 0)) {
      LobStream lobStream;
      return lobStream = 
          new LobStream(connection, sessionContext, sessionContext.getStatementId(), 
                        columnBase.ordinal, readuHandleBuffer, l1, canScrollForwardOnly);
    } else {
      return null;
    }

  }

  final long writeLob(SessionContext sessionContext, LobValue lobValue, 
                      InputStream inputStream, long dataLength) throws SQLException {
    return writeLobChunks(sessionContext, lobValue, inputStream, new LengthCounter(dataLength));
  }

  // Sends the stream to the server in chunks that are recorded in the LOB handle.
  private long writeLobChunks(SessionContext sessionContext, LobValue lobValue, 
                      InputStream inputStream, LengthCounter lengthCounter) throws SQLException {
    if (inputStream == null) {
      setNull(lobValue);
      return -1;
    } else {
      if (lengthCounter.remaining < 0) {
        inputStream = wrapStream(inputStream, lengthCounter);
      }
    }

    lobValue.setLobLength(lengthCounter.remaining);
    lobValue.setLength(this, lobValue.getHandleSize());

    long totalTransferred = 0;
    IntMap handleMap;
    (handleMap = newMap((IntMap) null, getBuffer())).moveTo(lobValue.handleOffset(this));

    if (lengthCounter.remaining == 0) {
      System.arraycopy(emptyHandle, 0, handleMap.getBytes(), handleMap.base, 12);
      return 0;
    }

    MimBuf mainBuffer = connection.acquireDefaultBuffer();
    try {

      long lengthRemaining = -1;
      int bytesTransferred = 0;
      int dataRead = 0;
      boolean updatePosition = (lobValue.getLobType() == 4);
      boolean oneIn3 = (lobValue.getLobType() == 3);
      while (lengthCounter.remaining > 0 && dataRead >= 0) {
        IntMap lobMap = mainBuffer.newLobMap(null);
        if (dataRead >= 0) {
          // read a full buffer's worth
          bytesTransferred = (int) Math.min(lengthCounter.remaining, 
                                            (long) lobMap.capacity() - (updatePosition ? 4 : 0));

          if (oneIn3 && bytesTransferred > 3) {
            bytesTransferred = (bytesTransferred / 3) * 3;  
          }

          bytesTransferred = dataRead = lobMap.readFrom(inputStream, bytesTransferred);

          if (dataRead == -1) {
            // stream ended before the announced length
            sessionContext.addWarning(SqlErrors.toWarning(
                          SqlErrors.errorWithLengths(-22107,
                                                 new Long(totalTransferred).toString(), 
                                                 new Long(totalTransferred + lengthCounter.remaining).toString())));
          }

          if (updatePosition) {
            // step back to the lead byte of the last character and read its missing bytes
            int back = 0;
            int size = 0;
            while (dataRead + back > 0) {
              back--;
              if ((size = SqlErrors.charLength(lobMap.byteAt(back))) != 0) {
                break;
              }
            }

            if (back + size > 0) {
              int extra = lobMap.readFrom(inputStream, back + size);
              bytesTransferred += extra;
              dataRead += extra;
            }
          }
        }

        if (dataRead < 0) {
          // nothing more to read: send zeros for this chunk
          bytesTransferred = (int) Math.min(lengthCounter.remaining, lobMap.capacity());
          lobMap.fill((byte) 0, bytesTransferred);
        }

        if (lengthRemaining == -1) {
          lengthRemaining = lengthCounter.remaining;
        }

        lobMap.sendChunk(sessionContext, lobValue.ordinal, handleMap, 
                     lengthRemaining, totalTransferred, bytesTransferred, 
                 (lobValue.getLobType() == 4));

        lengthCounter.consume(bytesTransferred);
        totalTransferred += bytesTransferred;
      }

      return totalTransferred;
    } finally {
      connection.releaseBuffer(mainBuffer);
    }
  }  

  final long writeLobFromLong(SessionContext sessionContext, LobValue lobValue, 
                              InputStream inputStream, long dataLength) throws SQLException {
    return writeLobSmall(sessionContext, lobValue, inputStream, new LengthCounter(dataLength));
  }

  private static InputStream wrapStream(InputStream inputStream, 
                                        LengthCounter lengthCounter) throws SQLException {
    try {
      if (inputStream.markSupported()) {
        // measure the stream by skipping to its end
        inputStream.mark(Integer.MAX_VALUE);
        lengthCounter.remaining = inputStream.skip(Long.MAX_VALUE);
        inputStream.reset();
      } else {
        ChunkedInputStream wrapped;
        lengthCounter.remaining = (wrapped = new ChunkedInputStream(inputStream)).totalLength;
        inputStream = wrapped;
      }
    } catch (IOException ioe) {
      throw SqlErrors.errorWith(-22077, 
                     ioe.getMessage());
    }
    return inputStream;
  }

  // Stores a short stream inline in the value; longer ones are sent in chunks.
  final long writeLobSmall(SessionContext sessionContext, LobValue lobValue, 
                      InputStream inputStream, LengthCounter lengthCounter) throws SQLException {
    if (inputStream == null) {
      setNull(lobValue);
      return -1;
    } else if (lengthCounter.remaining < 0) {
      inputStream = wrapStream(inputStream, lengthCounter);
    }

    lobValue.setLobLength(lengthCounter.remaining);
    long totalTransferred = 0;

    int remainingSpace = SqlErrors.toIntSize(getFloatLimit() - getDataSize());
    assert remainingSpace >= 0;

    if (    lengthCounter.remaining < remainingSpace 
         && lengthCounter.remaining < 10000) {
      int dataLen = (int) lengthCounter.remaining;

      // read all the data up-front
      lobValue.setLength(this, dataLen + 1);
      ColumnValue columnValue;
      (columnValue = newColumnValue(null, this)).setIntPos(4, lobValue.offsetIn(columnValue));
      columnValue.getBytes()[columnValue.base++] = (byte) 1;
      int dataStart = columnValue.base;

      int dataRead = 0;
      while (dataLen > 0) {
        if ((dataRead = columnValue.readFrom(inputStream, dataLen)) == -1) {
          // stream ended early: zero the rest and warn
          columnValue.fill((byte) 0, dataLen);
          sessionContext.addWarning(SqlErrors.toWarning(SqlErrors.errorWithLengths(-22107,
                                       new Long(totalTransferred).toString(), 
                                       new Long(totalTransferred + lengthCounter.remaining).toString())));
          dataLen = 0;
        } else {
          lengthCounter.consume(dataRead);
          dataLen   -= (dataRead);
          totalTransferred += dataRead;
        }
      }
      lobValue.setInlineData(columnValue.getBytes(), dataStart, columnValue.base - dataStart);

      return -1;
    }

    return writeLobChunks(sessionContext, lobValue, inputStream, lengthCounter);
  }

  final boolean getRawBytesInto(ColumnBase columnBase, byte[] buffer, int bufferOffset) {
    if (hasModernProtocol()) {
      if (checkNull(columnBase, columnBase.offsetIn(this))) {
        return false;
      }
      copyOut(base + columnBase.offsetIn(this) + 9, 12, buffer, 0);
      return true;
    } else {
      if (checkNull(columnBase, columnBase.offsetIn(this) + 12)) {
        return false;
      }
      copyOut(base + columnBase.offsetIn(this), 12, buffer, 0);
      return true;
    }
  }

  final int setStringFixed(ColumnBase columnBase, int maxLength, String inputString) throws SQLException {
    int length = -1;          // null by default

    if (inputString == null) {
      setNull(columnBase);
    } else {
      if (inputString.length() > maxLength) {
        throw SqlErrors.error(-22048);
      }

      int pos = base + columnBase.offsetIn(this);

      length = inputString.length();
      int max = maxLength;

      columnBase.setLength(this, length + 1);
      getBytes()[pos++] = flagByte();
      char[] buffer = connection.bufferPool.allocChars(length);
      try {
        inputString.getChars(0, length, buffer, 0);
        SqlErrors.encodeSingleByte(getBytes(), pos, buffer, 0, length);
      } finally {
        connection.bufferPool.releaseChars(buffer);
      }

      // pad with blanks unless the column is varying under the newer protocol
      if (!hasModernProtocol() || !columnBase.varying) {
        int end = pos + length;
        Arrays.fill(getBytes(), end, end + (max - length), (byte) 32);
      }

    }
    return length;
  }

  final int setNumberString(ColumnBase columnBase, int maxLength, String inputString) throws SQLException {
    int writtenLength = -1; // null by default
    if (inputString == null) {
      setNull(columnBase);
    } else {
      int pos = 
          base + columnBase.offsetIn(this);
      int start = pos;
      int max = pos + 1 + maxLength * 3;
      columnBase.setLength(this, 1 + Math.min(maxLength, inputString.length()) * 3);
      getBytes()[pos++] = flagByte();

      char[] buffer = connection.bufferPool.allocChars(writtenLength = inputString.length());
      try {          
        inputString.getChars(0, writtenLength, buffer, 0);
        int dataLen;
        if ((dataLen = SqlErrors.encodeMultiByte(getBytes(), pos, max, 
                                        buffer, 0, writtenLength)) < 0) {
          throw SqlErrors.error(-22048);
        }

        writtenLength = (pos + dataLen - start) / 3;

        if (writtenLength < inputString.length()) {
          columnBase.setLength(this, 1 + writtenLength * 3);
        }

        pos += dataLen;

      } finally {
        connection.bufferPool.releaseChars(buffer);
      }

      while (pos < max) {
        int chunkSize = max - pos;
        if (chunkSize > blankPadTemplate.length) {
          chunkSize = blankPadTemplate.length;
        }
        System.arraycopy(blankPadTemplate, 0, getBytes(), pos, chunkSize);
        pos += chunkSize;
      }

    }

    return writtenLength;
  }  

  final byte[] getByteArray(ColumnBase columnBase, int maxLen) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    }
    byte[] result = new byte[maxLen];
    int pos = base + columnBase.offsetIn(this) + 1;
    System.arraycopy(getBytes(), pos, result, 0, maxLen);
    return result;
  }

  final String getDecimalString(ColumnBase columnBase, int precision, int scale) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    }

    int pos = base + columnBase.offsetIn(this);
    if (getBytes()[pos] == (byte) 0x80) { // zero value
      if (scale == -2) {
        return "0";
      } else if (scale == -1) {
        return "0.";
      } else {
        return new StringBuffer("0.").append(SqlErrors.repeat('0', scale)).toString();
      }
    }

    boolean negative = getBytes()[pos] > 0;

    int exponent = readExponent(pos);

    int mask = negative ? 0xFF : 0x00;

    StringBuffer result = new StringBuffer(precision + 8);
    int leadingZeroes, pointPosition, unitsNeeded;
    if (scale == -2) {
      if (exponent <= 0) {
        return "0";
      }
      leadingZeroes = 0;
      pointPosition = -1;
      unitsNeeded = exponent;
    } else if (scale == -1) {
      leadingZeroes = 0;
      pointPosition = 1;
      unitsNeeded = precision;
    } else if (exponent > 0) {
      leadingZeroes = 0;
      pointPosition = exponent;
      unitsNeeded = exponent + scale;
    } else {
      leadingZeroes = 1 - exponent;
      pointPosition = 1;
      unitsNeeded = scale + 1;
    }

    if (negative) {
      result.append('-');
    }

    pos++;
    int significance = precision;
    boolean lowNibble = true;
    int trailingZeroes = 0;
    for (; unitsNeeded > 0; --unitsNeeded) {
      if (pointPosition-- == 0) {
        result.append('.');
        trailingZeroes = 0;
      }
      char d;
      if (--leadingZeroes >= 0) {
        d = '0';
      } else if (--significance < 0) {
        d = '0';
      } else {
        if (lowNibble) {
          d = (char) ('0' + ((mask ^ getBytes()[pos]) & 0x0F));
          pos++;
        } else {
          d = (char) ('0' + ((mask ^ getBytes()[pos]) >> 4 & 0x0F));
        }
        lowNibble = !lowNibble;
      }
      result.append(d);
      if (d == '0') {
        trailingZeroes++;
      } else {
        trailingZeroes = 0;
      }
    }

    if (scale == -1) {
      if (trailingZeroes > 0) {
        result.setLength(result.length() - trailingZeroes);
      }

      if (exponent != 1) {
        result.append('E');
        result.append(exponent - 1);
      } else if (pointPosition == 0) {
        result.append('.');
      }
    }

    return result.toString();
  }

  final void setDecimalFromString(ExactNumericType columnBase, String inputString) throws SQLException {
    if (inputString == null) {
      setNull(columnBase);
      return;
    }

    int pos = columnBase.offsetIn(this);

    final int precision = columnBase.getPrecision();
    final int scale = columnBase.getScale();

    int strlen = inputString.length();
    char[] cBuf = connection.bufferPool.allocChars(strlen + 1);

    try {
      int bufIdx = 0;          // next character to read
      int digitIdx = 0;        // next digit slot; digits are stored at the front of cBuf
      int fractionDigits = -1; // digits after the decimal point, -1 until a point is seen
      boolean seenDigit = false;
      int digitCount = 0;
      int trailingZeroes = 0;
      int e = 0;

      inputString.getChars(0, strlen, cBuf, 0);
      cBuf[strlen] = '\0';

      char c = cBuf[bufIdx++];

      // skip leading whitespace
      while (Character.isSpaceChar(c)) {
        c = cBuf[bufIdx++];
      }

      boolean negativeFlag = c == '-';
      if (negativeFlag || c == '+') {
        c = cBuf[bufIdx++];
      }

      // skip leading zeroes
      while (c == '0') {
        seenDigit = true;
        c = cBuf[bufIdx++];
      }

      if (c == '.') {
        c = cBuf[bufIdx++];
        fractionDigits = 0;
        while (c == '0') {
          seenDigit = true;
          fractionDigits++;
          c = cBuf[bufIdx++];
        }
      }

      // scan for digits and decimal point, keeping at most precision digits
      for (;; c = cBuf[bufIdx++]) {
        if (c >= '0' && c <= '9') {
          if (digitCount < precision) {
            cBuf[digitIdx++] = c;
          } else if (scale >= 0 && c != '0') {
            throw SqlErrors.errorWithPrecision(-22039, 
                           inputString, String.valueOf(precision), String.valueOf(scale));
          }
          seenDigit = true;
          if (fractionDigits >= 0) {
            fractionDigits++;
          }
          digitCount++;
          trailingZeroes = c == '0' ? trailingZeroes + 1 : 0;
        } else if (c == '.') {
          if (fractionDigits >= 0) {
            throw SqlErrors.errorWith(-22038, inputString);
          }
          fractionDigits = 0;
        } else {
          break;
        }
      }

      if (!seenDigit) {
        throw SqlErrors.errorWith(-22038, inputString);
      }

      // an exponent may follow
      if (c == 'E' || c == 'e') {
        if (digitCount == 0 && !seenDigit) {
          throw SqlErrors.errorWith(-22038, inputString);
        }

        boolean negativeExponent;
        if ((negativeExponent = (c = cBuf[bufIdx++]) == '-') || c == '+') {
          c = cBuf[bufIdx++];
        }

        for (; c >= '0' && c <= '9'; c = cBuf[bufIdx++]) {
          if ((e = e * 10 + (c - '0')) > 1000000) {
            throw SqlErrors.errorWith(-22038, inputString);
          }
        }
        if (negativeExponent) {
          e = -e;
        }
      }

      if (c != '\0') {
        throw SqlErrors.errorWith(-22038, inputString);
      }

      if (digitCount == 0) {
        writeZeroNumber(pos, precision);
        return;
      }

      if (fractionDigits < 0) {
        fractionDigits = 0;
      }

      // number of digits before the decimal point
      int magnitude = e + digitCount - fractionDigits;
      if (scale >= 0 && (scale < digitCount - trailingZeroes - magnitude || magnitude > precision - scale)) {
        throw SqlErrors.errorWithPrecision(-22039, 
                       inputString, String.valueOf(precision), String.valueOf(scale));
      }

      if (magnitude > 1000 || magnitude <= -999) {
        throw SqlErrors.errorWith(-22038, inputString);
      }

      int offset = base + pos;
      int end = offset + precision / 2 + 2;
      writeExponent(offset, magnitude, negativeFlag, cBuf[0] - '0');
      offset += 2;
      cBuf[digitIdx] = '0';

      // the remaining digits are packed two per byte
      byte[] bytes = getBytes();
      if (negativeFlag) {
        for (int d = 1; d < digitIdx; d += 2) {
          bytes[offset++] = (byte) ~(cBuf[d] - '0' << 4 | cBuf[d + 1] - '0');
        }
        while (offset < end) {
          bytes[offset++] = -1;
        }
      } else {
        for (int d = 1; d < digitIdx; d += 2) {
          bytes[offset++] = (byte) (cBuf[d] - '0' << 4 | cBuf[d + 1] - '0');
        }
        while (offset < end) {
          bytes[offset++] = 0;
        }
      }
    } finally {
      connection.bufferPool.releaseChars(cBuf);
    }

  }

  final void setDecimalFromLong(ExactNumericType numericColumn, long value) throws SQLException {
    int pos = numericColumn.offsetIn(this);
    final int dimension = numericColumn.getPrecision();
    final int scale = numericColumn.getScale();

    if (value == 0) {
      writeZeroNumber(pos, dimension);
      return;
    }

    byte[] digitUnits = connection.bufferPool.allocBytes(25);
    int digitCount = 0;
    long workingValue = value;

    pos = base + pos;

    boolean negativeFlag;
    if (!(negativeFlag = (value < 0))) {
      workingValue = -workingValue; 
    }

    digitUnits[0] = 0;

    // collect the digits, least significant first, working on the negative value
    for (; workingValue < 0; workingValue /= 10) {
      ++digitCount;
      digitUnits[digitCount] = (byte) -(workingValue % 10);
    }

    if (scale >= 0 && digitCount > dimension - scale) {
      throw SqlErrors.error(-22047);
    }

    writeExponent(pos, digitCount, negativeFlag, digitUnits[digitCount]);

    pos += 2;

    int maxLen = pos + dimension / 2;

    int max = dimension - 1;

    int u = digitCount;

    if (negativeFlag) {
      for (; u > 1 && max > 0; max -= 2) {
        u = u - 2;
        if (max == 1) {
          digitUnits[u] = 0;
        }
        getBytes()[pos++] = (byte) ~(digitUnits[u] | digitUnits[u + 1] << 4);
      }
      while (pos < maxLen) {
        getBytes()[pos++] = (byte) 255;
      }      
    } else {
      for (; u > 1 && max > 0; max -= 2) {
        u = u - 2;
        if (max == 1) {
          digitUnits[u] = 0;
        }
        getBytes()[pos++] = (byte) (digitUnits[u] | digitUnits[u + 1] << 4);
      }
      while (pos < maxLen) {
        getBytes()[pos++] = (byte) 0;
      }
    }

    connection.bufferPool.releaseBytes(digitUnits);

  }

  final void setLongValue(int offset, int numBytes, long value) throws SQLException {
    int i = base + offset;
    long max = 127;
    int shift = 0;

    if ((numBytes & 1) != 0) { // odd sizes carry a flag byte
      getBytes()[i++] = flagByte();
    }

    for (int k = 1; k < (numBytes & (0xFFFFFFFF ^ 1)); ++k) {
      max = (max << 8) | 255;
      shift += 8;
    }

    if (! (((value >= 0 && ((value & (0xFFFFFFFFFFFFFFFFL ^ max)) == 0)) || 
              (value < 0 && ((~value & (0xFFFFFFFFFFFFFFFFL ^ max)) == 0))))) {
      throw SqlErrors.error(-22047);
    }

    getBytes()[i] = (byte) (((value >> shift) & 0xFF) ^ 0x80);
    for (int k = (numBytes & (0xFFFFFFFF ^ 1)); k > 1; --k) {
      value = value << 8;
      getBytes()[++i] = (byte) ((value >> shift) & 0xFF);
    }
  }

  final long getLong(ColumnBase columnBase, int precision) throws SQLException {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return 0;
    }
    
    int pos = base + columnBase.offsetIn(this);

    if (getBytes()[pos] == (byte) 0x80) { // zero value
      return 0;
    }

    int sign;
    int mask = (sign = 
        ((getBytes()[pos] > 0 ? 1 : 0))) != 0 
            ? 0xFF : 0;

    long floor = sign != 0 ? Long.MIN_VALUE
                           : -Long.MAX_VALUE;

    int exp = readExponent(pos);
    long result = 0;
    int digits = 0;

    boolean fraction = false;
    
    pos++;
    for (; digits < precision; ++digits) {
      int digit = (getBytes()[pos++] ^ mask) & 0xF;

      if (exp > 0) {
        if (result < (Long.MAX_VALUE / -10)) {
          throw SqlErrors.error(-22047);
        }

        long unit = 10 * result;

        --exp; // shift decimal over

        if (unit < floor + digit) {
          throw SqlErrors.error(-22047);
        }

        result = unit - digit;
      } else {
        fraction |= (digit > 0);
      }

      if (++digits >= precision) {
        break;
      }

      digit = (getBytes()[pos] ^ mask) >> 4 & 0xF;

      if (exp > 0) {
        if (result < (Long.MAX_VALUE / -10)) {
          throw SqlErrors.error(-22047);
        }

        long unit = 10 * result;

        --exp; // shift decimal over

        if (unit < floor + digit) {
          throw SqlErrors.error(-22047);
        }              

        result = unit - digit;
      } else {
        fraction |= (digit > 0);
      }
    }

    if (fraction && columnBase.statement != null) {
      columnBase.statement.addWarning(SqlErrors.toWarning(SqlErrors.error(-22040)));
    }

    for (; exp > 0; --exp) {
      if (result < (Long.MAX_VALUE / -10)) {
        throw SqlErrors.error(-22047);
      }              
      result = 10 * result;
    }
    
    return (sign != 0) ? result : -result;

  }

  final long readLongRaw(int pos, int numBytes) throws SQLException {
    assert(    numBytes == 2 
            || numBytes == 3 
            || numBytes == 4 
            || numBytes == 5 
            || numBytes == 8 
            || numBytes == 9);

    int i = base + pos;
    long result = 0;
    result = ((getBytes()[i += (numBytes & 1)] & 0x80) == 0) ? (result ^ 0xFFFFFFFFFFFFFFFFL) : result;

    result =  (result << 7) | (getBytes()[i] & 0x7F);
    for (int k = (numBytes & (0xFFFFFFFF ^ 1)); k > 1; --k) {
      result =  (result << 8) | (getBytes()[++i] & 0xFF);
    }
    return result;
  }

  final double getDouble(ColumnBase columnBase, int precision) throws SQLException {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return 0;
    }

    int pos = base + columnBase.offsetIn(this);

    if (getBytes()[pos] == (byte) 0x80) { // zero value
      return 0;
    }

    int sign, mask;
    mask = ((sign = ((getBytes()[pos] > 0 ? 1 : 0))) == 1) ? 0xFF : 0;

    int digs = precision > 19 ? 19 : precision;

    int exp = readExponent(pos);

    long expo = 1023;       // biased binary exponent
    long value = 0;         // binary mantissa
    long accumulate = 0;    // pending fraction numerator
    long unit = 1;          // pending fraction denominator
    int c = 1;              // rounding carry
    boolean overflow = false;
    int i = 0;              // decimal digits consumed

    pos++;
    // integer part
    for (; exp > 0; exp--) {
      int digit = 0;
      if (i < digs && !overflow) {
        if ((i & 1) == 0) {
          digit = (getBytes()[pos++] ^ mask) & 0xF;
        } else {
          digit = (getBytes()[pos] ^ mask) >> 4 & 0xF;
        }
        i++;
      }

      while (value > 922337203685477570L) {
        overflow = true;
        if ((c = (int) (c + (value & 1L))) > 1) {
          value++;
          c -= 2;
        }
        value >>= 1;
        expo++;
      }

      value = value * 10 + digit;
    }

    // leading fractional zeroes
    for (; exp < 0; exp++) {
      while (unit > 922337203685477570L) {
        if ((c = (int) (c + (unit & 1L))) > 1) {
          unit++;
          c -= 2;
        }
        unit >>= 1;
        expo--;
      }
      unit *= 10;
    }

    // fraction bits until the mantissa is full
    while ((value & ~0xFFFFFFFFFFFFFL) == 0) {
      int digit = 0;
      if (i < digs && !overflow) {
        if ((i & 1) == 0) {
          digit = (getBytes()[pos++] ^ mask) & 0xF;
        } else {
          digit = (getBytes()[pos] ^ mask) >> 4 & 0xF;
        }
        i++;
      }

      while (unit > 922337203685477570L && (value & ~0xFFFFFFFFFFFFFL) == 0) {
        if ((c = (int) (c + (unit & 1L))) > 1) {
          unit++;
          c -= 2;
        }
        unit >>= 1;
        value <<= 1;
        expo--;

        if (accumulate >= unit) {
          value |= 1;
          accumulate -= unit;
        }
      }

      if ((value & ~0xFFFFFFFFFFFFFL) == 0x10000000000000L && accumulate << 1 > unit) {
        value++;
      }

      accumulate = accumulate * 10 + digit;
      unit *= 10;
    }

    long allbits = value >> 1;
    while (allbits > 0) {
      allbits >>= 1;
      expo++;
    }

    for (; (value & ~0x1FFFFFFFFFFFFFL) != 0; value >>= 1) {
      if ((c = (int) (c + (value & 1L))) > 1) {
        value++;
        c -= 2;
      }
    }

    if (value != 0 && expo > 0) {
      for (; (value & ~0xFFFFFFFFFFFFFL) == 0; value <<= 1) {
      }
    }

    if (expo < 0) {
      value >>= (int) -(expo - 1);
      expo = 0;
    }

    double res = Double.longBitsToDouble(sign << 63 & 0x8000000000000000L
        | expo << 52 & 0x7FF0000000000000L | value & 0xFFFFFFFFFFFFFL);

    if (expo > 2046) {
      res = (sign == 0) ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    return res;
  }

  // zero marker followed by cleared digit bytes
  private void writeZeroNumber(int offset, int maxLen) {
    int base = this.base + offset; 
    getBytes()[base++] = (byte) 0x80;

    for (int i = 0; i <= maxLen / 2; i++) {
      getBytes()[base++] = (byte) 0x00;
    }
  }    

  // writes the biased 12-bit exponent and the leading digit; negative values are inverted
  private void writeExponent(int pos, int exponent, boolean negative, int lead) {
    exponent += 3072;
    if (negative) {
      getBytes()[pos] = (byte) ~(exponent >> 4);
      getBytes()[pos + 1] = (byte) ~(exponent << 4 | lead);
      return;
    }
    getBytes()[pos] = (byte) (exponent >> 4);
    getBytes()[pos + 1] = (byte) (exponent << 4 | lead);
  }

  // reads the 12-bit biased exponent, undoing the inversion of negative values
  private int readExponent(int pos) {
    int exponent = ((getBytes()[pos] & 0xFF) << 4) 
                      | ((getBytes()[pos + 1] & 0xF0) >> 4);

    if (exponent < 0x800) {
      exponent ^= 0xFFF;
    }

    return exponent - 3072;
  }

  final boolean checkNull(ColumnBase columnBase, int offset) {
    boolean wasNull;
    if (columnBase.statement != null) {
      columnBase.statement.setWasNull(
                 (wasNull = (getBytes()[base + offset]) == (byte) -1));

      return wasNull;
    }

    return getBytes()[base + offset] == (byte) -1;
  }

  protected final boolean isNullValue(ColumnBase columnBase) {
    if (columnBase.statement != null) {
      columnBase.statement.setWasNull((getBytes()[base + columnBase.offsetIn(this)]) == (byte) -64);
    } 
        
    if (getBytes()[base + columnBase.offsetIn(this)] == (byte) -64) return true;
    else return false;
  }

  protected final void setNullFlag(ColumnBase columnBase, boolean nullStatus) {
    getBytes()[base + columnBase.offsetIn(this)] = (byte) (nullStatus ? -64 : -128);
  }

  public final char[] getCharsFixed(char[] charBuffer, TemporalType temporalColumn, int multi, int type) throws SQLException {

    if (checkNull(temporalColumn, temporalColumn.offsetIn(this))) {
      return null;
    }

    int dataLength, numDigits = 0;

    switch (type) {
      case 12:
        dataLength = 8;
        break;
      case 13:
        dataLength = 6; 
        numDigits = 9; 
        break;
      case 14:
        dataLength = 14; 
        numDigits = 9; 
        break;
      default:
        throw SqlErrors.error(-22046);
    }
    
    int base = this.base + temporalColumn.offsetIn(this);
    int idx = 0;

    if (getBytes()[base] != (byte) 0x80) {
      int exp = readExponent(base);
      base++;
      int nibble = 1;
      int count;

      if (connection.getServerVersion() < 40 && exp < 0) {
        while (idx < dataLength - exp - 1) {
          charBuffer[idx++] = (char) 0;
        }
        count = multi - (dataLength - exp - 1);
      } else {
        while (idx < dataLength - exp) {
          charBuffer[idx++] = (char) 0;
        }
        count = multi - (dataLength - exp);
      }

      for (; nibble <= count; ++nibble) {
        byte b = getBytes()[base + nibble / 2];
        if (nibble % 2 == 0) {
          charBuffer[idx++] = (char) ((b >> 4) & 0xF);
        } else {
          charBuffer[idx++] = (char) (b & 0xF);
        }
      }
    }

    while (idx < dataLength + numDigits) {
      charBuffer[idx++] = (char) 0;
    }

    return charBuffer;
  }

  // charBuffer[0] and charBuffer[1] hold the start and end index of the digits
  final void setFromChars(TemporalType column, int maxLen, int fraction, char[] charBuffer) throws SQLException {
    int len;
    if ((len = charBuffer[1] - charBuffer[0]) > maxLen) {
      throw SqlErrors.error(-22046);
    }

    int skip;
    for (skip = charBuffer[0]; skip < charBuffer[0] + len && charBuffer[skip] == '0'; skip++) {
    }

    if (skip == charBuffer[0] + len) { // all digits are zero
      writeZeroNumber(column.offsetIn(this), maxLen);
      return;
    }

    int offset = base + column.offsetIn(this);

    writeExponent(offset, len - fraction - (skip - charBuffer[0]), false, (byte) (charBuffer[skip] - '0'));
    offset += 2;

    int end = offset + maxLen / 2;

    for (; skip - charBuffer[0] + 2 < len; skip += 2) {
      getBytes()[offset++] = (byte) ((charBuffer[skip + 1] - '0') << 4 | (charBuffer[skip + 2] - '0'));
    }

    if (skip - charBuffer[0] + 1 < len) { // odd digit left over
      getBytes()[offset++] = (byte) ((charBuffer[skip + 1] - '0') << 4);
    }

    while (offset < end) {
      getBytes()[offset++] = (byte) 0;
    }
  }

  public final String getIntervalString(ColumnBase columnBase, int numFractionalDigits, int intervalType) throws SQLException {
 
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    }

    String result;

    int pos = base + columnBase.offsetIn(this);
    int exp = readExponent(pos);
    boolean negative;
    int mask = (negative = (getBytes()[pos] > 0)) ? 0xFF : 0;
    long value = 0;
    String tail = "";
    String leading = "";
    int i = 1;

    if (getBytes()[pos] == (byte) 0x80) { // zero value
      value = 0;
      tail = SqlErrors.repeat('0', numFractionalDigits); 
    } else {
      ++pos;
      for (; i <= exp; ++i) {
        byte c = (byte) (getBytes()[pos + i / 2] ^ mask);
        long scaled = value * 10;
        if (i % 2 == 0) {
          value = scaled + (byte) ((c >> 4) & 0xF);
        } else {
          value = scaled + (byte) (c & 0xF);
        }
      }
      if (exp < 0) {
        tail += SqlErrors.repeat('0', -exp);
      }
      for (; i <= exp + numFractionalDigits; ++i) {
        byte c = (byte) (getBytes()[pos + i / 2] ^ mask);
        if (i % 2 == 0) {
          tail += (byte) ((c >> 4) & 0xF);
        } else {
          tail += (byte) (c & 0xF);
        }
      } 
    }

    switch (intervalType) {
      case 15:
        result = leading + value / 12; 
        break;
      case 16:
        result = leading + value; 
        break;
      case 17:
        result = leading + value / 86400;
        break;
      case 18:
        result = leading + value / 3600;
        break;
      case 19:
        result = leading + value / 60;
        break;
      case 20:
        result = leading + value;
        if (numFractionalDigits > 0) {
          result += ("." + tail);
        }
        break;
      case 21:
        result = value / 12 + "-";
        result += SqlErrors.padNumber(value % 12, 2);
        break;
      case 22: {
        long days = value / 86400;
        long hours = (value - 86400 * days) / 3600;
        result = days + " " + SqlErrors.padNumber(hours, 2);
        break;
      }
      case 23: {
        long days = value / 86400;
        long hours = (value - 86400 * days) / 3600;
        long minutes = (value - 86400 * days - hours * 3600) / 60;
        result = days + " " + SqlErrors.padNumber(hours, 2) + ":" + SqlErrors.padNumber(minutes, 2);
        break;
      }
      case 24: {
        long days = value / 86400;
        long hours = (value - 86400 * days) / 3600;
        long minutes = (value - 86400 * days - hours * 3600) / 60;
        result = days + " " + SqlErrors.padNumber(hours, 2) + ":" + SqlErrors.padNumber(minutes, 2)
            + ":" + SqlErrors.padNumber(value - 86400 * days - hours * 3600 - minutes * 60, 2);
        if (numFractionalDigits > 0) {
          result += ("." + tail);
        }
        break;
      }
      case 25: {
        long hours = value / 3600;
        long minutes = (value - hours * 3600) / 60;
        result = hours + ":" + SqlErrors.padNumber(minutes, 2);
        break;
      }
      case 26: {
        long hours = value / 3600;
        long minutes = (value - hours * 3600) / 60;
        result = hours + ":" + SqlErrors.padNumber(minutes, 2) + ":"
            + SqlErrors.padNumber(value - hours * 3600 - minutes * 60, 2);
        if (numFractionalDigits > 0) {
          result += ("." + tail);
        }
        break;
      }
      case 27: {
        long minutes = value / 60;
        result = minutes + ":" + SqlErrors.padNumber(value - minutes * 60, 2);
        if (numFractionalDigits > 0) {
          result += ("." + tail);
        }
        break;
      }
      default:
        throw SqlErrors.error(-22046);
    }

    if (negative) {
      result = "-" + result;
    }

    return result;

  }

  final void setIntervalFromString(ColumnBase columnBase, int precision, int fractionDigits, int intervalType, String str) throws SQLException {
    if (str == null) {
      setNull(columnBase);
      return;
    }

    byte[] allowed = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};

    boolean sign = false;

    String orig;

    if ((orig = str.trim()).length() == 0) {
      throw SqlErrors.conversionError(orig, intervalType, 
                     "Empty string not a recognizable INTERVAL");
    }
    if (orig.charAt(0) == '-') {
      sign = true;
      orig = orig.substring(1);
    }

    // split the text into its numeric fields
    String[] buf = new String[13];
    char[] digestBuffer = new char[orig.length()];
    int i = 0;
    orig.getChars(0, orig.length(), digestBuffer, 0);
    int style = 0;
    char sep = '\u0001';

    if (intervalType - 12 >= 0 && intervalType - 12 < 16) {
      char next;
      int g;
      for (; i < digestBuffer.length && sep != '\0'; i += g + 1, sep = next) {
        int skipped = 0;
        if (intervalSeparators[intervalType - 12].length > style) {
          next = intervalSeparators[intervalType - 12][style];
        } else {
          next = '\0';
        }

        for (g = 0; i + g < digestBuffer.length && digestBuffer[i + g] >= '0' && digestBuffer[i + g] <= '9'; g++) {
        }

        if (next == '.' && i + g >= digestBuffer.length) {
          // fraction omitted
          buf[style + 1] = SqlErrors.repeat('0', fractionDigits);
          skipped = 1;
          next = '\0';
        }

        if (i + g < digestBuffer.length && digestBuffer[i + g] != next) {
          throw SqlErrors.conversionError(orig, intervalType, "Unexpected character at position " + (i + g));
        }
        buf[style] = String.valueOf(digestBuffer, i, g);
        if (sep == '.') {
          buf[style] = buf[style] + SqlErrors.repeat('0', fractionDigits - buf[style].length());
        }
        style++;
        style += skipped;
      }
    }

    if (i < digestBuffer.length) {
      throw SqlErrors.conversionError(orig, intervalType, "Unexpected character at position " + i);
    }

    if (sep != '\0') {
      throw SqlErrors.conversionError(orig, intervalType, "Premature end of "
                                    + SqlErrors.typeName(intervalType) 
                                    + " at position " + (i - 1));
    }

    long[] insignificands = connection.bufferPool.allocLongs(4);
    String input = "";
    int offset = precision - allowed[intervalType - 11] - fractionDigits;
    long result;

    try {
      insignificands[0] = Long.parseLong(buf[0]);

      switch (intervalType) {
        case 15:
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 12;
          break;
        case 16:
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0];
          break;
        case 17:
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 86400;
          break;
        case 18:
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 3600;
          break;
        case 19:
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 60;
          break;
        case 20:
          input = buf[1];
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0];
          break;
        case 21:
          insignificands[1] = Long.parseLong(buf[1]);
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 12 + insignificands[1];
          break;
        case 22:
          insignificands[1] = Long.parseLong(buf[1]);
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 86400 + insignificands[1] * 3600;
          break;
        case 23:
          insignificands[1] = Long.parseLong(buf[1]);
          insignificands[2] = Long.parseLong(buf[2]);
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 86400 + insignificands[1] * 3600 + insignificands[2] * 60;             
          break;
        case 24:
          insignificands[1] = Long.parseLong(buf[1]);
          insignificands[2] = Long.parseLong(buf[2]);
          insignificands[3] = Long.parseLong(buf[3]);
          input = buf[4];
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 86400 + insignificands[1] * 3600 + insignificands[2] * 60
                             + insignificands[3];
          break;
        case 25:
          insignificands[1] = Long.parseLong(buf[1]);
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 3600 + insignificands[1] * 60;
          break;
        case 26:
          insignificands[1] = Long.parseLong(buf[1]);
          insignificands[2] = Long.parseLong(buf[2]);
          input = buf[3];
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 3600 + insignificands[1] * 60 + insignificands[2];
          break;
        case 27:
          insignificands[1] = Long.parseLong(buf[1]);
          input = buf[2];
          checkIntervalRange(intervalType, offset, insignificands);
          result = insignificands[0] * 60 + insignificands[1];
          break;
        default:
          throw SqlErrors.error(-22006);
      }
    } catch (NumberFormatException e) {
      throw SqlErrors.conversionError(orig, intervalType, e.getMessage());
    }

    connection.bufferPool.releaseLongs(insignificands);

    // digits are collected least significant first, starting at index 1
    byte[] unitsarr = connection.bufferPool.allocBytes(25);
    int digitcount = 0;
    int zeroes = 0;
    unitsarr[0] = 0;

    if (fractionDigits > 0) {
      byte[] buf1 = SqlErrors.toBytes(input);
      int idx = fractionDigits;
      while (idx > 0) {
        idx--;
        digitcount++;
        unitsarr[digitcount] = (byte) (buf1[idx] - '0');
        if (buf1[idx] == '0') {
          zeroes++;
          continue;
        }
        zeroes = 0;
      }
    }

    if (result > 0) {
      zeroes = 0;
      for (; result > 0; result /= 10) {
        digitcount++;
        unitsarr[digitcount] = (byte) (result % 10);
      }
    }

    if (digitcount > precision) {
      throw SqlErrors.error(-22046);
    }

    int significance;
    if ((significance = digitcount - zeroes) == 0) {
      writeZeroNumber(columnBase.offsetIn(this), precision);
    } else {
      int pos = base + columnBase.offsetIn(this);

      writeExponent(pos, significance - fractionDigits, sign, unitsarr[significance]);
      pos += 2;

      int end = pos + precision / 2;

      if (!sign) {
        while (significance > 1) {
          significance -= 2;
          getBytes()[pos++] = (byte) (unitsarr[significance] | unitsarr[significance + 1] << 4);
        }
        while (pos < end) {
          getBytes()[pos++] = (byte) 0;
        }
      } else {
        while (significance > 1) {
          significance -= 2;
          getBytes()[pos++] = (byte) ~(unitsarr[significance] | unitsarr[significance + 1] << 4);
        }
        while (pos < end) {
          getBytes()[pos++] = (byte) -1;
        }   
      }
    }

    connection.bufferPool.releaseBytes(unitsarr);

  }


  private static void checkIntervalRange(int typ, int s, long[] checkval) throws SQLException {
    long[] units = {9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 9999999999L, 99999999999L, 999999999999L};
    // we know these values have been successfully parsed
    if (checkval[0] > units[s - 1])
      throw SqlErrors.error(-22049);

    switch (typ) {
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        break;
      case 20:
        break;
      case 21:
        if (checkval[1] > 11)
          throw SqlErrors.error(-22049);
        break;
      case 22:
        if (checkval[1] > 23)
          throw SqlErrors.error(-22049);
        break;
      case 23:
        if (checkval[1] > 23 || checkval[2] > 59)
          throw SqlErrors.error(-22049);
        break;
      case 24:
        if ((checkval[1] > 23 || checkval[2] > 59) || (checkval[3] > 59))
          throw SqlErrors.error(-22049);
        break;
      case 25:
        if (checkval[1] > 59)
          throw SqlErrors.error(-22049);
        break;
      case 26:
        if (checkval[1] > 59 || checkval[2] > 59)
          throw SqlErrors.error(-22049);
        break;
      case 27:
        if (checkval[1] > 59)
          throw SqlErrors.error(-22049);
        break;
      default:
        break;
    }
  }

final String getHexString(ColumnBase columnBase, int maxLen) {
  if (checkNull(columnBase, columnBase.offsetIn(this))) {
    return null;
  } else {
    int startPos, endPos = (startPos = base + columnBase.offsetIn(this) + 1) + maxLen;
    StringBuffer buf = new StringBuffer(endPos << 1);
    while (startPos < endPos) {
      buf.append(SqlErrors.hexHigh(getBytes()[startPos]));
      buf.append(SqlErrors.hexLow(getBytes()[startPos]));
      ++startPos;
    }
    return buf.toString();
  }
}

  final String getFormattedHexString(ColumnBase columnBase, int maxLen) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    } else {
      int idx = 0, startPos, endPos = (startPos = 
              base + columnBase.offsetIn(this) + 1) 
          + maxLen;

      StringBuffer buf = new StringBuffer((endPos << 1) + 4);

      while (startPos < endPos) {
        buf.append(SqlErrors.hexHigh(getBytes()[startPos]));
        buf.append(SqlErrors.hexLow(getBytes()[startPos]));
        if (idx == 3 ||
            idx == 5 || idx == 7 || idx == 9) {
          buf.append('-');
        }
        ++startPos;
        ++idx;
      }
      return buf.toString();
    }
  }

  final void setBytes(ColumnBase columnBase, int maxLen, byte[] bytes) throws SQLException {
    if (bytes == null) {
      setNull(columnBase); 
      return;
    } 
    if (bytes.length > maxLen) {
      throw new DataTruncation(columnBase.ordinal, true, false, bytes.length, maxLen);
    }

    int pos;

    pos = base + columnBase.offsetIn(this);
    getBytes()[pos++] = flagByte();
    int size = bytes.length;
    columnBase.setLength(this, size + 1);

    System.arraycopy(bytes, 0, getBytes(), pos, size);
    if (!hasModernProtocol() || !columnBase.varying) {
      Arrays.fill(getBytes(), pos + size, pos + maxLen, (byte) 0);
    }
  }

  final void setHexString(ColumnBase columnBase, int maxLen, String hexString) throws SQLException {
    if (hexString == null) {
      setNull(columnBase);
      return;
    } else {
      byte[] intermediate = SqlErrors.toBytes(hexString);
      int size = intermediate.length / 2;
      byte[] buffer = 
          connection.bufferPool.allocBytes(size);

      int copylen;
      int charpos;

      // an odd trailing hex digit is ignored
      copylen = intermediate.length % 2 == 0 ? intermediate.length : intermediate.length - 1;

      if ((charpos = SqlErrors.parseHex(buffer, 0, intermediate, 0, copylen)) < 0) {
        connection.bufferPool.releaseBytes(buffer);
        throw SqlErrors.conversionError(hexString, 34, "Unexpected character at position "
                                                    + (-charpos));
      } else if (intermediate.length > maxLen << 1) {
        connection.bufferPool.releaseBytes(buffer);
        throw new DataTruncation(columnBase.ordinal, true, false, size, maxLen);
      }

      int pos = base + columnBase.offsetIn(this);
      getBytes()[pos++] = flagByte();

      columnBase.setLength(this, size + 1);
      System.arraycopy(buffer, 0, getBytes(), pos, size);

      pos = pos + size;

      for (int i = size; i < maxLen; ++i) {
        getBytes()[pos++] = (byte) 0;
      } 

      connection.bufferPool.releaseBytes(buffer);
    }
  }

  final void setGuid(ColumnBase columnBase, String str) throws SQLException {
    if (str == null) {
      setNull(columnBase);
      return;
    }

    byte[] tmp = SqlErrors.toBytes(str);

    int pos = base + columnBase.offsetIn(this);
    getBytes()[pos++] = flagByte();

    columnBase.setLength(this, 17);

    // hex digit groups of 8-4-4-4-12, separated by '-'
    int[] groupLengths = {8, 4, 4, 4, 12};
    int charpos;
    int len;
    int idx = 0;
    for (int g = 0; g < 5; ++g) {
      if ((charpos = SqlErrors.parseHex(getBytes(), pos, tmp, idx, (len = groupLengths[g]))) < 0) {
        throw SqlErrors.conversionError(str, 8104, "Unexpected character at position "
                                               + (-charpos));
      }

      pos = charpos;
      idx += len;

      if (5 > g + 1) {
        if (tmp[idx] != '-') {
          throw SqlErrors.conversionError(str, 8104, "Unexpected character at position "
                                                 + (idx));
        } else ++idx;
      }
    }

    // only blanks may follow
    for (; idx < tmp.length; ++idx) {
      if (tmp[idx] != ' ') {
        throw SqlErrors.conversionError(str, 8104, "Unexpected character at position "
                                               + (idx));
      }
    }
  }

  final void setGuidBytes(ColumnBase columnBase, int maxLen, byte[] buf) throws SQLException {
    if (buf == null) {
      setNull(columnBase); 
      return;
    }

    if (buf.length != 16) {
      throw SqlErrors.castError(SqlErrors.bytesToString(buf, 50), 8104, 
                     "Only exactly 16 bytes can be casted");
    } else if (maxLen < 16) {
      throw new DataTruncation(columnBase.ordinal, true, false, buf.length, maxLen);
    }

    int pos = base + columnBase.offsetIn(this);
    getBytes()[pos++] = flagByte();

    columnBase.setLength(this, 17);
    System.arraycopy(buf, 0, getBytes(), pos, 16);
  }

  protected final long getPseudoLong() {
    int offset;
    if ((offset = findToken(201, 0)) == 0) {
      return 0;
    }
    return SqlErrors.combineInts(getInt(offset + 1), 
                       getInt(offset + 2));
  }

  protected final ColumnDescriptor getColumnMetadata() throws SQLException {
    cursor = null;
    return buildMetadata();
  }

  protected final ColumnDescriptor buildMetadata() throws SQLException {
    ColumnDescriptor descriptor = null;
    if (!connection.canUseFastPath()) return null;

    if (cursor == null) {
      cursor = new IndexRange(this, 0, (getInt(1) - getInt(2)) << 2);
    }

    if (seekToken(cursor, 1001)) {
      descriptor = new ColumnDescriptor(this);

      int columnCount = countTokens(1002, 
                              nextToken(new IndexRange(this, cursor)));

      descriptor.columnNames = new String[columnCount];
      int tableNameSize = getInt(cursor.start + 1);
      seek(getInt(2) + 1);
      descriptor.tableName = (SqlErrors.decodeString(getBytes(), base + cursor.end, tableNameSize));

      for (int i = 0; i < columnCount; i++) {
        nextToken(cursor);
        int key = decodeType(-getInt(cursor.start));

        ColumnBase col = 
          ResultSetMetaData.createColumn(this, getInt(2) + 1, 
                                             cursor.start + 1,
                                             key, 1,
                                             null, false);

        col.setOffsets(-1, cursor.end);

        descriptor.columnNames[i] = col.getString(this);
      }
    }
    return descriptor;
  }

  final int getRowValue(int pos) {
    if (pos < 0 || !hasModernProtocol()) {
      return 0;
    }
    return getRowInt(pos + 1);
  }

  final String getAsciiString(ColumnBase columnBase, int offset, int maxLen) {
    char[] buffer = connection.bufferPool.allocChars(maxLen);
    try {
      int dataSize;
      long chars_copied;
      if (checkNull(columnBase, offset)) {
        dataSize = -1;
      } else {
        dataSize = (int) (chars_copied = SqlErrors.decodeAscii(buffer, 0, buffer.length, 
                                                     getBytes(), base + offset + 1, 
                                                     base + offset + maxLen));
      }

      if (dataSize != -1) {
        String string;
        return string = new String(buffer, 0, dataSize);
      }

      return null;

    } finally { 
      connection.bufferPool.releaseChars(buffer);
    }
  }

  final void setAsciiString(ColumnBase columnBase, int offset, int maxLen, String str) throws SQLException {
    if (str == null) {
      setNull(columnBase);
      return;
    }

    int pos = base + offset;
    getBytes()[pos] = flagByte();
    ++pos;

    char[] chars = connection.bufferPool.allocChars(str.length());
    try {
      str.getChars(0, str.length(), chars, 0);

      int sizeBeforeErasure = SqlErrors.encodedLength(chars, 0, str.length());

      columnBase.setLength(this, sizeBeforeErasure + 1);

      int sizeAfterErasure = SqlErrors.encodeAscii(getBytes(), pos, maxLen, chars, 0, str.length());

      assert(sizeBeforeErasure == sizeAfterErasure);
    } finally {
      connection.bufferPool.releaseChars(chars);
    }
  }

  final InputStream getAsciiStream(SessionContext sessionContext, ColumnBase columnBase, 
                                   int offset, int maxLen) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    } else {
      return new ColumnInputStream(sessionContext, this, 
                                   base + offset + 1, 
                                   maxLen - 1, 4, false);
    }
  }

  final InputStream getUnicodeStream(SessionContext sessionContext, ColumnBase columnBase, 
                                     int offset, int maxLen) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    } else {
      return new ColumnInputStream(sessionContext, this, base + offset + 1, maxLen - 1, 4, true);
    }
  }

  final Reader getCharacterStream(SessionContext sessionContext, ColumnBase columnBase, 
                                  int offset, int maxLen) {
    if (checkNull(columnBase, columnBase.offsetIn(this))) {
      return null;
    } else {
      return new ColumnReader(this, base + offset + 1, maxLen - 1, 4);
    }
  }

  private byte flagByte() {
    return hasModernProtocol() ? (byte) 1 : 0;
  }

}
