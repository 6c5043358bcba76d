/*
 * Holds a begin and end position; every constructor ignores the codec argument, and the
 * one-position form leaves end at zero.
 */
package com.selnerio.jdbc;

final class Span
   {
   int begin;
   int end;
   Span(ColumnValueCodec packer, int b) { begin = b; }

   Span(ColumnValueCodec packer, int b, int e)   
      {
      begin = b;
      end = e;
      }

   Span(ColumnValueCodec packer, Span span)   
      {
      begin = span.begin;
      end = span.end;
      }
   }
