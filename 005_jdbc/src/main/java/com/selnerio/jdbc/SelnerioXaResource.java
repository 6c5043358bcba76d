/*
 * Carries out XA calls by sending requests on the connection's main buffer. start, end, prepare,
 * commit, rollback and forget each send sendKeyed with an action code, a flag word and the Xid's
 * three parts. recover uses sendPair, and the timeout calls use fetchWithRetry and sendParams. A
 * negative server result is rethrown as an XAException with that same code, and an SQLException
 * from the buffer becomes XAER_RMFAIL, or XAER_RMERR for the timeout calls. recover keeps a scan
 * cursor between calls, so a scan must open with TMSTARTRSCAN.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA resource over the connection of a SelnerioXAConnection. Each operation locks that connection and
 * sends one request on its main buffer, so calls on the same connection run one at a time.
 */
public final
class SelnerioXaResource
implements XAResource
{

    private SelnerioXAConnection   holder;
    /**
     * Recovery scan state. Both are 0 when no scan is open; TMSTARTRSCAN sets 0 and 1, and each
     * server reply overwrites them.
     */
    private int                 recoverCursor = 0;
    private int                 recoverFlags  = 0;

    public
    SelnerioXaResource( SelnerioXAConnection cx )
    throws SQLException
    {
        holder = cx;
    }

    private Connection
    getConnection()
    {
        // The connection is asked of the holder on every call, not kept here.
        return holder.getConnectionImpl();
    }

    public void
    commit( Xid xid, boolean onePhase )
    throws XAException
    {
        Connection        cx = getConnection();
        int                error;

        synchronized( cx ) {

            try {

                // Action 6. A one-phase commit sets flag 0x40000000; a two-phase commit sends 0.
                error =
                    cx.mainBuffer.sendKeyed(
                        6,
                        onePhase ? 0x40000000 : 0x00000000,
                        xid.getFormatId(),
                        xid.getGlobalTransactionId(),
                        xid.getBranchQualifier()
                    );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMFAIL );

            }

            if( error < 0 ) {

                throw new XAException( error );

            }

        }

    }

    public void
    end( Xid xid, int flags )
    throws XAException
    {
        Connection        cx = getConnection();
        int       error;

        synchronized( cx ) {

        // Any other flag gives XAER_INVAL before anything is sent; an accepted flag is passed on
        // unchanged with action 4.
        if( flags != XAResource.TMFAIL
        && flags != XAResource.TMSUSPEND
        && flags != XAResource.TMSUCCESS ) {

            throw new XAException( XAException.XAER_INVAL );

        }

        try {

            error =
                cx.mainBuffer.sendKeyed(
                    4,
                    flags,
                    xid.getFormatId(),
                    xid.getGlobalTransactionId(),
                    xid.getBranchQualifier()
                );

        }

        catch( SQLException sqle ) {

            throw new XAException( XAException.XAER_RMFAIL );

        }

        if( error < 0 ) {

            throw new XAException( error );

        }

        }

    }

    public void
    forget( Xid xid )
    throws XAException
    {
        Connection        cx = getConnection();
        int                error;

        synchronized( cx ) {

            try {

                // Action 10 with no flags.
                error =
                    cx.mainBuffer.sendKeyed(
                        10,
                        0,
                        xid.getFormatId(),
                        xid.getGlobalTransactionId(),
                        xid.getBranchQualifier()
                    );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMFAIL );

            }

            if( error < 0 ) {

                throw new XAException( error );

            }

        }

    }

    public int
    getTransactionTimeout()
    throws XAException
    {
        Connection        cx = getConnection();
        RowBuffer           row;

        synchronized( cx ) {

            try {

                // Request 28. The timeout is the int at position 4 of the reply row.
                row =
                    cx.mainBuffer.fetchWithRetry( 28 );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMERR );

            }

            return row.readInt( 4 );

        }

    }

    public boolean
    isSameRM( XAResource xar )
    {
        SelnerioXaResource   r;
        Connection        me;
        Connection        you;

        // A resource of another class fails the cast, and a null argument fails on
        // r.getConnection(); both cases return false.
        try {

            r   = (SelnerioXaResource)xar;
            me  = getConnection();
            you = r.getConnection();

            return me.isSameRM( you );

        }

        catch( ClassCastException cce ) {

            return false;

        }

        catch( NullPointerException npe ) {

            return false;

        }

    }

    public int
    prepare( Xid xid )
    throws XAException
    {
        Connection        cx = getConnection();
        int                error;

        synchronized( cx ) {

            try {

                // Action 5. A non-negative result is returned unchanged as the prepare vote.
                error =
                    cx.mainBuffer.sendKeyed(
                        5,
                        0,
                        xid.getFormatId(),
                        xid.getGlobalTransactionId(),
                        xid.getBranchQualifier()
                    );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMFAIL );

            }

            if( error < 0 ) {

                throw new XAException( error );

            }

            return error;

        }

    }

    public Xid[]
    recover( int flags )
    throws XAException
    {
        Connection          cx = getConnection();
        RowBuffer[]       buf;
        RowBuffer           row;
        XidImpl[]            xid;
        int               count;
        int                   i;
        int             reccode;

        synchronized( cx ) {

        if( flags != XAResource.TMSTARTRSCAN
        &&  flags != XAResource.TMNOFLAGS
        &&  flags != XAResource.TMENDRSCAN ) {

            throw new XAException( XAException.XAER_INVAL );

        }

        // TMSTARTRSCAN always asks the server from cursor 0.
        if( flags == XAResource.TMSTARTRSCAN ) {

            recoverCursor = 0;
            recoverFlags  = 1;

        }

        else {

            // When a non-start call finds cursor 0: flags 0 means no scan was opened, which gives
            // XAER_INVAL. Otherwise the server already ended the scan, so an empty array is
            // returned and TMENDRSCAN also clears the state.
            if( recoverCursor == 0 ) {

                if( recoverFlags == 0 ) {

                    throw new XAException( XAException.XAER_INVAL );

                }

                else {

                    if( flags == XAResource.TMENDRSCAN ) {

                        recoverCursor = 0;
                        recoverFlags  = 0;

                    }

                    return new XidImpl[ 0 ];

                }

            }

        }

        try {

            buf =
                cx.mainBuffer.sendPair(
                    recoverCursor,
                    recoverFlags
                );

        }

        catch( SQLException sqle ) {

            throw new XAException( XAException.XAER_RMFAIL );

        }

        /*
            Read new cursor and flags.
        */
        row = buf[ 0 ];
        // The result code is checked before the cursor and flags are overwritten, so a failure
        // keeps the previous scan state.
        reccode = row.readInt( 3 );
        if ( reccode < 0 ) {

            throw new XAException( reccode );

        }
        recoverCursor = row.readInt( 1 );
        recoverFlags  = row.readInt( 4 );

        /*
            Build XID array.
        */
        row = buf[ 1 ];
        // The XIDs are four-entry groups from entry 6 up to the last index at position 2. For
        // example, 13 gives (13-6+1)/4 = 2 XIDs, read from entries 7-9 and 11-13; a value of 5
        // gives an empty array.
        count = ( row.readInt( 2 ) - 6 + 1 ) / 4;
        xid = new XidImpl[ count ];
        row.seekEntry( row.readInt( 2 ) + 1 );

        for( i = 0, reccode = 6; i < count; i++, reccode += 4 ) {

            // Format id from entry +1; the two arrays are read at indexes given by entries +2 and
            // +3. An XID with format id -1 has null arrays.
            xid[ i ] = new XidImpl( row.readInt( reccode + 1 ),
                                    row.readBytes( row.readInt( reccode + 2 ) ),
                                    row.readBytes( row.readInt( reccode + 3 ) ) );

        }

        // This batch is still returned, but the scan state is reset.
        if( flags == XAResource.TMENDRSCAN ) {

            recoverCursor = 0;
            recoverFlags  = 0;

        }

        return xid;

        }

    }

    public void
    rollback( Xid xid )
    throws XAException
    {
        Connection        cx = getConnection();
        int                error;

        synchronized( cx ) {

            try {

                // Action 7 with no flags.
                error =
                    cx.mainBuffer.sendKeyed(
                        7,
                        0,
                        xid.getFormatId(),
                        xid.getGlobalTransactionId(),
                        xid.getBranchQualifier()
                    );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMFAIL );

            }

            if( error < 0 ) {

                throw new XAException( error );

            }

        }

    }

    public boolean
    setTransactionTimeout( int timeout )
    throws XAException
    {
        Connection        cx = getConnection();

        synchronized( cx ) {

            // Zero is accepted. Only the fourth parameter carries a value; the other three are
            // sent as -1.
            if( timeout < 0 ) {

                throw new XAException( XAException.XAER_INVAL );

            }

            try {

                cx.mainBuffer.sendParams( -1, -1, -1, timeout );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMERR );

            }

            return true;

        }

    }

    public void
    start( Xid xid, int flags )
    throws XAException
    {
        Connection        cx = getConnection();
        int               action;
        int                  error;

        synchronized( cx ) {

            // TMNOFLAGS, TMRESUME and TMJOIN select actions 1, 2 and 3; the flags are also sent as
            // given.
            if( flags == XAResource.TMNOFLAGS ) {

                action = 1;

            }

            else if( flags == XAResource.TMRESUME ) {

                action = 2;

            }

            else if( flags == XAResource.TMJOIN ) {

                action = 3;

            }

            else {

                throw new XAException( XAException.XAER_INVAL );

            }

            try {

                error =
                    cx.mainBuffer.sendKeyed(
                        action,
                        flags,
                        xid.getFormatId(),
                        xid.getGlobalTransactionId(),
                        xid.getBranchQualifier()
                    );

            }

            catch( SQLException sqle ) {

                throw new XAException( XAException.XAER_RMFAIL );

            }

            if( error < 0 ) {

                throw new XAException( error );

            }

        }

    }

}
