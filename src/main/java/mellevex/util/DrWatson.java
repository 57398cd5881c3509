/*
 * Immutable diagnostic record of an id, severity, flags and message, printed as 'id
 * (severity,flags) message' in Taskd's log.
 */
package mellevex.util;

public class DrWatson
{
    private final String m_id;
    private final int m_severity;
    private final int m_flags;
    private final String m_message;

    public DrWatson(String id, int severity, int flags, String message)
    {
        m_id = id;
        m_severity = severity;
        m_flags = flags;
        m_message = message;
    }

    public String toString()
    {
        return m_id + " (" + m_severity + "," + m_flags + ") " + m_message;
    }
}
