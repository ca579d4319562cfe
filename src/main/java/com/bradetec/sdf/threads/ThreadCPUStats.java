package com.bradetec.sdf.threads;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The per-thread CPU time samples of one thread dump.
 */
public class ThreadCPUStats {

	private Map<Long, StatEntry> m_stats;	// keyed on thread id

	public ThreadCPUStats(int numThreads) {
		// This is an initial capacity only; more threads can still be added.
		m_stats = new HashMap<Long, StatEntry>(numThreads);
	}

	/**
	 * Records a thread's CPU time (ns), sampled now.
	 */
	public void addStat(long threadId, long cpuTime) {
		// A later sample of the same thread replaces the earlier one.
		m_stats.put(threadId, new StatEntry(threadId, cpuTime, System.nanoTime()));
	}

	public StatEntry getStat(long threadId) {
		// Null when the thread has no sample.
		return m_stats.get(threadId);
	}

	public Collection<StatEntry> getAllStats() {
		// This is a live view of the map, not a copy.
		return m_stats.values();
	}

	/**
	 * One thread's sample. Its natural order is by the CPU used in the last period.
	 */
	public static class StatEntry implements Comparable<StatEntry> {
		private long m_threadId;
		private long m_cpuTime;		// ns
		private long m_sampleTime;	// System.nanoTime() of the sample
		private long m_usageInLastPeriod = -1;	// ns, -1 until computed
		private float m_percentInLastPeriod = 0;

		StatEntry(long threadId, long cpuTime, long sampleTime) {
			m_threadId = threadId;
			m_cpuTime = cpuTime;
			m_sampleTime = sampleTime;
		}

		/**
		 * Computes the CPU time used since the previous sample of the same thread, and its
		 * percentage of the wall time between the two samples.
		 */
		public void computeUsageInLastPeriod(StatEntry previous) {
			// 30,000,000 ns of CPU over 100,000,000 ns between samples gives 30,000,000 and 30%.
			// Equal sample times give Infinity or NaN, not an exception.
			m_usageInLastPeriod = m_cpuTime - previous.m_cpuTime;
			m_percentInLastPeriod = (100f * m_usageInLastPeriod) / (m_sampleTime - previous.m_sampleTime);
		}

		public long getThreadId() {
			return m_threadId;
		}

		public long getUsageInLastPeriod() {
			return m_usageInLastPeriod;
		}

		public float getPercentInLastPeriod() {
			return m_percentInLastPeriod;
		}

		public int compareTo(StatEntry other) {
			// Ascending order: entries not yet computed hold -1 and sort first. Busiest first
			// needs reversed order.
			return Long.compare(m_usageInLastPeriod, other.m_usageInLastPeriod);
		}
	}
}
