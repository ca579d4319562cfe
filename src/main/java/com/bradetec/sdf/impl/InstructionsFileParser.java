/*
 * Turns instruction text, from a file or a string, into a list of Instruction objects. There is
 * one object per line that is neither blank nor a '#' comment, kept in line order. Each
 * Instruction splits its line on white space into subsystem, operation and name=value parameters.
 * Instead of throwing, it records a syntax flag, so callers can report bad lines next to good
 * ones.
 */
package com.bradetec.sdf.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Parses diagnostics instructions, one a line: <subsystem> <operation> [name=value ...],
 * separated by white space. Blank lines and lines starting with '#' are skipped.
 */
final class InstructionsFileParser
{
    static ArrayList<Instruction> parse(File instructionsFile) throws IOException
    {
        // The file is closed when parsing ends or fails.
        try (BufferedReader reader = new BufferedReader(new FileReader(instructionsFile)))
        {
            return parse(reader);
        }
    }

    static ArrayList<Instruction> parse(String instructions) throws IOException
    {
        return parse(new BufferedReader(new StringReader(instructions)));
    }

    private static ArrayList<Instruction> parse(BufferedReader reader) throws IOException
    {
        ArrayList<Instruction> result = new ArrayList<>();
        String line;

        while ((line = reader.readLine()) != null)
        {
            String trimmed = line.trim();

            // The comment test uses the trimmed line, so indented '#' lines are skipped too. The
            // untrimmed line is what the Instruction keeps.
            if (trimmed.length() > 0 && !trimmed.startsWith("#"))
            {
                result.add(new Instruction(line));
            }
        }

        return result;
    }

    static final class Instruction
    {
        private String m_instructionLine;
        private String m_subsystemName;
        private String m_instructionName;
        private HashMap m_parameters;
        private boolean m_syntaxOK = true;

        Instruction(String instructionLine)
        {
            m_instructionLine = instructionLine;

            // Default delimiters: space, tab, newline, carriage return and form feed.
            StringTokenizer tokens = new StringTokenizer(instructionLine);

            // One word alone names no operation.
            if (tokens.countTokens() < 2)
            {
                m_syntaxOK = false;
                return;
            }

            m_subsystemName = tokens.nextToken();
            m_instructionName = tokens.nextToken();

            while (tokens.hasMoreTokens())
            {
                String parameter = tokens.nextToken();
                int index = parameter.indexOf('=');

                // index < 1 rejects a token without '=' (index -1) and one that starts with '='
                // (index 0), e.g. "=5". A token like "level=" is accepted with an empty value.
                if (index < 1)
                {
                    m_syntaxOK = false;
                    // Parameters parsed before the bad token stay in the map, but isSyntaxOK
                    // reports false.
                    return;
                }

                // Created lazily, so a line such as "jvm.heap dumpState" leaves the parameters
                // null.
                if (m_parameters == null)
                {
                    m_parameters = new HashMap();
                }

                // Split at the first '=', so "expr=a=b" gives name "expr" and value "a=b". A
                // repeated name keeps the last value.
                m_parameters.put(parameter.substring(0, index), parameter.substring(index + 1));
            }
        }

        String getInstructionLine()
        {
            return m_instructionLine;
        }

        boolean isSyntaxOK()
        {
            return m_syntaxOK;
        }

        String getSubsystemName()
        {
            return m_subsystemName;
        }

        String getInstructionName()
        {
            return m_instructionName;
        }

        /**
         * @return null when the line has no parameters
         */
        HashMap getParameters()
        {
            return m_parameters;
        }
    }
}
