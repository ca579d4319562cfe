/*
 * Writes a thread dump of this JVM to a file named by the dumpFilePath parameter, or to a default
 * relative path. The buffer gets only a line saying where the dump went or why it failed. The dump
 * is framed by a header, which rebuilds the instruction from the parameters, and by a footer. It
 * is written through a RolloverLogger that is closed even when writing fails. Every exception from
 * creating folders onward is caught and reported in the buffer.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.WriterUtil;
import com.bradetec.sdf.threads.ThreadDumpHandler;

import java.nio.file.Paths;
import java.util.HashMap;

/**
 * The "jvm.threads" subsystem: dumpState writes a thread dump of this JVM into a file.
 */
final class JVMThreadDiagnostics extends AbstractDiagnosticsProvider
    implements IDiagnosticsConstants
{
    private static final String DEFAULT_DUMP_FILE_PATH = "jvm.threads.dump";

    /**
     * Returned as is by describeParameters for dumpState.
     */
    private static HashMap DUMP_STATE_PARAM_DESCRIPTOR = new HashMap();

    static
    {
        DUMP_STATE_PARAM_DESCRIPTOR.put("dumpFilePath",
            "The file the thread dump is appended to; missing folders are created. Default is '"
                + DEFAULT_DUMP_FILE_PATH + "'");
        DUMP_STATE_PARAM_DESCRIPTOR.put("filePermissions",
            "Permissions of the dump file as owner, group and other, e.g. 'rw-r-----'. "
                + "Default: left as created");
    }

    JVMThreadDiagnostics()
    {
        super("jvm.threads");
    }

    void setContext(IDiagnosticsContext diagContext)
    {
        m_diagnosticsContext = diagContext;
    }

    public String describe()
    {
        return "Writes thread dumps of this JVM (states, stacks, locks, deadlocks, CPU usage)";
    }

    public String[] getOperations()
    {
        return new String[] { "dumpState" };
    }

    public HashMap describeParameters(String operationName)
    {
        // Exact, case-sensitive match; any other name gets a new empty map.
        return operationName.equals("dumpState") ? DUMP_STATE_PARAM_DESCRIPTOR : new HashMap();
    }

    public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer)
    {
        // Null parameters are replaced so that the lookups below and rebuildInstruction always get
        // a map.
        HashMap params = parameters != null ? parameters : new HashMap();
        String path = (String) params.get("dumpFilePath");
        String permissions = (String) params.get("filePermissions");

        if (path == null)
        {
            // A relative path, so it resolves against the process's working directory.
            path = DEFAULT_DUMP_FILE_PATH;
        }

        try
        {
            // Missing folders are created before the logger is given the path.
            WriterUtil.ensureParentFoldersExists(Paths.get(path));

            RolloverLogger writer = new RolloverLogger(path, -1);

            try
            {
                if (permissions != null)
                {
                    WriterUtil.setFileAccessPermissions(Paths.get(path), permissions);
                }

                WriterUtil.writeHeader(writer,
                    WriterUtil.rebuildInstruction(this, "dumpState", params), null);
                ThreadDumpHandler.writeThreadDump(writer);
                WriterUtil.writeFooter(writer, null);
            }
            finally
            {
                writer.close();
            }

            // Reports the path the logger returns rather than the one requested.
            buffer.append("Thread dump written to '").append(writer.getFilePath()).append("'")
                .append(NEWLINE);
        }
        catch (Exception e)
        {
            // Only the exception message is shown, so an exception without a message prints
            // "null".
            buffer.append("*** Failed to write a thread dump to '").append(path).append("': ")
                .append(e.getMessage()).append(NEWLINE);
        }
    }
}
