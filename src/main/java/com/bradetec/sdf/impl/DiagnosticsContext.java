/*
 * Holds the subsystem name and ID a provider registered with and hands them back through the
 * context interface. It has no setters, and the ID may be null for a single-instance subsystem.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsContext;

/**
 * Carries the name and ID a provider registered with.
 */
final class DiagnosticsContext implements IDiagnosticsContext
{
    private String m_subsystemName;
    private String m_subsystemID;

    DiagnosticsContext(String subsystemName, String subsystemID)
    {
        m_subsystemName = subsystemName;
        m_subsystemID = subsystemID;
    }

    public String getSubsystemName()
    {
        return m_subsystemName;
    }

    public String getSubsystemID()
    {
        return m_subsystemID;
    }
}
