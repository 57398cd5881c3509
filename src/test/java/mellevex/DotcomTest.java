/*
 * Integration tests that build three devices A, B and C in a temporary directory, each with its
 * own data directory, config file and H2 database, and start B and C as server JVMs. This JVM
 * keeps A's settings, so in-process calls act as device A, a database-only hub that reaches C
 * through B. The tests cover cross-device study comparison and locking, an ownership-stealing task
 * run in a child JVM, short-option parsing, StoreState file handling and local study locks. All
 * tests share the static fixture and the files it writes.
 */
package mellevex;

import mellevex.dotcom.multihub.StudyComparator;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.GetOpt;
import mellevex.util.IMLock;
import mellevex.util.StoreState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import static mellevex.util.IMLock.StudyLockOper.LOCK;
import static mellevex.util.IMLock.StudyLockOper.UNLOCK;
import static org.junit.Assert.*;

public class DotcomTest
{
    /**
     * Root of every device's files; set once in startDevices.
     */
    static Path s_dir;
    static List<Process> s_servers = new ArrayList<Process>();

    static void write(String file, String text) throws Exception
    {
        Path path = s_dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * Each expected line must appear followed by a newline; the file is reread for every line.
     */
    static void assertHas(String file, String... lines) throws Exception
    {
        for(String line : lines)
            assertTrue(line, Files.readString(s_dir.resolve(file)).contains(line + "\n"));
    }

    /**
     * NAME=value pairs, used both as system properties in this JVM and as -D options for child
     * JVMs; the table name and the TMP root are the same for all devices.
     */
    static String[] settings(String device)
    {
        return new String[] {"IMDATA=" + s_dir.resolve(device), "DOTCOMCONFIG=" + s_dir.resolve(device + ".cfg"),
            "DBURL=jdbc:h2:" + s_dir.resolve(device + "db"), "STUDYTBL=studies", "TMP=" + s_dir};
    }

    /**
     * Starts a child JVM on this test's classpath with the device's settings, sharing this
     * process's standard streams; args give the main class and its arguments.
     */
    static Process start(String device, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of("java", "-cp", System.getProperty("java.class.path")));
        for(String setting : settings(device))
            command.add("-D" + setting);
        command.addAll(List.of(args));
        return new ProcessBuilder(command).inheritIO().start();
    }

    @BeforeClass
    public static void startDevices() throws Exception
    {
        s_dir = Files.createTempDirectory("dotcom");
        String config = "A.dbonly=true\n";
        // A is handled last, so its settings remain as this JVM's system properties after the
        // loop.
        for(String device : "C B A".split(" "))
        {
            // Port 0 is bound only to learn a free port, which is released before the server
            // starts.
            try (ServerSocket socket = new ServerSocket(0))
            {
                config += device + ".url=http://127.0.0.1:" + socket.getLocalPort() + "\n";
            }
            for(String setting : settings(device))
                System.setProperty(setting.split("=")[0], setting.split("=", 2)[1]);
            try (Connection db = IMEnv.getDB())
            {
                db.createStatement().execute(new String(DotcomTest.class.getResourceAsStream("/studytable.sql").readAllBytes()));
                // Every database gets an s1 row naming C; the third column is 2 on C and 3 on the
                // other devices.
                db.createStatement().execute("insert into studies values ('s1', 'C', " + (device.equals("C")? 2 : 3) + ", 1)");
            }
            write(device + "/s1/objects/img1", "");
        }
        // Only B has img2, which makes the comparison report it as missing on C.
        write("B/s1/objects/img2", "");
        write("A/s1/storestate.rec", "OwnerDevice=B\nStagedDevices=C,D\n");
        write("B/s1/storestate.rec", "OwnerDevice=B\n");
        write("C/s1/storestate.rec", "OwnerDevice=B\nObsolete=yes\n");
        // Each config holds the shared URLs plus its own self entry; only A routes C via B.
        for(String device : "A B C".split(" "))
            write(device + ".cfg", config + "self=" + device + (device.equals("A")? "\nC.via=B\n" : "\n"));
        for(String device : "B C".split(" "))
        {
            s_servers.add(start(device, "mellevex.http.IMServer"));
            int port = Integer.parseInt(config.split(device + ".url=http://127.0.0.1:")[1].split("\n")[0]);
            for(int i = 0; i < 100 && !canConnect(port); i++)
                Thread.sleep(100);
        }
    }

    static boolean canConnect(int port)
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (Exception exc)
        {
            return false;
        }
    }

    @AfterClass
    public static void stopDevices()
    {
        s_servers.forEach(Process::destroy);
    }

    @Test
    public void comparesStudyOnHubAcrossLeaves() throws Exception
    {
        IMSession session = IMSession.getSession();
        StudyComparator comparator = new StudyComparator("first", "s1");
        // The hub lists the leaves B and C, not itself.
        assertArrayEquals(new String[] {"B", "C"}, comparator.getDevices(session));
        assertTrue(comparator.collectStudyData(session, false));
        assertEquals(1000 + 200 + 151 + 142 + 133, comparator.getScores("B"));
        assertEquals(1000 + 200, comparator.getScores("C"));
        assertEquals(Set.of("csta"), comparator.getConflictFields());
        assertEquals("{B=[img2]}", comparator.getImagesMissing("C").toString());
        assertTrue(comparator.collectStudyData(session, false));
        assertTrue(comparator.collectStudyData(session, true));
        assertEquals(2, comparator.getImages("B").size());
        assertEquals(1200, comparator.getScores("C"));
        // After this empty file is written for B in the shared TMP directory, a new comparison
        // reports failure and finds no conflicts.
        write("studydata.unread.B", "");
        StudyComparator unread = new StudyComparator("unread", "s1");
        assertFalse(unread.collectStudyData(session, true));
        assertEquals("{C=[]}[]", unread.getImagesMissing("B") + "" + unread.getConflictFields());

        Vector<Properties> errors = new Vector<Properties>();
        // Once "first" holds the lock, a comparator with another id fails and gets one error per
        // device, each naming "first" as the holder.
        assertTrue(comparator.lock(LOCK, "", false, session, errors));
        assertFalse(new StudyComparator("second", "s1").lock(LOCK, "", false, session, errors));
        String conflicts = "";
        for(Properties error : errors)
            conflicts += error.getProperty("DEVICE") + error.getProperty("IMLock") + error.getProperty("IMLockID") + " ";
        assertEquals("BLOCKEDfirst CLOCKEDfirst ", conflicts);
        // After "first" unlocks, "second" can take the lock.
        assertTrue(comparator.lock(UNLOCK, "", false, session, errors));
        assertTrue(new StudyComparator("second", "s1").lock(LOCK, "", false, session, errors));

        // A has no Obsolete attribute and C has Obsolete=yes; an unknown device throws.
        assertFalse(StudyComparator.rmiIsStudyObsoleteAt(null, "s1", "A"));
        assertTrue(StudyComparator.rmiIsStudyObsoleteAt(null, "s1", "C"));
        assertThrows(IMException.class, () -> StudyComparator.rmiIsStudyObsoleteAt(null, "s1", "X"));
    }

    @Test
    public void stealsOwnershipThroughTaskd() throws Exception
    {
        // B starts as owner of s2 and C does not.
        write("B/s2/storestate.rec", "StudyOwner=yes\nOwnerDevice=B\n");
        write("C/s2/storestate.rec", "StudyOwner=no\nOwnerDevice=B\n");
        // The first run exits 0 and leaves both files naming C as owner.
        assertEquals(0, start("C", "mellevex.taskd.Taskd", "cases.StealOwnership", "-s", "s2").waitFor());
        assertHas("C/s2/storestate.rec", "OwnerDevice=C", "StudyOwner=yes");
        assertHas("B/s2/storestate.rec", "OwnerDevice=C", "StudyOwner=no");

        // Only C is reset, so B already names C as owner; the run then exits 1, leaves C's file
        // byte for byte as written and leaves no study.lock behind.
        write("C/s2/storestate.rec", "StudyOwner=no\nOwnerDevice=B\n");
        assertEquals(1, start("C", "mellevex.taskd.Taskd", "cases.StealOwnership", "-s", "s2").waitFor());
        assertEquals("StudyOwner=no\nOwnerDevice=B\n", Files.readString(s_dir.resolve("C/s2/storestate.rec")));
        assertFalse(Files.exists(s_dir.resolve("C/s2/study.lock")));
        // An unknown option and no study make the task exit 2.
        assertEquals(2, start("C", "mellevex.taskd.Taskd", "cases.StealOwnership", "-x").waitFor());
    }

    @Test
    public void getOptReadsShortOptionsAndCountsErrors()
    {
        // With "s:" the s option takes an argument: "-sx" gives x attached, "-s y" gives y
        // separately, the unknown "-q" gives null, and a final "-s" without an argument gives
        // null. The last two count as the 2 errors.
        GetOpt opt = new GetOpt(new String[] {"-sx", "-s", "y", "-q", "-s"}, "s:");
        String seen = "";
        for(String option = opt.getNextOption(); option != null; option = opt.getNextOption())
            seen += option + opt.getArgument() + " ";
        assertEquals("sx sy qnull snull ", seen);
        assertEquals(2, opt.getError());
    }

    @Test
    public void storeStateModifiesRestoresAndLocks() throws Exception
    {
        // Written under A because this JVM uses A's IMDATA.
        write("A/r1/storestate.rec", "OwnerDevice=B\nStagedDevices=C\n");
        StoreState state = new StoreState("r1");
        state.load();
        state.backup();
        // B is appended, C is already staged, and "--owner yes" sets OwnerDevice to this device A,
        // so the list becomes A, C, B.
        state.modify(new Vector<String>(List.of("--setstaged", "B", "--setstaged", "C", "--owner", "yes")));
        state.load();
        assertArrayEquals(new String[] {"A", "C", "B"}, state.getDotcomDevices(true));
        // A lone option without a value throws.
        assertThrows(IMException.class, () -> state.modify(new Vector<String>(List.of("--owner"))));
        // The backup was taken before modify, so the owner is B again.
        state.restore();
        state.load();
        assertEquals("B", state.getOwnerDevice());
        assertTrue(state.lock());
        assertFalse(state.lock());
    }

    @Test
    public void studyLockIsHeldByOneIdUntilBrokenOrFreed() throws Exception
    {
        IMSession other = new IMSession();
        other.sessionVariables.setProperty("IMLockID", "other");
        // The session with IMLockID "other" takes the s1 lock first.
        assertEquals("OK", IMLock.lockStudy(other, "s1", LOCK).getStatus());
        IMLock mine = IMLock.createLocalStudyLock("s1", new IMSession(), "mine");
        mine.unlock();
        // Unlocking "mine" does not free a lock held by another id.
        assertEquals("other", IMLock.lockStudy(new IMSession(), "s1", LOCK).getLockId());
        mine.breakLock();
        // After breakLock, an unlock request by "other" reports "mine" as the holder; once "mine"
        // unlocks, "other" can lock again.
        assertEquals("mine", IMLock.lockStudy(other, "s1", UNLOCK).getLockId());
        mine.unlock();
        assertEquals("OK", IMLock.lockStudy(other, "s1", LOCK).getStatus());
    }
}
