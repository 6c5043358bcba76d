/*
 * Wraps a ConnectionStream and protects each packet with AES-GCM: the 4-byte header goes in clear
 * and the body is sent encrypted with a 16-byte tag appended. Outgoing packets pass through write
 * or writeStream into encrypt; incoming ones are read raw by the caller and handed to clampLength,
 * which decrypts them and may leave surplus plaintext in plainBuffer for read and skip to serve
 * before the delegate is touched again. Separate send and receive counters build the nonces, so
 * both sides must handle packets in the same order.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PacketCipher extends ConnectionStream
{

  /**
   * Bytes 0 to 7 hold the big-endian counter, and byte 8 is 0 when encrypting and 1 when
   * decrypting, so the two directions never share a nonce.
   */
  private byte[] nonce = new byte[12]; 
  /**
   * Incremented before use, so the first packet sent uses counter 1 and the first packet received
   * uses 2.
   */
  private long encryptCounter = 0;
  private long decryptCounter = 1;

  private ConnectionStream delegate;
  private byte[] plainBuffer;
  /**
   * plainBuffer from readOffset up to available holds decrypted bytes that read has not yet
   * returned.
   */
  private int readOffset = 0;
  private int available = 0;
  private byte[] key;

  private byte[] lobBuffer;
  /**
   * Reused by encrypt and decrypt and returned directly, so their result is valid only until the
   * next call to either.
   */
  private byte[] tmpBuffer;


  PacketCipher(byte[] key, ConnectionStream transport)
  {
    this.key = key;
    delegate = transport;
  }

  final int read(byte[] b, int offset, int length) throws java.sql.SQLException, InterruptedIOException
  {
    try
    {
      int result = 0;
      if (readOffset < available)
      {
        // Buffered plaintext is served first, and any remaining length goes straight to the
        // delegate.
        int chunk_size = Math.min(available - readOffset, length);
        System.arraycopy(plainBuffer, readOffset, b, offset, chunk_size);
                
        offset += chunk_size;
        length-= chunk_size;
        readOffset += chunk_size;
        result += chunk_size;

      }
      if(length > 0)
      {
        return result + delegate.read(b, offset, length);
      }
      else
      {
        return result;
      }
    }
    catch( InterruptedIOException ioe)
    {
      throw ioe;
    }
    catch (Throwable ioe)
    {
      throw DriverUtil.createExceptionWithArg(-22014, ioe.toString());
    }
  }

  final long skip(long length) throws java.sql.SQLException
  {
    if (readOffset < available)
    {
      // Skips only within the buffered plaintext and reaches the delegate only once that is empty,
      // so callers may get back less than length.
      int chunk_size = Math.min(available - readOffset, (int) length);
      readOffset += chunk_size;
      return chunk_size;
    }
    else
    {
      return delegate.skip(length);
    }
  }

  final void write(byte[] clear_text, int offset, int length) throws java.sql.SQLException
  {
    try
    {
      // Checks the first eight bytes of the array, not from offset; packets with either of these
      // two fixed headers are written unencrypted.
      boolean isNotEncrypted = (clear_text[0] == 8 && clear_text[1] == 0 && clear_text[2] == 0 && clear_text[3] == 0 && clear_text[4] == 72
               && clear_text[5] == -1 && clear_text[6] == -1 && clear_text[7] == -1)
              || (clear_text[0] == 0 && clear_text[1] == 0 && clear_text[2] == 0 && clear_text[3] == 8 && clear_text[4] == -1
               && clear_text[5] == -1 && clear_text[6] == -1 && clear_text[7] == 72);

      if(isNotEncrypted)
      {
        delegate.write(clear_text, offset, length);
      }
      else
      {
      
        // Encrypts the body after the 4-byte header; the result is 16 bytes longer because of the
        // GCM tag.
        byte cip[] = encrypt(clear_text, offset + 4, length - 4, key);

        //  header is always clear text
        delegate.write(clear_text, offset, 4);

        // followed by encrypted data with GCM tag.
        delegate.write(cip, 0, length - 4 + 16);
      }
    }
    catch (Throwable ioe2x)
    {
      throw DriverUtil.createExceptionWithArg(-22013, ioe2x.toString());
    }
  }

  final void writeStream(byte[] clear_text, int offset, int bufferLen, InputStream istream, int len) throws java.sql.SQLException
  {
    try
    {
      int total_char_length = bufferLen;

      try
      {
        // Allocate a buffer large enough for the packet data and the stream.
        if (lobBuffer != null)
        {
          // Kept between calls and replaced only when too small to hold the packet body plus len
          // stream bytes.
          if (lobBuffer.length < len + bufferLen - 4)
          {
            lobBuffer = null;
          }
        }
        if (lobBuffer == null)
        {
          lobBuffer = new byte[len + bufferLen - 4];
        }
        System.arraycopy(clear_text, offset + 4, lobBuffer, 0, bufferLen - 4);
        if (istream != null)
        {

          // Read the stream in chunks.
          bufferLen = Math.min(lobBuffer.length, len);

          int bytes_read = istream.read(lobBuffer, total_char_length-4, bufferLen);
          if (bytes_read > 0)
          {
            len -= bytes_read;
            total_char_length += bytes_read;
          }

          // Reads until len bytes have arrived or the stream ends.
          while (len > 0)
          {
            bufferLen = Math.min(lobBuffer.length, len);
            bytes_read = istream.read(lobBuffer, total_char_length-4, bufferLen);
            if (bytes_read < 0)
            {
              break;
            }
            else
            {
              len -= bytes_read;
              total_char_length += bytes_read;
            }
          }
        }
      }
      catch (java.io.UnsupportedEncodingException ioe2x)
      {
        throw DriverUtil.createException(-22052);
      }
      finally
      {
        // Pad missing data up to len with zeros.
        if (len > 0)
        {
          // Zero-fills the shortfall so the body always carries len stream bytes; with bufferLen
          // 20, len 100 and a stream ending after 60 bytes, 40 zeros are added and 20+60+40-4 =
          // 116 bytes are encrypted.
          Arrays.fill(lobBuffer, total_char_length - 4, total_char_length - 4 + len, (byte) 0);
          // This loop only adds the rest of len to total_char_length.
          while (len > 0)
          {
            int bytes = Math.min(lobBuffer.length, len);
            len -= bytes;
            total_char_length += bytes;
          }
        }

        total_char_length -= 4;

        byte cip[] = encrypt(lobBuffer, 0, total_char_length, key);

        //  header is always clear text
        delegate.write(clear_text, offset, 4);

        // followed by encrypted data + GCM tag.
        delegate.write(cip, 0, total_char_length + 16);
      }
    }
    catch (Throwable ioe2x)
    {
      throw DriverUtil.createExceptionWithArg(-22013, ioe2x.toString());
    }
  }

  final void flush() throws java.sql.SQLException
  {
    delegate.flush();
  }

  final void close()
  {
    delegate.close();
  }

  final void setTimeout(int millis) throws java.sql.SQLException
  {
    delegate.setTimeout(millis);
  }

  /**
   * 16 is the size of the 128-bit GCM tag added to each encrypted body.
   */
  final int getPendingCount()
  {
    return 16;
  }

  final int toWireLength(int len)
  {
    return len+16;
  }


  private byte[] encrypt(byte[] cleartext, int offset, int textLength, byte[] key) throws Exception
  {
    nonce[8] = 0; nonce[9] = 0; nonce[10] = 0; nonce[11] = 0;

    encryptCounter++;

    // The counter turns negative only after it overflows, and stopping here keeps a nonce from
    // being used twice.
    if (encryptCounter < 0)
    {
      throw DriverUtil.createException(-22118);
    }

    for (int i = 7; i >= 0; i--)
    {
      nonce[7-i] = (byte) (encryptCounter >> (i << 3));
    }

    // Only the first 16 bytes of key are used, giving AES-128.
    SecretKeySpec secretspec16 = new SecretKeySpec(key, 0, 16, "AES");

    Cipher encryptor = Cipher.getInstance("AES/GCM/NoPadding");
    encryptor.init(Cipher.ENCRYPT_MODE, secretspec16, new GCMParameterSpec(128, nonce));

    if (tmpBuffer != null)
    {
      if (tmpBuffer.length < textLength + 16)
      {
        tmpBuffer = null;
      }
    }
    if (tmpBuffer == null)
    {
      tmpBuffer = new byte[textLength + 16];
    }

    encryptor.doFinal(cleartext, offset, textLength, tmpBuffer, 0);

    return tmpBuffer; 
  }

  private byte[] decrypt(byte[] ciphertext, int offset, int textLength, byte[] key) throws Exception
  {
    nonce[8] = 1; nonce[9] = 0; nonce[10] = 0; nonce[11] = 0;

    decryptCounter++;

    if (decryptCounter < 0)
    {
      throw DriverUtil.createException(-22118);
    }

    for (int i = 7; i >= 0; i--)
    {
      nonce[7-i] = (byte) (decryptCounter >> (i << 3));
    }

    SecretKeySpec secretspec16 = new SecretKeySpec(key, 0, 16, "AES");

    GCMParameterSpec gcmspec16 = new GCMParameterSpec(128, nonce);

    Cipher encryptor = Cipher.getInstance("AES/GCM/NoPadding");
    encryptor.init(Cipher.DECRYPT_MODE, secretspec16, gcmspec16);

    if (tmpBuffer != null)
    {
      if (tmpBuffer.length < textLength - 16)
      {
        tmpBuffer = null;
      }
    }
    if (tmpBuffer == null)
    {
      tmpBuffer = new byte[textLength - 16];
    }
 
    encryptor.doFinal(ciphertext, offset, textLength, tmpBuffer, 0);

    return tmpBuffer; 
  }


  final int clampLength(byte[] buffer, int offset, int read, int packageSize)
  {
    try
    {
      // buffer holds the first read bytes of a packet that is packageSize long, counting header
      // and tag; if fewer arrived, the rest is fetched into plainBuffer before the body is
      // decrypted.
      if (read < packageSize)
      {
        int bytesRead = read;
        if (plainBuffer != null)
        {
          if (plainBuffer.length < packageSize)
          {
            plainBuffer = null;
          }
        }
        if (plainBuffer == null)
        {
          plainBuffer = new byte[packageSize];
        }
        System.arraycopy(buffer, 0, plainBuffer, 0, read);
        while (packageSize - read > 0)
        {
          read += delegate.read(plainBuffer, read, packageSize - read);
        }
        // The plaintext body is packageSize-20 bytes; for packageSize 100 and read 30, 26 bytes
        // are copied in behind the header, and the other 54 wait in plainBuffer with readOffset 26
        // and available 80.
        plainBuffer = decrypt(plainBuffer,4,packageSize - 4,key);
        System.arraycopy(plainBuffer, 0, buffer, 4, bytesRead - 4);
        readOffset = bytesRead - 4;
        available = packageSize - (4 + 16);
      }
      else
     {
       // The whole packet is present, so it is decrypted in place and read minus the 16-byte tag
       // is returned; read 100 gives 84.
       byte[] chunk = decrypt(buffer,4,read - 4, key);
       System.arraycopy(chunk, 0, buffer, 4, read - (4 + 16));
       read -= 16;
       readOffset = 0;
       available = 0;
      }
    }
    catch (GeneralSecurityException gse)
    {
      Trace.trace(gse.getClass().getName() + ", EndPacket error: " + gse.getMessage());
      readOffset = 0;
      available = 0;
      // A GeneralSecurityException, such as a tag mismatch, also closes the delegate, while other
      // failures only reset the buffered state.
      delegate.close();
      throw new IllegalStateException(DriverUtil.createExceptionWithArg(-22014, gse.toString()));
    }
    catch (Throwable ioe)
    {
      Trace.trace(ioe.getClass().getName() + ", EndPacket error: " + ioe.getMessage());
      readOffset = 0;
      available = 0;
      throw new IllegalStateException(DriverUtil.createExceptionWithArg(-22014, ioe.toString()));
    }
    return read;
  }
}
