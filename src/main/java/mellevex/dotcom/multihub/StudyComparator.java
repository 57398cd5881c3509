/*
 * Gathers per-device data for one study from the devices that hold it and compares them. The first
 * traversal to run fills m_devices and m_ownerDevice, after which they are not refilled. That can
 * be GetNameTraversal, LockStudyTraversal or GetStudyDataTraversal, and each answers with DEVICE=
 * or OWNERD= header lines. collectStudyData saves each device's data section to a temporary file
 * named by session and device, then parses it into StudyData. When every file is present, it adds
 * up scores per device; the getters compare or query the parsed data. rmiIsStudyObsoleteAt is a
 * separate static check relayed between hubs.
 */
package mellevex.dotcom.multihub;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetNameTraversal;
import mellevex.dotcom.GetStudyDataTraversal;
import mellevex.dotcom.LockStudyTraversal;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.ObsolescenceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * For a given study this class collects and provides
 * data from arbitrary studypeer devices.
 */
public class StudyComparator 
{
    // criteria are assigned certain scores, that are summed up for each device
    private static final int SCORE_OWNER_DEVICE = 200;
    private static final int SCORE_MOST_OBJECTS = 151;
    private static final int SCORE_REPORT_STATUS = 142;
    private static final int SCORE_LAST_MODIFIED = 133;
    /**
     * Not being deleted outweighs all other criteria together: the others add up to at most
     * 200+151+142+133+200 = 826, below 1000, so a non-deleted device always outscores a deleted
     * one.
     */
    private static final int SCORE_NOT_DELETED = 1000;

    /**
     * m_session is passed as the lock session and also names the temporary study data files.
     */
    String m_session;
    String m_study;

    // device name to StudyData map
    Hashtable<String,StudyData> m_studyData;
    /**
     * Stays null until the first traversal reply is parsed; a null value is what tells lock and
     * collectStudyData to fill it.
     */
    String[] m_devices;
    /**
     * Device that answered with OWNERD=, or null when none did.
     */
    String m_ownerDevice;

    public StudyComparator(String session, String study) throws IMException
    {
        m_session = session;
        m_study = study;
        m_studyData = new Hashtable<String,StudyData>();
        m_devices = null;
        m_ownerDevice = null;
    }

    /**
     * Runs the name traversal once and keeps every DEVICE= and OWNERD= token in reply order, with
     * substring(7) cutting off either seven-character prefix. Later calls return at once, even if
     * the list came back empty.
     */
    private void generateDevicesIfNotExists(IMSession imSession) throws IOException, SQLException, IMException
    {
        if(m_devices != null)
            return;

        List<String> devices = new ArrayList<String>();
        String retval = new GetNameTraversal(m_study).doAndCall(imSession);

        Helper.DEBUG ("nameanswer: '" + retval + "'");        
        StringTokenizer st = new StringTokenizer(retval);
        while(st.hasMoreElements())
        {
            String tok = st.nextToken();
            if(tok.startsWith("DEVICE=") || tok.startsWith("OWNERD="))
            {
                String deviceName = tok.substring(7);
                devices.add(deviceName);
                if(tok.startsWith("OWNERD="))
                    m_ownerDevice = deviceName;
            }
        }
        
        m_devices = devices.toArray(new String[0]);
    }

    /**
     * Sends the lock request to all devices. For each device whose status is not OK, one
     * Properties object goes into errorList and the result becomes false. For example, "DEVICE=A
     * IMLock=OK OWNERD=B IMLock=X IMLockY=u" adds {IMLock=X, IMLockY=u, DEVICE=B} and returns
     * false.
     */
    public boolean lock(IMLock.StudyLockOper oper, String reason, 
            boolean isSystem, IMSession imSession, Vector<Properties> errorList) 
        throws SQLException, IOException, IMException
    {
        boolean retval = true;
        boolean fillDevices = m_devices == null;
        List<String> devices = new ArrayList<String>();
        String retvals = new LockStudyTraversal(m_study, oper, m_session, isSystem, imSession.regID).doAndCall(imSession);

        Helper.DEBUG("lock called, action: "+oper+", user: "+imSession.regID
                +(isSystem?" system":""));
        Helper.DEBUG ("lockanswer: '" + retvals + "'");        
        // The default tokenizer splits on whitespace, so each reply line arrives as one token as
        // long as it contains no blanks.
        StringTokenizer st = new StringTokenizer(retvals);
        boolean errorDetected = false;
        String currentDevice = "";
        Properties errorProps = new Properties();

        while(st.hasMoreElements())
        {
            String tok = st.nextToken();
         
            // A new header closes the previous device's block, so its errors are stored before the
            // per-device state is reset.
            if(tok.startsWith("DEVICE=") || tok.startsWith("OWNERD=")) 
            {
                // device result start, so save the last one if errordetected
                if(errorDetected)
                {
                    errorProps.setProperty("DEVICE", currentDevice);
                    errorList.add(errorProps);
                    retval = false;
                }

                // reset some things
                errorDetected = false;
                errorProps = new Properties();
                currentDevice = tok.substring(7);

                if(fillDevices)
                {
                    devices.add(currentDevice);
                    if(tok.startsWith("OWNERD="))
                        m_ownerDevice = currentDevice;
                }

            }
            else if(tok.startsWith("IMLock"))
            {
                // Tokens without '=' are skipped. Only the plain IMLock key carries the status,
                // while every IMLock* entry is kept as error detail.
                int idx = tok.indexOf('=');
                if(idx == -1) continue;

                String key = tok.substring(0, idx);
                String val = tok.substring(idx+1);

                // detect a status code not "OK"
                if("IMLock".equals(key) && !"OK".equals(val))
                    errorDetected = true;

                // collect all entries
                errorProps.setProperty(key, val);
            }
        }

        // save the last one if errordetected
        if(errorDetected)
        {
            errorProps.setProperty("DEVICE", currentDevice);
            errorList.add(errorProps);
            retval = false;
        }
        
        // The device list is taken from this reply only when none existed before the call.
        if(fillDevices)
            m_devices = devices.toArray(new String[0]);

        return retval;
    }

    /**
     * Ignores null names and devices without parsed data, which covers an OHUB value that is not
     * among m_devices.
     */
    void addScoreTo(String devicename, int score)
    {
        if(devicename == null) return;
        StudyData sd = m_studyData.get(devicename);
        if(sd == null)
            return;
        sd.addScore(score);
    }

    /**
     * Expects at least one device and StudyData for each of them; collectStudyData calls it only
     * when every device file was read. On ties the earlier device stays the leader, since only a
     * strictly larger value replaces it. The owner score can be added twice, once for the OWNERD
     * device and once for the OHUB value, so a device matching both gets 400.
     */
    void calcScores()
    {
        StudyData sd = m_studyData.get(m_devices[0]);
        // max values
        int mostObjectsVal = sd.getNumberOfObjects();
        String mostObjectsDevice = m_devices[0];
        long lastModifiedVal = sd.getLastModified();
        String lastModifiedDevice = m_devices[0];
        int newestStatusVal = sd.getCumulatedStatus();
        String newestStatusDevice = m_devices[0];

        if(!sd.isDeleted()) addScoreTo(m_devices[0], SCORE_NOT_DELETED);

        for(int i=1; i<m_devices.length; i++)
        {
            sd = m_studyData.get(m_devices[i]);
            if(mostObjectsVal < sd.getNumberOfObjects())
            { mostObjectsVal = sd.getNumberOfObjects(); mostObjectsDevice = m_devices[i]; }
            if(lastModifiedVal < sd.getLastModified())
            { lastModifiedVal = sd.getLastModified(); lastModifiedDevice = m_devices[i]; }
            if(newestStatusVal < sd.getCumulatedStatus())
            { newestStatusVal = sd.getCumulatedStatus(); newestStatusDevice = m_devices[i]; }

            if(!sd.isDeleted()) addScoreTo(m_devices[i], SCORE_NOT_DELETED);
        }

        addScoreTo(mostObjectsDevice, SCORE_MOST_OBJECTS);
        addScoreTo(lastModifiedDevice, SCORE_LAST_MODIFIED);
        addScoreTo(newestStatusDevice, SCORE_REPORT_STATUS);

        addScoreTo(m_ownerDevice, SCORE_OWNER_DEVICE);

        // try to get the owner hub from the local study table
        String tableName = IMEnvBase.getEnv("STUDYTBL");
        String field = IMBaseFieldManager.staticGetDbName("OHUB");
        String syuiField = IMBaseFieldManager.staticGetDbName("SYUI");
        String stmttext = "select " + field + " from " + tableName + " where " + syuiField + "=?";
        // Any failure of this lookup is swallowed and only leaves out that bonus; only the first
        // matching row counts.
        try (Connection db = IMEnv.getDB(); PreparedStatement pstmt = db.prepareStatement(stmttext))
        {
            pstmt.setString(1, m_study);
            ResultSet rset = pstmt.executeQuery();
            if(rset.next())
                addScoreTo(rset.getString(field), SCORE_OWNER_DEVICE);
        }
        catch (Throwable t) { /*nothing to do*/ }
    }

    /**
     * With onlyDevices true, no data is fetched and the temporary files already present for this
     * session are read; otherwise the study data traversal writes them first. If any device has no
     * file, the result is false and scoring is skipped, but the devices that do have files are
     * still parsed.
     */
    public boolean collectStudyData(IMSession imSession, boolean onlyDevices) 
        throws IOException, SQLException, IMException
    {
        boolean retval = true;

        if(onlyDevices)
        {
            generateDevicesIfNotExists(imSession);
        }
        else
        {    
            boolean fillDevices = m_devices == null;
            List<String> devices = new ArrayList<String>();
            String retvals = new GetStudyDataTraversal(m_study).doAndCall(imSession);

            Helper.DEBUG ("studyanswer: '" + retvals + "'");        
            // Splitting only on line breaks keeps each data line whole, including any blanks
            // inside values.
            StringTokenizer st = new StringTokenizer(retvals, "\n\r\f");
            String currentDevice = "";
            FileOutputStream fos = null;
            while(st.hasMoreElements())
            {
                String tok = st.nextToken();
         
                if(tok.startsWith("DEVICE=") || tok.startsWith("OWNERD=")) 
                {
                    if(fos != null) fos.close();

                    currentDevice = tok.substring(7);

                    String filename = IMEnvBase.getEnv("TMP") + "/studydata."+m_session+"."+currentDevice;
                    // Files are opened for appending. Lines that come before the first header are
                    // dropped, because no file is open yet.
                    fos = new FileOutputStream(filename, true);       

                    if(fillDevices)
                    {
                        devices.add(currentDevice);
                        if(tok.startsWith("OWNERD="))
                            m_ownerDevice = currentDevice;
                    }
                }
                else if(fos != null)
                {
                    // Line breaks are delimiters, so no token ends with one and each line gets its
                    // newline back here.
                    if(!tok.endsWith("\n")) tok += "\n";
                    fos.write(tok.getBytes());
                }
            }
            if(fos != null)
                fos.close();

            if(fillDevices)
                m_devices = devices.toArray(new String[0]);
        }

        for(int i=0; i<m_devices.length; i++)
        {
            String deviceName = m_devices[i];
            String filename = IMEnvBase.getEnv("TMP") + "/studydata."+m_session+"."+deviceName;
            File inputFile = new File(filename);
            if(!inputFile.exists())
            { 
                retval = false;
                continue;
            }

            BufferedReader br = new BufferedReader(new FileReader(inputFile));
            StudyData sd = new StudyData(deviceName);
            sd.parse(br);
            br.close(); 
            Helper.DEBUG("Put to Study data, device: " + deviceName + " DATA: "+sd);
            m_studyData.put(deviceName, sd);
        }
        if(retval) calcScores();

        return retval;
    }

    public String[] getDevices(IMSession imSession) 
        throws IOException, SQLException, IMException
    {
        generateDevicesIfNotExists(imSession);
        return m_devices;
    }

    /**
     * A field conflicts when any device's value differs from the first device's, and a field
     * present on one device but missing on another counts too. For example, NAME=A on device 0 and
     * no NAME on device 1 puts NAME in the result. Devices without parsed data are compared using
     * a fresh StudyData.
     */
    public TreeSet<String> getConflictFields()
    {
        TreeSet<String> keys = new TreeSet<String>();
        TreeSet<String> retval = new TreeSet<String>();
        int len = m_devices.length;
        Properties[] devprps = new Properties[len];

        for(int i=0; i<len; i++)
        {
            devprps[i] = m_studyData.getOrDefault(m_devices[i], new StudyData(m_devices[i])).getDbEntries();
            keys.addAll(devprps[i].stringPropertyNames());
        }
        
        for(String key : keys)
        {
            String val = devprps[0].getProperty(key);
            for(int i=1; i<len; i++)
            {
                String other = devprps[i].getProperty(key);
                if(val == null ? other != null : !val.equals(other))
                {
                    retval.add(key);
                    break;
                }
            }
        }
        
        return retval;
    }

    /**
     * Like the other per-device lookups below, this returns a neutral value (null, 0 or false) for
     * a device without parsed data.
     */
    public String getFieldValue(String deviceName, String fieldName)
    {
        StudyData sd = m_studyData.get(deviceName);
        return (sd == null)? null : sd.getFieldValue(fieldName);
    }

    public TreeSet<ObjectData> getImages(String deviceName)
    {
        StudyData sd = m_studyData.get(deviceName);
        return (sd == null)? null : sd.getObjects();
    }

    /**
     * Maps each other device to the objects in its set that are not in the given device's set;
     * returns null when the given device has no parsed data.
     */
    public Map<String,Set<ObjectData>> getImagesMissing(String deviceName)
    {
        StudyData sd = m_studyData.get(deviceName);
        if(sd == null) return null;

        Set<ObjectData> myImages = sd.getObjects();
        Map<String,Set<ObjectData>> retval = new TreeMap<String,Set<ObjectData>> ();
        
        for(int i=0; i<m_devices.length; i++)
        {
            if(deviceName.equals(m_devices[i])) continue;
            Set<ObjectData> theirImages = m_studyData.getOrDefault(m_devices[i], new StudyData(m_devices[i])).getObjects();
            theirImages.removeAll(myImages);
            retval.put(m_devices[i], theirImages);
        }

        return retval;
    }

    public int getCumulatedStatus(String deviceName)
    {
        StudyData sd = m_studyData.get(deviceName);
        return (sd == null)? 0 : sd.getCumulatedStatus();
    }

    public boolean isStudyDeletedAt(String deviceName)
    {
        StudyData sd = m_studyData.get(deviceName);
        return (sd == null)? false : sd.isDeleted();
    }

    public int getNumberOfInterpretations(String deviceName)
    {
        StudyData sd = m_studyData.get(deviceName);
        return (sd == null)? 0 : sd.getNumberOfInterpretations();
    }
    
    /**
     * Scores are added only by calcScores, which does not run when collectStudyData returned
     * false.
     */
    public int getScores(String deviceName)
    {
        StudyData sd = m_studyData.get(deviceName);
        return (sd == null)? 0 : sd.getScore();
    }
    
    /**
     * Checks whether the passed study is obsolete on the passed device.
     * @param context Tracing information
     * @param study Study id in question
     * @param deviceId Device id where obsolescence info must be obtained
     * @return <code>Boolean.TRUE</code>
     *          if study is obsolete, <code>Boolean.FALSE</code> otherwise 
     * @throws IMException if there is no route toward <code>deviceId</code>
     */
    public static Boolean rmiIsStudyObsoleteAt(RMIContext context, String study, String deviceId) 
            throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {
        if (DotcomConfig.selfId().equals(deviceId))
            // local call, check only self
            return ObsolescenceInfo.isStudyObsolete(study);
        else {
            // For a remote device the call goes to the next server on the route. That server's run
            // of this method either answers locally or relays again, so the request moves hub by
            // hub until it reaches deviceId.
            String hub = DotcomConfig.getConfig().getServerNameTowards(deviceId);
            if(hub == null) 
                throw new IMException("No route toward target device " + deviceId);
            Helper.INFOLOG("rmiIsStudyObsoleteAt(" +study +"," +deviceId +" ) :: " +hub);
            // remote call
            return (Boolean) RMISubstitute.invokeThere
                (context,
                 hub,
                 StudyComparator.class, 
                 "rmiIsStudyObsoleteAt", 
                 new Object[] {study, deviceId});
        }
    }
}
