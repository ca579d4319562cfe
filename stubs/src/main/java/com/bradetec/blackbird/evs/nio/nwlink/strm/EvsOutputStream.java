/*
 * Stand-in for the network-link library's output stream (not shipped with this code base):
 * writes to a link, at once when the maximum buffer size is 0, else through a buffer that starts
 * at the initial size (at least the minimum), grows up to the maximum, and goes out on flush,
 * when full, or on close.
 */
package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import java.io.IOException;
import java.io.OutputStream;

public class EvsOutputStream extends OutputStream {

	private final IEvsNetworkLink m_link;
	private final int m_max;
	private byte[] m_buf;
	private int m_count;
	private boolean m_closed;

	public EvsOutputStream(IEvsNetworkLink link, int maxBufferSize, int minBufferSize, int initialBufferSize) {
		m_link = link;
		m_max = maxBufferSize;
		m_buf = new byte[Math.min(maxBufferSize, Math.max(minBufferSize, initialBufferSize))];
	}

	/**
	 * A stream with other buffer sizes over the same link; this one's buffered bytes go out
	 * first.
	 */
	public synchronized EvsOutputStream createBufferedStream(int maxBufferSize, int minBufferSize,
			int initialBufferSize) throws IOException {
		flush();
		return new EvsOutputStream(m_link, maxBufferSize, minBufferSize, initialBufferSize);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (m_closed)
			throw new IOException("Stream closed");
		if (m_count + len > m_buf.length && m_buf.length < m_max) {
			byte[] bigger = new byte[Math.min(Math.max(2 * m_buf.length, m_count + len), m_max)];
			System.arraycopy(m_buf, 0, bigger, 0, m_count);
			m_buf = bigger;
		}
		if (m_count + len > m_buf.length) {
			flushBuffer();
			if (len >= m_buf.length) {
				m_link.write(b, off, len);
				return;
			}
		}
		System.arraycopy(b, off, m_buf, m_count, len);
		m_count += len;
	}

	@Override
	public synchronized void flush() throws IOException {
		if (m_closed)
			throw new IOException("Stream closed");
		flushBuffer();
	}

	private void flushBuffer() throws IOException {
		if (m_count > 0) {
			m_link.write(m_buf, 0, m_count);
			m_count = 0;
		}
	}

	/** Sends what is buffered and closes this stream only; the link is closed by its owner. */
	@Override
	public synchronized void close() throws IOException {
		if (!m_closed) {
			m_closed = true;
			flushBuffer();
		}
	}
}
