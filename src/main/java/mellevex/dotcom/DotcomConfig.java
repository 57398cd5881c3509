/*
 * Answers, from the properties file named by DOTCOMCONFIG, which device this process is, where
 * each device is reached and whether it is database-only. The keys are self, <id>.url, <id>.via
 * and <id>.dbonly. Each static accessor reads the file afresh, so edits take effect on the next
 * call.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class DotcomConfig
{
    private final Properties m_props = new Properties();

    public static DotcomConfig getConfig() throws IMException
    {
        DotcomConfig config = new DotcomConfig();
        try (Reader reader = new FileReader(IMEnvBase.getEnv("DOTCOMCONFIG")))
        {
            config.m_props.load(reader);
        }
        catch (IOException | NullPointerException exc)
        {
            throw new IMException("Cannot read the dotcom config DOTCOMCONFIG: " + exc);
        }
        return config;
    }

    public static String selfId() throws IMException
    {
        String self = getConfig().m_props.getProperty("self");
        if(self == null)
            throw new IMException("The dotcom config names no self");
        return self;
    }

    public static DotcomDevice selfDevice() throws IMException
    {
        String self = selfId();
        DotcomDevice device = getConfig().getDevice(self);
        if(device == null)
            throw new IMException("The dotcom config has no url for self " + self);
        return device;
    }

    public String getServerNameTowards(String id)
    {
        // An explicit <id>.via wins; otherwise a device with its own url is its own server, and an
        // unknown one gives null. E.g. with only b.url set, b maps to b.
        return m_props.getProperty(id + ".via", m_props.containsKey(id + ".url")? id : null);
    }

    public DotcomDevice getDevice(String id)
    {
        String url = m_props.getProperty(id + ".url");
        return (url == null)? null : new DotcomDevice(url, "true".equals(m_props.getProperty(id + ".dbonly")));
    }
}
