/*
 * Stand-in for the network-link library's TCP link (not shipped with this code base): a link over
 * a non-blocking SocketChannel, in client mode, or in server mode over a ServerSocketChannel that
 * accepts new links.
 */
package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class EvsNetworkLink implements IEvsNetworkLink {

	/** Told of every link once it is connected; null for none. */
	public static volatile INetworkLinkInterceptor LINK_INTERCEPTOR;

	/** How long a graceful close waits for the peer to close its side. */
	static final long LINGER_MS = 2000;

	private final INetworkLinkConfig m_config;
	private ServerSocketChannel m_server;
	private SocketChannel m_channel;
	private Selector m_readSelector;
	private Selector m_writeSelector;
	private boolean m_established;
	private boolean m_closed;
	private long m_lingerEnd;

	EvsNetworkLink(INetworkLinkConfig config, boolean server) throws IOException {
		m_config = config;
		if (server) {
			m_server = ServerSocketChannel.open();
			try {
				m_server.configureBlocking(false);
				m_server.bind(new InetSocketAddress(config.getLocalInterfaceAddress(), config.getLocalPort()),
						config.getBacklog());
			} catch (IOException e) {
				m_server.close();
				throw e;
			}
		}
	}

	private EvsNetworkLink(SocketChannel accepted) {
		m_config = null;
		m_channel = accepted;
	}

	public synchronized boolean connect(SelectableNetworkLinkResult result) throws EEvsIOException {
		result.blockingOps = 0;
		try {
			if (m_channel == null) {
				m_channel = SocketChannel.open();
				m_channel.configureBlocking(false);
				m_channel.connect(new InetSocketAddress(m_config.getRemoteInterfaceAddress(), m_config.getRemotePort()));
			}
			if (m_channel.isConnectionPending() && !m_channel.finishConnect()) {
				result.set(m_channel, SelectionKey.OP_CONNECT, 0);
				return false;
			}
			if (!m_established) {
				m_established = true;
				INetworkLinkInterceptor interceptor = LINK_INTERCEPTOR;
				if (interceptor != null)
					interceptor.linkEstablished(m_channel.socket());
			}
			return true;
		} catch (IOException | RuntimeException e) {
			String to = m_config == null ? "" : " to " + m_config.getRemoteInterfaceAddress() + ":" + m_config.getRemotePort();
			throw new EEvsIOException("Cannot connect" + to + ": " + e, e);
		}
	}

	/**
	 * A graceful close ends this side's output, then takes in what the peer still sends until it
	 * closes too, LINGER_MS at most.
	 */
	public synchronized boolean close(SelectableNetworkLinkResult result, boolean force) throws EEvsIOException {
		result.blockingOps = 0;
		try {
			if (force || m_closed || m_server != null || m_channel == null || !m_channel.isConnected()) {
				closeAll();
				return true;
			}
			if (m_lingerEnd == 0) {
				m_lingerEnd = System.currentTimeMillis() + LINGER_MS;
				m_channel.shutdownOutput();
			}
			ByteBuffer bb = ByteBuffer.allocate(1024);
			int n;
			while ((n = m_channel.read(bb)) > 0)
				bb.clear();
			long left = m_lingerEnd - System.currentTimeMillis();
			if (n < 0 || left <= 0) {
				closeAll();
				return true;
			}
			result.set(m_channel, SelectionKey.OP_READ, left);
			return false;
		} catch (IOException e) {
			closeAll();
			throw new EEvsIOException("Close failed: " + e, e);
		}
	}

	private void closeAll() {
		m_closed = true;
		for (Closeable c : new Closeable[] { m_channel, m_server, m_readSelector, m_writeSelector }) {
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	public IEvsNetworkLink accept(SelectableNetworkLinkResult result) throws EEvsIOException {
		result.blockingOps = 0;
		try {
			SocketChannel ch = m_server.accept();
			if (ch == null) {
				result.set(m_server, SelectionKey.OP_ACCEPT, 0);
				return null;
			}
			ch.configureBlocking(false);
			return new EvsNetworkLink(ch);
		} catch (IOException e) {
			throw new EEvsIOException("Accept failed: " + e, e);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		ByteBuffer bb = ByteBuffer.wrap(b, off, len);
		int n;
		while ((n = m_channel.read(bb)) == 0)
			await(false, SelectionKey.OP_READ);
		return n;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(b, off, len);
		while (bb.hasRemaining()) {
			if (m_channel.write(bb) == 0)
				await(true, SelectionKey.OP_WRITE);
		}
	}

	/**
	 * Waits on the reading or the writing side's own selector, so that one thread can read while
	 * another writes; closing the link ends the wait.
	 */
	private void await(boolean write, int ops) throws IOException {
		Selector selector;
		synchronized (this) {
			if (m_closed)
				throw new SocketException("Link closed");
			if (write) {
				if (m_writeSelector == null)
					m_writeSelector = Selector.open();
				selector = m_writeSelector;
			} else {
				if (m_readSelector == null)
					m_readSelector = Selector.open();
				selector = m_readSelector;
			}
		}
		try {
			m_channel.register(selector, ops);
			selector.select();
			selector.selectedKeys().clear();
		} catch (ClosedSelectorException e) {
			throw new SocketException("Link closed");
		}
	}

	/** The tcp link has no keep-alive timeout: 0. */
	public long getKeepAlive() {
		return 0;
	}

	public InetAddress getRemoteInetAddress() {
		return m_channel.socket().getInetAddress();
	}

	public int getRemotePort() {
		return m_channel.socket().getPort();
	}

	public InetAddress getLocalInetAddress() {
		return m_server != null ? m_server.socket().getInetAddress() : m_channel.socket().getLocalAddress();
	}

	public int getLocalPort() {
		return m_server != null ? m_server.socket().getLocalPort() : m_channel.socket().getLocalPort();
	}
}
