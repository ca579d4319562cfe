/*
 * Stand-in for the network-link library's link (not shipped with this code base).
 */
package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.net.InetAddress;

public interface IEvsNetworkLink {

	/**
	 * Connects without blocking: false while pending, with result.blockingOps to wait for.
	 */
	boolean connect(SelectableNetworkLinkResult result) throws EEvsIOException;

	/**
	 * Closes without blocking: false while pending, with result.blockingOps to wait for. A forced
	 * close is done at once.
	 */
	boolean close(SelectableNetworkLinkResult result, boolean force) throws EEvsIOException;

	/**
	 * Server links: the next new link, or null while none is waiting, with result.blockingOps to
	 * wait for.
	 */
	IEvsNetworkLink accept(SelectableNetworkLinkResult result) throws EEvsIOException;

	/** Blocks until at least one byte is read; -1 at the end of the stream. */
	int read(byte[] b, int off, int len) throws IOException;

	/** Blocks until all bytes are written. */
	void write(byte[] b, int off, int len) throws IOException;

	long getKeepAlive();

	InetAddress getRemoteInetAddress();

	int getRemotePort();

	InetAddress getLocalInetAddress();

	int getLocalPort();
}
