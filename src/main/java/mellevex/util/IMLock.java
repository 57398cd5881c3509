/*
 * Keeps a study lock as the file study.lock in the study directory; its first line is the holder's
 * lock id and its second the user. Locking or unlocking succeeds when no file exists or its id
 * matches the caller's; otherwise the holder is reported as LOCKED. breakLock overwrites the file
 * whatever the holder, and I/O failures are reported as ERROR, not thrown.
 */
package mellevex.util;

import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public class IMLock
{
    public enum StudyLockOper
    {
        LOCK("lock"), UNLOCK("unlock");

        public final String m_label;

        StudyLockOper(String label)
        {
            m_label = label;
        }

        /**
         * Matches the lowercase label exactly; anything else raises LockException.
         */
        public static StudyLockOper fromStr(String label) throws LockException
        {
            for(StudyLockOper oper : values())
            {
                if(oper.m_label.equals(label))
                    return oper;
            }
            throw new LockException("Unknown study lock operation " + label);
        }
    }

    private final String m_study;
    private final String m_id;
    private final String m_user;

    private IMLock(String study, String id, String user)
    {
        m_study = study;
        m_id = id;
        m_user = user;
    }

    public static IMLock createLocalStudyLock(String study, IMSession session, String id)
    {
        return new IMLock(study, id, session.regID);
    }

    public static RmiLockResult lockStudy(IMSession session, String study, StudyLockOper oper)
    {
        // The lock id comes from the session variable IMLockID, so a caller holding the same id
        // counts as the holder and may relock or unlock.
        return new IMLock(study, session.sessionVariables.getProperty("IMLockID"), session.regID).apply(oper, false);
    }

    public static void lockResToHeaders(RmiLockResult res, Properties props)
    {
        props.setProperty("IMLock", res.getStatus());
        // A null id or user becomes 'null', and spaces become underscores, e.g. 'a b' is sent as
        // a_b.
        props.setProperty("IMLockID", String.valueOf(res.getLockId()).replace(' ', '_'));
        props.setProperty("IMLockUser", String.valueOf(res.getUser()).replace(' ', '_'));
    }

    private RmiLockResult apply(StudyLockOper oper, boolean force)
    {
        Path file = StoreState.getStudyDir(m_study).resolve("study.lock");
        try
        {
            if(!force && Files.exists(file))
            {
                List<String> holder = Files.readAllLines(file);
                if(!holder.get(0).equals(m_id))
                    return new RmiLockResult("LOCKED", holder.get(0), holder.get(1));
            }

            if(oper == StudyLockOper.LOCK)
                Files.write(file, List.of(m_id, m_user));
            else
                Files.deleteIfExists(file);
            return new RmiLockResult("OK", m_id, m_user);
        }
        catch (IOException exc)
        {
            Helper.ERRORLOG("IMLock", oper + " of " + m_study + " failed: " + Helper.throwable2String(exc));
            return new RmiLockResult("ERROR", m_id, m_user);
        }
    }

    public void breakLock()
    {
        apply(StudyLockOper.LOCK, true);
    }

    public void unlock()
    {
        apply(StudyLockOper.UNLOCK, false);
    }
}
