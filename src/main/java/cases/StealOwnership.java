/*
 * Runs as a collapsible network task that takes over ownership of one study from the device its
 * storestate names as owner. runCommand reads the study from the parsed "-s" argument. It skips
 * orders, studies already owned here and studies with no owner device. Otherwise it breaks the
 * local study lock, locks and backs up the storestate, marks it owned and staged from the old
 * owner, and asks that device by RMI to pass ownership. A true answer keeps the change; any other
 * outcome restores the backup and returns 1 so the task can be retried. getPeer, getResources and
 * the Dr. Watson message all take the owner device from the same storestate attribute.
 */
package cases;

import com.erad.rmisubstitute.call.singlestudy.OwnerMgmtCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class StealOwnership extends IMNetScript implements Collapsible
{

    /**
     * Returns the OwnerDevice attribute of the study's storestate, or null when no study is set or
     * the attribute is missing or the literal "NULL". A load failure is only logged, so the
     * attribute is still read from whatever the StoreState object holds.
     */
    protected String getPeer(Properties params)
    {
        String study = params.getProperty("study");
        if(study == null)
            return null;

        StoreState storeState = new StoreState(study);
        try
        {
            storeState.load();
        }
        catch (IMException imE)
        {
            Helper.ERRORLOG("StealOwnership", "Error loading storestate.rec for " + study);
        }

        String ownerDevice = storeState.getAttribute("OwnerDevice");
        if(ownerDevice == null || "NULL".equals(ownerDevice))
            return null;

        return ownerDevice;
    }
    
    /**
     * Accepts only "-s <study>"; any other option, a GetOpt error or any exception makes the
     * result false.
     */
    protected boolean parseArguments(String[] argv, Properties params)
    {
        if(argv == null)
            return false;

        boolean retval = true;

        try 
        {
            GetOpt gopt = new GetOpt(argv, "s:");
            String l_currChar = null;
    
            while(null != (l_currChar = gopt.getNextOption()))
            {
				if ("s".equals (l_currChar))
                    params.setProperty("study", gopt.getArgument());
				else
					retval = false;
            }
			
			if(0 != gopt.getError())
				retval = false;			
        }
        catch(Throwable thr) 
        {
			retval = false;
        }

		return retval;
    }

    /**
     * Return codes are -1 when no study is given, 0 when nothing needs doing or ownership was
     * taken, and 1 for load, lock, backup, modify or remote failures. getWatsonMessage reports -1
     * as a final failure and 1 as a periodic retry message.
     */
    protected int runCommand(Properties params, int runCounter, IMScriptContext scriptContext)
    {
        String study = params.getProperty("study");
        if(study == null)
            return -1;

        if(StudyToolbox.isOrder(study))
        {
            Syslog.debugLog("StealOwnership", "Called for an order (" + study + "); ownership must not be stolen for orders");
            return 0;
        }

        StoreState storeState = new StoreState(study);

        try
        {
            storeState.load();
        }
        catch (IMException imE)
        {
            Syslog.debugLog("StealOwnership", "Error loading storestate.rec for " + study);
            return 1;
        }

        // A StudyOwner value of "yes" means this device already holds ownership, so there is
        // nothing to take.
        String hasOwnership = storeState.getAttribute("StudyOwner");
        if("yes".equals(hasOwnership))
            return 0;

        String ownerDevice = storeState.getAttribute("OwnerDevice");
        if(ownerDevice == null || "NULL".equals(ownerDevice))
            return 0;

        // The local study lock gets a unique name from Helper.getCounter and is broken before the
        // storestate lock is taken; every exit path after this point unlocks it.
        IMLock l = IMLock.createLocalStudyLock(study, IMSession.getSession(), "stealownership." + Helper.getCounter());
        l.breakLock();
        try 
        {
            // A false return and a thrown exception are handled alike: the study lock is released
            // and 1 is returned.
            boolean ok = storeState.lock();
            if(!ok)
            {
                Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " is locked");
                l.unlock();
                return 1;
            }
        }
        catch (Throwable thr)
        {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " could not be locked: " 
                + Helper.throwable2String(thr));
            l.unlock();
            return 1;
        }

        try
        {
            // The backup taken here is what restore() falls back to when the remote owner refuses
            // or cannot be reached.
            storeState.backup();
        }
        catch (IMException imE)
        {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " could not be backed up: " 
                + Helper.throwable2String(imE));
            storeState.unlock();
            l.unlock();
            return 1;
        }

        // These modify arguments set the old owner device as staged and mark this copy as owner,
        // and they are applied before the remote side is asked.
        Vector<String> args = new Vector<String>();
        args.add("--setstaged"); args.add(ownerDevice); args.add("--owner"); args.add("yes");
        try 
        {
            storeState.modify(args);
        }
        catch (IMException imE)
        {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " could not be modified: " 
                + Helper.throwable2String(imE));
            storeState.unlock();
            l.unlock();
            return 1;
        }
        
        // A remote exception is only logged and leaves answer null, which the check below treats
        // like a false reply.
        Boolean answer = null;
        OwnerMgmtCall.Oper oper = OwnerMgmtCall.Oper.PASS_OWNERSHIP;
        try
        {
            answer = (Boolean) RMISubstitute.invokeThere(
                    null, 
                    ownerDevice,
                    new OwnerMgmtCall(oper, study, scriptContext.toRmiSC()));
        }
        catch (Exception exc)
        {
            Helper.ERRORLOG("StealOwnership", "Invoking " + oper +"(" + oper.getLegacyName() + ") for " + study
                    + " at " + ownerDevice + " failed. Exception: " + Helper.throwable2String(exc));
        }
        
        // Only Boolean.TRUE keeps the modified storestate; null or false restores the backup,
        // releases both locks and returns 1.
        if(answer != null && answer)
        {
            Helper.INFOLOG("Ownership was stolen for study " + study + " from " + ownerDevice);
            storeState.unlock();
            l.unlock();
            return 0;
        }
        else
        {
            Helper.ERRORLOG("StealOwnership", "Stealing ownership for study " + study + " from " + ownerDevice + " failed [" + answer + "]");
            storeState.restore();
            storeState.unlock();
            l.unlock();
            return 1;
        }
    }

    /**
     * Resolves the "1PST" key to the study id, falling back to "Unknown study" when none is set;
     * other keys go to the base class.
     */
    protected String getProperty(String key, Properties params)
    {
        if("1PST".equals(key))
        {
            // currently we just return the study
            return params.getProperty("study", "Unknown study");
        }
        
        return super.getProperty(key, params);    
    }

    protected String getDisplayName(Properties params)
    {
        return "Steal study ownership from study owner";
    }

    /**
     * Names the one resource the task needs: the owner device's HTTP connection, or "System" when
     * getPeer finds no owner. For example, owner DEV1 gives "System.NET.Devices:DEV1.HTTP".
     */
    protected List<String> getResources(Properties params)
    {
        String device = getPeer(params);
        List<String> retval = new ArrayList<String>();
        retval.add((device == null)? "System" : "System.NET.Devices:" + device + ".HTTP");
        return retval;
    }

    /**
     * Builds a Dr. Watson entry only for failing results. -1 gives one entry whose id ends in
     * ".failed". A positive code gives one only when runCounter is divisible by 10, with the count
     * in the id, such as "stealownership.S1.20". Code 0 and the other runs return null. The
     * drWatsonId and drWatsonMessage parameters can override the id and the message.
     */
    protected DrWatson getWatsonMessage(Properties params, int runCounter, int resultCode)
    {
        String study = params.getProperty("study");
        String drWatsonId = params.getProperty("drWatsonId", "stealownership." + study);
        String drWatsonMessageDefault = "Ownership for " + study + " cannot be stolen from study owner device [" 
                + getPeer(params) + "]";
        String drWatsonMessage = params.getProperty("drWatsonMessage", drWatsonMessageDefault);

        DrWatson retval = null;
        if(resultCode == -1)
            retval = new DrWatson(drWatsonId + ".failed", 1, 0, "FAILED: " + drWatsonMessage);
        else if(resultCode > 0 && (runCounter % 10 == 0))
            // Write a message every 10th time after the command failed
            retval = new DrWatson(drWatsonId +"." + runCounter, 1, 0, 
                    "ERROR: " + drWatsonMessage + " [Retry #" + runCounter + "]");

        return retval;
    }

    protected String toPrintString(Properties params)
    {
        String study = params.getProperty("study");
        return "Steal ownership of study " + study + " from study owner device";
    }

    // Collapsible implementation
    public TaskDuplicate getDuplicateID(Properties params)
    {
        // Tasks for the same study share the duplicate id "StealOwnership_<study>".
        String study = params.getProperty("study");
        return new TaskDuplicate("StealOwnership_" + study, 0);
    }

}
