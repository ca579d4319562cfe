/*
 * Reports this JVM's memory through the platform MXBeans. appendStateDump writes one line for the
 * heap, one for non-heap memory, then one per memory pool with the pool's name and type. dumpState
 * is its only listed operation; other calls fall back to the base class defaults.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The "jvm.heap" subsystem: dumpState reports heap, non-heap and memory pool usage.
 */
final class JVMHeapDiagnostics extends AbstractDiagnosticsProvider
    implements IDiagnosticsConstants
{
    JVMHeapDiagnostics()
    {
        super("jvm.heap");
    }

    /**
     * Stores the given context in the inherited field.
     */
    void setContext(IDiagnosticsContext diagContext)
    {
        m_diagnosticsContext = diagContext;
    }

    public String describe()
    {
        return "Shows the memory usage of this JVM";
    }

    public String[] getOperations()
    {
        return new String[] { "dumpState" };
    }

    public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer)
    {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();

        appendUsage("Heap", memory.getHeapMemoryUsage(), buffer);
        appendUsage("Non-heap", memory.getNonHeapMemoryUsage(), buffer);

        // Pools are read fresh on each dump, in the order the platform returns them.
        Iterator iter = ManagementFactory.getMemoryPoolMXBeans().iterator();

        while (iter.hasNext())
        {
            MemoryPoolMXBean pool = (MemoryPoolMXBean) iter.next();

            appendUsage("Pool '" + pool.getName() + "' (" + pool.getType() + ")",
                pool.getUsage(), buffer);
        }
    }

    /**
     * MemoryUsage.toString gives init, used, committed and max together on one line.
     */
    private static void appendUsage(String name, MemoryUsage usage, StringBuffer buffer)
    {
        // Sizes in bytes; max is -1 when undefined.
        buffer.append(name).append(": ").append(usage).append(NEWLINE);
    }
}
