/*
 * Drives the client's send paths end to end against one Broker started for the class. It covers
 * queue and topic sends over tcp and http, unbound producers, QueueSender and TopicPublisher,
 * refusals, completion listeners, transactions, closed objects, and messages of other JMS
 * implementations. Tests read back what the broker recorded with getMessages, so each test uses
 * its own destination names. Connections opened through session are kept in connections and closed
 * in stopBroker before the broker. Tests that build their own connection close it themselves.
 * assertRefused is package-visible and is also used by MessageProducerTest.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.client.prAccessor;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;

/** The client's jobs against the broker stand-in. */
public class MessagingJobsTest {

  private static Broker broker;
  /**
   * Grows with each call to session and is never cleared, so those connections stay open until
   * stopBroker.
   */
  private static final List<javax.jms.Connection> connections = new ArrayList<javax.jms.Connection>();

  @BeforeClass
  public static void startBroker() throws Exception {
    // refusals and completionListenerHearsOfSuccessAndFailure depend on NoSuchQueue not being
    // among these queue names.
    broker = new Broker(0, 0, "Q1", "QH", "QU", "QL", "QT", "QC", "QF", "QS");
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    for (javax.jms.Connection connection : connections)
      connection.close();
    broker.close();
  }

  static String tcp() {
    // The port is read from the running broker on each call, so this needs startBroker to have
    // run.
    return "tcp://localhost:" + broker.getTcpPort();
  }

  /** A session of a new connection, which stopBroker closes. */
  static Session session(String url) throws JMSException {
    QueueConnection connection = new QueueConnectionFactory(url).createQueueConnection();
    connections.add(connection);
    // A non-transacted, auto-acknowledge session; tests that need a transacted one make their own
    // connection.
    return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  /**
   * Builds one message of each body kind, in the order sendAndCheck indexes them. They are text,
   * bytes {1,2,3}, XML, and a multipart with a text part and a bytes part {9,8}. The XML and
   * multipart messages are built directly rather than through the session.
   */
  private static List<javax.jms.Message> fourMessages(Session session) throws JMSException {
    javax.jms.BytesMessage bytes = session.createBytesMessage();
    bytes.writeBytes(new byte[] { 1, 2, 3 });
    XMLMessage xml = new XMLMessage();
    xml.setText("<a>1</a>");
    MultipartMessage multipart = new MultipartMessage();
    multipart.addPart(multipart.createPart("part one", "text/plain"));
    multipart.addPart(multipart.createPart(new byte[] { 9, 8 }, "application/octet-stream"));
    return List.of(session.createTextMessage("hello"), bytes, xml, multipart);
  }

  /** Sends the four messages and checks that the broker stored each under dest with its ID and body. */
  private static void sendAndCheck(MessageProducer producer, Session session, String dest) throws JMSException {
    // Taken before any send, so each message's JMSTimestamp can be checked to be no earlier than
    // this.
    long before = System.currentTimeMillis();
    List<javax.jms.Message> sent = fourMessages(session);
    for (javax.jms.Message message : sent)
      producer.send(message);
    List<javax.jms.Message> stored = broker.getMessages(dest);
    // Assumes dest was empty before, so exactly these 4 are stored, in send order.
    assertEquals(4, stored.size());
    for (int i = 0; i < 4; i++) {
      javax.jms.Message message = sent.get(i);
      assertNotNull(message.getJMSMessageID());
      assertEquals(message.getJMSMessageID(), stored.get(i).getJMSMessageID());
      assertTrue(message.getJMSTimestamp() >= before);
      // Expiration is the timestamp plus the 60000 time to live every caller sets, within 100 ms:
      // timestamp T gives T+60000.
      assertEquals(message.getJMSTimestamp() + 60000, message.getJMSExpiration(), 100);
      // Equal classes show the broker kept the message kind, not only the body.
      assertEquals(message.getClass(), stored.get(i).getClass());
      assertEquals(stored.get(i).getJMSDestination(), message.getJMSDestination());
    }
    assertEquals("hello", ((TextMessage) stored.get(0)).getText());
    assertArrayEquals(new byte[] { 1, 2, 3 }, stored.get(1).getBody(byte[].class));
    assertEquals("<a>1</a>", ((XMLMessage) stored.get(2)).getText());
    MultipartMessage multipart = (MultipartMessage) stored.get(3);
    assertEquals("part one", multipart.getPart(0).getContent());
    assertArrayEquals(new byte[] { 9, 8 }, (byte[]) multipart.getPart(1).getContent());
  }

  @Test(timeout = 10000)
  public void queueSendsOverTcp() throws Exception {
    QueueConnection connection = new QueueConnectionFactory(tcp()).createQueueConnection();
    Session session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageProducer producer = session.createProducer(session.createQueue("Q1"));
    producer.setTimeToLive(60000);
    sendAndCheck(producer, session, "Q1");
    connection.close();
  }

  @Test(timeout = 10000)
  public void topicPublishesThroughTheTopicFactory() throws Exception {
    TopicConnection connection = new TopicConnectionFactory(tcp()).createTopicConnection();
    Session session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    // A topic connection's session still serves the generic createProducer.
    MessageProducer producer = session.createProducer(session.createTopic("T1"));
    producer.setTimeToLive(60000);
    sendAndCheck(producer, session, "T1");
    connection.close();
  }

  @Test(timeout = 10000)
  public void sendsOverHttp() throws Exception {
    // Over http, the same four messages must reach both a queue and a topic.
    Session session = session("http://localhost:" + broker.getHttpPort());
    MessageProducer producer = session.createProducer(session.createQueue("QH"));
    producer.setTimeToLive(60000);
    sendAndCheck(producer, session, "QH");
    producer = session.createProducer(session.createTopic("TH"));
    producer.setTimeToLive(60000);
    sendAndCheck(producer, session, "TH");
  }

  @Test(timeout = 10000)
  public void unboundProducersTakeTheDestinationOnEachSend() throws Exception {
    Session session = session(tcp());
    MessageProducer unbound = session.createProducer(null);
    unbound.send(session.createQueue("QU"), session.createTextMessage("to queue"));
    // The per-send priority 7 is what the broker stores.
    unbound.send(session.createTopic("TU"), session.createTextMessage("to topic"), DeliveryMode.PERSISTENT, 7, 0);
    assertEquals("to queue", ((TextMessage) broker.getMessages("QU").get(0)).getText());
    assertEquals(7, broker.getMessages("TU").get(0).getJMSPriority());
    try {
      // Without any destination the send throws UnsupportedOperationException, a runtime exception
      // rather than a JMSException, carrying the DEST_D_NULL text.
      unbound.send(session.createTextMessage("nowhere"));
      fail();
    } catch (UnsupportedOperationException e) {
      assertEquals(prAccessor.getString("DEST_D_NULL"), e.getMessage());
    }
    MessageProducer bound = session.createProducer(session.createQueue("QU"));
    try {
      // A bound producer refuses a send that names another destination, with the
      // DEST_D_ALREADY_SET text.
      bound.send(session.createTopic("TU"), session.createTextMessage("elsewhere"));
      fail();
    } catch (UnsupportedOperationException e) {
      assertEquals(prAccessor.getString("DEST_D_ALREADY_SET"), e.getMessage());
    }
    // Only the first topic send reached TU.
    assertEquals(1, broker.getMessages("TU").size());
  }

  @Test(timeout = 10000)
  public void queueSendersAndTopicPublishersSendOverTcpAndHttp() throws Exception {
    // The same steps run once over tcp and once over http, so QS and TS each end with 4 messages,
    // 2 per pass.
    for (String url : new String[] { tcp(), "http://localhost:" + broker.getHttpPort() }) {
      QueueConnection queueConnection = new QueueConnectionFactory(url).createQueueConnection();
      QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = queueSession.createQueue("QS");
      QueueSender sender = queueSession.createSender(queue);
      assertEquals(queue, sender.getQueue());
      sender.send(queueSession.createTextMessage("bound"));
      // createSender(null) gives an unbound sender that takes the queue on each send.
      queueSession.createSender(null).send(queue, queueSession.createTextMessage("unbound"));
      TopicConnection topicConnection = new TopicConnectionFactory(url).createTopicConnection();
      TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      Topic topic = topicSession.createTopic("TS");
      TopicPublisher publisher = topicSession.createPublisher(topic);
      assertEquals(topic, publisher.getTopic());
      // Explicit mode, priority 6 and time to live 60000, which the checks after the loop read
      // back.
      publisher.publish(topicSession.createTextMessage("bound"), DeliveryMode.PERSISTENT, 6, 60000);
      topicSession.createPublisher(null).publish(topic, topicSession.createTextMessage("unbound"));
      queueSession.close();
      topicSession.close();
      // Once the sessions are closed, the sender refuses a send and the publisher refuses even a
      // getter.
      assertRefused("OBJECT_CLOSED", () -> sender.send(queue, queueSession.createTextMessage("late")));
      assertRefused("OBJECT_CLOSED", () -> publisher.getTopic());
      queueConnection.close();
      topicConnection.close();
    }
    assertEquals(4, broker.getMessages("QS").size());
    // Index 3 is the unbound send of the http pass, the last of the four.
    assertEquals("unbound", ((TextMessage) broker.getMessages("QS").get(3)).getText());
    // Index 2 is the bound publish of the second pass, which carries priority 6 and the 60000 time
    // to live.
    javax.jms.Message published = broker.getMessages("TS").get(2);
    assertEquals(6, published.getJMSPriority());
    assertEquals(published.getJMSTimestamp() + 60000, published.getJMSExpiration(), 100);
    assertEquals(4, broker.getMessages("TS").size());
  }

  /**
   * Like Runnable but allowed to throw JMSException, so lambdas that call client methods can be
   * passed to assertRefused.
   */
  interface Call {
    void run() throws JMSException;
  }

  /** The call fails with a JMSException whose message is the text of key. */
  static void assertRefused(String key, Call call) throws JMSException {
    try {
      call.run();
      // Reaching here means the call succeeded. Passing key to fail names which refusal was
      // missing.
      fail(key);
    } catch (JMSException e) {
      // Compares the exact text looked up for key, so a JMSException raised for any other reason
      // fails the test too.
      assertEquals(prAccessor.getString(key), e.getMessage());
    }
  }

  /**
   * Binds an ephemeral port and releases it on return, giving a port with no listener for a
   * connect attempt.
   */
  static int closedPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test(timeout = 10000)
  public void refusals() throws Exception {
    Session session = session(tcp());
    try {
      // A queue unknown to the broker is refused when the producer is created, and the text names
      // that queue.
      session.createProducer(session.createQueue("NoSuchQueue"));
      fail();
    } catch (InvalidDestinationException e) {
      assertTrue(e.getMessage().contains("NoSuchQueue"));
    }
    MessageProducer producer = session.createProducer(session.createQueue("QL"));
    // Priority 10 is refused both on the setter and on a single send.
    assertRefused("PRI_OUT_RANGE", () -> producer.setPriority(10));
    assertRefused("PRI_OUT_RANGE", () -> producer.send(session.createTextMessage("x"), DeliveryMode.PERSISTENT, 10, 0));
    assertRefused("NEGATIVE_DELAY", () -> producer.setDeliveryDelay(-1));
    producer.setTimeToLive(1000);
    // With a time to live of 1000, a delay of 2000 is refused.
    assertRefused("INVALID_DELAY", () -> producer.setDeliveryDelay(2000));
    assertRefused("DISCARDABLE_INVALID", () -> producer.setDeliveryMode(progress.message.jclient.DeliveryMode.DISCARDABLE));
    // None of the refused calls stored anything in QL.
    assertEquals(0, broker.getMessages("QL").size());
    try {
      // Connecting to a port with no listener fails with a JMSException that links the underlying
      // cause.
      new QueueConnectionFactory("tcp://localhost:" + closedPort()).createQueueConnection();
      fail();
    } catch (JMSException e) {
      assertNotNull(e.getLinkedException());
    }
  }

  @Test(timeout = 10000)
  public void completionListenerHearsOfSuccessAndFailure() throws Exception {
    Session session = session(tcp());
    List<String> heard = new ArrayList<String>();
    // Records outcomes in order: "sent" on success, the exception's simple name on failure.
    CompletionListener listener = new CompletionListener() {
      public void onCompletion(javax.jms.Message message) { heard.add("sent"); }
      public void onException(javax.jms.Message message, Exception e) { heard.add(e.getClass().getSimpleName()); }
    };
    MessageProducer unbound = session.createProducer(null);
    unbound.send(session.createQueue("QC"), session.createTextMessage("ok"), listener);
    try {
      // The failure is both thrown to this caller and passed to onException.
      unbound.send(session.createQueue("NoSuchQueue"), session.createTextMessage("lost"), listener);
      fail();
    } catch (InvalidDestinationException e) {
      // the listener heard it too
    }
    // The listener heard the success first, then the failure.
    assertEquals(List.of("sent", "InvalidDestinationException"), heard);
    assertEquals(1, broker.getMessages("QC").size());
  }

  @Test(timeout = 10000)
  public void transactedMessagesReachTheBrokerAtCommitOnly() throws Exception {
    QueueConnection connection = new QueueConnectionFactory(tcp()).createQueueConnection();
    Session session = connection.createQueueSession(true, Session.SESSION_TRANSACTED);
    MessageProducer queue = session.createProducer(session.createQueue("QT"));
    MessageProducer topic = session.createProducer(session.createTopic("TT"));
    // In a transacted session these sends are held back until commit.
    queue.send(session.createTextMessage("kept"));
    topic.send(session.createTextMessage("kept"));
    // Nothing is stored before commit, on either the queue or the topic.
    assertEquals(0, broker.getMessages("QT").size() + broker.getMessages("TT").size());
    session.commit();
    queue.send(session.createTextMessage("dropped"));
    topic.send(session.createTextMessage("dropped"));
    // Rollback drops the two "dropped" sends, so the commit after it has nothing to send.
    session.rollback();
    session.commit();
    // Each destination holds only its committed "kept" message.
    assertEquals(1, broker.getMessages("QT").size());
    assertEquals("kept", ((TextMessage) broker.getMessages("TT").get(0)).getText());
    assertEquals(1, broker.getMessages("TT").size());
    try {
      // Commit on a non-transacted session throws javax.jms.IllegalStateException, not
      // java.lang's, with the NOT_TRANSACTED text.
      session(tcp()).commit();
      fail();
    } catch (javax.jms.IllegalStateException e) {
      assertEquals(prAccessor.getString("NOT_TRANSACTED"), e.getMessage());
    }
    connection.close();
  }

  @Test(timeout = 10000)
  public void closedObjectsRefuseCalls() throws Exception {
    QueueConnection connection = new QueueConnectionFactory(tcp()).createQueueConnection();
    Session session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = session.createQueue("QF");
    MessageProducer closedProducer = session.createProducer(queue);
    // The setup gives three closed cases: a closed producer, a producer of a closed session, and
    // later the open producer after its connection closes.
    closedProducer.close();
    Session closedSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageProducer ofClosedSession = closedSession.createProducer(queue);
    closedSession.close();
    MessageProducer open = session.createProducer(queue);
    // The message is created inside the lambda while session is still open, so this refusal comes
    // from send on the closed producer.
    assertRefused("OBJECT_CLOSED", () -> closedProducer.send(session.createTextMessage("x")));
    assertRefused("OBJECT_CLOSED", () -> ofClosedSession.send(session.createTextMessage("x")));
    // A closed session refuses even message creation.
    assertRefused("OBJECT_CLOSED", () -> closedSession.createTextMessage());
    connection.close();
    // After connection.close, the producer that was open, its session and the connection itself
    // all refuse with OBJECT_CLOSED.
    assertRefused("OBJECT_CLOSED", () -> open.send(session.createTextMessage("x")));
    assertRefused("OBJECT_CLOSED", () -> session.createProducer(queue));
    assertRefused("OBJECT_CLOSED", () -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
    assertEquals(0, broker.getMessages("QF").size());
  }

  @Test(timeout = 10000)
  public void foreignMessagesAreCopiedAndSent() throws Exception {
    Session session = session(tcp());
    // values backs the proxy. getX reads key X, a one-argument setX writes key X, and property
    // accessors use keys prefixed with "Property:".
    Map<String, Object> values = new HashMap<String, Object>(Map.of("Text", "from elsewhere", "JMSTimestamp", 0L,
        "JMSDeliveryMode", DeliveryMode.PERSISTENT, "JMSRedelivered", false, "JMSExpiration", 0L, "JMSPriority", 4));
    values.put("Property:origin", "other client");
    // A TextMessage backed by no client class, so the producer has to copy it into its own message
    // type before sending.
    javax.jms.TextMessage foreign = (javax.jms.TextMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { javax.jms.TextMessage.class }, (proxy, method, args) -> {
          String name = method.getName();
          if (name.equals("getPropertyNames"))
            return Collections.enumeration(List.of("origin"));
          if (name.equals("getObjectProperty"))
            return values.get("Property:" + args[0]);
          if (name.startsWith("set"))
            values.put(args.length == 2 ? "Property:" + args[0] : name.substring(3), args[args.length - 1]);
          return name.startsWith("get") ? values.get(name.substring(3)) : null;
        });
    session.createProducer(session.createTopic("TF")).send(foreign);
    TextMessage stored = (TextMessage) broker.getMessages("TF").get(0);
    assertEquals("from elsewhere", stored.getText());
    assertEquals("other client", stored.getStringProperty("origin"));
    // The producer writes the new ID and timestamp back through the foreign message's setters. So
    // foreign reports the stored ID and a timestamp above the 0 it started with.
    assertEquals(stored.getJMSMessageID(), foreign.getJMSMessageID());
    assertTrue(foreign.getJMSTimestamp() > 0);
  }

  @Test(timeout = 10000)
  public void foreignBytesMessageStillBeingWrittenIsReadFromItsStart() throws Exception {
    Session session = session(tcp());
    // Set by the first call to reset; until then the proxy acts as a BytesMessage still being
    // written.
    boolean[] reset = { false };
    javax.jms.BytesMessage foreign = (javax.jms.BytesMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { javax.jms.BytesMessage.class }, (proxy, method, args) -> {
          String name = method.getName();
          if (name.equals("reset"))
            reset[0] = true;
          // getBodyLength throws MessageNotReadableException until reset, so the producer has to
          // call reset before reading the body.
          if (name.equals("getBodyLength") && !reset[0])
            throw new MessageNotReadableException("write-only");
          if (name.equals("readBytes"))
            System.arraycopy(new byte[] { 5, 6, 7 }, 0, args[0], 0, 3);
          if (name.equals("getPropertyNames"))
            return Collections.emptyEnumeration();
          Class<?> type = method.getReturnType();
          // Answers by return type: 3L for a long method such as getBodyLength, matching the three
          // bytes readBytes copies; 2 for int, false for boolean, null otherwise.
          return type == long.class ? (Object) 3L : type == int.class ? (Object) 2 : type == boolean.class ? false : null;
        });
    session.createProducer(session.createTopic("TB")).send(foreign);
    assertArrayEquals(new byte[] { 5, 6, 7 }, broker.getMessages("TB").get(0).getBody(byte[].class));
  }
}
