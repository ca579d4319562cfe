package com.bradetec.sdf;

import java.util.HashMap;

public interface IDiagnosticsManager
{
    /**
     * This receives shutdown requests found by the manager.
     */
    public void setShutdownInterface(IShutdown shutdownInterface);

    public void setContainerName(String containerName);

    public String getContainerName();

    /**
     * Failure is reported by the unchecked DiagnosticsException. The returned context carries the
     * registered name and ID.
     */
    public IDiagnosticsContext register(IDiagnosticsProvider diagnosedSystem)
        throws DiagnosticsException;

    /**
     * The full form, with tags, subsystem ID and doiID. The four-argument form below names only
     * the subsystem.
     */
    public void executeOperation(String opName,
                                 String subsystemName,
                                 String[] tags,
                                 String subsystemID,
                                 String doiID,
                                 StringBuffer buffer,
                                 HashMap parameters);

    public void executeOperation(String opName,
                                 String subsystemName,
                                 StringBuffer buffer,
                                 HashMap parameters);

    /**
     * @return subsystem name to the array of its subsystem IDs (empty if it has none)
     */
    public HashMap getRegistrationList();

    /**
     * Executes instruction lines and returns their status output.
     */
    public String executeDiagnosticsInstructions(String diagnosticsInstructionsString);
}
