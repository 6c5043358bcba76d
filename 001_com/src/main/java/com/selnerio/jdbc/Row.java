/*
 * Reads and writes single column values inside a row image held in the inherited bytes buffer,
 * each at byteCursor plus a column offset: setters use the column's dataOffset and getters its
 * dataOutOffset. A first byte of -1 marks null for every value kind. Character and binary data
 * follow a 0 byte, while numeric, date/time and interval values share one packed decimal form
 * built through writeDecimalHeader and decoded through readExponent. In that form two header bytes
 * hold a biased exponent and the first digit, later digits sit two per byte with the high nibble
 * first, a negative value is stored bitwise complemented, and a lead byte of -128 means zero.
 * Scratch arrays come from mimBuf.memBuf and go back through the matching release call.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;

class Row extends IntMap {

	Row(MimBuf aMimBuf, int anInt, boolean flag) {
		super(aMimBuf, anInt);
	}

	/**
	 * Writes -1 over all getDataLength() bytes of the input slot, not only the first, so the
	 * slot's first byte reads as null to isNullAt.
	 */
	final void setNull(Column aColumn) {
		int i = byteCursor + aColumn.dataOffset;
		for (int j = aColumn.getDataLength(); j-- > 0;)
			bytes[i++] = -1;

	}

	/**
	 * The caller's offset serves both the null test and the data start, which lies one byte past
	 * the flag; flags equal to 1 picks the single-byte decoder and any other value the wide one.
	 */
	final String getString(Column aColumn, int offset, int length, int flags) {
		if (isNullAt(aColumn, offset))
			return null;
		else if (flags == 1)
			return ErrorFactory.decodeBytes(bytes, byteCursor + offset + 1, length);
		else
			return ErrorFactory.decodeWideBytes(bytes, byteCursor + offset + 1, length);
	}

	/**
	 * The null test and the stream start depend only on dataOutOffset; offset and length only
	 * shape the third and fourth constructor arguments.
	 */
	final InputStream getBinaryStream(Column aColumn, int offset, int length) {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		else
			return new ColumnInputStream(this, byteCursor + aColumn.dataOutOffset + 1, offset / length, length == 3, false);
	}

	/**
	 * i / 3 matches the three-byte units that setRawString pads with.
	 */
	final Reader getCharacterStream(Column aColumn, int i) throws SQLException {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		else
			return new ColumnReader(this, byteCursor + aColumn.dataOutOffset + 1, i / 3, true);
	}

	final InputStream getAsciiStream(Column aColumn, int i) throws SQLException {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		else
			return new ColumnInputStream(this, byteCursor + aColumn.dataOutOffset + 1, i, false, true);
	}

	final InputStream getUnicodeStream(Column aColumn, int i) throws SQLException {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		else
			return new ColumnInputStream(this, byteCursor + aColumn.dataOutOffset + 1, i / 3, true, true);
	}

	/**
	 * Writes n1 - n0 spaces from pos and nothing when n0 >= n1; callers pass the written length
	 * and the capacity.
	 */
	private void fillSpaces(int pos, int n0, int n1) {
		for (int n = n0; n < n1; n++)
			bytes[pos++] = 32;
	}

	private void fillZeros(int pos, int n0, int n1) {
		for (int n = n0; n < n1; n++)
			bytes[pos++] = 0;
	}


	/**
	 * Reads until i bytes have come or the stream ends; fewer than i bytes in all
	 * raises -22089. Char columns are padded with spaces and binary columns with zeros.
	 */
	final int setStreamValue(Column aColumn, int length, InputStream inputStream, int i) throws SQLException {
		if (inputStream == null) {
			setNull(aColumn);
			return -1;
		}
		// A declared length above the capacity is rejected before any byte of the slot changes.
		if (i > length)
			throw new DataTruncation(aColumn.columnSize, true, false, i, length);

		int pos = byteCursor + aColumn.dataOffset;
		bytes[pos++] = 0;
		int j = 0;
		try {
			// read may return fewer bytes than asked, so the loop keeps asking for the i - j bytes
			// still missing, writing straight into the row buffer; only end of stream stops it
			// early.
			for (int n; j < i && (n = inputStream.read(bytes, pos + j, i - j)) != -1; )
				j += n;
		} catch (IOException ioexception) {
			throw ErrorFactory.createException(-22046);
		}

		// A stream declared as 10 bytes that ends after 7 throws with 7 and 10.
		if (j != i)
			throw ErrorFactory.createException(-22089, String.valueOf(j), String.valueOf(i));

		pos += j;

		// Pads from the stream length to the capacity: with length 8 and i 5, three spaces or
		// three zeros follow; other column kinds keep the bytes already there.
		if (aColumn instanceof CharColumn)
			fillSpaces(pos, i, length);
		else
			if (aColumn instanceof BinaryColumn)
				fillZeros(pos, i, length);

		return j;
	}

	final InputStream openLobStream(Communicator aCommunicator, Column aColumn, long l)
			throws SQLException {
		byte abyte0[] = new byte[12];
		if (getLobLocator(aColumn, abyte0, 0))
			return new LobStream(mimBuf, aCommunicator, aCommunicator.getStatementId(), aColumn.columnSize, abyte0, l);
		else
			return null;
	}

	/**
	 * A null stream marks the slot null and returns -1; otherwise sendLob gets the row buffer and
	 * the input slot position, and its result is returned.
	 */
	final long writeLob(Communicator aCommunicator, Column aColumn, InputStream inputStream, long l) throws SQLException {
		if (inputStream != null)
			return sendLob(aCommunicator, aCommunicator.getStatementId(), aColumn.columnSize, bytes, byteCursor + aColumn.dataOffset, l, inputStream, 1L, l);
		else {
			setNull(aColumn);
			return -1L;
		}
	}

	/**
	 * Here the null flag is the byte after the 12 locator bytes, so the locator is copied from
	 * dataOutOffset itself; abyte0 needs room for 12 bytes from index i.
	 */
	final boolean getLobLocator(Column aColumn, byte abyte0[], int i) {
		if (isNullAt(aColumn, aColumn.dataOutOffset + 12))
			return false;
		else {
			copyToArray(byteCursor + aColumn.dataOutOffset, 12, abyte0, i);
			return true;
		}
	}

	/**
	 * length is checked in chars and pos advances by the char count, so each char is taken as one
	 * encoded byte; "ab" with length 5 gets three spaces.
	 */
	final void setFixedString(Column aColumn, int length, String s) throws SQLException {
		if (s == null) {
			setNull(aColumn);
			return;
		}
		if (s.length() > length)
			throw ErrorFactory.createException(-22048);

		int pos = byteCursor + aColumn.dataOffset;
		int i1 = s.length();
		bytes[pos++] = 0;
		ErrorFactory.encodeInto(s, 0, i1, bytes, pos);
		pos += i1;
		for (int n = 0; n < length - i1; n++)
			bytes[pos++] = 32;

	}

	/**
	 * The limit applies to the encoded byte count, not the char count.
	 */
	final void setRawString(Column aColumn, int length, String s) throws SQLException {
		if (s == null) {
			setNull(aColumn);
			return;
		}
		byte abyte0[] = ErrorFactory.encodeWideBytes(s);
		if (abyte0.length > length)
			throw ErrorFactory.createException(-22048);

		int pos = byteCursor + aColumn.dataOffset;
		bytes[pos++] = 0;
		int k1 = abyte0.length;
		for (int n = 0; n < k1; n++)
			bytes[pos++] = abyte0[n];

		// Pads in three-byte units of 0, 0, 32 from k1 / 3 up to length / 3; with length 9 and 6
		// encoded bytes, one unit is added.
		for (int n = k1 / 3; n < length / 3; n++) {
			bytes[pos++] = 0;
			bytes[pos++] = 0;
			bytes[pos++] = 32;
		}

	}

	final byte[] getBytes(Column aColumn, int i) {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		byte abyte0[] = new byte[i];
		int pos = byteCursor + aColumn.dataOutOffset + 1;
		for (int n = 0; n < i; n++)
			abyte0[n] = bytes[pos++];

		return abyte0;
	}

	/**
	 * Formats a packed decimal of i stored digits. j picks the form: -2 gives only the integer
	 * part, -1 one digit before the point plus an E exponent when needed, and 0 or more a fixed
	 * form with exactly j fraction digits.
	 */
	final String getDecimalString(Column aColumn, int i, int j) {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		int pos = byteCursor + aColumn.dataOutOffset;
		// Zero is formatted from j alone and never carries a sign: j = 2 gives "0.00".
		if (bytes[pos] == -128) {
			if (j == -2)
				return "0";
			if (j == -1)
				return "0.";
			else
				return (new StringBuffer()).append("0.").append(ErrorFactory.repeat('0', j)).toString();
		}
		// A positive lead byte means a complemented negative; the mask of 255 undoes the
		// complement as digits are read.
		boolean flag = bytes[pos] > 0;
		int k = readExponent(pos);
		int k1 = flag ? 255 : 0;
		StringBuffer s = new StringBuffer(i + 8);
		int n2;   // leading zeros to emit before the stored digits
		int i2;   // digits remaining before the decimal point
		int nInt; // total number of digits to emit
		// k digits and no point, since i2 never returns to 0; a value below 1 gives "0".
		if (j == -2) {
			if (k <= 0)
				return "0";
			n2 = 0;
			i2 = -1;
			nInt = k;
		} else
			if (j == -1) {
				n2 = 0;
				i2 = 1;
				nInt = i;
			} else {
				// With k > 0 the point follows k digits; otherwise 1 - k zeros lead. For 0.012 (k
				// = -1) and j = 4: n2 = 2, nInt = 5, output "0.0120".
				if (k > 0) {
					n2 = 0;
					i2 = k;
					nInt = k + j;
				} else {
					n2 = 1 - k;
					i2 = 1;
					nInt = j + 1;
				}
			}
		int j2 = nInt;
		if (flag)
			s.append('-');
		pos++;
		boolean lowNibble = true;
		int nInt1 = 0; // trailing zeros emitted so far
		// Each pass inserts the point when i2 reaches 0, then emits a leading zero while n2 lasts,
		// a stored digit while i lasts, and '0' after that.
		for (; j2 > 0; j2--) {
			if (i2-- == 0) {
				s.append('.');
				nInt1 = 0;
			}
			char c;
			if (--n2 >= 0)
				c = '0';
			else
				if (--i < 0)
					c = '0';
				else {
					// The first digit is the low nibble of the second header byte; after that each
					// byte gives its high nibble then its low nibble, and pos moves on only after
					// a low nibble.
					if (lowNibble) {
						c = (char) (48 + ((k1 ^ bytes[pos]) & 0xf));
						pos++;
					}
					else
						c = (char) (48 + ((k1 ^ bytes[pos]) >> 4 & 0xf));
					lowNibble = !lowNibble;
				}
			s.append(c);
			// nInt1 counts the current run of trailing zeros and restarts at the point, so
			// trimming never removes the point.
			if (c == '0')
				nInt1++;
			else
				nInt1 = 0;
		}

		// 123.45 with i = 6 becomes "1.23450", is trimmed to "1.2345" and gets "E2"; 1 with i = 1
		// stays "1", then gains a final '.'.
		if (j == -1) {
			if (nInt1 > 0)
				s.setLength(s.length() - nInt1);
			if (k != 1) {
				s.append('E');
				s.append(k - 1);
			} else
				if (i2 == 0)
					s.append('.');
		}
		return s.toString();
	}

	final void setString(IndicatorHolder anIndicatorHolder, String s) throws SQLException {
		if (s == null)
			setNull(anIndicatorHolder);
		else
			setDecimalString(anIndicatorHolder.dataOffset, anIndicatorHolder.precision, anIndicatorHolder.scale, s);
	}

	/**
	 * Parses a literal with optional sign, point and exponent into the packed form, storing at
	 * most precision digits; a scale of 0 or more enforces fixed-point limits, while a negative
	 * scale drops surplus digits without error.
	 */
	final void setDecimalString(int offset, int precision, int scale, String s)
			throws SQLException {
		int l = s.length();
		// The extra slot holds 0 as an end marker, so the scanner can always read one char ahead
		// and any leftover char other than 0 fails the final check.
		char ac[] = mimBuf.memBuf.allocChars(l + 1);
		int byte0 = 0;       // trailing zeros among the digits
		int k = 0;           // digits stored in ac
		int i1 = -1;         // digits after the decimal point, -1 before a point is seen
		boolean j1 = false;  // a digit has been seen
		int l1 = 0;          // significant digits read
		int i2 = 0;          // explicit exponent
		int j2 = 0;
		s.getChars(0, l, ac, 0);
		ac[l] = 0;
		char c;
		do {
			c = ac[j2++];
		} while (Character.isSpaceChar(c));
		boolean flag1 = c == '-';
		if (flag1 || c == '+')
			c = ac[j2++];
		// Leading zeros are not stored; zeros right after the point are counted in i1 so the
		// exponent still places the first significant digit.
		while (c == '0') {
			j1 = true;
			c = ac[j2++];
		}
		if (c == '.') {
			c = ac[j2++];
			i1 = 0;
			while (c == '0') {
				j1 = true;
				i1++;
				c = ac[j2++];
			}
		}
		for (;;) {
			if (c >= '0' && c <= '9') {
				// Digits past precision are not stored; with a scale set, a dropped nonzero digit
				// throws, while dropped zeros still count in l1, i1 and byte0.
				if (l1 < precision) {
					ac[k++] = c;
				}
				else if (scale >= 0 && c != '0') {
					throw ErrorFactory.createException(-22039, s, String.valueOf(precision), String.valueOf(scale));
				}
				j1 = true;
				if (i1 >= 0) {
					i1++;
				}
				l1++;
				if (c == '0') {
					byte0++;
				}
				else {
					byte0 = 0;
				}
			}
			else if (c == '.') {
				if (i1 >= 0) {
					throw ErrorFactory.createException(-22038, s);
				}
				i1 = 0;
			}
			else {
				break;
			}
			c = ac[j2++];
		}
		// At least one digit, even a skipped zero, must appear, so "." or "-" alone fails.
		if (!j1) {
			throw ErrorFactory.createException(-22038, s);
		}
		// An exponent needs a significant digit before it, so "0E5" fails; its magnitude is capped
		// at 1000000 while read.
		if (c == 'E' || c == 'e') {
			if (l1 == 0) {
				throw ErrorFactory.createException(-22038, s);
			}
			c = ac[j2++];
			boolean flag = c == '-';
			if (flag || c == '+') {
				c = ac[j2++];
			}
			while (c >= '0' && c <= '9') {
				i2 = 10 * i2 + (c - 48);
				if (i2 > 1000000) {
					throw ErrorFactory.createException(-22038, s);
				}
				c = ac[j2++];
			}
			if (flag) {
				i2 = -i2;
			}
		}
		if (c != 0) {
			throw ErrorFactory.createException(-22038, s);
		}
		// A value with no significant digit, such as "-0.00", is stored as zero and loses its
		// sign.
		if (l1 == 0) {
			writeZero(offset, precision);
			return;
		}
		if (i1 < 0) {
			i1 = 0;
		}
		// i counts digits before the point once the first significant digit leads: "123.45" gives
		// 5 - 2 = 3, "0.0012" gives 2 - 4 = -2.
		int i = (i2 + l1) - i1;
		// (l1 - byte0) - i is the fraction digits left after trailing zeros; with precision 5 and
		// scale 2, "123.456" fails the first test and "1234.5" the second.
		if (scale >= 0 && (scale < (l1 - byte0) - i || i > precision - scale)) {
			throw ErrorFactory.createException(-22039, s, String.valueOf(precision), String.valueOf(scale));
		}
		// Keeps exponent plus 3072 inside the 12 bits writeDecimalHeader packs.
		if (i > 1000 || i <= -999) {
			throw ErrorFactory.createException(-22038, s);
		}
		int pos = byteCursor + offset;
		// j marks the slot end: two header bytes plus precision / 2 digit bytes.
		int j = pos + precision / 2;
		j += 2;
		// ac[0] goes into the header; the loops pack ac[1], ac[2] and on in pairs, and ac[k] = 0
		// completes an odd last pair.
		writeDecimalHeader(pos, i, flag1, ac[0] - 48);
		pos += 2;
		ac[k] = 48;
		if (!flag1) {
			for (int i3 = 1; i3 < k; i3 += 2)
				bytes[pos++] = (byte) (ac[i3] - 48 << 4 | ac[i3 + 1] - 48);

			for (; pos < j; pos++)
				bytes[pos] = 0;

		}
		else {
			for (int j3 = 1; j3 < k; j3 += 2)
				bytes[pos++] = (byte) ~(ac[j3] - 48 << 4 | ac[j3 + 1] - 48);

			for (; pos < j; pos++)
				bytes[pos] = -1;

		}
		mimBuf.memBuf.releaseChars(ac);
	}

	final void setLongParam(IndicatorHolder anIndicatorHolder, long l)
			throws SQLException {
		setLong(anIndicatorHolder.dataOffset, anIndicatorHolder.precision, anIndicatorHolder.scale, l);
	}

	/**
	 * Stores every digit, trailing zeros included; with a scale of 0 or more, over precision -
	 * scale digits throws -22047.
	 */
	final void setLong(int offset, int precision, int scale, long value)
			throws SQLException {
		int n;
		if (value == 0L) {
			writeZero(offset, precision);
			return;
		}
		byte abyte0[] = mimBuf.memBuf.allocBytes(25);
		boolean flag = value < 0L;
		int n1 = 0;
		int n2 = byteCursor + offset;
		// Works on the negative magnitude so Long.MIN_VALUE, which has no positive counterpart,
		// converts too.
		if (!flag)
			value = -value;
		// Digits land least significant first at 1..n1, index 0 a zero pad: 123 gives 0, 3, 2, 1,
		// and n1 = 3 is also the exponent.
		for (abyte0[0] = 0; value < 0L; value /= 10L)
			abyte0[++n1] = (byte) -(value % 10L);

		if (scale >= 0 && n1 > precision - scale)
			throw ErrorFactory.createException(-22047);
		n = n1;
		writeDecimalHeader(n2, n, flag, abyte0[n]);
		n2 += 2;
		int j1 = n2 + precision / 2;
		if (flag) {
			// Pairs are taken downward after the header takes the top digit: 123 writes 0x23; for
			// 12, n falls to 0 and the pad gives 0x20.
			for (; n > 1;) {
				n -= 2;
				bytes[n2++] = (byte) ~(abyte0[n] | abyte0[n + 1] << 4);
			}

			for (; n2 < j1; n2++)
				bytes[n2] = -1;

		}
		else {
			for (; n > 1;) {
				n -= 2;
				bytes[n2++] = (byte) (abyte0[n] | abyte0[n + 1] << 4);
			}

			for (; n2 < j1; n2++)
				bytes[n2] = 0;

		}
		mimBuf.memBuf.releaseBytes(abyte0);
	}

	/**
	 * Reads i stored digits as a long, truncating any fraction; null and zero give 0, a dropped
	 * nonzero fraction digit adds warning -22040 when warnings exist, and overflow throws -22047.
	 */
	final long getLong2(Column aColumn, int i) throws SQLException {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return 0L;
		int pos = byteCursor + aColumn.dataOutOffset;
		if (bytes[pos] == -128)
			return 0L;
		long l3;
		boolean flag1 = bytes[pos] > 0;
		int j;
		if (flag1)
			j = 255;
		else
			j = 0;
		// The total is built as a negative number so Long.MIN_VALUE is reachable; l3 is the lowest
		// allowed total and l1 the lowest that can still be multiplied by 10.
		if (flag1)
			l3 = 0x8000000000000000L;
		else
			l3 = -9223372036854775807L;
		long l1 = l3 / 10L;
		int k = readExponent(pos);
		long l = 0L;
		boolean flag = false;
		pos++;
		// Each pass reads a low nibble and moves pos on, then the high nibble of the next byte;
		// the first digit comes from the second header byte.
		for (int j1 = 0; j1 < i;) {
			int i2 = (bytes[pos++] ^ j) & 0xf;
			if (k > 0) {
				if (l < l1)
					throw ErrorFactory.createException(-22047);
				long l2 = 10L * l;
				if (l2 < l3 + (long) i2)
					throw ErrorFactory.createException(-22047);
				l = l2 - i2;
				k--;
			}
			else {
				if (i2 > 0)
					flag = true;
			}
			if (++j1 >= i)
				break;
			i2 = (bytes[pos] ^ j) >> 4 & 0xf;
			if (k > 0) {
				if (l < l1)
					throw ErrorFactory.createException(-22047);
				long l4 = 10L * l;
				if (l4 < l3 + (long) i2)
					throw ErrorFactory.createException(-22047);
				l = l4 - i2;
				k--;
			}
			else {
				if (i2 > 0)
					flag = true;
			}
			j1++;
		}

		if (flag && aColumn.warnings != null)
			aColumn.warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.createException(-22040)));
		// Integer digits beyond those read are restored by multiplying: 1200 read with i = 2 gives
		// 12, then two more factors of 10.
		while (k > 0) {
			k--;
			if (l < l1)
				throw ErrorFactory.createException(-22047);
			l *= 10L;
		}
		if (flag1)
			return l;
		else
			return -l;
	}

	/**
	 * Writes -128 and precision / 2 + 1 zeros, the span a nonzero value takes: for precision 5,
	 * four bytes either way.
	 */
	private void writeZero(int offset, int precision) {
		int pos = byteCursor + offset;
		bytes[pos++] = -128;
		for (int i = 0; i <= precision/2; i++) {
			bytes[pos++] = 0;
		}
	}

	/**
	 * The biased exponent's top eight bits fill the first byte; its low four share the second with
	 * the first digit, so exponent 2 and digit 1 give 0xC0, 0x21, both complemented when negative.
	 */
	private void writeDecimalHeader(int pos, int exponent, boolean isNegative, int digit1) {
		int bias = exponent + 3072;
		if(isNegative) {
			bytes[pos  ] = (byte) ~(bias >> 4);
			bytes[pos+1] = (byte) ~(bias << 4 | digit1);
		} else {
			bytes[pos  ] = (byte) (bias >> 4);
			bytes[pos+1] = (byte) (bias << 4 | digit1);
		}
	}

	/**
	 * A rebuilt value below 2048 came from a complemented negative and is flipped back: 0xC02 and
	 * 0x3FD both return 2.
	 */
	private int readExponent(int pos) {
		int k;
		if((k = (bytes[pos] & 0xff) << 4 | (bytes[pos+1] & 0xf0) >> 4) < 2048)
			k ^= 0xfff;
		return k - 3072;
	}

	/**
	 * The outcome is also recorded through the column's warnings holder when present, so every
	 * getter that tests null updates it.
	 */
	final boolean isNullAt(Column aColumn, int i) {
		boolean flag = bytes[byteCursor + i] == -1;
		if (aColumn.warnings != null)
			aColumn.warnings.setWasNull(flag);
		return flag;
	}

    /**
     * Only -64 reads as true; any other byte, the null flag included, gives false.
     */
    protected final boolean getBoolean(Column aColumn)
    {
        return bytes[byteCursor + aColumn.dataOutOffset] == -64;
    }

    /**
     * -128 here is the same lead byte writeZero uses.
     */
    protected final void setBoolean(Column aColumn, boolean flag)
    {
        bytes[byteCursor + aColumn.dataOffset] = (byte)(flag ? -64 : -128);
    }

	/**
	 * flags 12, 13 and 14 expect 8, 6 and 14 integer digits; j is the fraction digits shown.
	 * Leading zeros dropped by the packed form come back from the exponent: 09:30:00 stored with
	 * exponent 5 regains one zero.
	 */
	public final String getDateTimeString(Column aColumn, int i, int j, int flags)
			throws SQLException {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		int i1 = byteCursor + aColumn.dataOutOffset;
		int k = readExponent(i1);
		i1 += 1;
		int j1;
		String s = "";
		switch (flags) {
		case 12: // '\f'
			j1 = 8;
			break;

		case 13: // '\r'
			j1 = 6;
			break;

		case 14: // '\016'
			j1 = 14;
			break;

		default:
			throw ErrorFactory.createException(-22046);
		}
		int n;
		if (mimBuf.getServerVersion() < 40 && k < 0) {
			s = (new StringBuffer()).append(ErrorFactory.repeat('0', j1 - k - 1)).append(s).toString();
			n = i - (j1 - k - 1);
		}
		else {
			s = (new StringBuffer()).append(ErrorFactory.repeat('0', j1 - k)).append(s).toString();
			n = i - (j1 - k);
		}
		// Digit p sits at i1 + p / 2, odd p in the low nibble and even p in the high one.
		for (int p = 1; p <= n; p++) {
			byte byte1 = bytes[i1 + p / 2];
			if (p % 2 == 0)
				s = (new StringBuffer()).append(s).append((byte) (byte1 >> 4 & 0xf)).toString();
			else
				s = (new StringBuffer()).append(s).append((byte) (byte1 & 0xf)).toString();
		}

		StringBuffer r = new StringBuffer();
		switch (flags) {
		case 14: // '\016'
			r.append(s.substring(0, 4)).append("-");
			r.append(s.substring(4, 6)).append("-");
			r.append(s.substring(6, 8)).append(" ");
			r.append(s.substring(8, 10)).append(":");
			r.append(s.substring(10, 12)).append(":");
			r.append(s.substring(12, 14));
			if (j > 0) {
				r.append(".").append(s.substring(14, 14 + j));
			}
			return r.toString();

		case 13: // '\r'
			r.append(s.substring(0, 2)).append(":");
			r.append(s.substring(2, 4)).append(":");
			r.append(s.substring(4, 6));
			if (j > 0) {
				r.append(".").append(s.substring(6, 6 + j));
			}
			return r.toString();

		case 12: // '\f'
			r.append(s.substring(0, 4)).append("-");
			r.append(s.substring(4, 6)).append("-");
			r.append(s.substring(6, 8));
			return r.toString();
		}
		throw ErrorFactory.createException(-22046);
	}

	/**
	 * Validates date, time or date-time text and stores its digits as one packed number; i is the
	 * digit capacity and j the fraction digits kept.
	 */
	final void setDateTimeString(Column aColumn, int i, int j, int flags, String s)
			throws SQLException {
		if (s == null) {
			setNull(aColumn);
			return;
		}
		String s1 = s.trim();
		String as[] = splitDateTime(flags, j, s1);
		long al01[] = mimBuf.memBuf.allocLongs(10);
		byte abyte0[] = {
				0, 31, 28, 31, 30, 31, 30, 31, 31, 30,
				31, 30, 31
		};
		String s3;
		switch (flags) {
		case 12: // '\f'
			if (as[0].length() != 4 || as[1].length() != 2 || as[2].length() != 2)
				throw ErrorFactory.invalidFormat(s1, flags);
			try {
				al01[0] = Long.parseLong(as[0]);
				al01[1] = Long.parseLong(as[1]);
				al01[2] = Long.parseLong(as[2]);
			} catch (NumberFormatException numberformatexception) {
				throw ErrorFactory.invalidFormat(s1, flags);
			}
			if (al01[0] > 9999L || al01[0] < 1L || al01[1] > 12L || al01[1] < 1L)
				throw ErrorFactory.createException(-22045);
			// A day past the month table is accepted only as February 29 of a leap year.
			if (al01[2] < 1L || al01[2] > abyte0[(int) al01[1]])
				if (al01[1] != 2L || al01[2] != 29L || !isLeapYear((int) al01[0]))
					throw ErrorFactory.createException(-22045);
			s3 = (new StringBuffer()).append(as[0]).append(as[1]).append(as[2]).toString();
			break;

		case 14: // '\016'
			if (as[0].length() != 4 || as[1].length() != 2 || as[2].length() != 2
					|| as[3].length() != 2 || as[4].length() != 2 || as[5].length() != 2)
				throw ErrorFactory.invalidFormat(s1, flags);
			try {
				al01[0] = Long.parseLong(as[0]);
				al01[1] = Long.parseLong(as[1]);
				al01[2] = Long.parseLong(as[2]);
				al01[3] = Long.parseLong(as[3]);
				al01[4] = Long.parseLong(as[4]);
				al01[5] = Long.parseLong(as[5]);
				if (as[6].length() > 0)
					al01[6] = Long.parseLong(as[6]);
			} catch (NumberFormatException numberformatexception1) {
				throw ErrorFactory.invalidFormat(s1, flags);
			}
			if (al01[0] > 9999L || al01[0] < 1L || al01[1] > 12L || al01[1] < 1L)
				throw ErrorFactory.createException(-22045);
			if (al01[2] < 1L || al01[2] > abyte0[(int) al01[1]])
				if (al01[1] != 2L || al01[2] != 29L || !isLeapYear((int) al01[0]))
					throw ErrorFactory.createException(-22045);
			if (al01[3] > 23L || al01[3] < 0L || al01[4] > 59L || al01[4] < 0L
					|| al01[5] > 59L || al01[5] < 0L || al01[6] > 0x3b9ac9ffL
					|| al01[6] < 0L)
				throw ErrorFactory.createException(-22045);
			// A fraction longer than j passes only when all zeros and is then cut to j zeros.
			if (as[6].length() > j) {
				if (al01[6] != 0L)
					throw ErrorFactory.createException(-22061);
				as[6] = ErrorFactory.repeat('0', j);
			}
			s3 = (new StringBuffer()).append(as[0]).append(as[1]).append(as[2]).append(as[3]).append(as[4]).append(as[5]).append(as[6]).toString();
			break;

		case 13: // '\r'
			if (as[0].length() != 2 || as[1].length() != 2 || as[2].length() != 2)
				throw ErrorFactory.invalidFormat(s1, flags);
			try {
				al01[0] = Long.parseLong(as[0]);
				al01[1] = Long.parseLong(as[1]);
				al01[2] = Long.parseLong(as[2]);
				if (as[3].length() > 0)
					al01[3] = Long.parseLong(as[3]);
			} catch (NumberFormatException numberformatexception2) {
				throw ErrorFactory.invalidFormat(s1, flags);
			}
			if (al01[0] > 23L || al01[0] < 0L || al01[1] > 59L || al01[1] < 0L
					|| al01[2] > 59L || al01[2] < 0L || al01[3] > 0x3b9ac9ffL
					|| al01[3] < 0L)
				throw ErrorFactory.createException(-22045);
			if (as[3].length() > j) {
				if (al01[3] != 0L)
					throw ErrorFactory.createException(-22061);
				as[3] = ErrorFactory.repeat('0', j);
			}
			s3 = (new StringBuffer()).append(as[0]).append(as[1]).append(as[2]).append(as[3]).toString();
			break;

		default:
			throw ErrorFactory.createException(-22046);
		}
		byte digits[] = ErrorFactory.encodeBytes(s3);
		int length = digits.length;
		if (length > i)
			throw ErrorFactory.createException(-22046);
		int j15;
		for (j15 = 0; j15 < length && digits[j15] == '0'; j15++)
			;
		if (j15 != length) {
			int i20 = byteCursor + aColumn.dataOffset;
			// The exponent is the integer digits left after leading zeros: "093000" with j = 0
			// gives 6 - 0 - 1 = 5.
			writeDecimalHeader(i20, length - j - j15, false, digits[j15] - 48);
			i20 += 2;
			int k38 = i20 + i / 2;
			// Remaining digits pack in pairs; an odd last digit takes a high nibble alone, and the
			// rest up to i / 2 bytes is zeroed.
			for (; j15 + 2 < length; j15 += 2) {
				bytes[i20++] = (byte) (digits[j15 + 1] - 48 << 4 | digits[j15 + 2] - 48);
			}
			if (j15 + 1 < length) {
				bytes[i20++] = (byte) (digits[j15 + 1] - 48 << 4);
			}
			while (i20 < k38) {
				bytes[i20++] = 0;
			}
		}
		else {
			writeZero(aColumn.dataOffset, i);
		}
		mimBuf.memBuf.releaseLongs(al01);
	}

	private static boolean isLeapYear(int n) {
		if (n % 4 == 0 && n % 100 != 0 || n % 400 == 0)
			return true;
		else
			return false;
	}

	/**
	 * The packed integer part is months for types 15, 16 and 21 and seconds otherwise, with digits
	 * fraction digits; each type then splits the total into its fields.
	 */
	public final String getIntervalString(Column aColumn, int digits, int dataType) throws SQLException {
		if (isNullAt(aColumn, aColumn.dataOutOffset)) {
			return null;
		}

		int pos = byteCursor + aColumn.dataOutOffset;
		int k  = readExponent(pos);
		boolean isNegative = bytes[pos] > 0;
		int mask = isNegative ? 255 : 0;
		long value = 0;
		String s = "";
		String s2 = "";
		
		int l = 1;
		if( bytes[pos] == (byte)0x80 ) {
			/* Zero value */
			value = 0;
			s = ErrorFactory.repeat('0', digits);
		}
		else {
			/* Non-zero value */

			pos += 1;
			// Digit l is read at pos + l / 2, odd l in the low nibble, with the mask undoing a
			// complemented negative.
			for(; l <= k; l++) {
				byte byte1 = (byte)(bytes[pos + l/2] ^ mask);
				value = value * 10 + (byte) (l % 2 == 0 ? byte1 >> 4 & 0xf : byte1 & 0xf);
			}
			// A negative k puts -k zeros ahead of the stored digits, and the next loop stops at k
			// + digits, so the fraction always has digits chars.
			if (k < 0) {
				s = (new StringBuffer()).append(s).append(ErrorFactory.repeat('0', -k)).toString();
			}
			
			for(; l <= k + digits; l++) {
				byte byte1 = (byte)(bytes[pos + l/2] ^ mask);
				s = (new StringBuffer()).append(s).append((byte) (l % 2 == 0 ? byte1 >> 4 & 0xf : byte1 & 0xf)).toString();
			}
		}
			
		String ret = s2;
		switch(dataType) {
		default:
			throw ErrorFactory.createException(-22046);

		case 15:
			ret += Long.toString(value / 12);
			break;

		case 16:
			ret += Long.toString(value);
			break;
			
		case 17:
			ret += Long.toString(value / (24*3600));
			break;
			
		case 18:
			ret += Long.toString(value / 3600);
			break;
			
		case 19:
			ret += Long.toString(value / 60);
			break;
			
		case 20:
			ret += Long.toString(value);
			if( digits > 0 ) {
				ret += "." + s;
			}
			break;

		case 21:  {
			long months, years;
			
			years = value / 12;
			months = value % 12;
			ret += Long.toString(years) + "-" + ErrorFactory.zeroPad(months, 2);
			break;
		}
			
		case 22: {
			long days, hours;
			
			days = value / (24*3600);
			hours = (value - days*24*3600) /  3600;
			ret += Long.toString(days) + " " + ErrorFactory.zeroPad(hours, 2);
			break;
		}
			
		case 23: {
			long days, hours, minutes;
			
			days = value / (24*3600);
			hours = (value - days*24*3600) /  3600;
			minutes = (value - days*24*3600 - hours*3600) / 60;
			ret +=
					Long.toString(days) + " " +
					ErrorFactory.zeroPad(hours, 2) + ":" + ErrorFactory.zeroPad(minutes, 2);
			break;
		}
			
		// 93784 seconds gives "1 02:03:04".
		case 24: {
			long days, hours, minutes;
			
			days = value / (24*3600);
			hours = (value - days*24*3600) /  3600;
			minutes = (value - days*24*3600 - hours*3600) / 60;
			ret +=
					Long.toString(days) + " " +
					ErrorFactory.zeroPad(hours, 2) + ":" + ErrorFactory.zeroPad(minutes, 2) + ":" +
					ErrorFactory.zeroPad(value - days*24*3600 - hours*3600 - minutes*60, 2);
			if( digits > 0 ) {
				ret += "." + s;
			}
			break;
		}
			
		case 25: {
			long hours, minutes;
			
			hours = value / 3600;
			minutes = (value - hours*3600) / 60;
			ret += Long.toString(hours) + ":" + ErrorFactory.zeroPad(minutes, 2);
			break;
		}
			
		case 26: {
			long hours, minutes;
			
			hours = value / 3600;
			minutes = (value - hours*3600) / 60;
			ret +=
					Long.toString(hours) + ":" + ErrorFactory.zeroPad(minutes, 2) + ":" +
					ErrorFactory.zeroPad(value - hours*3600 - minutes*60, 2);
			if( digits > 0 ) {
				ret += "." + s;
			}
		}
		break;
			
		case 27: {
			long minutes;
			
			minutes = value / 60;
			ret +=
					Long.toString(minutes) + ":" +
					ErrorFactory.zeroPad(value - minutes*60, 2);
			if( digits > 0 ) {
				ret += "." + s;
			}
		}
		break;
		}
		if( isNegative ) {
			ret = "-" + ret;
		}
		return ret;
	}

	/**
	 * Stores interval text as a packed total in months or seconds followed by maxSubsec fraction
	 * digits, within maxDigits digits.
	 */
	final void setIntervalString(Column aColumn, int maxDigits, int maxSubsec,
			int dataType, String inValueIn) throws SQLException {
		if (inValueIn == null) {
			setNull(aColumn);
			return;
		}

		// Indexed by dataType - 11; together with maxSubsec it is taken from maxDigits to leave
		// maxDigit for the leading field.
		byte extraCharacters[] = {
				0,0,0,0,2,0,5,4,2,0,2,5,5,5,4,4,2
		};
		boolean extraMinus = false;
		String inValue = inValueIn.trim();

		if( inValue.length() == 0 ) {
			throw ErrorFactory.invalidFormat(inValue, dataType);
		}
		// The minus is removed here because splitDateTime treats '-' as a separator.
		if( inValue.charAt(0) == '-' ) {
			extraMinus  = true;
			inValue = inValue.substring(1);
		}

		String [] strings = splitDateTime(dataType, maxSubsec, inValue);
		long [] secondArray = mimBuf.memBuf.allocLongs(4);
		String fractionsStr = "";
		int  maxDigit = maxDigits
				- extraCharacters[dataType - 11]
						- maxSubsec;

		long total;
		try {
			secondArray[0] = Long.parseLong(strings[0]);

			// Type 23 "1 02:03" gives 86400 + 7200 + 180 = 93780 seconds.
			switch (dataType) {
			default:
				throw ErrorFactory.createException(-22006);

			case 15:
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0] * 12;
				break;

			case 16:
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0];
				break;

			case 17:
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0] * (24*3600);
				break;

			case 18:
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0] * 3600;
				break;

			case 19:
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0] * 60;
				break;

			case 20:
				fractionsStr = strings[1];
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0];
				break;

			case 21:
				secondArray[1] = Long.parseLong(strings[1]);
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0]*12 + secondArray[1];
				break;

			case 22:
				secondArray[1] = Long.parseLong(strings[1]);
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0]*24*3600 + secondArray[1]*3600;
				break;

			case 23:
				secondArray[1] = Long.parseLong(strings[1]);
				secondArray[2] = Long.parseLong(strings[2]);
				checkIntervalRange(dataType, maxDigit, secondArray);
				total =
				secondArray[0]*24*3600 + secondArray[1]*3600 + secondArray[2]*60;
				break;

			case 24:
				secondArray[1] = Long.parseLong(strings[1]);
				secondArray[2] = Long.parseLong(strings[2]);
				secondArray[3] = Long.parseLong(strings[3]);
				fractionsStr = strings[4];
				checkIntervalRange(dataType, maxDigit, secondArray);
				total =
						secondArray[0]*24*3600 + secondArray[1]*3600 +
						secondArray[2]*60 + secondArray[3];
				break;

			case 25:
				secondArray[1] = Long.parseLong(strings[1]);
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0]*3600 + secondArray[1]*60;
				break;

			case 26:
				secondArray[1] = Long.parseLong(strings[1]);
				secondArray[2] = Long.parseLong(strings[2]);
				fractionsStr = strings[3];
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0]*3600 + secondArray[1]*60 + secondArray[2];
				break;

			case 27:
				secondArray[1] = Long.parseLong(strings[1]);
				fractionsStr = strings[2];
				checkIntervalRange(dataType, maxDigit, secondArray);
				total = secondArray[0]*60 + secondArray[1];
				break;
			}
		} catch (NumberFormatException numberformatexception) {
			throw ErrorFactory.invalidFormat(inValue, dataType);
		}
		mimBuf.memBuf.releaseLongs(secondArray);

		// values holds digits least significant first from index 1: the fraction digits, then
		// those of total.
		byte[] values = mimBuf.memBuf.allocBytes(25);
		int n = 0;
		int ntz = 0;
		values[n] = 0;
		// ntz ends as the zeros at the front of the fraction; it matters only when total is 0, so
		// those zeros do not head the number.
		if( maxSubsec > 0 ) {
			byte fractions[] = ErrorFactory.encodeBytes(fractionsStr);
			for (int n5 = maxSubsec; n5 > 0; values[n] = (byte)(fractions[n5] - 48)) {
				n5--;
				n++;
				if( fractions[n5] == 48 ) ntz++;
				else
					ntz = 0;
			}

		}
		if( total > 0 ) {
			ntz = 0;
			for (; total > 0 ; total /= 10) {
				n++;
				values[n] = (byte)(total % 10);
			}
		}

		if (n > maxDigits) {
			throw ErrorFactory.createException(-22046);
		}

		/*
		 * Remove trailing zeroes
		 */
		int nPlaces = n - ntz;	/* nPlaces is the highest as yet unprocessed value */
		if( nPlaces == 0 ) {
			writeZero(aColumn.dataOffset, maxDigits);
		} else {
			int pos = byteCursor + aColumn.dataOffset;
			// 90 seconds with maxSubsec 0 gives exponent 2; 0.050 with maxSubsec 3 leaves nPlaces
			// 2 and exponent -1.
			int exponent = nPlaces - maxSubsec;
			writeDecimalHeader(pos, exponent, extraMinus, values[nPlaces]);
			pos += 2;
			int j = pos + maxDigits / 2;

			// Packs pairs downward as setLong does; a negative interval complements every byte.
			if( !extraMinus ) {
				while(nPlaces > 1 ) {
					nPlaces -= 2;
					bytes[pos++] =
							(byte) (values[nPlaces] | values[nPlaces + 1] << 4);
				}
				while(pos < j) {
					bytes[pos++] = 0;
				}
			} else {
				while(nPlaces > 1) {
					nPlaces -= 2;
					bytes[pos++] =
							(byte) ~(values[nPlaces] | values[nPlaces + 1] << 4);
				}
				while(pos < j) {
					bytes[pos++] = -1;
				}
			}
		}

		mimBuf.memBuf.releaseBytes(values);
	}

	/**
	 * Each separator listed for dataType must appear in order and the text must end after the last
	 * field. A missing fraction where '.' is expected becomes maxSubsec zeros and a short one is
	 * right-padded; absent fields stay null.
	 */
	private static String [] splitDateTime(int dataType, int maxSubsec, String inValue)
			throws SQLException {
		String [] strings = new String[13];
		char [] values = new char[inValue.length()];
		int pos = 0;
		inValue.getChars(0, inValue.length(), values, 0);

		// Row n lists the separators for type n + 12; types 15 to 19 take one field.
		char [][] keywords = {
				{ '-','-' },
				{ ':',':','.' },
				{ '-','-',' ',':',':','.' },
				{ },
				{ },
				{ },
				{ },
				{ },
				{ '.' },
				{ '-' },
				{ ' ' },
				{ ' ',':' },
				{ ' ',':',':','.' },
				{ ':' },
				{ ':',':','.' },
				{ ':','.' }
		};

		int x = 0;
		/* Separator that preceded the current field, 0 once the last field was read */
		char held = 1;

		/*
		 * Split-out separate fields like YYYY MM DD
		 */
		if (dataType - 12 >= 0 && dataType - 12 < keywords.length) {
			// held starts at 1 so the loop runs, and becomes 0 after the field with no separator
			// after it.
			while (pos < values.length && held != 0) {
				int len;
				int skip = 0;
				char separator =
						keywords[dataType - 12].length > x ?
								keywords[dataType - 12][x] :
									0;

				for (len = 0;
						pos + len <values.length &&
						values[pos + len] != '-' &&
						values[pos + len] != ':' &&
						values[pos + len] != '.' &&
						values[pos + len] != ' ';
						len++);


				/*
				 * Pad .[sss...] up to maxSubsec dp
				 */
				if ((separator == '.') && (pos + len >= values.length)) {
					// A field that runs to the end where '.' is expected gets a zero fraction in
					// the next slot, and parsing stops.
					strings[(x + 1)] =
							ErrorFactory.repeat('0', maxSubsec);
					skip = 1;
					separator = 0;
				}

				/*
				 * Scanned until first separator.
				 * If it doesn't match with the next we're expecting, it cannot be valid
				 */
				if ((pos + len <values.length) &&
						(values[pos + len] != separator)) {
					throw ErrorFactory.invalidFormat(inValue, dataType);
				}

				// "12:30:05.5" for type 13 with maxSubsec 3 gives "12", "30", "05", "500".
				strings[x] = String.valueOf(values, pos, len);
				if (held == '.') {
					strings[x] =
							(new StringBuffer()).append(strings[x]).append(ErrorFactory.repeat('0', maxSubsec - strings[x].length())).toString();
				}
				x++;
				x += skip;
				pos += len + 1;
				held = separator;
			}
		}
		// Leftover text or text ending too early, like "12:30" for type 13, fails; dataType
		// outside 12..27 always fails here.
		if ((pos < values.length) || (held != 0)) {
			throw ErrorFactory.invalidFormat(inValue, dataType);
		}
		return strings;
	}

	private static void checkIntervalRange(int dataType, int digitsAvailable,
			long secondArray[]) throws SQLException {
		// The leading field is compared with roundoff[digitsAvailable - 1], so digitsAvailable
		// must be 1 to 12; later fields allow 23 hours, 59 minutes or seconds and 11 months.
		long [] roundoff = {
				0x09,0x63,0x3e7,0x270f,0x1869f,0xf423f,0x98967f,0x5f5e0ff,
				0x3b9ac9ff,0x2540be3ffL,0x174876e7ffL,0xe8d4a50fffL
		};
		/* Implied field */
		if(secondArray[0] > roundoff[digitsAvailable - 1]) {
			throw ErrorFactory.createException(-22049);
		}
		switch(dataType) {
		default:
			break;

		case 20:
			break;

		case 23:
			if((secondArray[1] > 23) || ( secondArray[2] > 59)) {
				throw ErrorFactory.createException(-22049);
			}
			break;

		case 22:
			if(secondArray[1] > 23) {
				throw ErrorFactory.createException(-22049);
			}
			break;
		case 24:
			if((secondArray[1] > 23) || ( secondArray[2] > 59) || (secondArray[3] > 59)) {
				throw ErrorFactory.createException(-22049);
			}
			break;

		case 21:
			if(secondArray[1] > 11) {
				throw ErrorFactory.createException(-22049);
			}
			break;

		case 26:
			if((secondArray[1] > 59) || (secondArray[2] > 59)) {
				throw ErrorFactory.createException(-22049);
			}
			break;

		case 25:
			if(secondArray[1] > 59) {
				throw ErrorFactory.createException(-22049);
			}
			break;

		case 27:
			if(secondArray[1] > 59) {
				throw ErrorFactory.createException(-22049);
			}
			break;
		}
	}

	final String getHexString(Column aColumn, int i) {
		if (isNullAt(aColumn, aColumn.dataOutOffset))
			return null;
		int l;
		int j = byteCursor + aColumn.dataOutOffset + 1;
		int k = j + i;
		StringBuffer stringbuffer = new StringBuffer(k * 2);
		for (l = j; l < k; l++) {
			stringbuffer.append(ErrorFactory.hexHigh(bytes[l]));
			stringbuffer.append(ErrorFactory.hexLow(bytes[l]));
		}

		return stringbuffer.toString();
	}

	/**
	 * A longer array throws before anything is written; a shorter one is zero-filled to length.
	 */
	final void setBytes(Column aColumn, int length, byte abyte0[])
			throws SQLException {
		if (abyte0 == null) {
			setNull(aColumn);
			return;
		}
		if (abyte0.length > length)
			throw new DataTruncation(aColumn.columnSize, true, false, abyte0.length, length);
		int pos = byteCursor + aColumn.dataOffset;
		bytes[pos++] = 0;
		int k1 = abyte0.length;
		for (int n = 0; n < k1; n++)
			bytes[pos++] = abyte0[n];

		for (int n = k1; n < length; n++)
			bytes[pos++] = 0;

	}

	final void setHexString(Column aColumn, int i, String s)
			throws SQLException {
		if (s == null) {
			setNull(aColumn);
			return;
		}
		byte abyte0[] = ErrorFactory.encodeBytes(s);
		int j = abyte0.length / 2;
		byte abyte1[] = mimBuf.memBuf.allocBytes(j);
		// An odd last char is ignored: "ABC" yields the single byte 0xAB.
		int k = abyte0.length % 2 != 0 ? abyte0.length - 1 : abyte0.length;
		int l = 0;
		for (int i1 = 0; i1 < k;) {
			byte byte2 = abyte0[i1];
			byte byte3 = abyte0[i1 + 1];
			int j1;
			if (byte2 >= 48 && byte2 <= 57)
				j1 = byte2 - 48;
			else
				if (byte2 >= 65 && byte2 <= 70)
					j1 = (byte2 - 65) + 10;
				else
					if (byte2 >= 97 && byte2 <= 102)
						j1 = (byte2 - 97) + 10;
					else {
						mimBuf.memBuf.releaseBytes(abyte1);
						throw ErrorFactory.invalidFormat(s, 34);
					}
			int k1;
			if (byte3 >= 48 && byte3 <= 57)
				k1 = byte3 - 48;
			else
				if (byte3 >= 65 && byte3 <= 70)
					k1 = (byte3 - 65) + 10;
				else
					if (byte3 >= 97 && byte3 <= 102)
						k1 = (byte3 - 97) + 10;
					else {
						mimBuf.memBuf.releaseBytes(abyte1);
						throw ErrorFactory.invalidFormat(s, 34);
					}
			// The byte wraps, so "FF" gives -1, bit pattern 0xFF.
			abyte1[l] = (byte) j1;
			abyte1[l] *= 16;
			abyte1[l] += k1;
			i1 += 2;
			l++;
		}

		// Runs only after every pair parsed, so a bad hex char is reported even for oversized
		// text.
		if (abyte0.length > i * 2) {
			mimBuf.memBuf.releaseBytes(abyte1);
			throw new DataTruncation(aColumn.columnSize, true, false, j, i);
		}
		int j1 = byteCursor + aColumn.dataOffset;
		bytes[j1++] = 0;
		int l1 = j;
		for (int j2 = 0; j2 < l1; j2++)
			bytes[j1++] = abyte1[j2];

		for (int j2 = l1; j2 < i; j2++)
			bytes[j1++] = 0;

		mimBuf.memBuf.releaseBytes(abyte1);
	}

	/**
	 * Reads i values through getInt at offsets 4, 6, 8 and on.
	 */
	protected final int[] readIntArray(int i)
	{
		int ai[] = new int[i];
		for(int j = 0; j < i; j++)
		{
			ai[j] = getInt(4 + j * 2);
		}

		return ai;
	}
}
