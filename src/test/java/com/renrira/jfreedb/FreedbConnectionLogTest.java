/*
 * Checks that FreedbConnectionLog marks requests with "-> " and responses with "<- " and ends each
 * line of toString with a newline. It also checks that a bracketed, millisecond timestamp is added
 * once timestamps are on, and that nothing is recorded when the second constructor argument is
 * false.
 */
package com.renrira.jfreedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class FreedbConnectionLogTest
{
    @Test
    public void marksDirectionWithOrWithoutTimestamps()
    {
        FreedbConnectionLog log = new FreedbConnectionLog(false);
        log.logRequest("proto");
        log.logResponse("200 OK");
        assertEquals("-> proto\n<- 200 OK\n", log.toString());

        log.clear();
        log.setTimestampsEnabled(true);
        log.logRequest("ver");
        String line = (String) log.getLog().get(0);
        assertTrue(line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] -> ver"), line);
    }

    @Test
    public void disabledLogKeepsNothing()
    {
        FreedbConnectionLog log = new FreedbConnectionLog(true, false);
        log.logRequest("proto");
        log.logResponse("200 OK");
        assertEquals("", log.toString());
    }
}
