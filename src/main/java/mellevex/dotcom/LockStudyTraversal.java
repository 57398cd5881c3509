/*
 * Carries a study lock request through the dotcom device tree and reports each device's result as
 * text lines. The request fields written by addParams are read back by readParams on the next
 * device. getChildren extends the walk to the devices listed in the study's storestate. On each
 * device, doJob takes the lock and answers with an OWNERD= or DEVICE= header followed by IMLock
 * key=value lines, which is the format StudyComparator.lock parses.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.LockException;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class LockStudyTraversal extends DotcomTraversal
{
    private String m_study;
    private String m_session;
    private IMLock.StudyLockOper m_oper;
    private boolean m_isSystem;
    private String m_userid;

    protected LockStudyTraversal()
    {
    }

    public LockStudyTraversal(String study, IMLock.StudyLockOper oper,
            String session, boolean isSystem, String userid)
    {
        m_study = study;
        m_oper = oper;
        m_session = session;
        m_isSystem = isSystem;
        m_userid = userid;
    }

    /**
     * A device that is not database-only counts as a leaf; if the own device cannot be read from
     * the config, it is treated as a leaf too.
     */
    protected boolean amILeaf()
    {
        DotcomDevice selfDevice;
        try
        {
            selfDevice = DotcomConfig.selfDevice();
        }
        catch (IMException exc)
        {
            Helper.ERRORLOG("LockStudyTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(exc));
            return true;
        }

        return !selfDevice.isDbOnly();
    }
    
    /**
     * Only the call for this device (self) does any work; other calls return an empty string. Any
     * exception is logged and returns null instead of result lines.
     */
    protected String doJob(IMSession session, boolean self, boolean iAmLeaf)
    {
        if(!self) return "";
        
        try
        {
            String resultPrefix = "";
            StoreState state = new StoreState(m_study);
            state.load();
            
            String myDevice = DotcomConfig.selfId();
            // The header marks whether this device owns the study, e.g. "OWNERD=HUB1" on the owner
            // and "DEVICE=HUB2" elsewhere. Both prefixes are seven characters long, which callers
            // rely on when cutting off the name.
            if(state.getOwnerDevice().equals(myDevice))
                resultPrefix += "OWNERD";
            else
                resultPrefix += "DEVICE";

            String retval = resultPrefix + "=" + myDevice + "\n";            

            // The lock is requested as the system, as the given user, or, when neither applies,
            // under the reg ID the session already has. The IMLockID session variable carries the
            // caller's lock session.
            if(m_isSystem)
                session.setRegID("#SYSTEM#");
            else if(m_userid != null)
                session.setRegID(m_userid);
            session.sessionVariables.setProperty("IMLockID", m_session);

            RmiLockResult res = IMLock.lockStudy(session, m_study, m_oper);
            Properties result = new Properties();
            IMLock.lockResToHeaders(res, result);
            
            // Only IMLock* headers are kept, one key=value per line, so a caller can attribute
            // them to the device named in the preceding header line.
            for(Enumeration en = result.propertyNames(); en.hasMoreElements(); )
            {
                String key = (String) en.nextElement();
                if(key.startsWith("IMLock")) 
                    retval += key + "=" + result.getProperty(key) + "\n";
            }

            Helper.DEBUG("LockStudyTraversal.doJob: study: "+m_study+" ,oper: "+m_oper+" ,user: "+m_userid
                    +(m_isSystem?" system ":"")+" ,result: "+retval);
            return retval;
        }
        catch (Exception exc)
        {
            Helper.ERRORLOG("LockStudyTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(exc));
            return null;
        }
    }

    /**
     * A failed storestate load is only logged, and the device list is still read from the
     * StoreState object.
     */
    protected String[] getChildren()
    {
        StoreState state = new StoreState(m_study);
        try
        {
            state.load();    
        }
        catch (IMException imE)
        {        
            Helper.ERRORLOG("LockStudyTraversal.getChildren", "EXCEPTION: " + Helper.throwable2String(imE));
        }

        return state.getDotcomDevices(true);
    }
    
    /**
     * Reads the fields that addParams writes. An unknown cOper value goes to Helper.defaultCatch
     * and leaves m_oper unchanged, and cSystemLock counts only when it is exactly "true".
     */
    public void readParams(IMSession session) throws IOException
    {
        MultipartRequest mpr = session.getMpRequest();
        m_study = mpr.getParameter("cStudy");
        try 
        {
            m_oper = IMLock.StudyLockOper.fromStr(mpr.getParameter("cOper"));
        } 
        catch (LockException imE) 
        {
            Helper.defaultCatch(imE);
        }
        m_session = mpr.getParameter("cSession");
        m_isSystem = "true".equals(mpr.getParameter("cSystemLock"));
        m_userid = mpr.getParameter("cUserID");
    }

    protected void addParams(IMSession session)
    {
        MultipartRequest mpr = session.getMpRequestForIssue();        
        mpr.addOrReplaceParam("cStudy", m_study, 0);
        mpr.addOrReplaceParam("cOper", m_oper.m_label, 0);
        mpr.addOrReplaceParam("cSession", m_session, 0);
        mpr.addOrReplaceParam("cSystemLock", m_isSystem?"true":"", 0);
        mpr.addOrReplaceParam("cUserID", m_userid, 0);
    }
}
