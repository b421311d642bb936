/*
 * Drives each FreedbConnector command over a real socket against the server program in
 * stubs/FreedbStandIn.java, so every expected code and text below can be traced to one of that
 * program's handlers. Both server processes and their database copies are shared by all tests and
 * live until the last one ends. Entries written by one test therefore stay visible to the others,
 * which is why each writing test uses its own disc ID. Counts of entries are taken from the
 * read-only copy, which no test can change. Connectors come from connector(), which points at the
 * read/write port unless a test changes the port afterwards.
 */
package com.renrira.jfreedb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrira.jfreedb.bo.FreedbLogCriteria;
import com.renrira.jfreedb.bo.FreedbMotd;
import com.renrira.jfreedb.bo.FreedbQueryMatch;
import com.renrira.jfreedb.bo.FreedbRecord;
import com.renrira.jfreedb.bo.FreedbSite;
import com.renrira.jfreedb.bo.FreedbStat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command of FreedbConnector, run against the stand-in FreeDB server of stubs/, started here
 * on a free port over a temporary copy of stubs/db: once read/write and once read-only.
 */
public class FreedbConnectorServerTest
{
    /**
     * Fifteen track offsets in frames that, with a length of 2233 seconds, give disc ID ac08b70f,
     * an entry the copied database holds; computesDiscId traces the arithmetic.
     */
    private static final int[] OFFSETS = {150, 14054, 30208, 40887, 57116, 67795, 81624, 92303, 103282, 114336,
        126815, 135919, 142548, 153827, 162031};

    @TempDir
    static Path tmp;
    private static Process server;
    private static Process readOnlyServer;
    private static int port;
    private static int readOnlyPort;


    @BeforeAll
    static void startStandIns() throws IOException
    {
        server = start("db", false);
        readOnlyServer = start("read-only-db", true);
        // The ports are read only after both processes are launched, so the two servers start up
        // side by side; port() blocks until a server prints its first line.
        port = port(server);
        readOnlyPort = port(readOnlyServer);
    }


    @AfterAll
    static void stopStandIns()
    {
        // The server's main loop accepts connections forever, so the processes end only here.
        server.destroy();
        readOnlyServer.destroy();
    }


    private static Process start(String aDir, boolean aReadOnly) throws IOException
    {
        // Both paths are relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        Path from = Paths.get("stubs", "db");
        Path db = tmp.resolve(aDir);
        try (Stream<Path> files = Files.walk(from))
        {
            // Files.walk gives the root first and each directory before its contents, so every
            // parent exists before anything is copied into it; the root itself relativizes to an
            // empty path and so maps to db.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, db.resolve(from.relativize(p).toString()));
        }
        // Runs the server as a single-file source program with the running JVM's own java; port 0
        // lets the system pick a free port.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java")
            .toString(), "stubs/FreedbStandIn.java", "0", db.toString()));
        if (aReadOnly)
            cmd.add("--read-only");
        // Merging stderr into stdout leaves one stream for port() to read; a usage error would
        // then be the first line, and parsing its last word "[--read-only]" would throw
        // NumberFormatException.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }


    /**
     * The stand-in prints the port it listens on as the last word of its first line.
     */
    private static int port(Process aServer) throws IOException
    {
        String line = new BufferedReader(new InputStreamReader(aServer.getInputStream())).readLine();
        // The first line reads "FreedbStandIn listening on port N", and the text after its last
        // space is N.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }


    private static FreedbConnector connector(String aUser)
    {
        // USER, USER_HOST, APP_NAME and APP_VERSION are expected to become the four words of the
        // cddb hello, which the server echoes back as "user@host running app version".
        Properties p = new Properties();
        p.setProperty("REMOTE_HOST", "localhost");
        p.setProperty("PORT", String.valueOf(port));
        p.setProperty("USER", aUser);
        p.setProperty("USER_HOST", "test.host");
        p.setProperty("APP_NAME", "tests");
        p.setProperty("APP_VERSION", "v1");
        return new FreedbConnector(p);
    }


    private static FreedbConnector connected() throws FreedbException
    {
        FreedbConnector fc = connector("tester");
        // connect() is expected to include the handshake, so true here means the server accepted
        // the hello.
        assertTrue(fc.connect());
        return fc;
    }


    private static List<String> entry(String aDiscId, String aTitle)
    {
        // The smallest entry the server's rejection() accepts: a first line starting with "# xmcd"
        // and a DISCID line naming the same ID; the TTITLE line is not checked there.
        return List.of("# xmcd", "#", "DISCID=" + aDiscId, "DTITLE=" + aTitle, "TTITLE0=Only track");
    }


    @Test
    public void connectsAndShakesHands() throws FreedbException
    {
        FreedbConnector fc = connected();

        assertTrue(fc.isConnected());
        assertFalse(fc.isReadOnly());
        assertEquals("200", fc.getResponse().getCode());
        // The server ends its welcome with a period that the expected text lacks, since
        // FreedbResponse drops one trailing period.
        assertEquals("Hello and welcome tester@test.host running tests v1", fc.getResponse().getSingleResponse());

        FreedbConnector renamed = connector("tester");
        // Both setters run before connect and must return true; the new names then have to appear
        // in the hello.
        assertTrue(renamed.setUser("renamed") && renamed.setUserHost("renamed.host"));
        assertTrue(renamed.connect());
        assertEquals("Hello and welcome renamed@renamed.host running tests v1",
            renamed.getResponse().getSingleResponse());
    }


    @Test
    public void connectsReadOnly() throws FreedbException
    {
        FreedbConnector fc = new FreedbConnector("someone", "www.somewhere.com", "Jook", "v0.1a",
            FreedbConstants.ENC_ISO_8859_1);
        fc.setRemoteHost("localhost");
        fc.setPort(readOnlyPort);

        // The read-only server greets with 201 instead of 200, which isReadOnly is expected to
        // reflect.
        assertTrue(fc.connect());
        assertTrue(fc.isReadOnly());
        // The server refuses a write with 401 before it sends the 320 prompt, so it never reads
        // the entry lines.
        assertFalse(fc.write("misc", "12345678", entry("12345678", "A / B")));
        assertEquals("401", fc.getResponse().getCode());

        fc.disconnect();
        // The same connector is reused on the read/write port to show that the read-only state
        // follows each new greeting.
        fc.setPort(port);
        assertTrue(fc.connect());
        assertFalse(fc.isReadOnly());
    }


    @Test
    public void connectsWithoutHandshakeThenShakesHands() throws FreedbException
    {
        FreedbConnector fc = connector("tester");

        // connect(false) opens the socket without a hello; the later read succeeds only because
        // performHandshake sent one, since the server answers 409 to cddb commands before a
        // handshake.
        assertTrue(fc.connect(false));
        assertTrue(fc.performHandshake(null));
        assertNotNull(fc.read("misc", "ac08b70f"));
    }


    @Test
    public void refusesCddbCommandsWithoutHandshake() throws FreedbException
    {
        FreedbConnector fc = connector("tester");
        assertTrue(fc.connect(false));

        // 603 is not a code the server sends (it would answer 409), and the log holds no "-> cddb"
        // line, so the connector is expected to refuse these calls without sending anything.
        assertFalse(fc.delete("misc", "ac08b70f"));
        assertEquals("603", fc.getResponse().getCode());
        assertNull(fc.query("ac08b70f", OFFSETS.length, OFFSETS, 2233));
        assertFalse(fc.getConnectionLog().toString().contains("-> cddb"));
    }


    @Test
    public void closesOnRejectedHandshake() throws FreedbException, IOException
    {
        // A user name with a space makes the hello seven words long; the server wants exactly six,
        // so it answers 431 and closes the connection.
        FreedbConnector fc = connector("two words");

        assertFalse(fc.connect());
        assertFalse(fc.isConnected());
        assertEquals("431", fc.getResponse().getCode());

        // A backlog of 1 on the loopback address is enough for the single connection the connector
        // makes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            fc.setPort(silent.getLocalPort());
            // Greets, reads the hello, then stays silent past the connector's 5 s read timeout.
            new Thread(() -> {
                try (Socket s = silent.accept())
                {
                    s.getOutputStream().write("200 banner, then no answer to the hello\r\n".getBytes());
                    s.getInputStream().read(new byte[1024]);
                    // The thread outlives the assertions: closing the ServerSocket at the end of
                    // the try leaves the accepted socket open until the sleep ends.
                    Thread.sleep(6000);
                }
                catch (IOException | InterruptedException e)
                {
                }
            }).start();
            // The answer to the hello never comes, so connect is expected to throw rather than
            // return false, and to leave the connector closed.
            assertThrows(FreedbException.class, fc::connect);
            assertFalse(fc.isConnected());
            assertNull(fc.sendCommand("ver"));
        }
    }


    @Test
    public void disconnects() throws FreedbException
    {
        FreedbConnector fc = connected();
        fc.disconnect();

        assertFalse(fc.isConnected());
        // Once disconnected, sendCommand is expected to give null instead of throwing.
        assertNull(fc.sendCommand("ver"));
    }


    @Test
    public void readsAndSetsProtocolLevels() throws FreedbException
    {
        FreedbConnector fc = connected();

        // The server starts each session at level 1 and supports up to 6, answering "current 1,
        // supported 6".
        assertEquals(1, fc.getProtocolLevel());
        assertEquals(6, fc.getMaxSupportedProtocolLevel());
        // The server answers 201 and keeps level 3 for this session only.
        assertTrue(fc.setProtocolLevel(3));
        assertEquals(3, fc.getProtocolLevel());
    }


    @Test
    public void answersSetProtocolLevelLocally() throws FreedbException
    {
        FreedbConnector fc = connected();
        // These calls fetch both levels, so the connector can check the next requests itself.
        fc.getProtocolLevel();
        fc.getMaxSupportedProtocolLevel();

        // The server would answer 502 to the current level and 501 to 7; the codes 601 and 602 and
        // the missing "-> proto 7" log line show that the check is made locally.
        assertFalse(fc.setProtocolLevel(1));
        assertEquals("601", fc.getResponse().getCode());
        assertFalse(fc.setProtocolLevel(7));
        assertEquals("602", fc.getResponse().getCode());
        assertFalse(fc.getConnectionLog().toString().contains("-> proto 7"));
    }


    @Test
    public void queries() throws FreedbException
    {
        FreedbConnector fc = connected();

        // The server matches on the disc ID only; the offsets just have to number 5 and be
        // followed by a length. A single match arrives as one 200 line, "jazz 26077505 Mara
        // Quintet / Blue Corners".
        List one = fc.query("26077505", 5, new int[] {150, 22592, 49159, 75201, 111068}, 1911);
        assertEquals(1, one.size());
        FreedbQueryMatch m = (FreedbQueryMatch) one.get(0);
        assertEquals("jazz", m.getCategory());
        assertEquals("26077505", m.getDiscId());
        assertEquals("Mara Quintet / Blue Corners", m.getTitle());

        // A disc ID collision: 211 below level 4, 210 from it on; only the lines after the status.
        for (int level = 1; level <= 4; level += 3)
        {
            // On the first pass the level is already 1, so the call fails and its result is
            // ignored; the second pass sets level 4.
            fc.setProtocolLevel(level);
            List both = fc.query("ac08b70f", OFFSETS.length, OFFSETS, 2233);
            assertEquals(2, both.size());
            // The server lists matches in the order of its category list, so the misc entry comes
            // first.
            assertEquals("misc", ((FreedbQueryMatch) both.get(0)).getCategory());
            assertEquals("Piston Kings / Full Throttle", ((FreedbQueryMatch) both.get(1)).getTitle());
        }
    }


    @Test
    public void readsAnEntry() throws FreedbException
    {
        FreedbRecord r = connected().read("misc", "ac08b70f");

        assertEquals("ac08b70f", r.getDiscId());
        assertEquals("The Harbour Trio / Night Ferry", r.getDiscTitle());
        assertEquals(2233, r.getDiscLength());
        assertArrayEquals(OFFSETS, r.getFrameOffsets());
        assertEquals(OFFSETS.length, r.getTrackTitles().length);
        assertEquals("Bonus take", r.getExtendedTrackData()[3]);
    }


    @Test
    public void listsCategories() throws FreedbException
    {
        // The server sends its category list in a fixed order, so this comparison also checks the
        // order.
        assertEquals(List.of("blues", "classical", "country", "data", "folk", "jazz", "misc", "newage", "reggae",
            "rock", "soundtrack"), connected().getCategories());
    }


    @Test
    public void computesDiscId() throws FreedbException
    {
        // Dividing each offset by 75 gives the track starts in seconds (2, 187, 402, … 2160).
        // Their digit sums total 172, which is 0xac. 2233 − 150/75 = 2231 is 0x08b7, and 15 tracks
        // give 0x0f, hence ac08b70f.
        assertEquals("ac08b70f", connected().getDiscId(OFFSETS.length, OFFSETS, 2233));
    }


    @Test
    public void getsSites() throws FreedbException
    {
        List sites = connected().getSites();

        // The sites file of the copied database is expected to hold two lines, the first naming
        // localhost on port 8880.
        assertEquals(2, sites.size());
        FreedbSite s = (FreedbSite) sites.get(0);
        assertEquals("localhost", s.getSite());
        assertEquals(8880, s.getPortAsInt());
    }


    @Test
    public void getsStats() throws FreedbException
    {
        FreedbConnector fc = connector("tester");
        // Total entries is checked here because the read-only copy is never written, so it keeps
        // the three entries it started with. Current users counts every open connection to that
        // server, this one included, so only a lower bound is checked.
        fc.setPort(readOnlyPort);
        assertTrue(fc.connect());
        FreedbStat s = fc.getStats(false);

        assertEquals(1, s.getCurrentProto());
        assertEquals(6, s.getMaxProto());
        assertFalse(s.isPostingAllowed());
        assertTrue(s.getCurrentUsers() >= 1);
        assertEquals(3, s.getTotalEntries());
        // The read/write server reports "posting: yes".
        assertTrue(connected().getStats(false).isPostingAllowed());
    }


    @Test
    public void getsVersion() throws FreedbException
    {
        // The server's "200 FreedbStandIn v1.0" is expected back as a one-element list without its
        // code.
        assertEquals(List.of("FreedbStandIn v1.0"), connected().getVersion());
    }


    @Test
    public void helps() throws FreedbException
    {
        FreedbConnector fc = connected();

        // The server joins the arguments into the topic "cddb read" and returns only the help line
        // starting with it. An unknown topic draws 500, which is expected as null.
        assertTrue(fc.help("cddb", "read").startsWith("cddb read CATEGORY DISCID"));
        assertNull(fc.help("nosuch", null));
    }


    @Test
    public void getsMotd() throws Exception
    {
        FreedbMotd m = connected().motd();

        assertTrue(m.getMessage().startsWith("Welcome to the FreeDB stand-in server"));
        // The server writes the modification time as MM/dd/yy HH:mm:ss, so the expected value is
        // the file time cut to whole seconds; for example, 1234567 ms becomes 1234000.
        assertEquals(Files.getLastModifiedTime(tmp.resolve("db").resolve("motd")).toMillis() / 1000 * 1000,
            m.getLastModifiedDate().getTime());
    }


    @Test
    public void listsWhoIsOn() throws FreedbException
    {
        // other stays connected while a second connection asks. whom lists every session that
        // shook hands as its four hello words joined by spaces.
        FreedbConnector other = connector("other");
        assertTrue(other.connect());
        List users = connected().whom();

        assertTrue(users.contains("tester test.host tests v1"));
        assertTrue(users.contains("other test.host tests v1"));
    }


    @Test
    public void getsLog() throws FreedbException
    {
        FreedbConnector fc = connector("reader");
        assertTrue(fc.connect());
        fc.read("misc", "ac08b70f");
        // These criteria are expected to ask for read commands only and for the newest line alone.
        // The server's log is shared by all sessions, so the newest read is this connector's only
        // while no other test reads at the same time; each line is "yyyy-MM-dd HH:mm:ss user
        // command".
        List log = fc.getLog(new FreedbLogCriteria(1, 0, null, null, false, true));

        assertEquals(1, log.size());
        assertTrue(((String) log.get(0)).endsWith(" reader cddb read misc ac08b70f"));
    }


    @Test
    public void getsAFile() throws Exception
    {
        // get sends the file's lines unchanged, so they must equal the lines of the copy on disk.
        assertEquals(Files.readAllLines(tmp.resolve("db").resolve("misc").resolve("ac08b70f")),
            connected().get("misc/ac08b70f"));
    }


    @Test
    public void putsThenUpdatesThenReads() throws FreedbException
    {
        FreedbConnector fc = connected();

        // put only queues the entry on the server, so a read before update finds nothing. update
        // then writes every queued entry, from any session, into the database.
        assertTrue(fc.put("folk", entry("22345678", "Put / Entry")));
        assertNull(fc.read("folk", "22345678"));
        assertTrue(fc.update());
        assertEquals("Put / Entry", fc.read("folk", "22345678").getDiscTitle());
    }


    @Test
    public void validates() throws FreedbException
    {
        FreedbConnector fc = connected();

        assertTrue(fc.validate("DTITLE=Artist / Title"));
        // A line without "=" fails the server's validate with 501.
        assertFalse(fc.validate("NOKEYWORD"));
        assertEquals("501", fc.getResponse().getCode());
    }


    @Test
    public void writesThenReads() throws FreedbException
    {
        FreedbConnector fc = connected();

        // write stores the entry at once, with no update step.
        assertTrue(fc.write("newage", "32345678", entry("32345678", "Written / Entry")));
        assertEquals("Written / Entry", fc.read("newage", "32345678").getDiscTitle());
    }


    @Test
    public void deletes() throws FreedbException
    {
        FreedbConnector fc = connected();
        assertTrue(fc.write("blues", "42345678", entry("42345678", "Deleted / Entry")));

        assertTrue(fc.delete("blues", "42345678"));
        assertNull(fc.read("blues", "42345678"));
        // The second delete finds no file and gets 401, which is expected as false.
        assertFalse(fc.delete("blues", "42345678"));
    }


    @Test
    public void sendsCommands() throws FreedbException
    {
        FreedbConnector fc = connected();

        assertEquals("200", fc.sendCommand("ver").getCode());
        // A raw write draws the 320 prompt. The server answers only after the "." line, so getting
        // 501 back shows the list was sent as the entry and ended with that line.
        assertEquals("320", fc.sendCommand("cddb write misc 52345678").getCode());
        FreedbResponse r = fc.sendCommand(List.of("DISCID=52345678"));
        assertEquals("501", r.getCode());
        // The entry lacks the "# xmcd" first line, so nothing is stored and ID 52345678 stays
        // free.
        assertEquals("Entry rejected: the first line is not # xmcd", r.getSingleResponse());
    }


    @Test
    public void logsTheSession() throws FreedbException
    {
        FreedbConnector fc = connected();
        fc.read("misc", "ac08b70f");
        fc.disconnect();
        List log = fc.getConnectionLog().getLog();

        // The connection log keeps raw, timestamped lines, starting with the banner and then the
        // hello. "localhost" is the loopback host name the server reports.
        assertTrue(((String) log.get(0)).contains("] <- 200 localhost CDDBP server"));
        assertTrue(((String) log.get(1)).endsWith("] -> cddb hello tester test.host tests v1"));
        assertTrue(log.stream().anyMatch(l -> ((String) l).endsWith("] -> cddb read misc ac08b70f")));
        // The last line is the server's answer to quit, so disconnect is expected to send quit.
        // Unlike in FreedbResponse text, the period is kept.
        assertTrue(((String) log.get(log.size() - 1)).endsWith("] <- 230 localhost Closing connection.  Goodbye."));
    }


    @Test
    public void unknownHostThrows()
    {
        FreedbConnector fc = connector("tester");
        fc.setRemoteHost("no-such-host.invalid");

        // The reserved .invalid domain never resolves, so connecting fails before any socket
        // opens; a FreedbException is expected, not false.
        assertThrows(FreedbException.class, fc::connect);
    }
}
