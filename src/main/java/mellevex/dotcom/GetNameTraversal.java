/*
 * Asks each device holding a study to report itself: every answering node returns OWNERD=<id> when
 * it is the study's owner device, else DEVICE=<id>, followed by subclass study data. Children come
 * from the study's stored device list, and a node that is not database-only is a leaf.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

public class GetNameTraversal extends DotcomTraversal
{
    protected String m_study;

    /**
     * Needed by IMServer's reflective construction; readParams then fills m_study from cStudy.
     */
    protected GetNameTraversal()
    {
    }

    public GetNameTraversal(String study)
    {
        m_study = study;
    }

    protected boolean amILeaf()
    {
        try
        {
            return !DotcomConfig.selfDevice().isDbOnly();
        }
        catch (IMException exc)
        {
            Helper.ERRORLOG("GetNameTraversal.amILeaf", "EXCEPTION: " + Helper.throwable2String(exc));
            // If the config can't be read, the node acts as a leaf and forwards nothing.
            return true;
        }
    }

    protected String doJob(IMSession session, boolean self, boolean iAmLeaf)
    {
        // Non-self nodes only forward.
        if(!self) return "";

        try
        {
            StoreState state = new StoreState(m_study);
            state.load();
            String myDevice = DotcomConfig.selfId();
            return (myDevice.equals(state.getOwnerDevice())? "OWNERD=" : "DEVICE=") + myDevice + "\n" + getStudyData(state);
        }
        catch (Exception exc)
        {
            Helper.ERRORLOG("GetNameTraversal.doJob", "EXCEPTION: " + Helper.throwable2String(exc));
            // Null becomes an empty contribution in doAndCall.
            return null;
        }
    }

    protected String getStudyData(StoreState state) throws Exception
    {
        return "";
    }

    protected String[] getChildren()
    {
        StoreState state = new StoreState(m_study);
        try
        {
            state.load();
        }
        catch (IMException imE)
        {
            Helper.ERRORLOG("GetNameTraversal.getChildren", "EXCEPTION: " + Helper.throwable2String(imE));
        }
        return state.getDotcomDevices(true);
    }

    public void readParams(IMSession session)
    {
        m_study = session.getMpRequest().getParameter("cStudy");
    }

    protected void addParams(IMSession session)
    {
        session.getMpRequestForIssue().addOrReplaceParam("cStudy", m_study, 0);
    }
}
