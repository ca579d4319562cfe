/*
 * Checks that InstructionsFileParser.parse skips comments and blank lines, splits an instruction
 * into subsystem, operation and parameters, and keeps malformed lines as entries flagged as bad.
 * Parsing the same text from a String must give the same number of entries.
 */
package com.bradetec.sdf.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class InstructionsFileParserTest
{
    @Test
    public void parsesLinesAndKeepsMalformedOnes() throws Exception
    {
        File file = File.createTempFile("instructions", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), ("# comment\n\n  \t\n a.b  dumpState\tx=1 path=c=d y=\n"
            + "a.b describe\nlonely\na.b op noequals\na.b op =v\n").getBytes());

        ArrayList<InstructionsFileParser.Instruction> list = InstructionsFileParser.parse(file);
        // The three skipped lines leave five entries: two valid and three malformed.
        assertEquals(5, list.size());
        InstructionsFileParser.Instruction first = list.get(0);
        assertTrue(first.isSyntaxOK());
        assertEquals("a.b", first.getSubsystemName());
        assertEquals("dumpState", first.getInstructionName());
        // Only the first '=' splits, so path keeps "c=d" and "y=" gives an empty value. The
        // TreeMap sorts the keys so the comparison is stable.
        assertEquals("{path=c=d, x=1, y=}", new java.util.TreeMap(first.getParameters()).toString());
        // An instruction without parameters gives null, not an empty map.
        assertNull(list.get(1).getParameters());
        for (int i = 2; i < 5; i++)
        {
            assertFalse(list.get(i).getInstructionLine(), list.get(i).isSyntaxOK());
        }
        assertEquals(5, InstructionsFileParser.parse(new String(Files.readAllBytes(file.toPath()))).size());
    }
}
