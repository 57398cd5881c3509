/*
 * Holds a task's label and turns it into an RMIContext tagged with this device's id, ready to send
 * with a remote call.
 */
package mellevex.taskd;

import com.erad.rmisubstitute.RMIContext;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

public class IMScriptContext
{
    private final String m_label;

    public IMScriptContext(String label)
    {
        m_label = label;
    }

    public RMIContext toRmiSC() throws IMException
    {
        return new RMIContext(DotcomConfig.selfId(), m_label);
    }
}
