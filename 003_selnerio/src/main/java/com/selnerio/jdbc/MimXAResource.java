package com.selnerio.jdbc;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Every XA call locks the current physical connection, which serializes it with other work on that
 * connection's standard buffer.
 */
public final class MimXAResource implements
   javax.transaction.xa.XAResource
{
    private MimXAConnection xac;

    /*
     * Position in the recover set data internally in the server.
     */
    private int rScanPosition = 0;
    private int rLastPosition = 0;
  
    public MimXAResource(MimXAConnection xac)
        throws SQLException
    {
        this.xac       = xac;
    }

    private Connection getCurrentConnection ()
    {
      return xac.getCurrentConnection();
    }

    //--------------------------------- javax.transaction.xa.XAResource --------------------------------------------------

    /**
     * Commit a global transaction.
     *
     * @param xid	Global transaction identifier
     *
     * @param onePhase	If true, the resource manager should use a onePhase
     * 			commit protocol to commit to work done on behalf
     *			of xid.
     *
     * @exception XAException An error has occurred.
     */
    public void commit(javax.transaction.xa.Xid xid, boolean onePhase)
        throws javax.transaction.xa.XAException
    {
        int retval;
        // Looked up on every call because the pooled connection may swap in a reincarnated
        // connection.
        final Connection con = getCurrentConnection();

        synchronized (con) 
        {
            try
            {
                // A communication failure becomes XAER_RMFAIL. A negative server result is passed
                // on unchanged as the XA error code.
                retval = con.mainBuf.sendDigest(6,onePhase?XAResource.TMONEPHASE:0,
                                            xid.getFormatId(),
                                            xid.getGlobalTransactionId(),
                                            xid.getBranchQualifier());
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            if (retval < 0)
            {
                throw new javax.transaction.xa.XAException(retval);
            }
        }
    }

    /**
     * Ends the work performed on behalf of a transaction branch.
     *
     * @param xid  A globally unique identifier for the transaction branch
     *
     * @param flags  One of the values of TMSUSPEND, TMFAIL, or TMSUCCESS.
     *
     * @exception XAException An error has occurred.
     */
     public void end(javax.transaction.xa.Xid xid, int flags)
        throws javax.transaction.xa.XAException
    {
        int retval;
        final Connection con = getCurrentConnection();
        
        synchronized (con) 
        {
            // Only TMSUSPEND, TMSUCCESS or TMFAIL alone is accepted; any other value is XAER_INVAL
            // and never reaches the server.
            if (flags != XAResource.TMSUSPEND
                && flags != XAResource.TMSUCCESS
                && flags != XAResource.TMFAIL)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_INVAL);
            }

            try
            {
                retval = con.mainBuf.sendDigest (4,
                                             flags,
                                             xid.getFormatId(),
                                             xid.getGlobalTransactionId(),
                                             xid.getBranchQualifier());
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            if (retval < 0)
                throw new javax.transaction.xa.XAException(retval);
        }
    }

    /**
     * This method is called to indicate that the application server has 
     * dropped its ability to heuristically complete the transaction 
     * branch represented by Xid.
     */
    public void forget (javax.transaction.xa.Xid xid)
        throws javax.transaction.xa.XAException
    {
        int retval;
        final Connection con = getCurrentConnection();

        synchronized (con) 
        {
            try
            {
                retval = con.mainBuf.sendDigest (10,
                                             0,
                                             xid.getFormatId(),
                                             xid.getGlobalTransactionId(),
                                             xid.getBranchQualifier());
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            if (retval < 0)
                throw new javax.transaction.xa.XAException(retval);
        }
    }

    /**
     * Obtain the current value of the transaction timeout.
     * This is the current transaction timeout value in the server.
     *
     * @return The current value of the transaction timeout of this xaer instance.
     *
     * @exception XAException An error has occurred.
     */
    public int getTransactionTimeout ()
        throws javax.transaction.xa.XAException {
        IntMap answbuf;
        int timeout = 0;
        final Connection con = getCurrentConnection();

        synchronized (con) {
            try {
                // Unlike the transaction calls, a failure here is reported as XAER_RMERR.
                answbuf = con.mainBuf.fetchWithRetry(28);
            } catch (SQLException e) {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMERR);
            }

            // The timeout is read from word 4 of the answer.
            timeout = answbuf.getInt(4);
        }

        return timeout;
    }

    /**
     * Returns a boolean indicating whether this XAResource instance is
     * paired with the same resource manager as the XAResource object
     * indicated by the given parameter.
     */
    public boolean isSameRM(javax.transaction.xa.XAResource xares) {
        MimXAResource	other;	/* XAResource argument converted to MimAXResource */
        boolean		res;	/* Boolean result */
        
        try 
        {
            // Any other XAResource implementation fails the cast and counts as a different
            // resource manager. A NullPointerException from either side also yields false.
            other = (MimXAResource)xares;
            res = getCurrentConnection().isSameRM( other.getCurrentConnection() );
        }
        catch(ClassCastException e) 
        {
            /* A cast exception is thrown if the object is user defined */
            res = false;
        } 
        catch(NullPointerException e) 
        {
            res = false;
        }
        
        return(res);
    }

    /**
     * Ask the resource manager to prepare for a transaction commit of the
     * transaction specified in xid.
     *
     * @param xid  A global transaction identifier.
     *
     * @exception XAException An error has occurred.
     */
    public int prepare(javax.transaction.xa.Xid xid)
        throws javax.transaction.xa.XAException
    {
        int retval;
        final Connection con = getCurrentConnection();

        synchronized (con) 
        {
            try
            {
                retval = con.mainBuf.sendDigest(5,0,
                                            xid.getFormatId(),
                                            xid.getGlobalTransactionId(),
                                            xid.getBranchQualifier());
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            if (retval < 0)
            {
                throw new javax.transaction.xa.XAException(retval);
            }
        }

        // A non-negative server result is returned unchanged as the prepare vote.
        return retval;
    }

    /**
     * Obtain a list of prepared transaction branches from a resource manager.
     *
     * @param flags: One of TMSTARTRSCAN, TMENDRSCAN or TMNOFLAGS.
     *
     * @return The array of xids of the prepared transactions.
     *
     * If no more Xids are available, the method returns an array of size 0.
     *
     * @exception XAException An error has occurred.
     */
    public javax.transaction.xa.Xid[] recover(int flags)
        throws javax.transaction.xa.XAException
    {
        IntMap buf_ext;
        IntMap buf_dat;
        int xid_cnt;
        int dstatus;
        javax.transaction.xa.Xid[] xid_list;
        final Connection con = getCurrentConnection();

        synchronized (con) 
        {
            if (flags != XAResource.TMSTARTRSCAN 
                && flags != XAResource.TMNOFLAGS
                && flags != XAResource.TMENDRSCAN)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_INVAL);
            }

            // rScanPosition and rLastPosition track an open scan, and both at 0 means none is
            // open. TMSTARTRSCAN always restarts at position 0 with last position 1.
            if(flags == XAResource.TMSTARTRSCAN)
            {
               rScanPosition = 0;
               rLastPosition = 1;
            }
            else if ( rScanPosition == 0 )
            {
                if ( rLastPosition == 0 )
                {
                    /* Error: Last position is zero but flag is not TMSTARTRSCAN. */
                    throw new javax.transaction.xa.XAException(XAException.XAER_INVAL);
                }

                if ( flags == XAResource.TMENDRSCAN )
                {
                    rScanPosition = 0;
                    rLastPosition = 0;
                }                       
                /* Last scan was done, just return an empty (size 0) Xid list. */
                return new XidImpl[0];
            }

            IntMap [] answbuf;
            try
            {
                answbuf = con.mainBuf.readLobInfo( rScanPosition, 
                                             rLastPosition);
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            buf_ext = answbuf[0];

            dstatus = buf_ext.getInt(3);
            if(dstatus < 0) 
            {
                throw new javax.transaction.xa.XAException(dstatus);
            }

            // The server supplies the positions the next recover call resumes from.
            rScanPosition = buf_ext.getInt(1);
            rLastPosition = buf_ext.getInt(4);

            buf_dat = answbuf[1];

            int xid_nr_len = 6;        /* Position of the first xid nr. */
            int xid_len = 4;           /* Each xid has 4 integer elements. */

            /* the number of xids (for-loop below). */
            xid_cnt = (buf_dat.getInt(2)-xid_nr_len+1)/xid_len;
            xid_list = new XidImpl[xid_cnt];

            /* Move to the data chunk. */
            buf_dat.seekToRow(buf_dat.getInt(2)+1);

            int i,j;

            /* From here and on all values are decoded from the data chunk. */
            for(i=0, j=xid_nr_len; i < xid_cnt; i++, j += xid_len)
            {
                /* Create Xid instance. */
                xid_list[i] = new XidImpl (
                                  buf_dat.getInt(j+1),
                                  buf_dat.getBytes(buf_dat.getInt(j+2)),
                                  buf_dat.getBytes(buf_dat.getInt(j+3)) );
            }

            // TMENDRSCAN closes the scan after this batch, so the next recover needs TMSTARTRSCAN.
            if (flags == XAResource.TMENDRSCAN)
            {
               rScanPosition = 0; 
               rLastPosition = 0; 
            }

            return xid_list;
        } // End of synchronized block
    }

    /**
     * Roll back the work performed on behalf of a transaction branch.
     *
     * @param xid  A globally unique identifier for the transaction branch.
     *
     * @exception XAException An error has occurred.
     */
    public void rollback(javax.transaction.xa.Xid xid)
        throws javax.transaction.xa.XAException
    {
        int retval;
        final Connection con = getCurrentConnection();

        synchronized (con) 
        {
            try
            {
                retval = con.mainBuf.sendDigest(7,0,
                                            xid.getFormatId(),
                                            xid.getGlobalTransactionId(),
                                            xid.getBranchQualifier());
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            if (retval < 0)
            {
                throw new javax.transaction.xa.XAException(retval);
            }
        }
    }

    /**
     * Set the current transaction timeout value for this XAResource instance.
     * After: newTimoutvalue set in the server.
     *
     * @param newTimoutvalue in seconds.
     *
     * @return true when the value was set in the server.
     *
     * @exception XAException An error has occurred.
     */
    public boolean setTransactionTimeout(int newTimoutvalue)
        throws javax.transaction.xa.XAException
    {
        boolean retval;
        final Connection con = getCurrentConnection();
      
        synchronized (con) 
        {
            // Negative values are rejected; zero is passed to the server.
            if (newTimoutvalue < 0)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_INVAL);
            }

            try
            {
                con.mainBuf.setFetchOptions(-1,-1,-1,newTimoutvalue);
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMERR);
            }
            // Returns true whenever the server call did not throw.
            retval = true;
        }

        return retval;
    }

    /**
     * Tell the resource manager to start work on behalf of a transaction 
     * branch.
     *
     * @param xid  A global transaction identifier to be associated with the 
     *		resource.
     *
     * @param flags  One of TMNOFLAGS, TMRESUME, TMJOIN.
     *
     * @exception XAException An error has occurred.
     */
    public void start(javax.transaction.xa.Xid xid, int flags)
        throws javax.transaction.xa.XAException
    {
        int opcode;
        int retval;
        final Connection con = getCurrentConnection();

        synchronized (con) 
        {
            // TMNOFLAGS, TMRESUME and TMJOIN map to opcodes 1, 2 and 3. Combined or other flags
            // are XAER_INVAL, and the flags are also sent with the request.
            if (flags == XAResource.TMNOFLAGS)
            {
                opcode = 1;
            }
            else if (flags == XAResource.TMRESUME)
            {
                opcode = 2;
            }
            else if (flags == XAResource.TMJOIN)
            {
                opcode = 3;
            }
            else
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_INVAL);
            }

            try
            {
                retval = con.mainBuf.sendDigest(opcode,flags,
                                            xid.getFormatId(),
                                            xid.getGlobalTransactionId(),
                                            xid.getBranchQualifier());
            }
            catch (SQLException e)
            {
                throw new javax.transaction.xa.XAException(XAException.XAER_RMFAIL);
            }

            if (retval < 0)
            {
                throw new javax.transaction.xa.XAException(retval);
            }
        }
    }
}
