/*
 * Holds the protocol symbols shared by the connector: the "." line that ends multi-line exchanges,
 * the first and second digits of reply codes, a command name and the encoding names.
 */
package com.renrira.jfreedb;

public interface FreedbConstants
{
    public static final String TERMINATOR = ".";
    
    // response codes
    public static final char RC_INFO = '1';
    public static final char RC_OK = '2';
    public static final char RC_OK_CONT = '3';
    public static final char RC_OK_STOP = '4';
    public static final char RC_ERROR = '5';

    // status codes
    public static final char STATUS_READY = '0';
    /**
     * readResponse reads more lines only for this second digit; for example, 210 continues until
     * ".".
     */
    public static final char STATUS_MSC = '1';
    public static final char STATUS_MCS = '2';
    public static final char STATUS_CLOSE = '3';

    // commands
    public static final String CMD_MOTD = "motd";

    public static final String ENC_ISO_8859_1 = "ISO-8859-1";
    public static final String ENC_UTF8 = "UTF-8";
}
