package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection to or from a broker. By default every call goes to the java.net.Socket in m_impl;
 * subclasses either set m_impl or override the calls.
 */
public class ProgressSocket {

	/**
	 * Subclasses that rely on the default methods must set this first; every default call goes
	 * through it.
	 */
	protected Socket m_impl;

	public InputStream getInputStream() throws IOException {
		return m_impl.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return m_impl.getOutputStream();
	}

	/**
	 * A plain socket's streams are not sized: the sizes are ignored.
	 */
	public InputStream getInputStream(int maxBufferSize,int minBufferSize,int initialBufferSize) throws IOException {
		return getInputStream();
	}

	/**
	 * A plain socket's streams are not sized: the sizes are ignored.
	 */
	public OutputStream getOutputStream(int maxBufferSize,int minBufferSize,int initialBufferSize) throws IOException {
		return getOutputStream();
	}

	/**
	 * Plain sockets have no keep-alive timeout: 0.
	 */
	public long getKeepAliveTimeout() {
		// 0 means no keep-alive; subclasses that have one return their own value.
		return 0;
	}

	/**
	 * Plain sockets are connected when made: nothing to do.
	 */
	public void startTransportHandshake() throws IOException {
	}

	public void close() throws IOException {
		m_impl.close();
	}

	public void setSoTimeout(int timeout) throws IOException {
		m_impl.setSoTimeout(timeout);
	}

	public ProgressInetAddress getInetAddress() {
		// A new wrapper on each call with no equals of its own; compare the wrapped InetAddress
		// instead.
		return new ProgressInetAddress(m_impl.getInetAddress());
	}

	public int getPort() {
		return m_impl.getPort();
	}

	public ProgressInetAddress getLocalInetAddress() {
		return new ProgressInetAddress(m_impl.getLocalAddress());
	}

	public int getLocalPort() {
		return m_impl.getLocalPort();
	}

	@Override
	public String toString() {
		// String.valueOf so this works while m_impl is null; Connection names its reader thread
		// with it.
		return String.valueOf(m_impl);
	}
}
