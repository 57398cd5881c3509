/*
 * Reads and rewrites a study's storestate.rec properties file in the study directory under IMDATA,
 * and manages a .lock marker and a .bak copy beside it. Callers construct it for one study and
 * call load before reading attributes, because the in-memory Properties start empty. modify
 * applies option/value pairs to whatever is loaded and then writes the whole set back, so calling
 * it without load replaces the file with only the new keys. backup and restore copy the file to
 * and from .bak, lock creates the marker atomically and unlock deletes it.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class StoreState
{
    private final String m_study;
    /**
     * In-memory attributes; each load replaces them wholesale.
     */
    private final Properties m_attributes = new Properties();

    public StoreState(String study)
    {
        m_study = study;
    }

    public static Path getStudyDir(String study)
    {
        return Path.of(IMEnvBase.getEnv("IMDATA"), study);
    }

    /**
     * An empty suffix gives the state file itself; ".lock" and ".bak" give its companions in the
     * same directory.
     */
    private Path file(String suffix)
    {
        return getStudyDir(m_study).resolve("storestate.rec" + suffix);
    }

    private IMException failure(String what, IOException exc)
    {
        return new IMException("Cannot " + what + " storestate of " + m_study + ": " + Helper.throwable2String(exc));
    }

    public void load() throws IMException
    {
        try (Reader reader = Files.newBufferedReader(file("")))
        {
            // Clearing first keeps keys that were removed from the file from surviving an earlier
            // load.
            m_attributes.clear();
            m_attributes.load(reader);
        }
        catch (IOException exc)
        {
            throw failure("load", exc);
        }
    }

    public String getAttribute(String name)
    {
        return m_attributes.getProperty(name);
    }

    public String getOwnerDevice()
    {
        return getAttribute("OwnerDevice");
    }

    /**
     * The owner goes first (when requested and neither null nor the literal "NULL"), then the
     * comma-split staged devices in file order, with empty entries skipped and duplicates dropped
     * by the LinkedHashSet. Example: OwnerDevice=A and StagedDevices=C,,A,B give A, C, B with
     * withOwner true, and C, A, B without it.
     */
    public String[] getDotcomDevices(boolean withOwner)
    {
        Set<String> devices = new LinkedHashSet<String>();
        String owner = getOwnerDevice();
        if(withOwner && owner != null && !"NULL".equals(owner))
            devices.add(owner);
        String staged = getAttribute("StagedDevices");
        if(staged != null)
        {
            for(String device : staged.split(","))
            {
                if(!device.isEmpty())
                    devices.add(device);
            }
        }
        return devices.toArray(new String[0]);
    }

    /**
     * createFile fails atomically when the file exists, so only the call that creates it gets
     * true; later calls get false until unlock, and other I/O errors propagate.
     */
    public boolean lock() throws IOException
    {
        try
        {
            Files.createFile(file(".lock"));
            return true;
        }
        catch (FileAlreadyExistsException exc)
        {
            return false;
        }
    }

    /**
     * A missing lock file is not an error; other failures go to defaultCatch instead of being
     * thrown.
     */
    public void unlock()
    {
        try
        {
            Files.deleteIfExists(file(".lock"));
        }
        catch (IOException exc)
        {
            Helper.defaultCatch(exc);
        }
    }

    public void backup() throws IMException
    {
        try
        {
            Files.copy(file(""), file(".bak"), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException exc)
        {
            throw failure("back up", exc);
        }
    }

    /**
     * Errors are only written to the error log; nothing is thrown to the caller.
     */
    public void restore()
    {
        try
        {
            Files.copy(file(".bak"), file(""), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException exc)
        {
            Helper.ERRORLOG("StoreState.restore", "Cannot restore storestate of " + m_study + ": " + Helper.throwable2String(exc));
        }
    }

    /**
     * Arguments are read as option/value pairs. A trailing option without a value, or an unknown
     * option, throws before the file is written, though earlier pairs have already changed the
     * in-memory attributes.
     */
    public void modify(Vector<?> args) throws IMException
    {
        for(int i = 0; i < args.size(); i += 2)
        {
            String option = String.valueOf(args.get(i));
            if(i + 1 >= args.size())
                throw new IMException("Missing value for " + option);
            String value = String.valueOf(args.get(i + 1));

            if("--setstaged".equals(option))
            {
                String staged = getAttribute("StagedDevices");
                // The value is appended only if it is not already staged; the owner is left out of
                // this check. With StagedDevices=C, "--setstaged C" changes nothing and
                // "--setstaged B" gives "C,B".
                if(!Arrays.asList(getDotcomDevices(false)).contains(value))
                    m_attributes.setProperty("StagedDevices", (staged == null || staged.isBlank())? value : staged + "," + value);
            }
            else if("--owner".equals(option))
            {
                m_attributes.setProperty("StudyOwner", value);
                // "--owner yes" also records this device as OwnerDevice; any other value leaves
                // OwnerDevice as it was.
                if("yes".equals(value))
                    m_attributes.setProperty("OwnerDevice", DotcomConfig.selfId());
            }
            else if("--ownerdevice".equals(option))
                m_attributes.setProperty("OwnerDevice", value);
            else
                throw new IMException("Unknown storestate option " + option);
        }

        // The full attribute set replaces the file; Properties.store also writes a date comment
        // line and escapes special characters.
        try (Writer writer = Files.newBufferedWriter(file("")))
        {
            m_attributes.store(writer, null);
        }
        catch (IOException exc)
        {
            throw failure("save", exc);
        }
    }
}
