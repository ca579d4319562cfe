package com.bradetec.sdf;

/**
 * Given to a provider when it registers; carries its subsystem name and ID.
 */
public interface IDiagnosticsContext
{
    public String getSubsystemName();

    /**
     * The ID as given when the context was made; it can be null.
     */
    public String getSubsystemID();
}
