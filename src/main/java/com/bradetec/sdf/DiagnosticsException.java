package com.bradetec.sdf;

/**
 * Unchecked, so that it can be thrown where no throws clause is declared.
 */
public class DiagnosticsException extends RuntimeException
{
    /**
     * This carries only a message, with no cause to chain.
     */
    public DiagnosticsException(String message)
    {
        super(message);
    }
}
