package com.bradetec.sdf;

import com.bradetec.sdf.impl.DiagnosticsManager;

/**
 * Holds the one diagnostics manager of the JVM.
 */
public final class DiagnosticsManagerAccess
{
    /**
     * Both accessors are synchronized on the class, so a manager created on one thread is seen by
     * all.
     */
    private static IDiagnosticsManager s_manager;

    /**
     * Creates the manager on the first call; later calls return the same one.
     */
    public static synchronized IDiagnosticsManager createManager()
    {
        if (s_manager == null)
        {
            s_manager = new DiagnosticsManager();
        }

        return s_manager;
    }

    /**
     * @return the manager, or null before createManager was called
     */
    public static synchronized IDiagnosticsManager getManager()
    {
        return s_manager;
    }
}
