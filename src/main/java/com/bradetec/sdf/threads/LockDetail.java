package com.bradetec.sdf.threads;

import java.lang.reflect.InvocationTargetException;

/**
 * Details of a java.lang.management LockInfo or MonitorInfo, read through the methods that
 * ThreadDump looks up by reflection.
 */
class LockDetail {
	private String m_className;
	private int m_identityHashCode;
	private int m_lockedStackDepth = -1;	// -1 for a lock that is no MonitorInfo

	/**
	 * Reflection errors propagate to the caller.
	 */
	LockDetail(Object lock) throws IllegalAccessException, InvocationTargetException {
		m_className = (String)ThreadDump.getLockClassName_METHOD.invoke(lock);
		// The identity hash code, not the lock's own hashCode, is the one stack dumps show.
		m_identityHashCode = ((Integer)ThreadDump.getLockIdentityHashCode_METHOD.invoke(lock)).intValue();
		// Only a MonitorInfo has a locked stack depth; a plain LockInfo keeps -1.
		if (ThreadDump.MonitorInfo_CLASS.isInstance(lock)) {
			m_lockedStackDepth = ((Integer)ThreadDump.getLockedStackDepth_METHOD.invoke(lock)).intValue();
		}
	}

	public int getLockedStackDepth() {
		return m_lockedStackDepth;
	}

	/**
	 * e.g. "<0x1b6d3586> (a java.lang.String)"
	 */
	public String toString() {
		// The hex has no leading zeros: 255 gives "<0xff>".
		return "<0x" + Integer.toHexString(m_identityHashCode) + "> (a " + m_className + ")";
	}
}
