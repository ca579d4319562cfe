package progress.message.net;

import java.io.IOException;

/**
 * Accepts connections as ProgressSockets.
 */
public abstract class ProgressServerSocket {

	/**
	 * Waits for the next connection; closing this server socket from another thread ends the wait
	 * with an IOException.
	 */
	public abstract ProgressSocket accept() throws IOException;

	/**
	 * Implementations must also end a waiting accept, as accept's doc requires.
	 */
	public abstract void close() throws IOException;

	public abstract int getLocalPort();
}
