/*
 * Describes a large-object column, binary when kind is 0 and character otherwise, whose value area
 * is a 12-byte locator followed by a length slot held by the companion ColumnType. Readers fetch
 * that stored length, scale it by kind for character data, and ask the codec for a locator or byte
 * stream. Writers push a byte stream or string through the codec and store its returned byte
 * count, divided by kind, back in the slot. Calls that do not fit the column's kind throw the
 * error built from code -22006.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

class LobType extends ColumnInfo
{
	/**
	 * Declared maximum length, computed in the constructor from two metadata slots; it sizes the
	 * helper buffer and appears in the type name and display size.
	 */
	private long			length;
	/**
	 * Companion column that holds the stored LOB length; its offsets sit 12 bytes past this
	 * column's own, after the locator.
	 */
	private ColumnType		helper;
	// 0 for BLOB, otherwise the character size used to scale lengths
	private int				kind;
	
	LobType(IntMap map, int ordNo, int pos, int scale, int precision, boolean isCaseSensitive, int precisionRadix, int datatypecode) 
	{
		super(map, ordNo, pos, scale, precision, isCaseSensitive, precisionRadix);
		assert scale >= 2 && scale >= 3 && scale > 0;
		
		// The slots after pos hold a size and a setting that ErrorFactory.lengthOf combines into
		// the declared length.
		int size = map.getInt(pos + 1 + 2);
		int setting = map.getInt(pos + 1 + 1);
		length = ErrorFactory.lengthOf(size, setting);
		int storageSize = ErrorFactory.bufferSize(length);
		helper = new ColumnType(precision + 12/* locator */, storageSize, 0);
		kind = datatypecode;
		// Kind 4 is folded into kind 3, so later width checks only need to test for 3.
		if (kind == 4)
			kind = 3;
	}

	final int getDataLength()
	{
		// Total footprint is the 12 locator bytes plus the aligned buffer for the length slot.
		return 12 + ErrorFactory.align(ErrorFactory.bufferSize(length));
	}

	final void setOffsets(int off, int ioff)
	{
		this.offset = off;
		this.indicatorOffset = ioff;
		// The helper's length slot follows the 12-byte locator, so both of its offsets shift by
		// the same amount.
		helper.setOffsets(off + 12, ioff + 12);
	}

	final int getDisplaySize()
	{
		// Clamps lengths beyond int range; a declared length of 5,000,000,000 reports
		// Integer.MAX_VALUE.
		return length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)length;
	}

	final int getJdbcType()
	{
		return kind != 0 ? java.sql.Types.CLOB : java.sql.Types.BLOB;
	}

	final String getTypeName()
	{
		switch (kind)
		{
			case 0:
				return "BLOB(" + length + ")";
			case 1:
				return "CLOB(" + length + ")";
		}
		// Any kind other than 0 or 1 is named NCLOB.
		return "NCLOB(" + length + ")";
	}

	final String getJavaClassName() throws SQLException
	{
		return kind != 0 ? "java.lang.String" : "[B";
	}

	final boolean isSigned()
	{
		return kind != 0;
	}

	final boolean isSearchable()
	{
		return false;
	}

	final InputStream getBinaryStream(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		if (kind != 0)
			throw wrapError(false, ErrorFactory.makeError(-22006));
		// The stored length read through helper bounds the stream the codec opens.
		return codec.getLobStream(stmt, this, helper.getLong(codec));
	}
	
	final void setAsciiStreamWithLength(StatementHandle stmt, ColumnCodec codec, InputStream in, int length) throws SQLException
	{
		if (kind != 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		// Accepts only BLOB columns and sends the ASCII bytes unchanged through the binary path.
		setBinaryStreamLong(stmt, codec, in, length);
	}

	private void setBinaryStreamLong(StatementHandle stmt, ColumnCodec codec, InputStream in, long length) throws SQLException
	{
		if (kind != 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		long count = codec.setLobStream(stmt, this, in, length);
		// A negative count from the codec leaves the stored length untouched.
		if (count >= 0)
			helper.setLong(codec, count);
	}

	final void setBytes(StatementHandle stmt, ColumnCodec codec, byte[] bytes) throws SQLException
	{
		if (kind != 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		if (bytes == null)
			codec.setNull(this);
		else
		{
			long count = codec.setLobStream(stmt, this, new ByteArrayInputStream(bytes), bytes.length);
			if (count >= 0)
				helper.setLong(codec, count);
		}
	}

	final java.sql.Blob getBlob(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		if (kind != 0)
			throw wrapError(false, ErrorFactory.makeError(-22006));
		long lob = helper.getLong(codec);
		// Buffer for the 12-byte locator; null is returned when getLobLocator reports none.
		byte value[] = new byte[12];
		if (codec.getLobLocator(this, value, 0))
			return new Blob(codec.getConnection(), stmt, columnIndex, value, lob);
		else
			return null;
	}

	final void setBlob(StatementHandle stmt, ColumnCodec codec, java.sql.Blob blob) throws SQLException
	{
		if (kind != 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		if (blob == null)
			codec.setNull(this);
		else
		{
			InputStream in = blob.getBinaryStream();
			// The stream is closed after the transfer, or when the transfer fails; an IOException on
			// close after the transfer becomes a SQLException carrying its message.
			try
			{
				setBinaryStreamLong(stmt, codec, in, blob.length());
			}
			catch (SQLException e)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
				throw e;
			}
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				throw wrapErrorAsGet(ErrorFactory.makeErrorWithText(-22077, e.getMessage()));
			}
		}
	}

	final void setBinaryStreamWithLength(StatementHandle stmt, ColumnCodec codec, InputStream in, int length) throws SQLException
	{
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		long count = 0;
		BlockStream input = null;
		if (in != null)
		{
			input = new BlockStream(in, 1, kind);
			// Each input byte is one character widened to kind bytes, so 10 characters with kind 2
			// request 20 bytes, and the returned byte count is divided back into characters.
			count = (long) length * kind;
		}
		long ret = codec.setLobStream(stmt, this, input, count);
		if (ret >= 0)
			helper.setLong(codec, ret / kind);
	}

	final void setBlobStreamWithLength(StatementHandle stmt, ColumnCodec codec, InputStream in, int length) throws SQLException
	{
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		long count = 0;
		BlockStream input = null;
		if (in != null)
		{
			input = new BlockStream(in, 2, kind);
			// The input length counts two bytes per character, so 7 bytes become 3 characters,
			// with the odd byte dropped, and kind 2 then requests 6 bytes.
			count = ((long) length / 2) * kind;
		}
		long ret = codec.setLobStream(stmt, this, input, count);
		if (ret >= 0)
			helper.setLong(codec, ret / kind);
	}

	final void setCharacterStreamWithLength(StatementHandle stmt, ColumnCodec codec, Reader in, int length) throws SQLException
	{
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		setCharacterStreamLong(stmt, codec, in, length);
	}

	private void setCharacterStreamLong(StatementHandle stmt, ColumnCodec codec, Reader in, long length) throws SQLException
	{
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		long count = 0;
		ReaderInputStream input = null;
		if (in != null)
		{
			// Encodes the reader's characters at kind bytes each, so the codec always receives a
			// byte stream.
			input = new ReaderInputStream(in, kind, false);
			count = length * kind;
		}
		long ret = codec.setLobStream(stmt, this, input, count);
		if (ret >= 0)
			helper.setLong(codec, ret / kind);
	}

	final Reader getCharacterStream(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		if (kind == 0)
			throw wrapError(false, ErrorFactory.makeError(-22006));
		// The stored character count is scaled to bytes before the stream is opened.
		LobStream in = codec.getLobStream(stmt, this, helper.getLong(codec) * kind);
		if (in == null)
			return null;
		else
			return new InputStreamReader(in, kind);
	}

	final InputStream getAsciiStream(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		if (kind == 0)
			throw wrapError(false, ErrorFactory.makeError(-22006));
		LobStream in = codec.getLobStream(stmt, this, helper.getLong(codec) * kind);
		if (in == null)
			return null;
		else if (kind == 3)
		{
			// Kind 3 data is decoded and re-encoded at one byte per character; other kinds return
			// the stored bytes as they are.
			Reader r = new InputStreamReader(in, kind);
			return new ReaderInputStream(r, 1, true);
		}
		else
			return in;
	}

	final InputStream getUnicodeStream(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		if (kind == 0)
			throw wrapError(false, ErrorFactory.makeError(-22006));
		LobStream in = codec.getLobStream(stmt, this, helper.getLong(codec) * kind);
		if (in == null)
			return null;
		else if (kind == 3)
		{
			Reader r = new InputStreamReader(in, kind);
			// Same conversion as getAsciiStream, but re-encoded at two bytes per character.
			return new ReaderInputStream(r, 2, true);
		}
		else
			return in;
	}

	final void setStringTyped(StatementHandle stmt, ColumnCodec codec, String value) throws SQLException
	{
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		if (value != null)
		{
			long count = codec.setLobString(stmt, this, value, kind);
			// The codec returns a byte count, which is stored as characters after dividing by
			// kind.
			helper.setLong(codec, count / kind);
		}
		else
			codec.setNull(this);
	}

	final java.sql.Clob getClob(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		if (kind == 0)
			throw wrapError(false, ErrorFactory.makeError(-22006));
		long lob = helper.getLong(codec);
		byte value[] = new byte[12];
		// The Clob receives the locator, the length in bytes, and whether kind is 3.
		if (codec.getLobLocator(this, value, 0))
			return new Clob(codec.getConnection(), stmt, columnIndex, value, lob * kind, kind == 3);
		else
			return null;
	}
	
	final void setClob(StatementHandle stmt, ColumnCodec codec, java.sql.Clob clob) throws SQLException
	{
		if (kind == 0)
			throw wrapErrorAsGet(ErrorFactory.makeError(-22006));
		if (clob == null)
			codec.setNull(this);
		else
		{
			Reader in = clob.getCharacterStream();
			try
			{
				// Stream closing follows the same pattern as setBlob.
				setCharacterStreamLong(stmt, codec, in, clob.length());
			}
			catch (SQLException e)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
				throw e;
			}
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				throw wrapErrorAsGet(ErrorFactory.makeErrorWithText(-22077, e.getMessage()));
			}
		}
	}

	final Object getObject(StatementHandle stmt, ColumnCodec codec) throws SQLException
	{
		// Kind 0 yields a Blob, and every other kind a Clob.
		if (kind == 0)
			return getBlob(stmt, codec);
		else
			return getClob(stmt, codec);
	}
}
