package com.bradetec.sdf;

import java.io.IOException;

/**
 * Receives the text of a state dump.
 */
public interface IStateWriter
{
    public void write(String msg) throws IOException;

    public void writeln(String msg) throws IOException;

    /**
     * Ends the current line; write alone never does.
     */
    public void writeln() throws IOException;
}
