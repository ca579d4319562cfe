/*
 * Checks the thread dump writer against a real deadlock and checks the CPU usage arithmetic
 * between two samples. The dump test starts two daemon threads that take two monitors in opposite
 * order and waits until one of them is blocked. It then dumps twice into in-memory writers. The
 * lock and ownership lines are checked in the first dump, and the CPU section is looked for only
 * in the second, after a first dump has already run. The second test builds two ThreadCPUStats
 * snapshots by hand and checks the per-thread difference, the percentage and the sort order.
 */
package com.bradetec.sdf.threads;

import static org.junit.Assert.*;

import com.bradetec.sdf.IStateWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadDumpTest
{
    /**
     * Collects everything written into one string so the assertions can match on the whole dump;
     * writeln adds a newline after the message.
     */
    static class BufferWriter implements IStateWriter
    {
        StringBuilder m_text = new StringBuilder();

        public void write(String msg)
        {
            m_text.append(msg);
        }

        public void writeln(String msg)
        {
            m_text.append(msg).append('\n');
        }

        public void writeln()
        {
            m_text.append('\n');
        }
    }

    /**
     * Starts a daemon thread that locks first, counts down the shared latch, waits until the other
     * thread has done the same, then tries to lock second. Two threads given the same objects in
     * swapped order each hold the monitor the other wants, so both block for good. Daemon status
     * lets the JVM exit with them still stuck.
     */
    private static Thread deadlocking(String name, Object first, Object second, CountDownLatch both)
    {
        Thread t = new Thread(name)
        {
            public void run()
            {
                synchronized (first)
                {
                    both.countDown();
                    try
                    {
                        // Waiting for both counts makes each thread own its first monitor before
                        // either asks for its second, so the deadlock happens on every run and not
                        // by chance of timing.
                        both.await();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    synchronized (second)
                    {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void dumpsNameDeadlockedThreadsAndLaterCpuUsage() throws Exception
    {
        Object a = new Object();
        Object b = new Object();
        CountDownLatch both = new CountDownLatch(2);
        Thread t1 = deadlocking("Deadlock-A", a, b, both);
        deadlocking("Deadlock-B", b, a, both);
        // Polls until the first thread is BLOCKED, that is waiting on its second monitor, so the
        // dump is only taken once the deadlock exists.
        while (t1.getState() != Thread.State.BLOCKED)
        {
            Thread.sleep(10);
        }

        BufferWriter first = new BufferWriter();
        ThreadDumpHandler.writeThreadDump(first);
        BufferWriter second = new BufferWriter();
        ThreadDumpHandler.writeThreadDump(second);

        String text = first.m_text.toString();
        assertTrue(text.startsWith("Java Thread Dump"));
        assertTrue(text.contains("\"Deadlock-A\" (tid=0x") && text.contains("which is held by \"Deadlock-B\""));
        // The (?s) flag lets .* cross line breaks, so the pattern can match anywhere in the
        // multi-line dump.
        assertTrue(text.matches("(?s).*- waiting to lock <0x\\p{XDigit}+> \\(a java.lang.Object\\) \\[owned by \"Deadlock-B\".*"));
        assertTrue(text.matches("(?s).*- locked <0x\\p{XDigit}+> \\(a java.lang.Object\\).*"));
        assertTrue(second.m_text.toString().contains("Threads with highest CPU usage over last"));
        assertTrue(second.m_text.toString().matches("(?s).* tid=0x\\p{XDigit}+ cpu=\\d+\\(.*"));
    }

    @Test
    public void cpuUsageBetweenTwoSamples() throws Exception
    {
        long start = System.nanoTime();
        // Thread 1 goes from 1000000 to 21000000 ns of CPU, a difference of 20000000, and thread 2
        // goes from 0 to 5000000.
        ThreadCPUStats before = new ThreadCPUStats(2);
        before.addStat(1, 1000000);
        before.addStat(2, 0);
        Thread.sleep(50);
        ThreadCPUStats after = new ThreadCPUStats(2);
        after.addStat(1, 21000000);
        after.addStat(2, 5000000);
        long wall = System.nanoTime() - start;
        // Until computeUsageInLastPeriod has been given an earlier sample, the usage reads -1.
        assertEquals(-1, after.getStat(1).getUsageInLastPeriod());

        after.getStat(1).computeUsageInLastPeriod(before.getStat(1));
        after.getStat(2).computeUsageInLastPeriod(before.getStat(2));
        ThreadCPUStats.StatEntry busy = after.getStat(1);
        assertEquals(20000000, busy.getUsageInLastPeriod());
        float percent = busy.getPercentInLastPeriod();
        // The measured period is at least the 50 ms sleep and at most wall, so 20 ms of CPU gives
        // between 100*20000000/wall percent and 40 percent; with wall at 52 ms, for example, the
        // lower bound is about 38.5.
        assertTrue(percent + "", percent >= 100f * 20000000 / wall && percent <= 40f);

        List<ThreadCPUStats.StatEntry> sorted = new ArrayList<>(after.getAllStats());
        Collections.sort(sorted);
        // In the natural order of StatEntry, the entry with 20000000 comes after the one with
        // 5000000.
        assertSame(busy, sorted.get(1));
    }
}
