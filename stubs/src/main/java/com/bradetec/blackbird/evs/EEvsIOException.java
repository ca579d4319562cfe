/*
 * Stand-in for the network-link library's I/O exception (not shipped with this code base):
 * a failure of a link, carrying the exception that caused it.
 */
package com.bradetec.blackbird.evs;

public class EEvsIOException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Exception m_extended;

	public EEvsIOException(String message, Exception extended) {
		super(message, extended);
		m_extended = extended;
	}

	/** The exception that caused this one; null when none. */
	public Exception getExtendedException() {
		return m_extended;
	}
}
