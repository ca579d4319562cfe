package progress.message.zclient;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Settings that the client's sessions share.
 */
public class SessionConfig {

  /**
   * Volatile so that threads calling getHttpProxyConfig see a config set on another thread.
   */
  private static volatile IHttpProxyConfig s_proxyConfig;

  /**
   * Reads the proxy for HTTP tunnels from the system properties https.proxyHost and
   * https.proxyPort (443 when unset): the tunnel passes the proxy with CONNECT, as HTTPS does. No
   * host, no proxy.
   */
  public static void initHTTPSProxySetting() {
    final String host = System.getProperty("https.proxyHost");
    // Integer.getInteger gives 443 when the property is missing or is not a decimal int.
    final int port = Integer.getInteger("https.proxyPort", 443);
    // Host and port are read once here; later property changes take effect only after another
    // call.
    s_proxyConfig = new IHttpProxyConfig() {
      public String getProxyHost() { return host; }
      public int getProxyPort() { return port; }
    };
  }

  /** The settings initHTTPSProxySetting read; null before. */
  public static IHttpProxyConfig getHttpProxyConfig() {
    return s_proxyConfig;
  }

  /** The subject prefix of the broker requests that a user's application makes. */
  public static String getAdminPrefix(String userid, String appid) {
    return "$ADMIN." + userid + "." + appid;
  }
}
