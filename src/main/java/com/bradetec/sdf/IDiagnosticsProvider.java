package com.bradetec.sdf;

import java.util.HashMap;

/**
 * A subsystem that executes diagnostics operations. Parameters can be null when an instruction
 * has none; all output goes to the buffer.
 */
public interface IDiagnosticsProvider
{
    public String getSubsystemName();

    /**
     * @return null for a single instance subsystem
     */
    public String getSubsystemID();

    /**
     * A one-line text shown to users of the subsystem.
     */
    public String describe();

    public String[] getOperations();

    /**
     * @return parameter name to description, never null for a name getOperations lists
     */
    public HashMap describeParameters(String operationName);

    /**
     * This may be null when there are none, as in AbstractDiagnosticsProvider.
     */
    public String[] getTags();

    /**
     * This may be null as well; callers must check.
     */
    public String[] getDOInstances();

    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer);

    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer);

    public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer);

    public void test(HashMap parameters, StringBuffer buffer);

    /**
     * This handles operations that have no method of their own here.
     */
    public void executeOperation(String doiID, String operation, HashMap parameters,
            StringBuffer buffer);
}
