/*
 * Stand-in for the network-link library's link factory (not shipped with this code base).
 */
package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.io.IOException;

public final class EvsNetworkLinkFactory {

	private EvsNetworkLinkFactory() {
	}

	/**
	 * @param linkType "tcp"; any other type fails
	 * @param mode 1 for a client link, 0 for a server link (bound here)
	 * @param listener not used by the tcp link (callers pass null)
	 */
	public static IEvsNetworkLink create(String linkType, int mode, Object listener,
			INetworkLinkConfig config) throws EEvsIOException {
		if (!"tcp".equalsIgnoreCase(linkType))
			throw new EEvsIOException("Unknown link type: " + linkType, null);
		try {
			return new EvsNetworkLink(config, mode == 0);
		} catch (IOException e) {
			throw new EEvsIOException("Cannot listen on port " + config.getLocalPort(), e);
		}
	}
}
