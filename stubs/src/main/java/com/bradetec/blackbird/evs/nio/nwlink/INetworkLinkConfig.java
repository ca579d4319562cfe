/*
 * Stand-in for the network-link library's link settings (not shipped with this code base).
 */
package com.bradetec.blackbird.evs.nio.nwlink;

import java.net.InetAddress;

public interface INetworkLinkConfig {

	/** "tcp" is the only link type of this stand-in. */
	String getLinkType();

	/** Client links: the host to connect to. */
	String getRemoteInterfaceAddress();

	int getRemotePort();

	/** Server links: the address to bind, null for all. */
	InetAddress getLocalInterfaceAddress();

	/** Server links: the port to bind, 0 for a free one. */
	int getLocalPort();

	int getBacklog();
}
