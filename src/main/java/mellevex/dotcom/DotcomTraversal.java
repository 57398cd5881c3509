/*
 * Base for jobs that fan out over a tree of devices: each node does its own share, then posts the
 * request to each other child's /dotcom endpoint and appends each answer to its own. Subclasses
 * supply leafhood, children, the local work and parameter handling. IMServer rebuilds the subclass
 * from cTraversal and calls readParams then doAndCall, so the walk continues on each child.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class DotcomTraversal
{
    protected abstract boolean amILeaf();

    protected abstract String doJob(IMSession session, boolean self, boolean iAmLeaf);

    protected abstract String[] getChildren();

    public abstract void readParams(IMSession session) throws IOException;

    protected abstract void addParams(IMSession session);

    public String doAndCall(IMSession session) throws IMException
    {
        boolean leaf = amILeaf();
        String selfId = DotcomConfig.selfId();
        String[] children = leaf? new String[0] : getChildren();
        // The local job counts as self on a leaf, or when this device lists itself among its
        // children, which are then skipped below.
        String answer = doJob(session, leaf || Arrays.asList(children).contains(selfId), leaf);
        StringBuilder retval = new StringBuilder((answer == null)? "" : answer);

        DotcomConfig config = DotcomConfig.getConfig();
        for(String child : children)
        {
            if(child.equals(selfId))
                continue;
            try
            {
                addParams(session);
                MultipartRequest mpr = session.getMpRequestForIssue();
                mpr.addOrReplaceParam("cTraversal", getClass().getName(), 0);
                byte[] body = mpr.encode().getBytes(StandardCharsets.UTF_8);
                retval.append(new String(RMISubstitute.post(config.getDevice(child).getUrl() + "/dotcom", body), StandardCharsets.UTF_8));
            }
            catch (Exception exc)
            {
                // An unreachable child is only logged, so its answer is missing from the result.
                Helper.ERRORLOG("DotcomTraversal.doAndCall", "Device " + child + " cannot be reached: " + Helper.throwable2String(exc));
            }
        }
        return retval.toString();
    }
}
