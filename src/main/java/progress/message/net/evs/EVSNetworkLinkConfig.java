package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.applet.Applet;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * The settings of one network link: a client link to host and port, or a server link on a port.
 * The properties and the proxy config are taken as the factory passes them; the tcp link reads
 * none of them.
 */
public class EVSNetworkLinkConfig implements INetworkLinkConfig {

	private final String m_linkType;
	private final String m_host;
	private final int m_port;
	private final InetAddress m_bindAddr;
	private final int m_backlog;

	public EVSNetworkLinkConfig(String transport, String host, int port, Applet applet, IHttpProxyConfig pConfig) {
		// Client link: the applet and pConfig are not kept; no bind address and a backlog of 0.
		this(transport,host,port,null,0);
	}

	public EVSNetworkLinkConfig(String transport, String host, int port, Hashtable properties, IHttpProxyConfig pConfig) {
		this(transport,host,port,null,0);
	}

	public EVSNetworkLinkConfig(String transport, ProgressInetAddress bindAddr, int port, int backlog, Properties properties) {
		// Server link: no remote host; a null bindAddr gives a null local interface address.
		this(transport,null,port,bindAddr==null ? null : bindAddr.getInetAddress(),backlog);
	}

	private EVSNetworkLinkConfig(String transport, String host, int port, InetAddress bindAddr, int backlog) {
		m_linkType=transport;
		m_host=host;
		m_port=port;
		m_bindAddr=bindAddr;
		m_backlog=backlog;
	}

	public String getLinkType() {
		return m_linkType;
	}

	public String getRemoteInterfaceAddress() {
		return m_host;
	}

	public int getRemotePort() {
		return m_port;
	}

	public InetAddress getLocalInterfaceAddress() {
		return m_bindAddr;
	}

	public int getLocalPort() {
		// One port field serves both ends: the remote port of a client link, the local port of a
		// server link.
		return m_port;
	}

	public int getBacklog() {
		return m_backlog;
	}
}
