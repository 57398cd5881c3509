/*
 * Adds this device's copy of the study to the report. It writes an OBJECT line per file in the
 * objects directory, MODIFIED as the newest file time in milliseconds, and DELETED as yes or no.
 * It also writes DB.<column>=<value> for each non-null column of the study's database rows; these
 * are the keys StudyData.parse reads back.
 */
package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class GetStudyDataTraversal extends GetNameTraversal
{
    /**
     * No-arg form for IMServer's reflective construction.
     */
    protected GetStudyDataTraversal()
    {
    }

    public GetStudyDataTraversal(String study)
    {
        super(study);
    }

    protected String getStudyData(StoreState state) throws Exception
    {
        StringBuilder data = new StringBuilder();
        long modified = 0;
        File[] objects = StoreState.getStudyDir(m_study).resolve("objects").toFile().listFiles();
        // A missing or unreadable directory makes listFiles return null; that reports no objects
        // and MODIFIED=0.
        for(File object : (objects == null)? new File[0] : objects)
        {
            data.append("OBJECT=").append(object.getName()).append('\n');
            modified = Math.max(modified, object.lastModified());
        }
        data.append("MODIFIED=").append(modified).append('\n');
        data.append("DELETED=").append("yes".equals(state.getAttribute("Deleted"))? "yes" : "no").append('\n');

        // Table name from STUDYTBL; the key column is syui, matched against the study id.
        String stmttext = "select * from " + IMEnvBase.getEnv("STUDYTBL") + " where "
                + IMBaseFieldManager.staticGetDbName("SYUI") + "=?";
        try (Connection db = IMEnv.getDB(); PreparedStatement pstmt = db.prepareStatement(stmttext))
        {
            pstmt.setString(1, m_study);
            ResultSet rset = pstmt.executeQuery();
            ResultSetMetaData meta = rset.getMetaData();
            while(rset.next())
            {
                for(int i = 1; i <= meta.getColumnCount(); i++)
                {
                    String value = rset.getString(i);
                    // Null columns are left out, so the reader sees them as absent.
                    if(value != null)
                        data.append("DB.").append(meta.getColumnLabel(i).toLowerCase()).append('=').append(value).append('\n');
                }
            }
        }
        return data.toString();
    }
}
