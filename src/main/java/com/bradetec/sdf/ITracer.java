package com.bradetec.sdf;

import java.io.IOException;

/**
 * Writes trace messages, optionally with a time stamp.
 */
public interface ITracer
{
    /**
     * This also traces t with the message.
     */
    public void trace(String msg, Throwable t, boolean writeDateTime) throws IOException;

    public void trace(String msg, boolean writeDateTime) throws IOException;
}
