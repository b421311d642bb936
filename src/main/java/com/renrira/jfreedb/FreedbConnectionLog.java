package com.renrira.jfreedb;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for logging both -> (FreedbConnector to FreeDB server) and <- (FreeDB server to FreedbConnector)
 * communications.
 * 
 * @see com.renrira.jfreedb.FreedbConnector#getConnectionLog()
 */
public class FreedbConnectionLog
{
    /**
     * Each log has its own, as a SimpleDateFormat is not safe to share between threads. A
     * timestamped entry reads "[yyyy-MM-dd HH:mm:ss.SSS] -> message".
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private ArrayList log;
    /**
     * One Timestamp is reset and reused for each entry, so no new one is allocated per line.
     */
    private Timestamp timestamp;
    private boolean enabled;
    private boolean timestampsEnabled;


    /**
     * Default constructor that tracks timestamps.
     */
    public FreedbConnectionLog()
    {
        this.log = new ArrayList(15);
        this.timestamp = new Timestamp(System.currentTimeMillis());
        this.enabled = true;
        this.timestampsEnabled = true;
    }


    /**
     * Constructor with optional timestamps tracking.
     * 
     * @param aTrackTimestamps  Track timestamps when logging communication?
     */
    public FreedbConnectionLog(boolean aTrackTimestamps)
    {
        // this() first sets the defaults: enabled, timestamps on and an empty list. Only the flag
        // is then overridden.
        this();
        this.timestampsEnabled = aTrackTimestamps;
    }


    /**
     * Constructor with optional timestamps tracking and optional activation.
     * 
     * @param aTrackTimestamps  Track timestamps when logging communication?
     * @param aEnabled Is <code>FreedbConnectionLog</code> activated for logging?  Default is true.
     */
    public FreedbConnectionLog(boolean aTrackTimestamps, boolean aEnabled)
    {
        this();
        this.timestampsEnabled = aTrackTimestamps;
        this.enabled = aEnabled;
    }


    /**
     * Log client (FreedbConnector)' request to server.  Timestamp added which indicates time request received
     * by FreedbConnector.  Does nothing if FreedbConnectionLog is not activated.
     * 
     * @param aMessage  Request to server
     */
    public void logRequest(String aMessage)
    {
        if (this.enabled)
        {
            // The direction prefix is added before the timestamp, so the timestamp ends up
            // leftmost. A null message is stored as "-> null".
            aMessage = "-> " + aMessage;
            if (this.timestampsEnabled)
            {
                this.timestamp.setTime(System.currentTimeMillis());
                aMessage = "[" + df.format(this.timestamp) + "] " + aMessage;
            }

            this.log.add(aMessage);
        }
    }


    /**
     * Log server's response to client (FreedbConnector).  Timestamp added which indicates time response received
     * by FreedbConnector.  Does nothing if FreedbConnectionLog is not activated.
     * 
     * @param aMessage  Server's response
     */
    public void logResponse(String aMessage)
    {
        if (this.enabled)
        {
            // Same layout as requests, with "<- " marking the server side.
            aMessage = "<- " + aMessage;
            if (this.timestampsEnabled)
            {
                this.timestamp.setTime(System.currentTimeMillis());
                aMessage = "[" + df.format(this.timestamp) + "] " + aMessage;
            }

            this.log.add(aMessage);
        }
    }


    /**
     * Clear log.  This method can be used while FreedbConnector is connected to log FreeDB server
     * communications.
     */
    public void clear()
    {
        // Every constructor sets the list. The else branch keeps clear() usable if it is ever
        // null.
        if (this.log != null)
            this.log.clear();
        else
            this.log = new ArrayList(15);
    }


    /**
     * Get the log
     * @return  List of Strings (one per line), that both <b>-&gt;</b> client requests and <b>&lt;-</b> server
     * responses exchanged ordered top-to-bottom.
     */
    public List getLog()
    {
        // Returns the live list, not a copy. Later entries show up in it, and changes made through
        // it alter the log.
        return this.log;
    }


    /**
     * Are timestamps saved with each communication instance?
     * @return true means timestamps are saved
     */
    public boolean isTimestampsEnabled()
    {
        return this.timestampsEnabled;
    }


    /**
     * Set timestamps flag
     * @param aTrackTimestamps  Are timestamps saved with each communication instance?
     */
    public void setTimestampsEnabled(boolean aTrackTimestamps)
    {
        this.timestampsEnabled = aTrackTimestamps;
    }


    /**
     * Returns <code>FreedbConnectionLog</code> as String.
     * @return  Contents of <code>FreedbConnectionLog</code> inside a String (new line separates
     * each line)
     */
    public String toString()
    {
        String response = "";
        if (this.log != null)
        {
            StringBuffer sb = new StringBuffer(this.log.size());
            for (String line : (List<String>) this.log)
            {
                sb.append(line);
                // Every line ends with '\n', the last one included. An empty log yields "".
                sb.append('\n');
            }
    
            response = sb.toString();
        }
        
        return response;
    }


    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean aEnabled)
    {
        this.enabled = aEnabled;
    }
}
