/*
 * Constants shared by diagnostics output.
 */
package com.bradetec.sdf;

public interface IDiagnosticsConstants
{
    /**
     * Platform line separator ending each output line.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
}
