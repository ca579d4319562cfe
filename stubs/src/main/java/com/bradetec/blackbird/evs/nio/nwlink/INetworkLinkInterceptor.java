/*
 * Stand-in for the network-link library's link hook (not shipped with this code base).
 */
package com.bradetec.blackbird.evs.nio.nwlink;

import java.io.IOException;
import java.net.Socket;

public interface INetworkLinkInterceptor {

	/** Called once a link is connected, client side or accepted, before it carries data. */
	void linkEstablished(Socket socket) throws IOException;
}
