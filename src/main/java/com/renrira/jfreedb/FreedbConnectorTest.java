/*
 * Runs one session against the default FreeDB server: it connects with the handshake, asks for the
 * current and the maximum protocol level, reads one record and disconnects. Because the connector
 * is built before the try block, its connection log is printed even when a FreedbException stops
 * the session.
 */
package com.renrira.jfreedb;

import com.renrira.jfreedb.bo.FreedbRecord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Test the FreedbConnector class
 * @see         com.renrira.jfreedb.FreedbConnector
 */
public class FreedbConnectorTest
{
    private static final Log LOG = LogFactory.getLog(FreedbConnectorTest.class);

    /**
     * Test main
     * @param aArgs Unused
     */
    public static void main(String[] aArgs)
    {
        FreedbConnector fc = new FreedbConnector("someone",
            "www.somewhere.com", "Jook", "v0.1a", "ISO-8859-1");
        FreedbRecord frr;

        try
        {
            fc.connect();

            // Both calls send "proto" and return 0 unless the reply code is 200.
            LOG.info("main: protocol is " + fc.getProtocolLevel());
            LOG.info("main: max supported protocol is " + fc.getMaxSupportedProtocolLevel());

            frr = fc.read("misc", "ac08b70f");
            LOG.info("main: record is " +  frr);

            fc.disconnect();
        }
        catch (FreedbException fe)
        {
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        }

        // The log holds both directions with timestamps, since the connector creates it with the
        // default constructor.
        FreedbConnectionLog cl = fc.getConnectionLog();
        System.out.println(cl.toString());
    }
}
