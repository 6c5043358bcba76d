/*
 * Holds an XA transaction id as a format id plus two byte arrays, kept as the references passed in
 * and returned unchanged by the getters.
 */
package com.selnerio.jdbc;

import javax.transaction.xa.Xid;

/*
*   XID implementation class. For use with XA in JDBC and Selnerio SQL.
*/
public final class XidImpl
implements Xid {

    private int     formatId;
    private byte[]  globalTransactionId;
    private byte[]  branchQualifier;
        
    public XidImpl( int f, byte g[], byte b[] )
    {
            formatId = f;
            // With format id -1 both arrays stay null, so both byte getters return null.
            if( formatId != -1 ) {
                globalTransactionId = g;
                branchQualifier     = b;
            }
    }

    public byte[] 
    getBranchQualifier() {
        return this.branchQualifier;
    }

    public int
    getFormatId() {
        return this.formatId;
    }

    public byte[]
    getGlobalTransactionId() {
        return this.globalTransactionId;
    }

}
