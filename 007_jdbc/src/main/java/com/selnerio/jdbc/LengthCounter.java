/*
 * A mutable count of remaining bytes, lowered by each consume call.
 */
package com.selnerio.jdbc;

final class LengthCounter
{
   long remaining;
   
   LengthCounter (long length)
   {
      remaining = length;
   }
   
   final void consume(long bytes)
   {
      remaining -= bytes;
   }
}
