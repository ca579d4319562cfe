/*
 * Gives diagnostics providers defaults for every provider call except describe. Trace, dump, test
 * and execute calls write "<operation> not implemented" to the caller's buffer. The listing calls
 * report no operations, an empty parameter map, and null tags and instances. Subclasses set the
 * subsystem name through the constructor and may fill in the ID and context fields.
 * printFromFileToBuffer lets them copy a class path resource into their output.
 */
package com.bradetec.sdf;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Base of diagnostics providers. Every call a subclass does not override does nothing but say
 * so in the buffer: no operations, no parameters, no tags and no diagnostics object instances.
 */
public abstract class AbstractDiagnosticsProvider implements IDiagnosticsProvider
{
    /**
     * Set once by the constructor and returned by getSubsystemName.
     */
    protected String m_subsystemName;

    /** null unless the subsystem has several instances */
    protected String m_subsystemID;

    /**
     * Not set here; subclasses assign it, as the jvm providers do in setContext.
     */
    protected IDiagnosticsContext m_diagnosticsContext;

    protected AbstractDiagnosticsProvider(String subsystemName)
    {
        m_subsystemName = subsystemName;
    }

    /**
     * @return the keys (operation names) of an operation to parameter descriptor map
     */
    public static String[] toOpnameArray(HashMap paramDescriptor)
    {
        // The array's order follows the map's key iteration, which for a HashMap is unspecified.
        return (String[]) paramDescriptor.keySet().toArray(new String[0]);
    }

    /**
     * Appends the text of a class path resource, line by line.
     */
    protected void printFromFileToBuffer(String resourcePath, StringBuffer buffer)
    {
        // Per Class.getResourceAsStream, a path without a leading '/' is resolved relative to this
        // class's package.
        InputStream in = AbstractDiagnosticsProvider.class.getResourceAsStream(resourcePath);

        // A missing resource is reported in the buffer rather than thrown, so the caller still
        // gets text back.
        if (in == null)
        {
            buffer.append("Cannot find '").append(resourcePath).append("'")
                .append(IDiagnosticsConstants.NEWLINE);
            return;
        }

        // Try-with-resources closes the reader, and with it the stream, even when reading fails
        // midway.
        try (BufferedReader reader =
                 new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;

            while ((line = reader.readLine()) != null)
            {
                buffer.append(line).append(IDiagnosticsConstants.NEWLINE);
            }
        }
        catch (Exception e)
        {
            // Lines read before the failure stay in the buffer, followed by this message.
            buffer.append("Failed to read '").append(resourcePath).append("': ").append(e)
                .append(IDiagnosticsConstants.NEWLINE);
        }
    }

    public String getSubsystemName()
    {
        return m_subsystemName;
    }

    public String getSubsystemID()
    {
        return m_subsystemID;
    }

    public String[] getOperations()
    {
        return new String[0];
    }

    public HashMap describeParameters(String operationName)
    {
        return new HashMap();
    }

    public String[] getTags()
    {
        // Null rather than an empty array, so callers must check before iterating.
        return null;
    }

    public String[] getDOInstances()
    {
        return null;
    }

    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        notImplemented("updateTraceLevel", buffer);
    }

    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        notImplemented("showTraceLevel", buffer);
    }

    public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer)
    {
        // Reported under dumpState, the operation name the providers here list for this call.
        notImplemented("dumpState", buffer);
    }

    public void test(HashMap parameters, StringBuffer buffer)
    {
        notImplemented("test", buffer);
    }

    public void executeOperation(String doiID, String operation, HashMap parameters,
            StringBuffer buffer)
    {
        // The requested name is echoed back, e.g. "reset not implemented".
        notImplemented(operation, buffer);
    }

    private static void notImplemented(String operation, StringBuffer buffer)
    {
        buffer.append(operation).append(" not implemented").append(IDiagnosticsConstants.NEWLINE);
    }
}
