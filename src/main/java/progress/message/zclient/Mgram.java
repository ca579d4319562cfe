package progress.message.zclient;

/**
 * The envelope's datagram part; its routing handle tells brokers how to route the message.
 */
public class Mgram {

  /**
   * Created once with the Mgram and never replaced, so a caller may keep the handle it gets and
   * change it.
   */
  private final RoutingHandle m_routingHandle = new RoutingHandle();

  public RoutingHandle getRoutingHandle() {
    return m_routingHandle;
  }

  public static class RoutingHandle {

    private boolean m_gsaPublication;

    /** Whether the message is a publication that brokers forward to other brokers. */
    public boolean isGSAPublication() {
      return m_gsaPublication;
    }

    public void setGSAPublication(boolean gsaPublication) {
      m_gsaPublication = gsaPublication;
    }
  }
}
