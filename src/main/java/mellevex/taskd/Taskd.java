/*
 * Command-line runner for a task script: the first argument names the IMNetScript class and the
 * rest are its arguments. It parses them, exiting with status 2 on failure, and logs a
 * description. It then runs the command up to TASKD_RETRIES times, stopping at the first result of
 * zero or less, and exits with the last result.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.Properties;

public class Taskd
{
    public static void main(String[] args) throws Exception
    {
        IMNetScript script = Class.forName(args[0]).asSubclass(IMNetScript.class).getDeclaredConstructor().newInstance();
        String[] argv = Arrays.copyOfRange(args, 1, args.length);
        Properties params = new Properties();
        if(!script.parseArguments(argv, params))
        {
            Helper.ERRORLOG("Taskd", "Bad arguments for " + args[0] + ": " + String.join(" ", argv));
            System.exit(2);
        }

        String task = "Task " + args[0] + ": " + script.getDisplayName(params) + "; " + script.toPrintString(params)
                + "; resources " + script.getResources(params);
        if(script instanceof Collapsible)
            task += "; duplicate " + ((Collapsible) script).getDuplicateID(params);
        Helper.INFOLOG(task);

        String retries = IMEnvBase.getEnv("TASKD_RETRIES");
        // Unset means one run; e.g. TASKD_RETRIES=3 with results 5, 5, 0 runs three times and
        // exits 0.
        int runs = (retries == null)? 1 : Integer.parseInt(retries);
        IMScriptContext context = new IMScriptContext(args[0]);
        int result = 0;
        for(int run = 1; run <= runs; run++)
        {
            result = script.runCommand(params, run, context);
            DrWatson watson = script.getWatsonMessage(params, run, result);
            if(watson != null)
                Helper.INFOLOG("DrWatson " + watson);
            if(result <= 0)
                break;
        }
        System.exit(result);
    }
}
