/*
 * Holds a start and end pair; no constructor uses the map argument, and the single-value one
 * leaves end at 0.
 */
package com.selnerio.jdbc;

final class IndexRange
{

  int start;
  int end;

  IndexRange(IntMap map, IndexRange i)
  {
    start = i.start;
    end = i.end;
  }

  IndexRange(IntMap map,int el)
  {
    this.start = el;
  }

  IndexRange(IntMap map, int startRow, int endRow)
  {
    start = startRow;
    end = endRow;
  }

}
