package progress.message.jimpl;

import java.applet.Applet;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.prAccessor;
import progress.message.jclient.ConnectionFactory;
import progress.message.net.ProgressSocket;
import progress.message.net.evs.ProgressEvsSocketFactory;
import progress.message.net.http.ProgressHttpSocketFactory;
import progress.message.zclient.SessionConfig;

/**
 * A connection to the broker: it connects to the first of the environment's broker URLs that
 * answers (http:// through the HTTP tunnel, any other protocol through a network link of that
 * type) and logs in. Its sessions send messages; it receives none, so the members for consumers
 * refuse.
 */
public class Connection implements javax.jms.QueueConnection, javax.jms.TopicConnection {

  /**
   * Shared with this connection's sessions, which send and make requests through it.
   */
  final progress.message.zclient.Connection m_zconnection;
  private final String m_clientID;
  private final long m_brokerID;
  private final String m_brokerMIDPrefix;
  private final int m_brokerSessionVer;
  private final String m_routingNodeName;
  private final boolean m_faultTolerant;
  private final boolean m_NPReplUpgrade;
  private final int m_connectionNumber;
  private final AtomicLong m_localID = new AtomicLong();
  private final AtomicInteger m_sessionID = new AtomicInteger();
  /**
   * Copy-on-write, so close can loop over the sessions while each closing session removes itself.
   */
  private final List<Session> m_sessions = new CopyOnWriteArrayList<Session>();
  private volatile boolean m_closed;

  /**
   * @param applet an applet whose parameters configure the sockets, else null: the environment
   *               does
   */
  public Connection(String connectID, String user, String password, Applet applet, String clientID, Hashtable env)
      throws JMSException {
    @SuppressWarnings("unchecked")
    List<String> urls = (List<String>) env.get(ConnectionFactory.CONNECTION_URL_LIST);
    ProgressSocket socket = null;
    Exception failure = null;
    // Tries the URLs in list order and stops at the first socket made. Only the last failure is
    // kept. An empty list tries nothing and throws with no linked exception.
    for (int i = 0; socket == null && i < urls.size(); i++) {
      try {
        // A malformed URL throws IllegalArgumentException here, which is caught below so the next
        // URL is still tried.
        URI url = URI.create(urls.get(i));
        // Socket settings come from the applet's parameters when there is one, else from the
        // environment.
        Object properties = applet != null ? applet : env;
        // Only the exact lower-case scheme "http" goes through the tunnel; every other scheme,
        // "https" and "HTTP" included, is passed on as the link type.
        if ("http".equals(url.getScheme()))
          socket = new ProgressHttpSocketFactory().createProgressSocket(null, url.getHost(), url.getPort(), properties,
              SessionConfig.getHttpProxyConfig());
        else
          socket = ProgressEvsSocketFactory.createProgressSocket(url.getScheme(), null, url.getHost(), url.getPort(),
              properties, null);
      } catch (IOException | IllegalArgumentException e) {
        failure = e;
      }
    }
    // The message lists every URL, so the whole list shows in the failure.
    if (socket == null)
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CONNECT_FAILED") + urls, failure);
    try {
      m_zconnection = new progress.message.zclient.Connection(socket);
      progress.message.zclient.Message reply = m_zconnection.login(user, password, connectID, clientID);
      // The login reply is a stream, so these fields must be read in exactly this order; moving
      // one read shifts every later field.
      m_brokerID = reply.readLong();
      m_brokerMIDPrefix = reply.readString();
      m_brokerSessionVer = reply.readInt();
      m_routingNodeName = reply.readString();
      m_faultTolerant = reply.readBoolean();
      m_NPReplUpgrade = reply.readBoolean();
      m_connectionNumber = reply.readInt();
    } catch (IOException e) {
      // A failed login must not leave the socket open; a failure to close is kept as suppressed on
      // the login failure.
      try {
        socket.close();
      } catch (IOException closeFailure) {
        e.addSuppressed(closeFailure);
      }
      throw JMSExceptionUtil.createJMSException(e);
    }
    m_clientID = clientID;
  }

  private void checkOpen() throws JMSException {
    if (m_closed)
      throw new javax.jms.IllegalStateException(prAccessor.getString("OBJECT_CLOSED"));
  }

  private static JMSException unsupported() {
    return new JMSException(prAccessor.getString("UNSUPPORTED"));
  }

  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    checkOpen();
    // Session IDs start at 1 and count up for the life of the connection; IDs of closed sessions
    // are not reused.
    Session session = new Session(this, m_sessionID.incrementAndGet(), transacted, acknowledgeMode);
    m_sessions.add(session);
    return session;
  }

  public Session createSession(int sessionMode) throws JMSException {
    // Only SESSION_TRANSACTED makes a transacted session; Session then reports SESSION_TRANSACTED
    // whatever mode is passed.
    return createSession(sessionMode == javax.jms.Session.SESSION_TRANSACTED, sessionMode);
  }

  public Session createSession() throws JMSException {
    return createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
  }

  public Session createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return createSession(transacted, acknowledgeMode);
  }

  public Session createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return createSession(transacted, acknowledgeMode);
  }

  void removeSession(Session session) {
    m_sessions.remove(session);
  }

  public String getClientID() throws JMSException {
    checkOpen();
    return m_clientID;
  }

  /** Nothing is delivered to this client's connections, so starting and stopping change nothing. */
  public void start() throws JMSException {
    checkOpen();
  }

  public void stop() throws JMSException {
    checkOpen();
  }

  /** Closes the sessions, then the broker connection; closing again does nothing. */
  public void close() throws JMSException {
    if (m_closed)
      return;
    // Set before the parts are closed, so a later call returns at once even when closing below
    // throws.
    m_closed = true;
    // Each session's close removes it from m_sessions; the loop goes on over the list's snapshot.
    for (Session session : m_sessions)
      session.close();
    try {
      // A failure here is thrown after the sessions are closed and the connection is marked
      // closed.
      m_zconnection.close();
    } catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * The client ID is fixed when the connection is made.
   */
  public void setClientID(String clientID) throws JMSException { throw unsupported(); }
  public ConnectionMetaData getMetaData() throws JMSException { throw unsupported(); }
  public ExceptionListener getExceptionListener() throws JMSException { throw unsupported(); }
  public void setExceptionListener(ExceptionListener listener) throws JMSException { throw unsupported(); }
  /**
   * No messages are received, so every kind of connection consumer is refused.
   */
  public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw unsupported(); }
  public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw unsupported(); }
  public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw unsupported(); }
  public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw unsupported(); }
  public ConnectionConsumer createSharedConnectionConsumer(javax.jms.Topic topic, String subscriptionName,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw unsupported(); }
  public ConnectionConsumer createSharedDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw unsupported(); }

  /** This client connects over tcp and http only. */
  boolean isSecure() {
    return false;
  }

  boolean isFaultTolerant() {
    return m_faultTolerant;
  }

  /** Whether the broker upgrades non-persistent messages to replicated ones (fault-tolerant pairs). */
  boolean getNPReplUpgrade() {
    return m_NPReplUpgrade;
  }

  long getBrokerID() {
    return m_brokerID;
  }

  /** The prefix of the message IDs of queue sends, null for the broker ID. */
  String getBrokerMIDPrefix() {
    return m_brokerMIDPrefix;
  }

  int getBrokerSessionVer() {
    return m_brokerSessionVer;
  }

  /** The broker's routing node, null when it routes to no other node. */
  String getRoutingNodeName() {
    return m_routingNodeName;
  }

  /**
   * The connection-and-local ID of the next message: the broker's number for this connection,
   * then a count. Once the broker connection has ended, its IOException.
   */
  long getNextMessageID() throws IOException {
    // Throws once the broker connection has ended, so no ID is handed out for a dead connection.
    m_zconnection.checkConnected();
    // Connection number in the high 32 bits, count in the low ones: connection 5, third message
    // gives (5 << 32) | 3 = 0x0000000500000003. The first count is 1.
    return ((long) m_connectionNumber << 32) | m_localID.incrementAndGet();
  }
}
