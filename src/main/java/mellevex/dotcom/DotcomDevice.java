/*
 * Immutable pair of a device's base url and its database-only flag, as built by
 * DotcomConfig.getDevice.
 */
package mellevex.dotcom;

public class DotcomDevice
{
    private final String m_url;
    private final boolean m_dbOnly;

    public DotcomDevice(String url, boolean dbOnly)
    {
        m_url = url;
        m_dbOnly = dbOnly;
    }

    public String getUrl()
    {
        return m_url;
    }

    public boolean isDbOnly()
    {
        return m_dbOnly;
    }
}
