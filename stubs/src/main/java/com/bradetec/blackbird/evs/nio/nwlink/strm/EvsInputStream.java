/*
 * Stand-in for the network-link library's input stream (not shipped with this code base): reads
 * a link, unbuffered when the maximum buffer size is 0, else through a buffer that starts at the
 * initial size (at least the minimum) and doubles, up to the maximum, each time a read fills it.
 */
package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import java.io.IOException;
import java.io.InputStream;

public class EvsInputStream extends InputStream {

	private final IEvsNetworkLink m_link;
	private final int m_max;
	private byte[] m_buf;
	private int m_pos;
	private int m_count;
	private volatile boolean m_closed;

	public EvsInputStream(IEvsNetworkLink link, int maxBufferSize, int minBufferSize, int initialBufferSize) {
		m_link = link;
		m_max = maxBufferSize;
		m_buf = new byte[Math.max(1, Math.min(maxBufferSize, Math.max(minBufferSize, initialBufferSize)))];
	}

	/**
	 * A stream with other buffer sizes over the same link; it takes over the bytes this one has
	 * read and not yet handed out.
	 */
	public EvsInputStream createBufferedStream(int maxBufferSize, int minBufferSize, int initialBufferSize) {
		EvsInputStream s = new EvsInputStream(m_link, maxBufferSize, minBufferSize, initialBufferSize);
		int left = m_count - m_pos;
		if (left > s.m_buf.length)
			s.m_buf = new byte[left];
		System.arraycopy(m_buf, m_pos, s.m_buf, 0, left);
		s.m_count = left;
		m_pos = m_count;
		return s;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (m_closed)
			throw new IOException("Stream closed");
		if (len == 0)
			return 0;
		if (m_pos == m_count) {
			if (m_max == 0 || len >= m_buf.length)
				return m_link.read(b, off, len);
			if (m_count == m_buf.length && m_buf.length < m_max)
				m_buf = new byte[Math.min(2 * m_buf.length, m_max)];
			m_pos = m_count = 0;
			int n = m_link.read(m_buf, 0, m_buf.length);
			if (n < 0)
				return -1;
			m_count = n;
		}
		int n = Math.min(len, m_count - m_pos);
		System.arraycopy(m_buf, m_pos, b, off, n);
		m_pos += n;
		return n;
	}

	/** Closes this stream only; the link is closed by its owner. */
	@Override
	public void close() {
		m_closed = true;
	}
}
