/*
 * Stand-in for the network-link library's pending-operation result (not shipped with this code
 * base): what a pending link operation waits for.
 */
package com.bradetec.blackbird.evs.nio.nwlink.util;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.Selector;

public class SelectableNetworkLinkResult {

	/** The SelectionKey operations to wait for; 0 when none. */
	public int blockingOps;

	public SelectableChannel channel;

	/** The longest wait in milliseconds; 0 for no limit. */
	public long timeout;

	public void set(SelectableChannel channel, int ops, long timeout) {
		this.channel = channel;
		this.blockingOps = ops;
		this.timeout = timeout;
	}

	/**
	 * Waits until the channel is ready for blockingOps (or the timeout passes); with nonBlocking
	 * it only looks.
	 */
	public void select(Selector selector, boolean nonBlocking) throws IOException {
		channel.register(selector, blockingOps);
		if (nonBlocking)
			selector.selectNow();
		else
			selector.select(timeout);
		selector.selectedKeys().clear();
	}
}
