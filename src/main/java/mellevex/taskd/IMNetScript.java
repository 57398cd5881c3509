/*
 * Base for task scripts that Taskd runs. A script parses its arguments into properties, describes
 * itself for the log, and runs its command. The command may run several times with a rising run
 * counter, optionally yielding a diagnostic after each run.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.List;
import java.util.Properties;

public abstract class IMNetScript
{
    protected abstract String getPeer(Properties params);

    protected abstract boolean parseArguments(String[] argv, Properties params);

    protected abstract int runCommand(Properties params, int runCounter, IMScriptContext scriptContext);

    protected String getProperty(String key, Properties params)
    {
        return params.getProperty(key);
    }

    protected abstract String getDisplayName(Properties params);

    protected abstract List<String> getResources(Properties params);

    protected abstract DrWatson getWatsonMessage(Properties params, int runCounter, int resultCode);

    protected abstract String toPrintString(Properties params);
}
