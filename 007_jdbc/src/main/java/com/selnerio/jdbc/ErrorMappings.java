/*
 * Maps internal error codes to native codes and five-byte SQL states, read lazily from the
 * ErrorMappings.dat resource into three parallel arrays that share one index; every accessor calls
 * loadMappings first.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.InputStream;

final class ErrorMappings
{

  private static short[] errorCodes = null;
  private static short[] nativeCodes = null;
  private static byte[]  sqlStateBytes = null;

  /**
   * Synchronized so only one thread fills the arrays; the data is a short entry count followed,
   * per entry, by two shorts and five state bytes, and on any failure all three arrays go back to
   * null so the next call tries again.
   */
  private static synchronized void loadMappings()
  {
    if(errorCodes == null)
    {
      try 
      {
        InputStream in = Connection.class.getResourceAsStream("ErrorMappings.dat");
        DataInputStream dIn = new DataInputStream(in);
        int nbrOfEntries = dIn.readShort();
        errorCodes = new short[nbrOfEntries];
        nativeCodes = new short[nbrOfEntries];
        sqlStateBytes = new byte[nbrOfEntries*5];
        int idx = 0;
        while(idx < nbrOfEntries)
        {
          errorCodes[idx] = dIn.readShort();
          nativeCodes[idx] = dIn.readShort();
          dIn.readFully(sqlStateBytes,idx*5,5);
          ++idx;
        }
        dIn.close();
      }
      catch (Exception e) 
      {
        errorCodes = null;
        nativeCodes = null;
        sqlStateBytes = null;
      }
    }
  }

  static int nativeCodeFor(int internalCode)
  {
    loadMappings();
    int idx = 0;
    // Linear scan that stops only on a match, so internalCode must be present in the table.
    while(internalCode != errorCodes[idx])
    {
      ++idx;
    }
    return nativeCodes[idx];
  }

  static String sqlStateFor(int internalCode)
  {
    loadMappings();
    int idx = 0;
    while(internalCode != errorCodes[idx])
    {
      ++idx;
    }
    // Decoded with the platform default charset.
    return new String(sqlStateBytes,idx*5,5);
  }

  static short[] getErrorCodes()
  {
    loadMappings();
    // Null if the resource could not be loaded.
    return errorCodes;
  }

}
