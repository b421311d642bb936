package com.renrira.jfreedb;

import com.renrira.jfreedb.bo.FreedbLogCriteria;
import com.renrira.jfreedb.bo.FreedbMotd;
import com.renrira.jfreedb.bo.FreedbQueryMatch;
import com.renrira.jfreedb.bo.FreedbRecord;
import com.renrira.jfreedb.bo.FreedbSite;
import com.renrira.jfreedb.bo.FreedbStat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * FreedbConnector implements the FreeDB protocol which allows clients
 * to both query and update a FreeDB server.
 */
public class FreedbConnector implements FreedbConstants
{
    /**
     * Used when neither a constructor argument nor the REMOTE_HOST, PORT or ENCODING property
     * supplies a value.
     */
    private static final String DEFAULT_HOST = "freedb.freedb.org";
    private static final int DEFAULT_PORT = 8880;
    private static final String DEFAULT_ENCODING = ENC_ISO_8859_1;

    /**
     * Parser for the date in motd()'s status line, one a connector as a SimpleDateFormat is not
     * safe to share between threads. A mismatch yields a null date rather than an error.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");


    private String application;
    private boolean cddbEnabled;
    private String cmdHello;
    private Socket connection;
    private FreedbConnectionLog connLog;
    private int currProtoLevel;
    private BufferedReader in;
    private boolean isConnected;
    private int maxProtoLevel;
    private PrintWriter out;
    private int port;
    private boolean readOnly;
    private String remoteHost;
    private FreedbResponse response;
    private String user;
    private String userHost;
    private String version;
    private String encoding;


    /**
     * Reads REMOTE_HOST, APP_NAME, APP_VERSION, USER, ENCODING, PORT and USER_HOST. Each missing
     * key falls back to a default, so an empty Properties is accepted.
     */
    public FreedbConnector(Properties aConfig)
    {
        this.remoteHost = aConfig.getProperty("REMOTE_HOST", DEFAULT_HOST);
        this.application = aConfig.getProperty("APP_NAME", "unknown");
        this.version = aConfig.getProperty("APP_VERSION", "v0.0");
        this.user = aConfig.getProperty("USER", System.getProperty("user.name", "unknown"));
        this.encoding = aConfig.getProperty("ENCODING", DEFAULT_ENCODING);

        // A PORT value that is not an integer falls back to 8880 instead of failing. The range is
        // not checked here, so an out-of-range number surfaces only at connect().
        if (aConfig.containsKey("PORT"))
        {
            int p = DEFAULT_PORT;
            try
            {
                p = Integer.parseInt(aConfig.getProperty("PORT"));
            }
            catch (NumberFormatException nfe)
            {
                p = DEFAULT_PORT;
            }

            this.port = p;
        }
        else
        {
            this.port = DEFAULT_PORT;
        }


        // Without USER_HOST the local host name is looked up. A failed lookup gives "unknown".
        if (aConfig.containsKey("USER_HOST"))
        {
            this.userHost = aConfig.getProperty("USER_HOST");
        }
        else
        {
            String h = "unknown";
            try
            {
                h = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException uhe)
            {
                h = "unknown";
            }

            this.userHost = h;
        }

        // init assigns every field again; connect builds the hello command from these values.
        init(this.remoteHost, this.port, this.application, this.version, this.user, this.userHost, this.encoding);
    }


    /**
     * The user comes from the user.name system property and the host from the local host name.
     * Each becomes "unknown" if unavailable.
     */
    public FreedbConnector(String anApp, String aVersion)
    {
        String h = "unknown";
        
        try
        {
            h = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException uhe)
        {
            h = "unknown";
        }
        
        init(DEFAULT_HOST, DEFAULT_PORT, anApp, aVersion, System.getProperty("user.name", "unknown"), h, 
            DEFAULT_ENCODING);
    }


    public FreedbConnector(
        String aUser, 
        String aUserHost,
        String anApp, 
        String aVersion)
    {
        init(DEFAULT_HOST, DEFAULT_PORT, anApp, aVersion, aUser, aUserHost, DEFAULT_ENCODING);
    }


    public FreedbConnector(
        String aUser, 
        String aUserHost,
        String anApp, 
        String aVersion, 
        String anEncoding)
    {
        init(DEFAULT_HOST, DEFAULT_PORT, anApp, aVersion, aUser, aUserHost, anEncoding);
    }


    /**
     * Connect to the FreeDB server and perform the handshake.
     * @return  true  means success (if false, then see <code>FreedbResponse</code> which can be retrieved via
     * <code>getResponse()</code> method for reason)
     * @see #connect(boolean)
     * @see #getResponse()
     * @see #disconnect()
     * @throws com.renrira.jfreedb.FreedbException  One of the following: (a) UnknownHostException, (b) SocketException,
     * (c) IOException
     */
    public boolean connect() throws FreedbException
    {
        return connect(true);
    }


    /**
     * <p>Connect to the FreeDB server with the option to <b>not</b> perform a handshake (default is perform a handshake).
     * If a handshake is not performed, then any Cddb protocol command will not be allowed (<code>cddb</code>
     * commands) through this connection until a handshake is performed.</p>
     *
     * @param aPerformHandshake  If true, handshake is performed; if false, it's not performed which means
     * Cddb protocol commands are disabled for this connection
     * @see #connect()
     * @see #getResponse()
     * @see #disconnect()
     * @throws FreedbException  One of the following: (a) UnknownHostException, (b) SocketException,
     * (c) IOException
     * @return true means success (if false, then see <code>FreedbResponse</code> which can be retrieved via
     * <code>getResponse()</code> method for reason)
     */
    public boolean connect(boolean aPerformHandshake) throws FreedbException
    {
        boolean connected = false;
        // Set before the socket opens so the hello below passes the 603 gate in sendCommand.
        // cleanUp resets it to false on any failure.
        this.cddbEnabled = aPerformHandshake;
        this.readOnly = false;
        // Built here, for this connection and performHandshake, so that setUser and setUserHost
        // before connect are used.
        this.cmdHello = new StringBuffer().append("cddb hello ").append(this.user).append(" ")
                                          .append(this.userHost).append(" ").append(this.application).append(" ")
                                          .append(this.version).toString();
        
        try
        {
            this.connection = new Socket(this.remoteHost, this.port);
            // A read that blocks longer than 5000 ms throws SocketTimeoutException. That is an
            // IOException but not a SocketException, so it arrives as "IOException: ..." below.
            this.connection.setSoTimeout(5000); // 5 seconds
            this.in = new BufferedReader(new InputStreamReader(this.connection.getInputStream(), this.encoding));
            // Autoflush is on, so each println reaches the server at once. Both directions use the
            // configured encoding.
            this.out = new PrintWriter(new OutputStreamWriter(this.connection.getOutputStream(), this.encoding),
                true);

            // The server speaks first with a banner. 200 gives a read/write session and 201 a
            // read-only one; any other code closes the socket and returns false.
            String responseLine = this.in.readLine();
            this.connLog.logResponse(responseLine);
            this.response.clear();
            if (this.response.addResponse(responseLine))
            {
                String c = this.response.getCode();
                if ("200".equals(c))
                    connected = true;
                else if ("201".equals(c))
                {
                    connected = true;
                    this.readOnly = true;
                }
            }

            if (!connected)
                cleanUp();
            else
            {
                this.isConnected = true;
                if (this.cddbEnabled)
                {
                    // The hello is sent only when a handshake was asked for. A 431 rejection or no
                    // reply at all closes the connection and returns false; other codes leave it
                    // open. A 431's status digit 3 has readResponse close it already.
                    if (sendCommand(this.cmdHello, this.response) != null)
                    {
                        if ("431".equals(this.response.getCode()))
                        {
                            connected = false;
                        }
                    }
                    else
                    {
                        cleanUp();
                        connected = false;
                    }
                }
            }
        }
        catch (UnknownHostException e)
        {
            // UnknownHostException and SocketException both extend IOException, so they must be
            // caught before it.
            throw new FreedbException(new StringBuffer().append("Unknown Host: ")
                                              .append(this.remoteHost).append(":")
                                              .append(this.port).toString());
        }
        catch (SocketException e)
        {
            // A banner that could not be read leaves an open socket to close.
            if (this.out != null)
                cleanUp();
            throw new FreedbException(new StringBuffer().append("SocketException: ").append(e.getMessage())
                                              .toString());
        }
        catch (IOException e)
        {
            if (this.out != null)
                cleanUp();
            throw new FreedbException(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
        }
        catch (FreedbException e)
        {
            // The hello's reply could not be read, so the open socket is closed before the error
            // is passed on.
            cleanUp();
            throw e;
        }

        return (connected);
    }


    /**
     * Remove the entry in the database for the specified category and DiscId
     * @param aCategory Category directory of the entry to delete
     * @param aDiscId   Disc ID of the entry to delete
     * @return  true means record was removed
     * @throws FreedbException  If unexpected response or condition arises
     */
    public boolean delete(String aCategory, String aDiscId)
        throws FreedbException
    {
        boolean deleted = false;

        // Goes through the 603 gate, so without a handshake the server is not contacted and false
        // is returned. Only 200 counts as removed.
        if (sendCommand(new StringBuffer().append("cddb unlink ").append(aCategory).append(" ")
                                                                 .append(aDiscId).toString(), this.response) != null)
            if ("200".equals(this.response.getCode()))
                deleted = true;

        return (deleted);
    }


    /**
     * Disconnects from the FreeDB server.
     * @see #connect()
     * @see #connect(boolean)
     * @throws FreedbException  If unexpected response is received
     */
    public void disconnect()
        throws FreedbException
    {
        if (this.isConnected)
        {
            // A reply whose second digit is 3 makes readResponse close the socket. The protocol
            // levels and the handshake flag are reset after any reply or none.
            sendCommand("quit", this.response);
            this.currProtoLevel = 0;
            this.maxProtoLevel = 0;
            this.cddbEnabled = false;
        }
    }


    /**
     * Get the specified file entry
     * @param aFileSpec File specification to retrieve (i.e. <code>&lt;category&gt;/&lt;discId&gt;</code>)
     * @return Returns null if error, otherwise the response
     * @throws FreedbException  If unexpected response is received.
     */
    public List get(String aFileSpec)
        throws FreedbException
    {
        // Null unless the code is exactly 210. The status line is dropped and the body lines are
        // copied into a new list.
        List result = null;
        if (sendCommand(new StringBuffer().append("get ").append(aFileSpec).toString(), this.response) != null)
            if ("210".equals(this.response.getCode()))
            {
                result = new ArrayList();
                result.addAll(this.response.getResponse());
                result.remove(0);
            }

        return (result);
    }


    /**
     * Get list of category directories.
     * @return List of category directories or null if something went wrong
     * @throws FreedbException  If unexpected response is received
     */
    public List getCategories()
        throws FreedbException
    {
        List result = null;
        if (sendCommand("cddb lscat", this.response) != null)
            if ("210".equals(this.response.getCode()))
            {
                result = new ArrayList();
                result.addAll(this.response.getResponse());
                // Unlike get(), remove(0) is guarded, so an empty response list yields an empty
                // result.
                if (!result.isEmpty())
        	        result.remove(0);
            }

        return (result);
    }


    /**
     * Get a reference to the connection's log.  The log can be cleared by calling
     * <code>FreedbConnectionLog.clear()</code>, and logging can be switched on and off with
     * <code>FreedbConnectionLog.setEnabled(boolean)</code>.
     * 
     * @return  Connection log
     */
    public FreedbConnectionLog getConnectionLog()
    {
        return this.connLog;
    }


    /**
     * Compute disc ID for CD.
     * @param aTrackCount Number of tracks on the CD
     * @param aOffset An array indicating the number of frames before the start of each track
     * @param aTotalTimeInSeconds Total playing time of the CD
     * @return Returns the DiscId
     * @throws FreedbException  If unexpected response is received
     */
    public String getDiscId(int aTrackCount, int[] aOffset, int aTotalTimeInSeconds)
        throws FreedbException
    {
        String result = null;

        // Builds "discid <count> <offsets...> <seconds>". For example, 2 tracks at 150 and 20000
        // frames lasting 300 s give "discid 2 150 20000 300". All of aOffset is sent, whatever
        // aTrackCount says.
        String cmd = new StringBuffer().append("discid ").append(aTrackCount).append(" ").toString();
        for (int i = 0; i < aOffset.length; i++)
        {
            cmd = new StringBuffer().append(cmd).append(aOffset[i]).append(" ").toString();
        }

        cmd =  new StringBuffer().append(cmd).append(aTotalTimeInSeconds).toString();

        if (sendCommand(cmd, this.response) != null)
            if ("200".equals(this.response.getCode()))
            {
                String s = this.response.getSingleResponse();
                // Takes the text after the first "is ". If that is missing, indexOf gives -1 and
                // the result starts at index 2 of the line.
                result = s.substring(s.indexOf("is ") + 3).trim();
            }

        return (result);
    }


    /**
     * Get list of log entries of either updated or read actions
     *
     * @param aCriteria Criteria that produce the log command to send
     * @return List of log entries or null if something went wrong
     * @throws FreedbException  If unexpected response is received
     */
    public List getLog(FreedbLogCriteria aCriteria)
        throws FreedbException
    {
        List result = null;
        if (sendCommand(aCriteria.getLogCommand(), this.response) != null)
            if (this.response.getCode().startsWith("2"))
            {
                result = new ArrayList();
                result.addAll(this.response.getResponse());
                result.remove(0);
            }

        return (result);
    }


    /**
     * Using the FreeDB <code>proto</code> command, return the maximum protocol level supported by the server.
     * @return  The maximum protocol level supported (0 if connection was never made and information obtained
     * from FreeDB)
     * @throws FreedbException  If unexpected response is received
     * @see #setProtocolLevel(int)
     * @see #getProtocolLevel()
     */
    public int getMaxSupportedProtocolLevel()
        throws FreedbException
    {
        int max = 0;

        if (sendCommand("proto", this.response) != null)
        {
            String c = this.response.getCode();
            String s = this.response.getSingleResponse();
            if ("200".equals(c))
            {
                // The level is the last space-separated token, so a line ending " 6" gives 6; a
                // non-numeric token throws NumberFormatException. The value is cached for
                // setProtocolLevel's upper-bound check.
                int lastSpace = s.lastIndexOf(' ');
                max = Integer.parseInt(s.substring(lastSpace + 1));
                this.maxProtoLevel = max;
            }
        }

        return (max);
    }


    /**
     * FreeDB port
     * @return Port number connection made to
     */
    public int getPort()
    {
        return (this.port);
    }


    /**
     * Get the current protocol level from the server using the <code>proto</code> command.
     * @return Protocol level (0 if it could not be obtained)
     * @throws FreedbException  If unexpected response is received
     */
    public int getProtocolLevel()
        throws FreedbException
    {
        int r = 0;

        if (sendCommand("proto", this.response) != null)
        {
            String c = this.response.getCode();
            String s = this.response.getSingleResponse();
            if ("200".equals(c))
            {
                // Reads the single character just before the last comma, so "current 5, supported
                // 6" gives 5. Only one-digit levels can be read. The result feeds query()'s
                // level-4 rule.
                int lastCommaPos = s.lastIndexOf(',');
                String protocolLevel = s.substring(lastCommaPos - 1, lastCommaPos);
                r = Integer.parseInt(protocolLevel);
                this.currProtoLevel = r;
            }
        }

        return (r);
    }


    /**
     * FreeDB host
     * @return  Host connection made to
     */
    public String getRemoteHost()
    {
        return (this.remoteHost);
    }


    /**
     * Return the latest response from FreeDB or null.
     * @return  A copy of the current response or null if it cannot be copied.
     */
    public FreedbResponse getResponse()
    {
        FreedbResponse r = null;
        try
        {
            // Every command refills this.response in place, so the caller gets a clone instead of
            // that shared object.
            r = (FreedbResponse) this.response.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            r = null;
        }

        return (r);
    }


    /**
     * Get list of FreedbSites.
     * @return List of FreedbSite objects or null if something went wrong
     * @throws FreedbException  If unexpected response is received
     */
    public List getSites()
        throws FreedbException
    {
        List result = null;
        if (sendCommand("sites", this.response) != null)
            if ("210".equals(this.response.getCode()))
            {
                result = new ArrayList();
                Iterator iter = this.response.getResponse().iterator();
                // skip first element (response code line which is available thru FreedbResponse)
                iter.next();
                while (iter.hasNext())
                {
                	FreedbSite s = FreedbSite.parse((String) iter.next());
                    // Lines that FreedbSite.parse cannot read come back null and are dropped.
                    if (s != null) result.add(s);
                }
            }

        return (result);
    }


    /**
     * Get FreeDB database statistics
     * @param aExtended Extended flag passed on to the statistics parser
     * @return FreeDB statistics or null if something went wrong
     * @throws FreedbException  If unexpected response is received
     */
    public FreedbStat getStats(boolean aExtended)
        throws FreedbException
    {
        FreedbStat stat = null;
        if (sendCommand("stat", this.response) != null)
            if ("210".equals(this.response.getCode()))
                stat = FreedbStat.parse(this.response.getResponse(), aExtended);

        return (stat);
    }


    /**
     * FreeDB user id
     * @return User id
     */
    public String getUser()
    {
        return (this.user);
    }


    /**
     * FreeDB user's hostname
     * @return User's hostname
     */
    public String getUserHost()
    {
        return (this.userHost);
    }


    /**
     * Get version of the FreeDB server
     * @return List of the response lines (status line included) or null if something went wrong
     * @throws FreedbException If unexpected response is received
     */
    public List getVersion()
        throws FreedbException
    {
        List result = null;
        if (sendCommand("ver", this.response) != null)
        {
            if (this.response.getCode().startsWith("2"))
            {
                result = new ArrayList();
                // Unlike the other list getters, this keeps the status line as the first element.
                result.addAll(this.response.getResponse());
            }
        }

        return (result);
    }


    /**
     * Get help from FreeDB according to the specified parameters
     * @param aCommandSpec    A command specification  (i.e. "cddb", "proto")
     * @param aCommandSubSpec  A command sub specification (i.e. "read", "write")
     * @return Null if error, otherwise FreeDB help
     * @throws FreedbException If unexpected response is received.
     */
    public String help(String aCommandSpec, String aCommandSubSpec)
        throws FreedbException
    {
        String result = null;
        String cspec = new StringBuffer().append("help ").append(aCommandSpec).toString();
        // A null sub-spec sends just "help <spec>".
        if (aCommandSubSpec != null)
            cspec = new StringBuffer().append(cspec).append(" ").append(aCommandSubSpec)
                                      .toString();

        if (sendCommand(cspec, this.response) != null)
            if ("210".equals(this.response.getCode()))
            {
                result = "";
                List m = new ArrayList();
                m.addAll(this.response.getResponse());
                m.remove(0);
                Iterator iter = m.iterator();
                while (iter.hasNext())
                    result = new StringBuffer().append(result).append((String) iter.next()).append("\n").toString();
            }

        return (result);
    }


    /**
     * Are we currently connected to the FreeDB server?
     * @return True means we are currently connected.
     */
    public boolean isConnected()
    {
        return (this.isConnected);
    }


    /**
     * Is the connection Read Only? (not read/write)
     * @return True means read/only handshake was negotiated with FreeDB server
     */
    public boolean isReadOnly()
    {
        return (this.readOnly);
    }


    /**
     * Get FreeDB's message of the day.
     *
     * @return FreeDB message of the day
     * @throws FreedbException If unexpected response is received
     */
    public FreedbMotd motd()
        throws FreedbException
    {
        FreedbMotd motdStruct = null;
        if (sendCommand(CMD_MOTD, this.response) != null)
        {
            if ("210".equals(this.response.getCode()))
            {
                motdStruct = new FreedbMotd();
                
                List l = new ArrayList();
                l.addAll(this.response.getResponse());
                String d = (String) l.get(0);
                // The date is the text between ": " and " MOTD" in the status line. If either
                // marker is missing, substring throws StringIndexOutOfBoundsException.
                d = d.substring(d.indexOf(": ") + 2, d.indexOf(" MOTD"));
                l.remove(0);
                Date m;
                try
                {
                    m = df.parse(d);
                }
                catch (ParseException pe)
                {
                    // An unparseable date leaves the last-modified date null, while the message is
                    // still filled in.
                    m = null;
                }
                Iterator iter = l.iterator();
                String motd = "";
                while (iter.hasNext())
                    motd = new StringBuffer().append(motd).append((String) iter.next()).append("\n").toString();

                motdStruct.setLastModifiedDate(m);
                motdStruct.setMessage(motd);
            }
        }

        return (motdStruct);
    }


    /**
     * Convenience method which does the same as the option of <code>connect(true)</code>,
     * whereas <code>connect(false)</code> means you must perform a handshake later to be able to update/read entries.
     * <br>
     * Note: If you used the <code>connect(false)</code> option, then you must call this method prior to any
     * other Cddb commands; otherwise, you will get a 603 response code to each Cddb command sent.
     *
     * @param aResponse  an optional FreedbResponse to be populated from this operation.  You may pass 
     * FreedbResponse as null, in which case a new one is used.
     * @return true means the handshake was performed or had already occurred, false means it wasn't successful
     * @throws FreedbException  If network has problems
     */
    public boolean performHandshake(FreedbResponse aResponse) throws FreedbException
    {
        boolean r = false;
        
        if (!this.cddbEnabled)
        {
            // the hello command is itself a cddb command, so it must be allowed through
            this.cddbEnabled = true;
            // The reply goes into aResponse, not this.response, so getResponse() does not show it.
            // A null reply or a 431 turns cddb commands off again.
            FreedbResponse hr = sendCommand(this.cmdHello, aResponse);
            if (hr != null)
            {
                if ("431".equals(hr.getCode()))
                {
                    r = false;
                    this.cddbEnabled = false;
                }
                else
                {
                    r = true;
                }
            }
            else
                this.cddbEnabled = false;
        }
        else
        {
            r = true;
            if (aResponse == null)
                aResponse = new FreedbResponse();

            // When already enabled nothing is sent. A local 402 line is logged and appended to
            // aResponse without clearing it; if aResponse was null, the new holder is not
            // returned.
            String rs = "402 Already shook hands";
            this.connLog.logResponse(rs);
            aResponse.addResponse(rs);
        }

        return r;
    }


    /**
     * Send a Cddb record to the FreeDB server for inclusion in the database.
     *
     * @param aCategory Category in the database
     * @param aData     The Cddb record
     * @return True if the data is acceptable
     * @throws FreedbException  If unexpected response is received
     */
    public boolean put(String aCategory, List aData)
        throws FreedbException
    {
        boolean yesOrNo = false;
        // Two steps: "put <category>" must get 320, then the data lines followed by "." must get
        // 200.
        if (sendCommand(new StringBuffer().append("put ").append(aCategory)
                                                           .toString(), this.response) != null)
            if ("320".equals(this.response.getCode()))
                if (sendCommand(aData, this.response) != null)
                    if ("200".equals(this.response.getCode()))
                        yesOrNo = true;

        return (yesOrNo);
    }


    /**
     * Try to find a match in the database to the parameters.
     * @param aDiscId Disc ID
     * @param aTrackCount Number of tracks
     * @param aOffset The offsets to each track
     * @param aTotalPlayingTime Total playing time in seconds
     * @return Null if something went wrong, otherwise a list of FreedbQueryMatch results (could be 0 length)
     * @throws FreedbException  If unexpected response is received
     */
    public List query(String aDiscId, int aTrackCount, int[] aOffset, int aTotalPlayingTime)
        throws FreedbException
    {
        List result = null;

        // Builds "cddb query <discid> <count> <offsets...> <seconds>". All of aOffset is sent.
        String cmd = new StringBuffer().append("cddb query ").append(aDiscId)
                                       .append(" ").append(aTrackCount).toString();
        for (int i = 0; i < aOffset.length; i++)
        {
            cmd = new StringBuffer().append(cmd).append(" ").append(aOffset[i]).toString();
        }

        cmd = new StringBuffer().append(cmd).append(" ").append(aTotalPlayingTime)
                                .toString();

        if (sendCommand(cmd, this.response) != null)
        {
            String rc = this.response.getCode();
            if ("200".equals(rc))
            {
                result = new ArrayList();

                // Splits into at most three fields so the third keeps its spaces. A line with
                // fewer than two spaces makes r[2] throw.
                String[] r = this.response.getSingleResponse().split(" ", 3);
                result.add(new FreedbQueryMatch(r[0], r[1], r[2]));
            }
            else if ("211".equals(rc)
                     || ((this.currProtoLevel >= 4) && "210".equals(rc)))
            {
                result = new ArrayList();

                Iterator iter = this.response.getResponse().iterator();
                // skip first element (response code line which is available thru FreedbResponse)
                iter.next();
                String l;
                while (iter.hasNext())
                {
                    l = (String) iter.next();
                    String[] r = l.split(" ", 3);
                    result.add(new FreedbQueryMatch(r[0], r[1], r[2]));
                }
            }
        }

        return (result);
    }


    /**
     * Read the Cddb record from FreeDB which matches the specified parameters.
     *
     * @param aCategory Category to read from
     * @param aDiscId   Disc ID to get
     * @return An FreedbRecord object or null if an issue found
     * @throws FreedbException If unexpected response is received.
     */
    public FreedbRecord read(String aCategory, String aDiscId)
        throws FreedbException
    {
        FreedbRecord result = null;
        if (sendCommand(new StringBuffer().append("cddb read ").append(aCategory)
                                          .append(" ").append(aDiscId).toString(), this.response) != null)
            if ("210".equals(this.response.getCode()))
                result = FreedbRecord.parse(this.response.getResponse());
        
        return (result);
    }


    /**
     * Send command specified by a List of Strings to FreeDB without checking for error codes.
     *
     * @param aCmd A list of command strings for FreeDB
     * @return null if nothing was initially sent to FreeDB or an error occurred while returning the results
     * from FreeDB Server (exception stack trace gives reason).  The response, otherwise.
     * @throws FreedbException  If unexpected response is received.
     */
    public FreedbResponse sendCommand(List aCmd)
        throws FreedbException
    {
        return (sendCommand(aCmd, null));
    }


    /**
     * Send command specified by a List of Strings to FreeDB without checking for error codes
     *
     * @param aCmd  A list of commands to send to Freedb (this must be in proper order)
     * @param aRH   An instance to an <code>FreedbResponse</code> object.  If passed as null, one will be instantiated
     * on your behalf; otherwise, the <code>aRH</code> <code>FreedbResponse</code> instance passed in will be
     * used.
     * @return aResponse  null if nothing was initially sent to FreeDB or an error occurred while returning the results
     * from FreeDB Server (exception stack trace gives reason); otherwise, the 'full' response received from the
     * FreeDB server is returned
     * @throws FreedbException  If unexpected response is received.
     */
    public FreedbResponse sendCommand(List aCmd, FreedbResponse aRH)
        throws FreedbException
    {
        FreedbResponse r;

        // Null when the list is null or empty or there is no socket. cleanUp nulls the socket, so
        // every command after a close returns null.
        if ((aCmd != null) && !aCmd.isEmpty() && (this.connection != null) && this.connection.isConnected())
        {
            // Only the first line decides the 603 gate. Without a handshake nothing is sent, and a
            // local 603 reply replaces aRH's contents.
            if (((String) aCmd.get(0)).startsWith("cddb") && !this.cddbEnabled)
            {
                if (aRH == null)
                    aRH = new FreedbResponse();
                else
                    aRH.clear();

                String rs = "603 Connection was initiated without handshake";
                aRH.addResponse(rs);
                this.connLog.logResponse(rs);
                r = aRH;
            }
            else
            {
                Iterator iter = aCmd.iterator();
                String l;
                while (iter.hasNext())
                {
                    l = (String) iter.next();
                    this.connLog.logRequest(l);
                    this.out.println(l);
                }
                // A "." line always follows the list, so callers pass only the data lines.
                this.connLog.logRequest(TERMINATOR);
                this.out.println(TERMINATOR);

                r = readResponse(aRH);
            }
        }
        else
            r = null;

        return(r);
    }


    /**
     * Send command specified by a String to FreeDB without checking for error codes.
     *
     * @param aCmd A command string for FreeDB.
     * @return null if nothing was initially sent to FreeDB or an error occurred while returning the results
     * from FreeDB Server (exception stack trace gives reason).  The response, otherwise.
     * @throws FreedbException  If unexpected response is received.
     */
    public FreedbResponse sendCommand(String aCmd) throws FreedbException
    {
        return (sendCommand(aCmd, null));
    }


    /**
     * Send command specified by a String to FreeDB without checking for error codes but return response in
     * specified FreedbResponse input-output argument.
     *
     * @param aCmd A command string for FreeDB
     * @param aRH The FreedbResponse to be populated for the response.  You may pass a null argument which
     *          will cause a new FreedbResponse to be allocated by this method.
     * @return aResponse null if nothing was initially sent to FreeDB or an error occurred while returning the results
     * from FreeDB Server (exception stack trace gives reason).  This response will be the same as the 
     * aResponse passed in.
     * @throws FreedbException  If unexpected response is received.
     */
    public FreedbResponse sendCommand(String aCmd, FreedbResponse aRH) throws FreedbException
    {
        FreedbResponse r;

        if ((aCmd != null) && (this.connection != null) && this.connection.isConnected())
        {
            // Without a handshake nothing is sent, and a local 603 reply replaces aRH's contents, as
            // in the list version.
            if (aCmd.startsWith("cddb") && !this.cddbEnabled)
            {
                if (aRH == null)
                    aRH = new FreedbResponse();
                else
                    aRH.clear();

                String rs = "603 Connection was initiated without handshake";
                aRH.addResponse(rs);
                this.connLog.logResponse(rs);
                r = aRH;
            }
            else
            {
                this.connLog.logRequest(aCmd);
                this.out.println(aCmd);

                // A single line gets no "." after it before readResponse reads the reply.
                r = readResponse(aRH);
            }
        }
        else
            r = null;
        
        return(r);
    }


    /**
     * Set the port this FreedbConnector will connect to.  If the FreedbConnector is already connected,
     * this method does nothing.
     *
     * @param aPort The port to connect to
     * @return If the port was set, true is returned
     */
    public boolean setPort(int aPort)
    {
        // Returns whether the change was applied. While connected the old value is kept, as in the
        // other setters below.
        if (!this.isConnected)
            this.port = aPort;

        return (!this.isConnected);
    }


    /**
     * Set the protocol level (sends proto command to server)
     * @param aNewLevel The protocol level to switch to
     * @throws FreedbException  If unexpected response is received.
     * @return  true means successful, false means protocol level not set
     * @see #getProtocolLevel()
     * @see #getConnectionLog()
     * @see #getResponse()
     */
    public boolean setProtocolLevel(int aNewLevel)
        throws FreedbException
    {
        boolean yesOrNo = false;

        // check for already processed protocol level
        if (this.currProtoLevel == aNewLevel)
        {
            // Answered locally with 601 and no server call. The line goes into this.response, so
            // getResponse() shows it.
            String s = new StringBuffer().append("601 Protocol level already ")
                                         .append(aNewLevel).toString();
            this.connLog.logResponse(s);
            this.response.clear();
            this.response.addResponse(s);
            return (false);
        }
        else
        {
            // The upper bound applies only once getMaxSupportedProtocolLevel has cached a value.
            // At 0, every level is sent to the server.
            if ((this.maxProtoLevel > 0) && (aNewLevel > this.maxProtoLevel))
            {
                this.connLog.logResponse("602 Exceeds max supported protocol level");
                this.response.clear();
                this.response.addResponse("602 Exceeds max supported protocol level");

                return (false);
            }
        }

        if (sendCommand(new StringBuffer().append("proto ").append(aNewLevel).toString(), this.response) != null)
        {
            String c = this.response.getCode();
            // Both 201 and 502 are taken as success and recorded as the current level.
            if ("201".equals(c) || "502".equals(c))
            {
                yesOrNo = true;
                this.currProtoLevel = aNewLevel;
            }
        }

        return (yesOrNo);
    }


    /**
     * Set the destination host FreeDB server (not legal while connected)
     * @param aRemoteHost  Destination host name of FreeDB server
     * @return If the host was set, true is returned
     * @see #getRemoteHost()
     * @see #connect()
     */
    public boolean setRemoteHost(String aRemoteHost)
    {
        if (!this.isConnected)
            this.remoteHost = aRemoteHost;

        return (!this.isConnected);
    }


    /**
     * Set FreeDB user id (not legal while connected)
     *
     * @param aUser  FreeDB user id (not legal while connected)
     * @return If the user id was set, true is returned
     */
    public boolean setUser(String aUser)
    {
        if (!this.isConnected)
            this.user = aUser;

        return (!this.isConnected);
    }


    /**
     * Set FreeDB user hostname (not legal while connected)
     * @param aUserHost   User hostname (not legal while connected)
     * @return If the hostname was set, true is returned
     */
    public boolean setUserHost(String aUserHost)
    {
        if (!this.isConnected)
            this.userHost = aUserHost;

        return (!this.isConnected);
    }


    /**
     * Send the update command to the FreeDB server.
     * @return True if successful
     * @throws FreedbException  If unexpected response is received
     */
    public boolean update()
        throws FreedbException
    {
        boolean yesOrNo = false;
        if (sendCommand("update", this.response) != null)
            if ("200".equals(this.response.getCode()))
                yesOrNo = true;

        return (yesOrNo);
    }


    /**
     * Validate specified CDDB entry
     *
     * @param aEntry The entry to perform validation on
     * @return True if successful
     * @throws FreedbException  If unexpected response is received
     */
    public boolean validate(String aEntry)
        throws FreedbException
    {
        boolean yesOrNo = false;
        // "validate" must get 320, then aEntry and a "." line are sent and must get 200.
        if (sendCommand("validate", this.response) != null)
            if ("320".equals(this.response.getCode()))
                if (sendCommand(Collections.singletonList(aEntry), this.response) != null)
                    if ("200".equals(this.response.getCode()))
                        yesOrNo = true;


        return (yesOrNo);
    }


    /**
     * Get list of who is connect to FreeDB
     *
     * @return List of the response lines from the server
     * @throws FreedbException If unexpected response is received
     */
    public List whom()
        throws FreedbException
    {
        // Unlike the other getters, this returns an empty list, never null, when the command
        // fails.
        List result = new ArrayList();
        if (sendCommand("whom", this.response) != null)
            if ("210".equals(this.response.getCode()))
            {
                result.addAll(this.response.getResponse());
                result.remove(0);
            }

        return (result);
    }


    /**
     * Modify a data record in the FreeDB database.
     *
     * @param aCategory Category directory specification to store to
     * @param aDiscId   The DiscId to use in specification
     * @param aData     The data to write
     * @return True if successful
     * @throws FreedbException  If unexpected response is received
     */
    public boolean write(String aCategory, String aDiscId, List aData)
        throws FreedbException
    {
        boolean yesOrNo = false;
        // Same two-step exchange as put(): 320 to the command, then 200 to the data and its "."
        // line. It also goes through the 603 gate.
        if (sendCommand(new StringBuffer().append("cddb write ").append(aCategory)
                                          .append(" ").append(aDiscId).toString(), this.response) != null)
            if ("320".equals(this.response.getCode()))
                if (sendCommand(aData, this.response) != null)
                    if ("200".equals(this.response.getCode()))
                        yesOrNo = true;

        return (yesOrNo);
    }


    /**
     * Close connection to FreeDB Server without regard of closing the socket connection successfully.
     */
    private void cleanUp()
    {
        // The finally block resets every field even if a close throws part way. The connector
        // therefore always ends up disconnected and without a handshake.
        try
        {
            this.in.close();
            this.out.close();
            if (this.connection.isConnected())
                this.connection.close();
        }
        catch (IOException ioe)
        {
            //cleanup quietly
        }
        finally
        {
            this.in = null;
            this.out = null;
            this.connection = null;
            this.isConnected = false;
            this.cddbEnabled = false;
        }
    }


    /**
     * Returns the command digit from the response.
     * @param aResponseHolder
     * @return The first character of the response
     */
    private char getCommandDigit(FreedbResponse aResponseHolder)
    {
        return aResponseHolder.getCode().charAt(0);
    }


    /**
     * Returns the status digit from the response.
     * @param aResponseHolder
     * @return The second character of the response
     */
    private char getStatusDigit(FreedbResponse aResponseHolder)
    {
        // Second character of the code, so "210" gives '1'. The code must have at least two
        // characters.
        return aResponseHolder.getCode().charAt(1);
    }


    /**
     * Initiate this class.
     * @param aRemoteHost The remote FreeDB host
     * @param aPort The port to connect to
     * @param anApp Application name for this session
     * @param aVersion The application version
     * @param aUser   The user name
     * @param aUserHost   The user's host name
     * @param anEncoding  The character encoding of the connection
     */
    private void init(String aRemoteHost, int aPort, String anApp, String aVersion, String aUser, 
                         String aUserHost, String anEncoding)
    {
        this.remoteHost = aRemoteHost;
        this.port = aPort;
        this.application = anApp;
        this.version = aVersion;
        this.user = aUser;
        this.userHost = aUserHost;
        this.response = new FreedbResponse();
        this.currProtoLevel = 0;
        this.maxProtoLevel = 0;
        this.encoding = anEncoding;

        // Each connector gets its own log, with timestamps on.
        this.connLog = new FreedbConnectionLog();
    }


    /**
     * Read response from FreeDB server, (if the status says the connection is closing, clean up connection)
     *
     * @param aRH The FreedbResponse object to fill
     * @return aRH The FreedbResponse object passed in (with response[s] from FreeDB server).
     * @throws FreedbException Lots of reasons
     */
    private FreedbResponse readResponse(FreedbResponse aRH)
        throws FreedbException
    {
        try
        {
            String s = null;
            int counter = 0;
            while ((s = this.in.readLine()) != null)
            {
                this.connLog.logResponse(s);
                // The "." line is logged but never stored in aRH.
                if (TERMINATOR.equals(s))
                    break;
                else if (counter == 0)
                {
                    // The first line clears aRH and becomes its status line. A null aRH gets a new
                    // holder.
                    if (aRH == null)
                        aRH = new FreedbResponse();

                    aRH.clear();
                    aRH.addResponse(s);
                    if (getStatusDigit(aRH) != STATUS_MSC) // only status 1 announces further lines
                    {
                        counter++;
                        // Counted before leaving, so a single-line reply is not taken for an empty
                        // one.
                        break;
                    }
                }
                else
                    aRH.addResponse(s);

                counter++;
            }

            // The stream ended, or a bare "." came, before any status line. Null is returned even
            // when aRH was supplied. An end of stream mid-body returns the lines read so far.
            if (counter == 0)
                aRH = null;
        }
        catch (IOException ioe)
        {
            if (this.out.checkError())
                {}

            throw new FreedbException(new StringBuffer().append("IOException: ").append(ioe.getMessage()).toString());
        }

        // A second digit of 3 means the server is closing, so the socket is released at once.
        if ((aRH != null) && (getStatusDigit(aRH) == STATUS_CLOSE))
            cleanUp();

        return (aRH);
    }
}
