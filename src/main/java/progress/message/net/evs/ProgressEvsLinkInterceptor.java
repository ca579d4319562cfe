package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkInterceptor;

import java.net.Socket;
import java.net.SocketException;

/**
 * Set up by ProgressEvsSocketFactory for every link: turns off Nagle's delay, since the messaging
 * protocol sends small requests and waits for their answers.
 */
public final class ProgressEvsLinkInterceptor implements INetworkLinkInterceptor {

	/**
	 * One shared instance; it holds no state, so every link can use it.
	 */
	private static final ProgressEvsLinkInterceptor INSTANCE=new ProgressEvsLinkInterceptor();

	private ProgressEvsLinkInterceptor() {
	}

	public static ProgressEvsLinkInterceptor getInstance() {
		return INSTANCE;
	}

	public void linkEstablished(Socket socket) throws SocketException {
		socket.setTcpNoDelay(true);
	}
}
