/*
 * An id and a mode that Collapsible scripts return, printed as 'id (mode)'.
 */
package mellevex.taskd;

public class TaskDuplicate
{
    private final String m_id;
    private final int m_mode;

    public TaskDuplicate(String id, int mode)
    {
        m_id = id;
        m_mode = mode;
    }

    public String toString()
    {
        return m_id + " (" + m_mode + ")";
    }
}
