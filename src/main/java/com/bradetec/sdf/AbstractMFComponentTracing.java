/*
 * Keeps a subsystem's trace mask as an int built from named bit values. These are parsed once from
 * the constructor's "name=value" list. updateTraceLevel applies the names given as parameters, one
 * after another, to a local copy of the mask. It stores the result only if every parameter was
 * valid, then shows the mask. showTraceLevel prints the mask with the names whose bits it fully
 * covers. The mask lives in a volatile field that both methods read.
 */
package com.bradetec.sdf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * A provider holding a trace mask. The mask names and their bit values are given as
 * "name=value,name=value" (e.g. "VERBOSE=1,DEBUG=2"). updateTraceLevel takes mask names as
 * parameters: "true" sets the name's bits, "false" clears them.
 */
public abstract class AbstractMFComponentTracing extends AbstractDiagnosticsProvider
{
    /**
     * Returned as is by getOperations.
     */
    private static final String[] OPERATIONS = { "updateTraceLevel", "showTraceLevel" };

    /** mask name to Integer bit value, in the order given */
    private LinkedHashMap m_maskNameToInt = new LinkedHashMap();

    private volatile int m_currentMask;

    protected AbstractMFComponentTracing(String subsystemName, String maskNameToIntMap)
    {
        super(subsystemName);

        // Entries are split on commas and each at its first '='. An entry without '=' makes
        // substring throw, so the list must be well formed. Integer.decode also accepts hex such
        // as "0x10".
        StringTokenizer tokens = new StringTokenizer(maskNameToIntMap, ",");

        while (tokens.hasMoreTokens())
        {
            String entry = tokens.nextToken().trim();
            int index = entry.indexOf('=');

            // A repeated name keeps its first position but takes the last value given.
            m_maskNameToInt.put(entry.substring(0, index).trim(),
                Integer.decode(entry.substring(index + 1).trim()));
        }
    }

    public int getCurrentMask()
    {
        return m_currentMask;
    }

    public String describe()
    {
        // -1 has every bit set, so namesOf lists every name.
        return "Traces by mask; mask names: " + namesOf(-1);
    }

    public String[] getOperations()
    {
        return OPERATIONS;
    }

    public HashMap describeParameters(String operationName)
    {
        HashMap result = new HashMap();

        // Matched ignoring case; any other operation gets an empty map.
        if (operationName.equalsIgnoreCase("updateTraceLevel"))
        {
            Iterator iter = m_maskNameToInt.keySet().iterator();

            while (iter.hasNext())
            {
                String name = (String) iter.next();
                result.put(name, "'true' sets, 'false' clears the mask bits "
                    + m_maskNameToInt.get(name));
            }
        }

        return result;
    }

    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        // Changes go to a local copy, and an invalid parameter returns before the store below, so
        // no partial update takes effect. Example: mask 3 with DEBUG=false, where DEBUG=2, gives 3
        // & ~2 = 1.
        int mask = m_currentMask;

        if (parameters != null)
        {
            Iterator iter = parameters.keySet().iterator();

            while (iter.hasNext())
            {
                String name = (String) iter.next();
                String value = (String) parameters.get(name);
                Integer bits = (Integer) m_maskNameToInt.get(name);

                // Values must be exactly "true" or "false", case-sensitive, and the name must be
                // one from the constructor list.
                if (bits == null || !(value.equals("true") || value.equals("false")))
                {
                    buffer.append("*** Invalid parameter ").append(name).append('=')
                        .append(value).append(" - use the 'describe' operation for help")
                        .append(IDiagnosticsConstants.NEWLINE);
                    return;
                }

                mask = value.equals("true") ? (mask | bits.intValue()) : (mask & ~bits.intValue());
            }
        }

        m_currentMask = mask;

        // The output always ends with the stored mask, so a call without parameters only shows it.
        showTraceLevel(doiID, parameters, buffer);
    }

    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        int mask = m_currentMask;

        buffer.append("Trace mask of ").append(m_subsystemName).append(" is ").append(mask)
            .append(" (").append(namesOf(mask)).append(')').append(IDiagnosticsConstants.NEWLINE);
    }

    /**
     * @return the comma separated names whose bits are all set in the mask
     */
    private String namesOf(int mask)
    {
        StringBuffer names = new StringBuffer();
        Iterator iter = m_maskNameToInt.keySet().iterator();

        while (iter.hasNext())
        {
            String name = (String) iter.next();
            int bits = ((Integer) m_maskNameToInt.get(name)).intValue();

            // A name counts only when all its bits are set. With VERBOSE=1, DEBUG=2, ALL=3 and
            // mask 1, only VERBOSE is listed. A name whose value is 0 always matches.
            if ((mask & bits) == bits)
            {
                names.append(names.length() > 0 ? "," : "").append(name);
            }
        }

        return names.toString();
    }
}
