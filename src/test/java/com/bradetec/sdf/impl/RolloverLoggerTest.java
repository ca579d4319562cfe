/*
 * Checks RolloverLogger, which fills a main log up to half the given size, then fills a "_ovrflw"
 * file beside it. Once both are full, the overflow becomes the main log and a new overflow starts,
 * so the oldest lines are lost. The first test traces exact sizes and reopening after the main log
 * is gone. The second has four threads writing at once and checks that what survives is an
 * unbroken tail of each thread's lines.
 */
package com.bradetec.sdf.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RolloverLoggerTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void overflowsThenRollsOver() throws Exception
    {
        File log = new File(m_folder.getRoot(), "trace.txt");
        File ovrflw = new File(m_folder.getRoot(), "trace_ovrflw.txt");
        // each line counts 10 bytes: the main log takes 5 lines (50), the overflow 5 more
        RolloverLogger logger = new RolloverLogger(log.getPath(), 100);
        for (int i = 0; i < 10; i++)
        {
            logger.writeln("line-" + (char) ('a' + i) + "...");
        }
        assertEquals(50, log.length());
        assertEquals(50, ovrflw.length());

        // The eleventh line finds both files full, which starts the rollover.
        logger.writeln("line-k...");
        logger.close();
        // the overflow became the main log; the first five lines are gone
        String main = new String(Files.readAllBytes(log.toPath()));
        assertTrue(main.startsWith("line-f...") && main.endsWith("line-j...\n"));
        assertEquals("line-k...\n", new String(Files.readAllBytes(ovrflw.toPath())));

        // an overflow left without its main log is renamed back and written to
        log.delete();
        logger = new RolloverLogger(log.getPath(), 100);
        // trace writes its text as one line, the same as writeln.
        logger.trace("after restart", false);
        logger.close();
        assertFalse(ovrflw.exists());
        assertEquals("line-k...\nafter restart\n", new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void concurrentWritersLoseNoLinesAcrossRollovers() throws Exception
    {
        File log = new File(m_folder.getRoot(), "trace.txt");
        File ovrflw = new File(m_folder.getRoot(), "trace_ovrflw.txt");
        // 12000 lines of up to 8 bytes ("T0-2999\n"), about 90 KB in all, against a size of 2000
        // force many rollovers while the writers race.
        final RolloverLogger logger = new RolloverLogger(log.getPath(), 2000);
        final int lines = 3000;
        // Failures are collected under a lock and checked after the joins, because an exception
        // thrown in a writer thread would not fail the test.
        final List<Throwable> failures = new ArrayList<Throwable>();
        Thread[] writers = new Thread[4];
        for (int t = 0; t < writers.length; t++)
        {
            final String prefix = "T" + t + "-";
            writers[t] = new Thread()
            {
                public void run()
                {
                    try
                    {
                        for (int i = 0; i < lines; i++)
                        {
                            logger.writeln(prefix + i);
                        }
                    }
                    catch (Throwable e)
                    {
                        synchronized (failures)
                        {
                            failures.add(e);
                        }
                    }
                }
            };
            writers[t].start();
        }
        for (Thread writer : writers)
        {
            writer.join();
        }
        logger.close();
        assertEquals("[]", failures.toString());

        // what is left is the tail of what was written: each writer's lines run on without a gap
        // to its last one
        String kept = new String(Files.readAllBytes(log.toPath()))
            + (ovrflw.exists() ? new String(Files.readAllBytes(ovrflw.toPath())) : "");
        int[] next = new int[writers.length];
        for (String line : kept.split("\n"))
        {
            // Lines look like "T2-145": character 1 is the writer number, and the text from
            // character 3 on is the line index.
            int t = line.charAt(1) - '0';
            int i = Integer.parseInt(line.substring(3));
            // A value of 0 in next[t] means no line from writer t has been seen, so its first kept
            // line may have any index. After that, each line must carry the next index.
            assertTrue(line, next[t] == 0 || i == next[t]);
            next[t] = i + 1;
        }
        for (int t = 0; t < writers.length; t++)
        {
            // Every writer that still has kept lines must end at its last one, index 2999, so no
            // line at the tail was lost.
            assertTrue(next[t] == 0 || next[t] == lines);
        }
    }
}
