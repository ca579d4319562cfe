package progress.message.net.http.client.tunnel;

/**
 * The HTTP proxy that a tunnel goes through; a null host means no proxy.
 */
public interface IHttpProxyConfig {

	public String getProxyHost();

	/**
	 * Read only when getProxyHost is not null.
	 */
	public int getProxyPort();
}
