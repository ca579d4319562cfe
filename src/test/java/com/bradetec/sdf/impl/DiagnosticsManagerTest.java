/*
 * Drives the diagnostics manager through its text instructions. One manager is created for the
 * whole class from system properties that point it at an instructions file in a temporary folder.
 * Each test registers providers, then sends instruction lines either through the polled file or
 * directly through executeDiagnosticsInstructions, and checks the text that comes back. Recorder
 * is a provider that logs each callback to its own buffer and to the output, which shows which
 * instance received an operation. Registrations are never undone, so each test uses subsystem
 * names that no other test uses.
 */
package com.bradetec.sdf.impl;

import static org.junit.Assert.*;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsException;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * All tests share the one manager of the JVM, polling a temp folder every 3 seconds.
 */
public class DiagnosticsManagerTest
{
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static IDiagnosticsManager s_manager;
    private static File s_statusFile;

    @BeforeClass
    public static void createManager()
    {
        // The properties are set before createManager so that the manager starts with this
        // instructions file and a frequency of 3.
        System.setProperty("SonicDiagnosticsFile",
            new File(s_folder.getRoot(), "SonicDiagnostics.txt").getPath());
        System.setProperty("SonicDiagnosticsFileFrequency", "3");
        System.setProperty("SonicDiagnosticsEnableTests", "true");
        s_manager = DiagnosticsManagerAccess.createManager();
        // Results of instructions taken from the file are read back from this status file next to
        // the instructions file.
        s_statusFile = new File(s_folder.getRoot(), "SonicDiagnostics.status");
    }

    static class Recorder extends AbstractDiagnosticsProvider
    {
        StringBuffer m_log = new StringBuffer();

        Recorder(String name, String id)
        {
            super(name);
            // m_subsystemID is inherited. Null makes this a single-instance provider, and a value
            // makes it one of several instances that share the name.
            m_subsystemID = id;
        }

        public String describe()
        {
            return "records its calls";
        }

        private void log(String call, StringBuffer buffer)
        {
            // Each call ends with ';' in m_log so whole call sequences can be compared exactly,
            // and it also goes into the manager's output buffer.
            m_log.append(call).append(';');
            buffer.append(call);
        }

        public void updateTraceLevel(String doiID, HashMap p, StringBuffer b)
        {
            log("update " + p, b);
        }

        public void showTraceLevel(String doiID, HashMap p, StringBuffer b)
        {
            log("show", b);
        }

        public void appendStateDump(String doiID, HashMap p, StringBuffer b)
        {
            log("dump " + doiID, b);
        }

        public void test(HashMap p, StringBuffer b)
        {
            log("test " + p, b);
        }

        public void executeOperation(String doiID, String op, HashMap p, StringBuffer b)
        {
            // Logging the instance ID shows which of several same-named instances ran the
            // operation, for example "ping 2" rather than "ping 1".
            log(op + " " + m_subsystemID, b);
        }
    }

    @Test
    public void pollsInstructionsAndShutdownFiles() throws Exception
    {
        final AtomicLong id = new AtomicLong();
        final CountDownLatch called = new CountDownLatch(1);
        // The shutdown file sits in the working directory, not in the temporary folder. The test
        // writes a caller ID into it and expects the shutdown interface to receive that ID and the
        // file to be deleted.
        File shutdownFile = new File("shutdown_sonic_container");
        s_manager.setShutdownInterface(callerID -> { id.set(callerID); called.countDown(); });
        File dump = new File(s_folder.getRoot(), "dumps/t.dump");
        try
        {
            Files.write(shutdownFile.toPath(), "4711\n".getBytes());
            // The lines list and describe everything, set a repeat count of 2, dump threads to a
            // file with a mask, dump the heap into the status output, describe all subsystems by
            // wildcard, and include one malformed line.
            Files.write(new File(s_folder.getRoot(), "SonicDiagnostics.txt").toPath(), (
                "sonic.diagnostics listAll\nsonic.diagnostics describeAll\nsonic.diagnostics help\n"
                + "sonic.diagnostics setup processInstructionsFileCount=2\n"
                + "jvm.threads dumpState dumpFilePath=" + dump + " filePermissions=rw-------\n"
                + "jvm.heap dumpState\n* describe\nmalformed\n").getBytes());

            // At a 3-second poll, 15 seconds leaves room for several polls before the test gives
            // up.
            assertTrue(called.await(15, TimeUnit.SECONDS));
            assertEquals(4711, id.get());
            assertFalse(shutdownFile.exists());
        }
        finally
        {
            // The callback is cleared and the file removed even when an assertion fails, so a
            // later poll cannot reach this test's latch.
            s_manager.setShutdownInterface(null);
            shutdownFile.delete();
        }

        // the count of 2 runs the file once more on the next poll
        String status = waitFor(s_statusFile, "*** Invalid syntax: malformed", 2);
        // waitFor returns only after the malformed line's error has appeared twice, so both runs
        // have finished by then.
        assertEquals(2, count(status, "Executing instruction file"));
        for (String text : new String[] { "jvm.threads\n", "jvm.heap: Shows",
            "Operations of sonic.diagnostics", "processInstructionsFileCount is set to 2",
            "Thread dump written to '" + dump, "Heap: init", "    - jvm.heap -" })
        {
            assertTrue(text, status.contains(text));
        }
        String dumped = new String(Files.readAllBytes(dump.toPath()));
        // The dump file must hold the instruction header, then the thread dump, then the end-time
        // line, in that order.
        int header = dumped.indexOf("Instruction: jvm.threads dumpState ");
        int threads = dumped.indexOf("Java Thread Dump");
        assertTrue(header > 0 && threads > header && dumped.indexOf("Dump end time: ") > threads);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dump.toPath())));
    }

    @Test
    public void providerGetsItsOperations()
    {
        Recorder single = new Recorder("t.ops", null);
        s_manager.register(single);
        String out = exec("t.ops updateTraceLevel level=3\n"
            + "t.ops showTraceLevel\nt.ops dumpState doiID=d1\nt.ops test x=1\nt.ops ping");
        // Parameters print as maps such as {level=3}. An operation outside the standard ones
        // reaches executeOperation, and the single instance's null ID prints as "null".
        assertEquals("update {level=3};show;dump d1;test {x=1};ping null;", single.m_log.toString());
        assertTrue(out.contains(" - Executing dumpState in t.ops.d1"));

        s_manager.register(new Recorder("t.multi", "1"));
        s_manager.register(new Recorder("t.multi", "2"));
        // With two instances registered, the test expects "ping" without a subsystemID to reach
        // neither instance and only to report that none was found.
        out = s_manager.executeDiagnosticsInstructions(
            "sonic.diagnostics listAll\nt.multi ping subsystemID=2\nt.multi ping\nt.none ping");
        assertTrue(out.contains("t.multi subsystemID=1") && out.contains("t.multi subsystemID=2"));
        assertTrue(out.contains("ping 2") && !out.contains("ping 1"));
        assertTrue(out.contains("Cannot find subsystem t.multi instance ID is null"));
        assertTrue(out.contains("*** Subsystem 't.none' is not registered"));
        // The cast shows that getRegistrationList maps a name to an array of its instance IDs.
        assertEquals(2, ((String[]) s_manager.getRegistrationList().get("t.multi")).length);
    }

    @Test
    public void registrationConflicts()
    {
        s_manager.register(new Recorder("t.conf", "1"));
        s_manager.register(new Recorder("t.conf2", null));
        // All three registrations must fail: an unnumbered provider under a multi-instance name, a
        // numbered provider under a single-instance name, and a provider without a name.
        for (Recorder r : new Recorder[] {
            new Recorder("t.conf", null), new Recorder("t.conf2", "1"), new Recorder(null, null) })
        {
            try
            {
                s_manager.register(r);
                fail(r.getSubsystemName());
            }
            catch (DiagnosticsException expected)
            {
            }
        }
    }

    @Test
    public void wildcardsAndTagFilters()
    {
        s_manager.register(new DiagnosticsManager.TestSubsystem("w.single"));
        s_manager.register(new DiagnosticsManager.TestMultiInstSubsystem("w.multi", "a"));
        s_manager.register(new DiagnosticsManager.TestMultiInstSubsystem("w.multi", "b"));
        // The test expects filterTags=x,SSL to run test on each w.multi instance and not on
        // w.single. It expects describe to print w.multi's text once although two instances exist,
        // and "w*" without the dot to print the wildcard format help.
        String out = exec("w.* test filterTags=x,SSL\n"
            + "w.* describe\nw* describe\nw.single listDiagnosticsInstances");
        assertEquals(2, count(out, "w.multi tested{}"));
        assertFalse(out.contains("w.single tested"));
        assertEquals(1, count(out, "w.multi: Tests"));
        assertTrue(out.contains("w.single: Tests") && out.contains("Tags: ssl,comm"));
        assertTrue(out.contains("Wildcard format is"));
        assertTrue(out.contains("  listener-tcp://2370"));

        // A wildcard combined with subsystemID is refused.
        out = exec("w.* describe subsystemID=a");
        assertTrue(out.contains("A wild card is specified"));
    }

    @Test
    public void delayedTraceRequestsAndTraceMask()
    {
        // Requests for names that have not registered yet are held and applied at registration.
        // t.late's request also carries instance ID 7, so only that instance receives it.
        String out = exec("t.mf updateTraceLevel VERBOSE=true\n"
            + "t.late updateTraceLevel subsystemID=7 x=1");
        assertTrue(out.contains("The trace level will be updated when 't.mf' registers"));
        DiagnosticsManager.TestMFComponent mf =
            new DiagnosticsManager.TestMFComponent("t.mf", "VERBOSE=1,DEBUG=2");
        // The mask stays 0 until registration applies the held VERBOSE=true, which is bit 1 by the
        // "VERBOSE=1" definition.
        assertEquals(0, mf.getCurrentMask());
        s_manager.register(mf);
        assertEquals(1, mf.getCurrentMask());
        Recorder late = new Recorder("t.late", "7");
        s_manager.register(late);
        assertEquals("update {x=1};", late.m_log.toString());

        out = exec("t.mf updateTraceLevel DEBUG=true\nt.mf updateTraceLevel VERBOSE=false\n"
            + "t.mf updateTraceLevel DEBUG=yes\nt.mf updateTraceLevel TRACE=true\nt.mf describe");
        // Masks combine as bit flags: DEBUG=2 on top of VERBOSE=1 gives 3, and clearing VERBOSE
        // leaves 2. The value "yes" and the undeclared name TRACE are reported and leave the mask
        // at 2.
        assertTrue(out.matches("(?s).*t.mf is 3 \\(VERBOSE,DEBUG\\).*t.mf is 2 \\(DEBUG\\).*"
            + "Invalid parameter DEBUG=yes.*Invalid parameter TRACE=true.*'VERBOSE' 'true' sets.*"));
        assertEquals(2, mf.getCurrentMask());
    }

    @Test
    public void setupParameters()
    {
        // On this direct path the output has to call both file-only parameters ignored, yet still
        // report the count as set to 1.
        String out = exec("sonic.diagnostics setup processInstructionsFileCount=1 statusFilePath="
            + s_statusFile + "\nsonic.diagnostics setup processInstructionsFileCount=x\n"
            + "sonic.diagnostics nope");
        assertTrue(out.contains("'processInstructionsFileCount' is ignored in remote diagnostics"));
        assertTrue(out.contains("'statusFilePath' is ignored in remote diagnostics"));
        assertTrue(out.contains("processInstructionsFileCount is set to 1"));
        // A count that is not a number shows up as the NumberFormatException it caused, and an
        // unknown operation as not implemented.
        assertTrue(out.contains("caused: java.lang.NumberFormatException"));
        assertTrue(out.contains("nope not implemented"));
    }

    private static String exec(String instructions)
    {
        return s_manager.executeDiagnosticsInstructions(instructions);
    }

    private static int count(String text, String part)
    {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a;b;" split on ";" gives three pieces, a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String waitFor(File file, String text, int times) throws Exception
    {
        String content = "";
        // The file is read every 200 ms for up to 15 seconds, and a file that does not exist yet
        // counts as empty.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; )
        {
            content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
            if (count(content, text) >= times)
            {
                return content;
            }
            Thread.sleep(200);
        }
        fail("timed out waiting for '" + text + "' in: " + content);
        // fail throws, so this return is never reached; it exists only because the method must
        // return a value.
        return null;
    }
}
