package com.bradetec.sdf;

/**
 * Called by the diagnostics manager when a shutdown request file with an ID is found.
 */
public interface IShutdown
{
    /**
     * This receives the ID found with the shutdown request.
     */
    public void shutdownCallback(long callerID);
}
