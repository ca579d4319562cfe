package com.bradetec.sdf.threads;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generate a thread dump with details about all threads in the JVM.
 * Dumps thread name, state, stack trace, and possible deadlocks
 * including locks held but not in use (supported in JRE 1.6).
 * Also attempts to get CPU usage per thread.
 * <p>
 * The amount of information available in a thread dump depends
 * on the JRE version.  Deadlocks involving synchronizers and the
 * monitor and synchronizer locks held by each thread are only
 * reported when the 1.6 management API is available.  CPU usage
 * is reported if the JVM supports and enables thread CPU time.
 * <p>
 * This class uses reflection to avoid dependencies on classes that
 * don't exist in 1.5 and therefore breaking backwards compatibility.
 */
public class ThreadDump {
	private static final boolean DEBUG = Boolean.getBoolean("Sonic.sdf.ThreadDumpDebug");

	/*
	 * Reflection classes and methods:
	 * 
	 * Some of these classes/methods are only available
	 * in JRE 1.6.  They can't be used directly and must
	 * be accessed via reflection only when supported
	 * so as to not break forward compatibility.
	 */
	static Class<?> LockInfo_CLASS = null;
	static Class<?> MonitorInfo_CLASS = null;
	static Method dumpAllThreads_METHOD = null;
	static Method findDeadlockedThreads_METHOD = null;
	static Method getLockInfo_METHOD = null;
	static Method getLockedMonitors_METHOD = null;
	static Method getLockedSynchronizers_METHOD = null;
	static Method getLockClassName_METHOD = null;
	static Method getLockIdentityHashCode_METHOD = null;
	static Method getLockedStackDepth_METHOD = null;

	// determines whether lock info is supported (JRE 1.6 mgmt support)
	private static boolean s_lockInfoSupported = true;
	
	static {		
		// All ten lookups share one try, so a single missing class or method disables every lock
		// feature, not just the one that failed.
		try {
			LockInfo_CLASS = Class.forName("java.lang.management.LockInfo");
			MonitorInfo_CLASS = Class.forName("java.lang.management.MonitorInfo");

			// ThreadMXBean
			dumpAllThreads_METHOD = ThreadMXBean.class.getMethod("dumpAllThreads", new Class[] {Boolean.TYPE, Boolean.TYPE});
			findDeadlockedThreads_METHOD = ThreadMXBean.class.getMethod("findDeadlockedThreads");

			// ThreadInfo
			getLockInfo_METHOD = ThreadInfo.class.getMethod("getLockInfo");
			getLockedMonitors_METHOD = ThreadInfo.class.getMethod("getLockedMonitors");
			getLockedSynchronizers_METHOD = ThreadInfo.class.getMethod("getLockedSynchronizers");

			// LockInfo
			getLockClassName_METHOD = LockInfo_CLASS.getMethod("getClassName");
			getLockIdentityHashCode_METHOD = LockInfo_CLASS.getMethod("getIdentityHashCode");

			// MonitorInfo (extends LockInfo)
			getLockedStackDepth_METHOD = MonitorInfo_CLASS.getMethod("getLockedStackDepth");
		} catch (Throwable t) {
			// Once false, printThreadInfo never touches the reflected ThreadInfo methods, which
			// may be null here.
			s_lockInfoSupported = false;
			if (DEBUG) {
				System.err.println("SDF thread dump: Lock info support disabled due to:");
				t.printStackTrace();
			}
		}	
	}
	
	private static final LockDetail[] EMPTY_LOCK_ARRAY = new LockDetail[] {};
	
	/*
	 * Algorithm for determining root thread group:
	 * 
	 * 1) Invoke Thread.currentThread().getThreadGroup()
	 *      - This gets the group that the thread executing
	 *        this code belongs to.
	 * 2) Invoke getParent() repeatedly checking if result is null
	 *      - If it's null, use the group from previous call
	 */
	private static ThreadGroup s_rootThreadGroup = null;
	static {
		// Walks up from the loading thread's group to the group with no parent, so
		// enumerate(threads, true) later reaches every thread.
		s_rootThreadGroup = Thread.currentThread().getThreadGroup();
		ThreadGroup parent = s_rootThreadGroup.getParent();
		while (parent != null) {
			s_rootThreadGroup = parent;
			parent = s_rootThreadGroup.getParent();
		}
	}

	private static final ThreadMXBean s_threadMXBean = ManagementFactory.getThreadMXBean();

	private static final String INDENT = "    ";

	private static final DecimalFormat s_cpuPercentFormat = new DecimalFormat("###0.00");
	private static final Float CPU_USAGE_DISPLAY_THRESHOLD = 0.01f;

	private static final long PERIOD_DIVIDE = 1000;	// used to display seconds

	/**
	 * -1 makes the first dump's elapsed time exceed the timeout, so no saved stats exist on the
	 * first call.
	 */
	private static long s_savedTime = -1;
	private static ThreadCPUStats s_savedCpuStats = null;

	/*
	 * Time in minutes after which saved CPU stats will be
	 * discarded and a new "timer" begins.  Since the CPU
	 * stats are delta's between thread dumps, they will not
	 * remain meaningful indefinitely so this situation must
	 * be dealt with.
	 */
	static final long SAVED_CPU_STATS_TIMEOUT_MINS = 15;	// max time between Java thread dumps to compute delta's


	private long m_startTime;
	private long m_endTime;
	private long m_prevTime;

	private Map<Long, ThreadInfo> m_mgmtThreads;		// keyed on thread id, thread details from management
	private Map<Long, Thread> m_runtimeThreads;		// keyed on thread id, thread details from Thread class
	private long m_deadlockedThreads[];

	private ThreadCPUStats m_cpuStats = null;	// delta CPU usages between this and previous threads dump
	private boolean m_cpuUsageAvailable = false;	// determines whether CPU usage available in thread dump


	/**
	 * Create a new thread dump, collecting the details of all threads.
	 * Instances are obtained through createThreadDump() and written
	 * with writeThreadDump(), which may throw exceptions from the
	 * underlying ThreadMXBean.
	 * 
	 * @see #createThreadDump()
	 * @see #writeThreadDump(IStateWriter)
	 */
	private ThreadDump() {
		m_startTime = System.currentTimeMillis();
		
		// Collection is timed by m_startTime and m_endTime; CPU times are read after m_endTime, so
		// they are not counted in getElapsedTime.
		ThreadInfo[] mgmtThreadArray = getThreadsFromMgmt();
		Thread[] runtimeThreadArray = getThreadsFromRuntime();
		m_deadlockedThreads = getDeadlockedThreads();

		m_endTime = System.currentTimeMillis();

		if (s_threadMXBean.isThreadCpuTimeSupported() && s_threadMXBean.isThreadCpuTimeEnabled()) {
			m_cpuStats = new ThreadCPUStats(mgmtThreadArray.length);
			for (ThreadInfo ti : mgmtThreadArray) {
				if (ti != null) {
					long tid = ti.getThreadId();
					// getThreadCpuTime returns -1 for a thread that has died since the dump, so
					// such threads get no stat entry.
					long cpuTime = s_threadMXBean.getThreadCpuTime(tid);
					if (cpuTime >= 0) {
						m_cpuStats.addStat(tid, cpuTime);
					}
				}
			}
		}

		// LinkedHashMap keeps the order returned by the MXBean, which is the order showThreads
		// prints.
		m_mgmtThreads = new LinkedHashMap<Long, ThreadInfo>(mgmtThreadArray.length);
		for (ThreadInfo ti : mgmtThreadArray) {
			if (ti != null) {
				m_mgmtThreads.put(ti.getThreadId(), ti);
			}
		}

		m_runtimeThreads = new HashMap<Long, Thread>(runtimeThreadArray.length);
		for (Thread t : runtimeThreadArray) {
			if (t != null) {
				m_runtimeThreads.put(t.getId(), t);
			}
		}
	}

	/**
	 * Generate a new thread dump, initializing all data.
	 * If the this is the first thread dump, CPU usage per thread
	 * will not be available until the next thread dump is generated.
	 * Thread dumps should be taken frequently to obtain the most
	 * accurate CPU usage information.  If thread dumps are taken more
	 * than {@link ThreadDump#SAVED_CPU_STATS_TIMEOUT_MINS} minutes
	 * apart, the saved CPU statistics are discarded and CPU usage
	 * is not available for the new thread dump.
	 * 
	 * @return the new thread dump
	 */
	public static synchronized ThreadDump createThreadDump() {
		ThreadDump dump = new ThreadDump();

		// discard saved thread CPU times if interval exceeded
		if (dump.m_startTime - s_savedTime > (SAVED_CPU_STATS_TIMEOUT_MINS * 60L * 1000L)) {
			s_savedCpuStats = null;
		}

		// compute CPU usage since last thread dump, if available
		if (dump.m_cpuStats != null && s_savedCpuStats != null) {
			for (Long l : dump.m_mgmtThreads.keySet()) {
				long tid = l.longValue();
				ThreadCPUStats.StatEntry oldStat = s_savedCpuStats.getStat(tid);
				ThreadCPUStats.StatEntry newStat = dump.m_cpuStats.getStat(tid);
				// A thread missing from either dump, because it started or ended in between, keeps
				// no usage for this period.
				if (oldStat != null && newStat != null) {
					newStat.computeUsageInLastPeriod(oldStat);
				}
			}

			dump.m_cpuUsageAvailable = true;
		}

		// save data for next thread dump to compute CPU deltas
		dump.m_prevTime = s_savedTime;
		s_savedTime = dump.m_startTime;
		s_savedCpuStats = dump.m_cpuStats;

		return dump;
	}

	public long getStartTime() {
		return m_startTime;
	}

	public long getElapsedTime() {
		return m_endTime - m_startTime;
	}

	public long getPreviousThreadDumpTime() {
		return m_prevTime;
	}

	public int getThreadCount() {
		return m_mgmtThreads.size();
	}

	public int getDeadlockedThreadCount() {
		return m_deadlockedThreads == null ? 0 : m_deadlockedThreads.length;
	}

	public void showThreads(IStateWriter writer) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
		for (ThreadInfo ti : m_mgmtThreads.values()) {
			printThreadInfo(writer, ti);
			writer.writeln();
		}
	}

	public void showDeadlockedThreads(IStateWriter writer) throws IOException {
		if (m_deadlockedThreads == null) {
			return;
		}

		for (long tid : m_deadlockedThreads) {
			ThreadInfo ti = m_mgmtThreads.get(tid);
			if (ti != null) {
				writer.writeln("\"" + ti.getThreadName() + "\" (tid=0x" + Long.toHexString(tid) + ")");
				writer.writeln(INDENT + "waiting for " + ti.getLockName());
				writer.writeln(INDENT + "which is held by \"" + ti.getLockOwnerName() + "\" (tid=0x" + Long.toHexString(ti.getLockOwnerId()) + ")");
			} else {
				writer.writeln("Thread tid=0x" + Long.toHexString(tid) + " - no details available");
			}
		}
	}

	public void showCpuUsage(IStateWriter writer, int maxEntries) throws IOException {
		if (! m_cpuUsageAvailable || m_cpuStats == null) {
			writer.writeln("<CPU usage not available>");
			return;
		}

		// only display those above certain usage threshold %
		List<ThreadCPUStats.StatEntry> stats = new LinkedList<ThreadCPUStats.StatEntry>();
		for (ThreadCPUStats.StatEntry statEntry : m_cpuStats.getAllStats()) {
			if (statEntry.getPercentInLastPeriod() >= CPU_USAGE_DISPLAY_THRESHOLD.floatValue()) {
				stats.add(statEntry);
			}
		}

		// Reverse natural order of StatEntry, so the heaviest users come first and the maxEntries
		// cut keeps the top ones.
		Collections.<ThreadCPUStats.StatEntry>sort(stats, Collections.<ThreadCPUStats.StatEntry>reverseOrder());

		if (stats.isEmpty()) {
			writer.writeln("<no threads reporting significant CPU usage>");
			return;
		}

		int numThreadsToDisplay = stats.size() > maxEntries ? maxEntries : stats.size();
		for (int i=0; i<numThreadsToDisplay; i++) {
			ThreadCPUStats.StatEntry stat = stats.get(i);
			// Every stat entry comes from a ThreadInfo that was put in m_mgmtThreads, so ti is
			// expected to be non-null here.
			ThreadInfo ti = m_mgmtThreads.get(stat.getThreadId());
			StringBuilder sb = new StringBuilder();
			sb.append('"').append(ti.getThreadName()).append('"');
			sb.append(" tid=0x").append(Long.toHexString(ti.getThreadId()));
			// Usage is in nanoseconds, so dividing by 1000000 gives milliseconds; for example
			// 2500000000 ns prints as 2500.
			sb.append(" cpu=").append(stat.getUsageInLastPeriod() / 1000000);	// ms
			// DecimalFormat is not thread-safe, and two dumps may be written at once
			synchronized (s_cpuPercentFormat) {
				sb.append("(").append(s_cpuPercentFormat.format(stat.getPercentInLastPeriod())).append("%)");
			}
			writer.writeln(sb.toString());
		}
	}

	public boolean isCpuUsageAvailable() {
		return m_cpuUsageAvailable;
	}

	public boolean isCpuUsageEnabled() {
		// Reads shared static state under the same class lock that createThreadDump holds.
		synchronized (ThreadDump.class) {
			return s_savedCpuStats != null;
		}
	}

	public static boolean isLockInfoSupported() {
		return s_lockInfoSupported;
	}

	private ThreadInfo[] getThreadsFromMgmt() {
		ThreadInfo result[] = null;

		if (dumpAllThreads_METHOD != null) {
			try {
				// Both flags true request locked monitors and synchronizers, which printThreadInfo
				// needs for the "locked" lines.
				result = (ThreadInfo[])dumpAllThreads_METHOD.invoke(s_threadMXBean, new Object[] {Boolean.TRUE, Boolean.TRUE});
			} catch (Exception e) { 
				System.err.println("Failed to get lock info' for thread dump:");
				e.printStackTrace();
			}
		}

		// Fallback without lock info; Integer.MAX_VALUE asks for the full stack depth of each
		// thread.
		if (result == null) {
			long[] tids = s_threadMXBean.getAllThreadIds();
			result = s_threadMXBean.getThreadInfo(tids, Integer.MAX_VALUE);
		}

		return result;
	}	

	/*
	 * Uses ThreadGroup.enumerate which handles threads dying properly
	 */
	private Thread[] getThreadsFromRuntime() {
		int arraySize = s_threadMXBean.getThreadCount();
		Thread threads[] = null;
		int resultSize;

		do {
			// Starting at 1.5 times the MXBean count leaves room for threads that start in
			// between. A result that fills the array may have been truncated, so the loop grows
			// the array and enumerates again.
			arraySize *= 1.5;	// increase by 50% in case there were extra threads
			threads = new Thread[arraySize];
			resultSize = s_rootThreadGroup.enumerate(threads, true);
		} while (resultSize >= arraySize);

		return threads;
	}

	private long[] getDeadlockedThreads() {
		if (findDeadlockedThreads_METHOD != null) {
			try {
				// Also finds cycles involving ownable synchronizers, not only monitors; the result
				// may be null when no deadlock exists.
				return (long[])findDeadlockedThreads_METHOD.invoke(s_threadMXBean);
			} catch (Exception e) { 
				System.err.println("Failed to get deadlocks with synchronizers:");
				e.printStackTrace();
			}
		}

		return s_threadMXBean.findMonitorDeadlockedThreads();
	}

	private void printThreadInfo(IStateWriter writer, ThreadInfo ti) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
		printThreadTitle(writer, ti);

		StackTraceElement[] stacktrace = ti.getStackTrace();
		String blockedByName = null;
		LockDetail[] monitors = EMPTY_LOCK_ARRAY;

		if (s_lockInfoSupported) {
			LockDetail blockedBy = getBlockedByLock(ti);
			blockedByName = (blockedBy == null) ? null : blockedBy.toString();
			monitors = getLockedMonitors(ti);
		} else {
			// Without lock info support no monitor list exists, so only the first-frame "waiting"
			// line can be printed.
			blockedByName = ti.getLockName();	// will be lock class + hashcode if unsupported, but no info on monitors held
		}

		for (int i=0; i<stacktrace.length; i++) {
			StackTraceElement ste = stacktrace[i];
			writer.writeln("    at " + ste.toString());

			// show what the thread is blocked by
			if (blockedByName != null && i == 0) {
				if (ti.getThreadState() == Thread.State.BLOCKED) {
					writer.write("      - waiting to lock " + blockedByName);
				} else {
					writer.write("      - waiting on " + blockedByName);
				}

				if (ti.getLockOwnerName() != null) {
					writer.writeln(" [owned by \"" + ti.getLockOwnerName() + "\" tid=0x" + Long.toHexString(ti.getLockOwnerId()) + "]");
				} else {
					writer.writeln();
				}
			}

			// show any locks held at this level of stack depth (not available in JRE 1.5)
			for (LockDetail monitor : monitors) {
				// Each locked monitor is printed under the frame whose depth matches the depth at
				// which it was locked.
				if (monitor.getLockedStackDepth() == i) {
					writer.writeln("      - locked " + monitor);
				}
			}
		}

		if (s_lockInfoSupported) {
			LockDetail[] synchronizers = getLockedSynchronizers(ti);	
			if (synchronizers.length > 0) {
				writer.writeln(INDENT + "Locked synchronizers (" + synchronizers.length + ")");
				for (LockDetail synchronizer : synchronizers) {
					writer.writeln("      - " + synchronizer);
				}
			}
		}
	}

	private void printThreadTitle(IStateWriter writer, ThreadInfo ti) throws IOException {
		Thread t = m_runtimeThreads.get(ti.getThreadId());

		StringBuilder sb = new StringBuilder();
		sb.append('"').append(ti.getThreadName()).append('"');

		// A thread seen by the MXBean may already be gone when enumerate runs, so the runtime
		// Thread can be missing.
		if (t != null) {
			if (t.isDaemon()) {
				sb.append(" daemon");
			}
			sb.append(" prio=").append(t.getPriority());
		} else {
			sb.append(" <daemon/prio unavailable>");
		}

		sb.append(" tid=0x").append(Long.toHexString(ti.getThreadId()));

		if (m_cpuUsageAvailable) {
			ThreadCPUStats.StatEntry stat = m_cpuStats.getStat(ti.getThreadId());
			if (stat != null && stat.getUsageInLastPeriod() >= 0) {
				sb.append(" cpu=").append(stat.getUsageInLastPeriod() / 1000000);	// ms
				// DecimalFormat is not thread-safe, and two dumps may be written at once
				synchronized (s_cpuPercentFormat) {
					sb.append("(").append(s_cpuPercentFormat.format(stat.getPercentInLastPeriod())).append("%)");
				}
			} else {
				sb.append(" cpu=n/a");
			}
		}

		sb.append(" state=").append(ti.getThreadState());

		if (ti.isSuspended()) {
			sb.append(" (suspended)");
		}

		if (ti.isInNative()) {
			sb.append(" (running in native)");
		}

		writer.writeln(sb.toString());
	}

	private LockDetail getBlockedByLock(ThreadInfo ti) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Object lock = getLockInfo_METHOD.invoke(ti);	// returns type java.lang.management.LockInfo
		if (lock == null) {
			return null;
		}

		return new LockDetail(lock);
	}

	private LockDetail[] getLockedMonitors(ThreadInfo ti) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return createLockDetails(getLockedMonitors_METHOD, ti);	// ThreadInfo.getLockedMonitors(): returns type java.lang.management.MonitorInfo[]
	}

	private LockDetail[] getLockedSynchronizers(ThreadInfo ti) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return createLockDetails(getLockedSynchronizers_METHOD, ti);	// ThreadInfo.getLockedSynchronizers(): returns type java.lang.management.LockInfo[]
	}	

	/**
	 * Serves both the monitor and the synchronizer getters.
	 */
	private LockDetail[] createLockDetails(Method lockGetter, ThreadInfo ti) throws IllegalAccessException, InvocationTargetException {
		Object[] locks = (Object[])lockGetter.invoke(ti);
		LockDetail[] result = new LockDetail[locks.length];
		for (int i=0; i<locks.length; i++) {
			result[i] = new LockDetail(locks[i]);
		}

		return result;
	}

	void writeThreadDump(IStateWriter writer) throws IOException, InvocationTargetException, IllegalAccessException {
		writer.writeln("Java Thread Dump (thread details collected in " + getElapsedTime() + "ms)");
		showThreads(writer);
		writer.writeln("" + getThreadCount() + " threads");
		writer.writeln();

		if (getDeadlockedThreadCount() == 0) {
			writer.writeln("No deadlocks found");
		} else {
			writer.writeln("Found " + getDeadlockedThreadCount() + " deadlocked threads...");
			showDeadlockedThreads(writer);
		}

		if (isCpuUsageEnabled()) {		// JVM supports CPU monitoring and it is enabled
			if (isCpuUsageAvailable()) {	// this is at least the second thread dump since enabling
				// For example, dumps 5000 ms apart give 5000 / 1000 = 5 seconds.
				long period = (getStartTime() - getPreviousThreadDumpTime()) / PERIOD_DIVIDE;
				writer.writeln(IDiagnosticsConstants.NEWLINE + "Threads with highest CPU usage over last " + period + " seconds");
				showCpuUsage(writer, 10);
			} else {
				writer.writeln(IDiagnosticsConstants.NEWLINE + "Take another thread dump within " + SAVED_CPU_STATS_TIMEOUT_MINS + " minutes to see CPU usage information.");
			}
		}
	}
}
