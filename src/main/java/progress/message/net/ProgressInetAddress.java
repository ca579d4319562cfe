package progress.message.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps an InetAddress, and tells this machine's names and addresses.
 */
public class ProgressInetAddress {

	private final InetAddress m_address;

	public ProgressInetAddress(InetAddress address) {
		m_address=address;
	}

	public InetAddress getInetAddress() {
		return m_address;
	}

	/**
	 * The name of this machine; "localhost" when it has none that resolves.
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch(UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * The local host name, and the name and IP address of every address of every interface;
	 * loopback addresses only when includeLoopback is true.
	 */
	public static Set<String> getAllHostnamesAndIps(boolean includeLoopback) throws SocketException {
		// A set, so a name or address seen on several interfaces is listed once.
		Set<String> result=new HashSet<String>();
		result.add(getLocalHostName());
		for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for(InetAddress a : Collections.list(ni.getInetAddresses())) {
				if(includeLoopback||!a.isLoopbackAddress()) {
					result.add(a.getHostAddress());
					// getHostName may do a reverse lookup per address; when no name is found it
					// gives the address text.
					result.add(a.getHostName());
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// String.valueOf so a null address prints "null" instead of throwing.
		return String.valueOf(m_address);
	}
}
