/*
 * Holds one device's report on a study, parsed from the KEY=value lines GetStudyDataTraversal
 * writes, plus a score that callers accumulate. Object names go into a sorted set, and DB. entries
 * into properties keyed by lowercased column label. Field codes are therefore looked up through
 * the same lowercasing.
 */
package mellevex.dotcom.multihub;

import mellevex.imtables.IMBaseFieldManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

public class StudyData
{
    private final String m_device;
    private final TreeSet<ObjectData> m_objects = new TreeSet<ObjectData>();
    private final Properties m_dbEntries = new Properties();
    private long m_lastModified;
    private boolean m_deleted;
    private int m_score;

    public StudyData(String device)
    {
        m_device = device;
    }

    public void parse(BufferedReader br) throws IOException
    {
        for(String line = br.readLine(); line != null; line = br.readLine())
        {
            // Lines without '=' are skipped; the first '=' splits the line, so values may contain
            // '='. Unknown keys are ignored, and a repeated OBJECT name is kept once.
            int idx = line.indexOf('=');
            if(idx < 0)
                continue;
            String key = line.substring(0, idx);
            String value = line.substring(idx + 1);
            if("OBJECT".equals(key))
                m_objects.add(new ObjectData(value));
            else if("MODIFIED".equals(key))
                m_lastModified = Long.parseLong(value);
            else if("DELETED".equals(key))
                m_deleted = "yes".equals(value);
            else if(key.startsWith("DB."))
                m_dbEntries.setProperty(key.substring(3), value);
        }
    }

    public TreeSet<ObjectData> getObjects()
    {
        // Returns a copy, so callers can't change the stored set.
        return new TreeSet<ObjectData>(m_objects);
    }

    public int getNumberOfObjects()
    {
        return m_objects.size();
    }

    public long getLastModified()
    {
        return m_lastModified;
    }

    public boolean isDeleted()
    {
        return m_deleted;
    }

    public Properties getDbEntries()
    {
        return m_dbEntries;
    }

    public String getFieldValue(String field)
    {
        return m_dbEntries.getProperty(IMBaseFieldManager.staticGetDbName(field));
    }

    private int getIntFieldValue(String field)
    {
        String value = getFieldValue(field);
        // A missing field counts as 0, e.g. no nint entry gives 0 interpretations; a non-numeric
        // value throws NumberFormatException.
        return (value == null)? 0 : Integer.parseInt(value);
    }

    public int getCumulatedStatus()
    {
        return getIntFieldValue("CSTA");
    }

    public int getNumberOfInterpretations()
    {
        return getIntFieldValue("NINT");
    }

    public void addScore(int score)
    {
        m_score += score;
    }

    public int getScore()
    {
        return m_score;
    }

    public String toString()
    {
        return m_device + " " + m_objects + " " + m_lastModified + " " + m_deleted + " " + m_dbEntries;
    }
}
