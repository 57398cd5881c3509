/*
 * Runs as a serializable remote task that hands a study's ownership from the device running it to
 * the device named in its context. It locks the study's stored state, loads it, and requires the
 * StudyOwner attribute to be yes. It then rewrites the owner settings, logs the change, and
 * unlocks in the finally block. The answer is TRUE on success, and FALSE when the lock is
 * unavailable or this device is not the owner.
 */
package com.erad.rmisubstitute.call.singlestudy;

import com.erad.rmisubstitute.RMIContext;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

public class OwnerMgmtCall implements Callable<Object>, Serializable
{
    public enum Oper
    {
        PASS_OWNERSHIP("passOwnership");

        private final String m_legacyName;

        Oper(String legacyName)
        {
            m_legacyName = legacyName;
        }

        public String getLegacyName()
        {
            return m_legacyName;
        }
    }

    private final Oper m_oper;
    private final String m_study;
    private final RMIContext m_context;

    public OwnerMgmtCall(Oper oper, String study, RMIContext context)
    {
        m_oper = oper;
        m_study = study;
        m_context = context;
    }

    public Object call() throws IMException, IOException
    {
        StoreState state = new StoreState(m_study);
        if(!state.lock())
            return Boolean.FALSE;
        try
        {
            state.load();
            if(!"yes".equals(state.getAttribute("StudyOwner")))
                return Boolean.FALSE;
            state.modify(new Vector<String>(List.of("--owner", "no", "--ownerdevice", m_context.getDeviceId())));
            Helper.INFOLOG(m_oper + ": ownership of " + m_study + " passed to " + m_context);
            return Boolean.TRUE;
        }
        finally
        {
            state.unlock();
        }
    }
}
