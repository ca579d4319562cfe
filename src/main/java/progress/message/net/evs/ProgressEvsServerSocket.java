/*
 * Adapts a non-blocking network link to the blocking ProgressServerSocket contract. accept polls
 * the link and, while no link is pending, selects on a private selector. close shuts the link and
 * then the selector, and a closed selector turns into a SocketException in accept. Library
 * exceptions are turned into IOExceptions.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;
import java.util.Hashtable;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * Accepts links over a server link; each is handed out as a ProgressEvsSocket whose
 * startTransportHandshake completes it.
 */
public class ProgressEvsServerSocket extends ProgressServerSocket {

	private final IEvsNetworkLink m_link;
	private final INetworkLinkConfig m_config;
	/**
	 * Opened for each server socket and used only for the wait in accept.
	 */
	private final Selector m_selector;

	public ProgressEvsServerSocket(IEvsNetworkLink link, INetworkLinkConfig config) throws IOException {
		m_link=link;
		m_config=config;
		m_selector=Selector.open();
	}

	@Override
	public ProgressSocket accept() throws IOException {
		SelectableNetworkLinkResult result=new SelectableNetworkLinkResult();
		try {
			IEvsNetworkLink link;
			// A null from accept means no link is pending yet, so the result selects on the
			// selector before the next try.
			while((link=m_link.accept(result))==null)
				result.select(m_selector,false);
			// The accepted socket's config names its peer, so that its toString tells it.
			return new ProgressEvsSocket(link,new EVSNetworkLinkConfig(m_config.getLinkType(),
					link.getRemoteInetAddress().getHostAddress(),link.getRemotePort(),(Hashtable)null,null));
		} catch(ClosedSelectorException cse) {
			throw new SocketException("Server socket closed");
		} catch(EEvsIOException ex) {
			// When the library's wrapped cause is already an IOException it is rethrown as it is;
			// otherwise the library exception becomes the cause of a new IOException.
			Exception e=ex.getExtendedException();
			if(e instanceof IOException)
				throw (IOException)e;
			throw new IOException(ex.getMessage(),ex);
		}
	}

	/**
	 * Also ends an accept waiting in another thread.
	 */
	@Override
	public void close() throws IOException {
		try {
			m_link.close(new SelectableNetworkLinkResult(),true);
		} catch(EEvsIOException ex) {
			throw new IOException(ex.getMessage(),ex);
		} finally {
			// Placed in finally so that the selector is closed even when closing the link fails.
			m_selector.close();
		}
	}

	@Override
	public int getLocalPort() {
		return m_link.getLocalPort();
	}
}
