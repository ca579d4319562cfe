/*
 * Makes messages and producers for one connection and sends their envelopes to the broker through
 * a low-level session created with this session's id. Producers register with addProducer and
 * leave with removeProducer. close closes each registered producer and then drops the session from
 * its connection; after that, the members that call checkOpen throw IllegalStateException. A send
 * stamps the timestamp, sends the envelope and checks the broker's reply, when there is one, as a
 * success flag or as a text and error code. Commit and rollback go as requests to an admin subject
 * built from the connection's effective uid and application id, and are accepted only on a
 * transacted session.
 */
package progress.message.jimpl;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

import progress.message.client.prAccessor;
import progress.message.jclient.Constants;
import progress.message.jclient.DestinationFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * A session of a connection: it makes messages and producers and sends the producers' messages
 * to the broker; a transacted one's messages are stored at commit. It receives no messages, so
 * the members for consumers, browsers, subscriptions, temporary destinations and listeners
 * refuse.
 */
public class Session implements javax.jms.QueueSession, javax.jms.TopicSession {

  /**
   * The connection that made this session: close removes the session from it, and
   * Message.adjustJMSReplyTo reads its routing node name through getJconnection.
   */
  final Connection m_jconnection;
  /**
   * Taken from the connection at construction; it supplies the uid and application id for the
   * admin prefix and is passed to the commit and rollback requests.
   */
  final progress.message.zclient.Connection m_zconnection;
  /**
   * Built with this session's id and transacted flag; sends and transaction requests go through
   * it, and producers reach it through getAckSession.
   */
  private final progress.message.zclient.Session m_zsession;
  private final boolean m_transacted;
  private final int m_acknowledgeMode;
  /**
   * Copy-on-write, so the loop in close walks a snapshot even if producers are added or removed
   * while it runs.
   */
  private final List<MessageProducer> m_producers = new CopyOnWriteArrayList<MessageProducer>();
  /**
   * Set only by close and read by checkOpen and isClosing; volatile so that a close on one thread
   * is seen by sends on others.
   */
  private volatile boolean m_closing;

  Session(Connection connection, int id, boolean transacted, int acknowledgeMode) {
    m_jconnection = connection;
    m_zconnection = connection.m_zconnection;
    m_zsession = new progress.message.zclient.Session(m_zconnection, id, transacted);
    m_transacted = transacted;
    // A transacted session reports SESSION_TRANSACTED whatever mode was passed: for example,
    // transacted true with AUTO_ACKNOWLEDGE gives getAcknowledgeMode() == SESSION_TRANSACTED.
    m_acknowledgeMode = transacted ? SESSION_TRANSACTED : acknowledgeMode;
  }

  private void checkOpen() throws JMSException {
    if (m_closing)
      throw getJMSObjectClosedException();
  }

  private static JMSException unsupported() {
    return new JMSException(prAccessor.getString("UNSUPPORTED"));
  }

  /**
   * Makes a new exception on each call, with the same OBJECT_CLOSED text that checkOpen throws.
   */
  JMSException getJMSObjectClosedException() {
    return new javax.jms.IllegalStateException(prAccessor.getString("OBJECT_CLOSED"));
  }

  boolean isClosing() {
    return m_closing;
  }

  Connection getJconnection() {
    return m_jconnection;
  }

  /** The session that the broker requests of this session's producers go through. */
  progress.message.zclient.Session getAckSession() {
    return m_zsession;
  }

  boolean getTransactedFlag() {
    return m_transacted;
  }

  /** No setting of this client chooses an async delivery mode. */
  int getAsyncDeliveryMode() {
    return Constants.ASYNC_DELIVERY_MODE_UNSPECIFIED.intValue();
  }

  void addProducer(MessageProducer producer) {
    m_producers.add(producer);
  }

  void removeProducer(MessageProducer producer) {
    m_producers.remove(producer);
  }

  /**
   * Stamps the message's timestamp and sends its envelope, which holds the destination. A sync
   * send waits for the broker's acknowledgement; a refusal becomes a JMSException
   * (InvalidDestinationException for an unknown destination).
   */
  void send(javax.jms.Destination dest, Message message, boolean sync, boolean acked) throws JMSException {
    // Checked before anything is stamped, so a closed session neither changes the message nor
    // sends it.
    checkOpen();
    // Written straight into the envelope at send time, so it overwrites any timestamp set on the
    // message earlier.
    message.getEnvelope().setTimestamp(System.currentTimeMillis());
    try {
      // Only a non-null reply is checked; a null reply is taken as success.
      progress.message.zclient.Message reply = m_zsession.send(message.getEnvelope(), sync, acked);
      if (reply != null)
        checkReply(reply);
    } catch (IOException e) {
      // An I/O failure, such as a lost broker connection, becomes a JMSException with the
      // IOException as both linked exception and cause.
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * A reply starts with a success flag; on false it carries the broker's text and then an int
   * code, and they must be read in that order.
   */
  private static void checkReply(progress.message.zclient.Message reply) throws IOException, JMSException {
    if (!reply.readBoolean()) {
      String text = reply.readUTF();
      int code = reply.readInt();
      // Only this code becomes InvalidDestinationException; any other code becomes a plain
      // JMSException. Both carry the code as their error-code string, for example "3005".
      if (code == 3005)
        throw new InvalidDestinationException(text, String.valueOf(code));
      throw JMSExceptionUtil.createJMSException(text, String.valueOf(code), null);
    }
  }

  /** Asks the broker to commit or roll back this session's messages. */
  private void transactionRequest(String operation) throws JMSException {
    // A closed session throws OBJECT_CLOSED before the transacted check runs; an open,
    // non-transacted session throws NOT_TRANSACTED.
    checkOpen();
    if (!m_transacted)
      throw new javax.jms.IllegalStateException(prAccessor.getString("NOT_TRANSACTED"));
    try {
      // The subject is this connection's admin prefix, then ".", then the operation: for commit,
      // prefix + ".commit".
      String prefix = SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(), m_zconnection.getApplicationId());
      // The -1 argument is passed on unchanged. The reply is checked like a send's, so a refused
      // commit or rollback throws with the broker's text and code.
      checkReply(m_zsession.request(new Envelope(new progress.message.zclient.Message(prefix + "." + operation)), -1,
          m_zconnection));
    } catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  public void commit() throws JMSException {
    transactionRequest("commit");
  }

  public void rollback() throws JMSException {
    transactionRequest("rollback");
  }

  /**
   * Closes the producers and the session; closing again does nothing. The broker never stores
   * the uncommitted messages of a closed transacted session.
   */
  public void close() throws JMSException {
    // A second call returns here, so the producers are closed and the session is removed only
    // once.
    if (m_closing)
      return;
    // Set before the producers are closed, so that sends begun from now on fail in checkOpen.
    m_closing = true;
    for (MessageProducer producer : m_producers)
      producer.close();
    // Takes this session off the connection's list, so a later Connection.close does not close it
    // again.
    m_jconnection.removeSession(this);
  }

  public MessageProducer createProducer(javax.jms.Destination destination) throws JMSException {
    checkOpen();
    return new MessageProducer(this, destination);
  }

  public QueueSender createSender(javax.jms.Queue queue) throws JMSException {
    checkOpen();
    // Fully qualified because the single-type import of javax.jms.QueueSender shadows this
    // package's class of the same name; the same holds for TopicPublisher below.
    return new progress.message.jimpl.QueueSender(this, queue);
  }

  public TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException {
    checkOpen();
    return new progress.message.jimpl.TopicPublisher(this, topic);
  }

  public javax.jms.Queue createQueue(String queueName) throws JMSException {
    checkOpen();
    // Made by DestinationFactory; the session itself only checks that it is open.
    return DestinationFactory.createQueue(queueName);
  }

  public javax.jms.Topic createTopic(String topicName) throws JMSException {
    checkOpen();
    return DestinationFactory.createTopic(topicName);
  }

  public Message createMessage() throws JMSException {
    checkOpen();
    return new Message();
  }

  public TextMessage createTextMessage() throws JMSException {
    checkOpen();
    return new TextMessage();
  }

  /**
   * Gets its open check from createTextMessage, so a closed session throws before setText runs.
   */
  public TextMessage createTextMessage(String text) throws JMSException {
    TextMessage message = createTextMessage();
    message.setText(text);
    return message;
  }

  public BytesMessage createBytesMessage() throws JMSException {
    checkOpen();
    return new BytesMessage();
  }

  public boolean getTransacted() throws JMSException {
    checkOpen();
    return m_transacted;
  }

  public int getAcknowledgeMode() throws JMSException {
    checkOpen();
    return m_acknowledgeMode;
  }

  /** No messages are delivered to this client's sessions, so there is nothing to run. */
  public void run() {
  }

  /**
   * Only plain, text and bytes messages are made here; the other body types, recover, listeners
   * and every receiving member throw UNSUPPORTED.
   */
  public MapMessage createMapMessage() throws JMSException { throw unsupported(); }
  public ObjectMessage createObjectMessage() throws JMSException { throw unsupported(); }
  public ObjectMessage createObjectMessage(Serializable object) throws JMSException { throw unsupported(); }
  public StreamMessage createStreamMessage() throws JMSException { throw unsupported(); }
  public void recover() throws JMSException { throw unsupported(); }
  public MessageListener getMessageListener() throws JMSException { throw unsupported(); }
  public void setMessageListener(MessageListener listener) throws JMSException { throw unsupported(); }
  public QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException { throw unsupported(); }
  public QueueReceiver createReceiver(javax.jms.Queue queue, String messageSelector) throws JMSException { throw unsupported(); }
  public TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException { throw unsupported(); }
  public TopicSubscriber createSubscriber(javax.jms.Topic topic, String messageSelector, boolean noLocal)
      throws JMSException { throw unsupported(); }
  public MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException { throw unsupported(); }
  public MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector)
      throws JMSException { throw unsupported(); }
  public MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, boolean noLocal)
      throws JMSException { throw unsupported(); }
  public MessageConsumer createSharedConsumer(javax.jms.Topic topic, String sharedSubscriptionName)
      throws JMSException { throw unsupported(); }
  public MessageConsumer createSharedConsumer(javax.jms.Topic topic, String sharedSubscriptionName,
      String messageSelector) throws JMSException { throw unsupported(); }
  public TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name) throws JMSException { throw unsupported(); }
  public TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector,
      boolean noLocal) throws JMSException { throw unsupported(); }
  public MessageConsumer createDurableConsumer(javax.jms.Topic topic, String name) throws JMSException { throw unsupported(); }
  public MessageConsumer createDurableConsumer(javax.jms.Topic topic, String name, String messageSelector,
      boolean noLocal) throws JMSException { throw unsupported(); }
  public MessageConsumer createSharedDurableConsumer(javax.jms.Topic topic, String name) throws JMSException { throw unsupported(); }
  public MessageConsumer createSharedDurableConsumer(javax.jms.Topic topic, String name, String messageSelector)
      throws JMSException { throw unsupported(); }
  public QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException { throw unsupported(); }
  public QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector) throws JMSException { throw unsupported(); }
  public TemporaryQueue createTemporaryQueue() throws JMSException { throw unsupported(); }
  public TemporaryTopic createTemporaryTopic() throws JMSException { throw unsupported(); }
  public void unsubscribe(String name) throws JMSException { throw unsupported(); }
}
