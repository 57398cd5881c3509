/*
 * Names one study object; comparing by name keeps a TreeSet sorted and free of duplicate names.
 */
package mellevex.dotcom.multihub;

public class ObjectData implements Comparable<ObjectData>
{
    private final String m_name;

    public ObjectData(String name)
    {
        m_name = name;
    }

    public int compareTo(ObjectData other)
    {
        return m_name.compareTo(other.m_name);
    }

    public String toString()
    {
        return m_name;
    }
}
