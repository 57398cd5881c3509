/*
 * Serializable outcome of a study lock request; IMLock sets the status to OK, LOCKED or ERROR, and
 * on LOCKED the id and user name the current holder.
 */
package com.erad.rmisubstitute.param;

import java.io.Serializable;

public class RmiLockResult implements Serializable
{
    private final String m_status;
    private final String m_lockId;
    private final String m_user;

    public RmiLockResult(String status, String lockId, String user)
    {
        m_status = status;
        m_lockId = lockId;
        m_user = user;
    }

    public String getStatus()
    {
        return m_status;
    }

    public String getLockId()
    {
        return m_lockId;
    }

    public String getUser()
    {
        return m_user;
    }
}
