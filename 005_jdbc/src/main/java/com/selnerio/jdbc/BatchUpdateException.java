/*
 * An exception for a failed batch that keeps the update counts of its statements beside the
 * reason, SQL state and vendor code handed on to SQLException; each constructor forwards what it
 * is given and stores the counts array.
 */
package com.selnerio.jdbc;

public class BatchUpdateException extends SQLException {
   private int[] updateCounts;

   public BatchUpdateException(String reason, String sqlState, int vendorCode, int[] updateCounts) {
      super(reason, sqlState, vendorCode);
      this.updateCounts = updateCounts;
   }

   public BatchUpdateException(String reason, String sqlState, int[] updateCounts) {
      super(reason, sqlState);
      this.updateCounts = updateCounts;
   }

   public BatchUpdateException(String reason, int[] updateCounts) {
      super(reason);
      this.updateCounts = updateCounts;
   }

   public BatchUpdateException(int[] updateCounts) {
      super();
      this.updateCounts = updateCounts;
   }

   public BatchUpdateException() {
      super();
      this.updateCounts = null;
   }

   /**
    * Returns the stored array itself, not a copy, so changes by a caller show through; null after
    * the no-argument constructor.
    */
   public int[] getUpdateCounts() {
      return updateCounts;
   }
}
