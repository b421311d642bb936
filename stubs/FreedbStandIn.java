/*
 * A stand-in for a FreeDB (CDDB) server, written for this project so that FreedbConnector, its
 * example and its tests have a server to talk to. It is not a real FreeDB server.
 *
 * Start: java stubs/FreedbStandIn.java PORT DBDIR [--read-only]
 *
 * It listens on loopback, a thread a connection, and prints the port it listens on first (PORT 0
 * picks a free one). DBDIR holds one xmcd file an entry at CATEGORY/DISCID, plus the files motd
 * and sites. Every answer is computed from the request, the session and DBDIR.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FreedbStandIn implements Runnable
{
    private static final String NAME = "FreedbStandIn";
    private static final String VERSION = "v1.0";
    private static final String HOST = InetAddress.getLoopbackAddress().getHostName();
    /**
     * This stub reads and answers in ISO-8859-1 at every protocol level, unlike a real CDDB
     * server, which uses UTF-8 from level 6.
     */
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    private static final int MAX_PROTO = 6;
    private static final String DISC_ID = "[0-9a-f]{8}";
    private static final List<String> CATEGORIES = List.of("blues", "classical", "country", "data", "folk",
        "jazz", "misc", "newage", "reggae", "rock", "soundtrack");
    private static final String[] HELP = {
        "cddb hello USER HOST APP VERSION - shake hands; needed before any other cddb command",
        "cddb query DISCID NTRKS OFF1 ... OFFn NSECS - find the entries filed under DISCID",
        "cddb read CATEGORY DISCID - send the entry CATEGORY/DISCID",
        "cddb lscat - list the categories",
        "cddb write CATEGORY DISCID - store an entry, sent after the 320 and ended by a \".\" line",
        "cddb unlink CATEGORY DISCID - delete the entry CATEGORY/DISCID",
        "discid NTRKS OFF1 ... OFFn NSECS - compute a disc ID",
        "get FILE - send a file of the database",
        "help [COMMAND [SUBCOMMAND]] - describe the commands",
        "log [-l LINES] [START [END]] [day [DAYS]] [get] - list the update actions, or the read ones with get",
        "motd - send the message of the day",
        "proto [LEVEL] - show or set the protocol level",
        "put CATEGORY - queue an entry, sent after the 320 and ended by a \".\" line, for update",
        "quit - close the connection",
        "sites - list the servers",
        "stat - show the server status",
        "update - write the queued entries into the database",
        "validate - check an entry, sent after the 320 and ended by a \".\" line",
        "ver - show the server version",
        "whom - list the users that shook hands"};

    private static Path db;
    private static boolean readOnly;
    private static final List<FreedbStandIn> sessions = new ArrayList<>();
    private static final Map<Path, List<String>> queue = new LinkedHashMap<>();
    private static final List<Served> served = new ArrayList<>();

    /**
     * One line of the server's log: when a command came, from whom, and the command.
     */
    private record Served(long time, String user, String command) {}

    private final Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private String[] hello;
    private int proto = 1;


    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: java stubs/FreedbStandIn.java PORT DBDIR [--read-only]");
            System.exit(2);
        }
        db = Paths.get(args[1]).toAbsolutePath().normalize();
        readOnly = args.length > 2 && "--read-only".equals(args[2]);

        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println(NAME + " listening on port " + server.getLocalPort());
        while (true)
            new Thread(new FreedbStandIn(server.accept())).start();
    }


    private FreedbStandIn(Socket aSocket)
    {
        this.socket = aSocket;
    }


    public void run()
    {
        synchronized (sessions)
        {
            sessions.add(this);
        }
        try (Socket s = this.socket)
        {
            this.in = new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET));
            this.out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), CHARSET));
            send((readOnly ? "201 " : "200 ") + HOST + " CDDBP server " + VERSION + " ready at " + new Date());
            String line;
            while ((line = this.in.readLine()) != null && serve(line.trim()))
                ;
        }
        catch (IOException e)
        {
            // the client went away
        }
        finally
        {
            synchronized (sessions)
            {
                sessions.remove(this);
            }
        }
    }


    /**
     * Answer one command line.
     * @return false when the connection is to be closed
     */
    private boolean serve(String aLine) throws IOException
    {
        synchronized (served)
        {
            served.add(new Served(System.currentTimeMillis(), this.hello == null ? "unknown" : this.hello[0], aLine));
        }
        String[] w = aLine.split("\\s+");
        String cmd = w[0].toLowerCase();
        if ("cddb".equals(cmd))
        {
            String sub = w.length > 1 ? w[1].toLowerCase() : "";
            if ("hello".equals(sub))
                return hello(w);
            if (this.hello == null)
                send("409 No handshake.");
            else if (List.of("read", "write", "unlink").contains(sub) && w.length != 4)
                send("500 Command syntax error.");
            else
                switch (sub)
                {
                    case "query" -> query(w);
                    case "lscat" -> body("210 OK, category list follows (until terminating marker)", CATEGORIES);
                    case "read" -> read(w[2], w[3]);
                    case "write" -> write(w[2], w[3]);
                    case "unlink" -> unlink(w[2], w[3]);
                    default -> send("500 Unrecognized command.");
                }
            return true;
        }

        switch (cmd)
        {
            case "proto" -> proto(w);
            case "discid" -> discId(w);
            case "get" -> get(w);
            case "put" -> put(w);
            case "update" -> update();
            case "validate" -> validate();
            case "stat" -> stat();
            case "sites" -> body("210 OK, site information follows (until terminating marker)",
                Files.readAllLines(db.resolve("sites"), CHARSET));
            case "motd" -> body("210 Last modified: " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(
                new Date(Files.getLastModifiedTime(db.resolve("motd")).toMillis()))
                + " MOTD follows (until terminating marker)", Files.readAllLines(db.resolve("motd"), CHARSET));
            case "ver" -> send("200 " + NAME + " " + VERSION);
            case "help" -> help(w);
            case "whom" -> whom();
            case "log" -> log(w);
            case "quit" ->
            {
                send("230 " + HOST + " Closing connection.  Goodbye.");
                return false;
            }
            default -> send("500 Unrecognized command.");
        }
        return true;
    }


    private boolean hello(String[] w)
    {
        if (this.hello != null)
            send("402 Already shook hands.");
        else if (w.length != 6)
        {
            send("431 Handshake not successful, closing connection.");
            return false;
        }
        else
        {
            this.hello = Arrays.copyOfRange(w, 2, 6);
            send("200 Hello and welcome " + w[2] + "@" + w[3] + " running " + w[4] + " " + w[5] + ".");
        }
        return true;
    }


    private void proto(String[] w)
    {
        int level = w.length == 2 ? number(w[1]) : -1;
        if (w.length == 1)
            send("200 CDDB protocol level: current " + this.proto + ", supported " + MAX_PROTO);
        else if (level < 1 || level > MAX_PROTO)
            send("501 Illegal protocol level.");
        else if (level == this.proto)
            send("502 Protocol level already " + level + ".");
        else
        {
            this.proto = level;
            send("201 OK, CDDB protocol level now: " + level);
        }
    }


    private void query(String[] w) throws IOException
    {
        // In this stub the offsets and length are only checked for their count and then ignored,
        // so only entries filed under the exact disc ID are found. A real CDDB server can also
        // report inexact matches for a disc whose ID differs.
        int[] n = disc(w, 3);
        if (n == null || !w[2].matches(DISC_ID))
        {
            send("500 Command syntax error.");
            return;
        }
        List<String> found = new ArrayList<>();
        for (String c : CATEGORIES)
        {
            Path p = entry(c, w[2]);
            if (Files.isRegularFile(p))
            {
                String title = "";
                for (String l : Files.readAllLines(p, CHARSET))
                    if (l.startsWith("DTITLE="))
                        title += l.substring(7);
                found.add(c + " " + w[2] + " " + title);
            }
        }
        if (found.isEmpty())
            send("202 No match for disc ID " + w[2] + ".");
        else if (found.size() == 1)
            send("200 " + found.get(0));
        else if (this.proto >= 4)
            body("210 Found exact matches, list follows (until terminating marker)", found);
        else
            body("211 Found inexact matches, list follows (until terminating marker)", found);
    }


    private void read(String aCategory, String aDiscId) throws IOException
    {
        Path p = entry(aCategory, aDiscId);
        if (p == null || !Files.isRegularFile(p))
            send("401 " + aCategory + " " + aDiscId + " No such CD entry in database.");
        else
            body("210 " + aCategory + " " + aDiscId + " CD database entry follows (until terminating marker)",
                Files.readAllLines(p, CHARSET));
    }


    private void write(String aCategory, String aDiscId) throws IOException
    {
        if (readOnly)
            send("401 Permission denied.");
        else if (!CATEGORIES.contains(aCategory))
            send("501 Invalid category.");
        else
        {
            send("320 OK, input CDDB data (terminate with marker)");
            List<String> data = data();
            String why = rejection(data, aDiscId);
            if (why != null)
                send("501 Entry rejected: " + why + ".");
            else
            {
                store(entry(aCategory, aDiscId), data);
                send("200 CDDB entry accepted.");
            }
        }
    }


    private void unlink(String aCategory, String aDiscId) throws IOException
    {
        Path p = entry(aCategory, aDiscId);
        if (readOnly)
            send("401 Permission denied.");
        else if (p != null && Files.deleteIfExists(p))
            send("200 Disc ID deleted.");
        else
            send("401 " + aCategory + " " + aDiscId + " No such CD entry in database.");
    }


    private void put(String[] w) throws IOException
    {
        if (readOnly)
            send("401 Permission denied.");
        else if (w.length != 2 || !CATEGORIES.contains(w[1]))
            send("501 Invalid category.");
        else
        {
            send("320 OK, input entry (terminate with marker)");
            List<String> data = data();
            List<String> ids = discIds(data);
            String id = ids.isEmpty() ? null : ids.get(0);
            String why = rejection(data, id);
            if (why != null)
                send("501 Entry rejected: " + why + ".");
            else
            {
                synchronized (queue)
                {
                    queue.put(entry(w[1], id), data);
                }
                send("200 Entry queued for update.");
            }
        }
    }


    private void update() throws IOException
    {
        if (readOnly)
        {
            send("401 Permission denied.");
            return;
        }
        int n;
        synchronized (queue)
        {
            for (Map.Entry<Path, List<String>> e : queue.entrySet())
                store(e.getKey(), e.getValue());
            n = queue.size();
            queue.clear();
        }
        send("200 Database updated: " + n + " entries.");
    }


    private void validate() throws IOException
    {
        send("320 OK, input CDDB data (terminate with marker)");
        String why = null;
        for (String line : data())
        {
            if (why != null || line.startsWith("#"))
                continue;
            int eq = line.indexOf('=');
            String key = eq < 0 ? "" : line.substring(0, eq);
            if (eq < 0)
                why = "no KEYWORD=value in " + line;
            else if ("DISCID".equals(key))
            {
                if (!line.substring(eq + 1).matches(DISC_ID + "(," + DISC_ID + ")*"))
                    why = "a disc ID is not 8 hex digits";
            }
            else if (!key.matches("DTITLE|DYEAR|DGENRE|TTITLE\\d+|EXTD|EXTT\\d+|PLAYORDER"))
                why = "unknown keyword " + key;
        }

        send(why == null ? "200 Entry is valid." : "501 Entry rejected: " + why + ".");
    }


    private void discId(String[] w)
    {
        int[] n = disc(w, 1);
        if (n == null)
        {
            send("500 Command syntax error.");
            return;
        }
        // The digit sums of the track starts in seconds, mod 255, in the top byte; the playing
        // time from the first track on in the middle 16 bits; the track count in the low byte.
        int tracks = n[0];
        int sum = 0;
        for (int i = 1; i <= tracks; i++)
            for (int s = n[i] / 75; s > 0; s /= 10)
                sum += s % 10;
        int seconds = n[tracks + 1] - n[1] / 75;
        send("200 Disc ID is " + String.format("%08x", (sum % 255) << 24 | seconds << 8 | tracks));
    }


    private void get(String[] w) throws IOException
    {
        Path p = w.length == 2 && !w[1].contains("..") ? db.resolve(w[1]).normalize() : null;
        if (p == null || !p.startsWith(db) || !Files.isRegularFile(p))
            send("401 No such file.");
        else
            body("210 OK, " + w[1] + " follows (until terminating marker)", Files.readAllLines(p, CHARSET));
    }


    private void stat() throws IOException
    {
        long entries = 0;
        for (String c : CATEGORIES)
            if (Files.isDirectory(db.resolve(c)))
                try (Stream<Path> files = Files.list(db.resolve(c)))
                {
                    entries += files.filter(Files::isRegularFile).count();
                }
        int users;
        synchronized (sessions)
        {
            users = sessions.size();
        }
        String posting = readOnly ? "no" : "yes";
        // In this stub, gets, quotes, max users and strip ext are fixed values and updates simply
        // follows posting, whereas a real CDDB server reports its configured settings.
        body("210 OK, status information follows (until terminating marker)", List.of("Server status:",
            "    current proto: " + this.proto, "    max proto: " + MAX_PROTO, "    gets: yes",
            "    updates: " + posting, "    posting: " + posting, "    quotes: yes", "    current users: " + users,
            "    max users: 100", "    strip ext: no", "Database entries: " + entries));
    }


    private void help(String[] w)
    {
        String topic = String.join(" ", Arrays.copyOfRange(w, 1, w.length)).toLowerCase();
        List<String> lines = new ArrayList<>();
        for (String h : HELP)
            if (topic.isEmpty() || h.startsWith(topic + " "))
                lines.add(h);
        if (lines.isEmpty() || w.length > 3)
            send("500 Unknown HELP subcommand.");
        else
            body("210 OK, help information follows (until terminating marker)", lines);
    }


    private void whom()
    {
        List<String> users = new ArrayList<>();
        synchronized (sessions)
        {
            for (FreedbStandIn s : sessions)
                if (s.hello != null)
                    users.add(String.join(" ", s.hello));
        }
        body("210 OK, user list follows (until terminating marker)", users);
    }


    /**
     * The options are those FreedbLogCriteria writes: -l LINES, a start and an end date as
     * HHmmssddMMyyyy, day [DAYS] and get.
     */
    private void log(String[] w)
    {
        SimpleDateFormat option = new SimpleDateFormat("HHmmssddMMyyyy");
        long from = Long.MIN_VALUE;
        long to = Long.MAX_VALUE;
        int last = Integer.MAX_VALUE;
        boolean get = false;
        try
        {
            for (int i = 1; i < w.length; i++)
            {
                if ("-l".equals(w[i]) && i + 1 < w.length)
                    last = Integer.parseInt(w[++i]);
                else if (w[i].matches("\\d{14}") && from == Long.MIN_VALUE)
                    from = option.parse(w[i]).getTime();
                else if (w[i].matches("\\d{14}") && to == Long.MAX_VALUE)
                    to = option.parse(w[i]).getTime();
                else if ("day".equals(w[i]))
                    from = System.currentTimeMillis()
                        - 86400000L * (i + 1 < w.length && w[i + 1].matches("\\d+") ? Integer.parseInt(w[++i]) : 1);
                else if ("get".equals(w[i]))
                    get = true;
                else
                    throw new ParseException(w[i], i);
            }
        }
        catch (ParseException | NumberFormatException e)
        {
            send("500 Command syntax error.");
            return;
        }

        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> lines = new ArrayList<>();
        synchronized (served)
        {
            for (Served s : served)
            {
                String c = s.command().toLowerCase();
                boolean read = c.startsWith("cddb read ") || c.startsWith("get ");
                boolean update = c.startsWith("cddb write ") || c.startsWith("cddb unlink ") || c.startsWith("put ")
                    || "update".equals(c);
                if ((get ? read : update) && s.time() >= from && s.time() <= to)
                    lines.add(stamp.format(new Date(s.time())) + " " + s.user() + " " + s.command());
            }
        }
        body("211 OK, log follows (until terminating marker)", lines.subList(Math.max(0, lines.size() - last),
            lines.size()));
    }


    /**
     * The numbers of a disc from w[aFrom] on: the track count, its offsets and the length in
     * seconds; null when a word is not a number or the count does not match.
     */
    private static int[] disc(String[] w, int aFrom)
    {
        int[] n = new int[Math.max(0, w.length - aFrom)];
        for (int i = 0; i < n.length; i++)
            if ((n[i] = number(w[aFrom + i])) < 0)
                return null;
        return n.length > 2 && n[0] == n.length - 2 ? n : null;
    }


    private static int number(String aWord)
    {
        try
        {
            return Integer.parseInt(aWord);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }


    private static Path entry(String aCategory, String aDiscId)
    {
        return CATEGORIES.contains(aCategory) && aDiscId.matches(DISC_ID) ? db.resolve(aCategory).resolve(aDiscId)
            : null;
    }


    private static List<String> discIds(List<String> anEntry)
    {
        for (String l : anEntry)
            if (l.startsWith("DISCID="))
                return Arrays.asList(l.substring(7).trim().split("\\s*,\\s*"));
        return List.of();
    }


    /**
     * Why an entry sent for aDiscId can't be stored, or null when it can.
     */
    private static String rejection(List<String> anEntry, String aDiscId)
    {
        // This stub checks only the first line and the DISCID line before storing, unlike a real
        // CDDB server, which also checks the other fields of a submitted entry.
        if (anEntry.isEmpty() || !anEntry.get(0).startsWith("# xmcd"))
            return "the first line is not # xmcd";
        if (aDiscId == null || !aDiscId.matches(DISC_ID) || !discIds(anEntry).contains(aDiscId))
            return "no DISCID line holds " + (aDiscId == null ? "a disc ID" : aDiscId);
        return null;
    }


    private static void store(Path anEntry, List<String> aData) throws IOException
    {
        Files.createDirectories(anEntry.getParent());
        Files.write(anEntry, aData, CHARSET);
    }


    /**
     * The lines a client sends up to the "." line.
     */
    private List<String> data() throws IOException
    {
        List<String> lines = new ArrayList<>();
        String l;
        while ((l = this.in.readLine()) != null && !".".equals(l))
            lines.add(l);
        return lines;
    }


    private void send(String aLine)
    {
        this.out.print(aLine + "\r\n");
        this.out.flush();
    }


    private void body(String aStatus, List<String> aLines)
    {
        StringBuilder sb = new StringBuilder(aStatus).append("\r\n");
        for (String l : aLines)
            sb.append(l).append("\r\n");
        send(sb.append('.').toString());
    }
}
