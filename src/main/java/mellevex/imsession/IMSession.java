/*
 * Per-thread session holding the incoming request, a request being built for outgoing calls, a
 * registration id and session variables.
 */
package mellevex.imsession;

import mellevex.util.MultipartRequest;

import java.util.Properties;

public class IMSession
{
    /**
     * A thread that never called start gets an empty session on first access.
     */
    private static final ThreadLocal<IMSession> s_current = ThreadLocal.withInitial(IMSession::new);

    public String regID = "";
    public Properties sessionVariables = new Properties();
    private MultipartRequest m_mpRequest = new MultipartRequest();
    private MultipartRequest m_mpRequestForIssue = new MultipartRequest();

    public static IMSession getSession()
    {
        return s_current.get();
    }

    public static IMSession start(MultipartRequest request)
    {
        // Each start replaces the thread's session, so outgoing parameters from an earlier request
        // don't carry over.
        IMSession session = new IMSession();
        session.m_mpRequest = request;
        s_current.set(session);
        return session;
    }

    public void setRegID(String regID)
    {
        this.regID = regID;
    }

    public MultipartRequest getMpRequest()
    {
        return m_mpRequest;
    }

    public MultipartRequest getMpRequestForIssue()
    {
        return m_mpRequestForIssue;
    }
}
