/*
 * Checks the rules a MessageProducer applies before a message leaves the client, against one
 * Broker started for the whole class. It covers discardable delivery, delivery delay against time
 * to live, the priority range, reply-to rewriting for routed destinations, and message IDs. All
 * tests share one non-transacted session and read back what the broker recorded through stored.
 * For that reason each test uses its own destination names.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;
import static progress.message.jimpl.MessagingJobsTest.assertRefused;

import java.util.List;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.QueueConnectionFactory;

/** The producer's rules, against the broker stand-in. */
public class MessageProducerTest {

  /**
   * Shared by every test: connect sets them once, and disconnect closes the connection and then
   * the broker.
   */
  private static Broker broker;
  private static javax.jms.Connection connection;
  private static Session session;

  @BeforeClass
  public static void connect() throws Exception {
    broker = new Broker(0, 0, "Q", "QD", "QP", "QR", "QM");
    connection = new QueueConnectionFactory("tcp://localhost:" + broker.getTcpPort()).createConnection();
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @AfterClass
  public static void disconnect() throws Exception {
    connection.close();
    broker.close();
  }

  /**
   * Returns the index-th message the broker recorded for dest, in arrival order. The cast to this
   * package's Message type gives access to accessors such as getJMSDeliveryTime.
   */
  private static Message stored(String dest, int index) {
    return (Message) broker.getMessages(dest).get(index);
  }

  @Test(timeout = 10000)
  public void boundAndUnboundSends() throws Exception {
    // A producer made with null has no destination, so every send must name one. A null
    // destination there is refused with InvalidDestinationException rather than with a refusal
    // text.
    MessageProducer unbound = session.createProducer(null);
    try {
      unbound.send((javax.jms.Destination) null, session.createTextMessage("x"));
      fail();
    } catch (InvalidDestinationException e) {
      // DEST_Q_NULL
    }
    // DISCARDABLE is refused for a queue, whether the producer is unbound or bound to it.
    assertRefused("DISCARDABLE_INVALID",
        () -> unbound.send(session.createQueue("Q"), session.createTextMessage("x"), DeliveryMode.DISCARDABLE, 4, 0));
    assertRefused("DISCARDABLE_INVALID",
        () -> session.createProducer(session.createQueue("Q")).send(session.createTextMessage("x"), DeliveryMode.DISCARDABLE, 4, 0));
    Session transacted = connection.createSession(true, Session.SESSION_TRANSACTED);
    // In a transacted session DISCARDABLE is refused even for a topic: on the setter here, and on
    // a per-send mode just below.
    assertRefused("DISCARDABLE_INVALID",
        () -> transacted.createProducer(session.createTopic("TB")).setDeliveryMode(DeliveryMode.DISCARDABLE));
    assertRefused("DISCARDABLE_INVALID", () -> transacted.createProducer(null)
        .send(session.createTopic("TB"), session.createTextMessage("x"), DeliveryMode.DISCARDABLE, 4, 0));
    // a discardable publish outside a transaction goes without waiting; the next send, which
    // waits, comes after it on the same connection
    MessageProducer topic = session.createProducer(session.createTopic("TB"));
    topic.setDeliveryMode(DeliveryMode.DISCARDABLE);
    topic.send(session.createTextMessage("discardable"));
    unbound.send(session.createTopic("TB"), session.createTextMessage("persistent"));
    assertEquals(DeliveryMode.DISCARDABLE, stored("TB", 0).getJMSDeliveryMode());
    assertEquals(DeliveryMode.PERSISTENT, stored("TB", 1).getJMSDeliveryMode());
    // None of the refused sends above reached queue Q.
    assertTrue(broker.getMessages("Q").isEmpty());
  }

  @Test(timeout = 10000)
  public void deliveryDelay() throws Exception {
    MessageProducer producer = session.createProducer(session.createQueue("QD"));
    // With a 500 ms delay set, a time to live of 100 is refused, and the time to live keeps its
    // default of 0.
    producer.setDeliveryDelay(500);
    assertRefused("INVALID_DELAY", () -> producer.setTimeToLive(100));
    assertEquals(0, producer.getTimeToLive());
    long before = System.currentTimeMillis();
    TextMessage delayed = session.createTextMessage("delayed");
    producer.send(delayed);
    long deliveryTime = stored("QD", 0).getJMSDeliveryTime();
    // The delivery time is the send timestamp plus the delay. A send stamped T gives T+500, which
    // must lie between before+500 and the message's own JMSTimestamp+500.
    assertTrue(deliveryTime >= before + 500 && deliveryTime <= delayed.getJMSTimestamp() + 500);
    // The computed time is also written back onto the caller's message as the JMSDeliveryTime
    // property.
    assertEquals(deliveryTime, delayed.getLongProperty("JMSDeliveryTime"));
    // the message's own delay wins over the producer's, zero included
    TextMessage undelayed = session.createTextMessage("now");
    undelayed.setLongProperty("JMS_SonicMQ_deliveryDelay", 0L);
    producer.send(undelayed);
    // A per-message delay of 0 leaves the stored delivery time at 0 and sets no JMSDeliveryTime
    // property on the sent message.
    assertEquals(0, stored("QD", 1).getJMSDeliveryTime());
    assertFalse(undelayed.propertyExists("JMSDeliveryTime"));
    TextMessage tooLate = session.createTextMessage("late");
    tooLate.setLongProperty("JMS_SonicMQ_deliveryDelay", 2000L);
    // The message's delay of 2000, not the producer's 500, is checked against the time to live of
    // 1000, so the send is refused for a queue and for a topic alike.
    assertRefused("INVALID_DELAY", () -> producer.send(tooLate, DeliveryMode.PERSISTENT, 4, 1000));
    assertRefused("INVALID_DELAY", () -> session.createProducer(session.createTopic("TD")).send(tooLate,
        DeliveryMode.PERSISTENT, 4, 1000));
    // Only the two accepted sends reached QD, and the refused topic send left TD empty.
    assertEquals(2, broker.getMessages("QD").size());
    assertTrue(broker.getMessages("TD").isEmpty());
  }

  @Test(timeout = 10000)
  public void priorityIsCheckedOnQueueSendsOnly() throws Exception {
    MessageProducer queue = session.createProducer(session.createQueue("QP"));
    // The refused setter leaves the priority at its default of 4.
    assertRefused("PRI_OUT_RANGE", () -> queue.setPriority(-1));
    assertEquals(4, queue.getPriority());
    assertRefused("PRI_OUT_RANGE", () -> queue.send(session.createTextMessage("x"), DeliveryMode.PERSISTENT, -1, 0));
    assertTrue(broker.getMessages("QP").isEmpty());
    // A topic send skips the check, so priority 12, out of range for a queue send, is stored as
    // given.
    session.createProducer(session.createTopic("TP")).send(session.createTextMessage("x"), DeliveryMode.PERSISTENT, 12, 0);
    assertEquals(12, stored("TP", 0).getJMSPriority());
  }

  @Test(timeout = 10000)
  public void replyToOfRoutedSendsNamesThisNode() throws Exception {
    MessageProducer unbound = session.createProducer(null);
    List<String> dests = List.of("QR", "Broker2::Q9", "http://localhost/orders", "Broker2::T9");
    for (String dest : dests) {
      TextMessage message = session.createTextMessage(dest);
      message.setJMSReplyTo(session.createQueue("R"));
      unbound.send(dest.endsWith("T9") ? session.createTopic(dest) : session.createQueue(dest), message);
      // The caller's message keeps its plain reply-to R; only the stored copy is rewritten.
      assertEquals("R", message.getJMSReplyTo().toString());
    }
    // The local queue QR keeps R. The node-qualified queue, the http URL destination and the
    // node-qualified topic instead get R qualified with this node, Broker1.
    assertEquals("R", stored("QR", 0).getJMSReplyTo().toString());
    assertEquals("Broker1::R", stored("Broker2::Q9", 0).getJMSReplyTo().toString());
    assertEquals("Broker1::R", stored("http://localhost/orders", 0).getJMSReplyTo().toString());
    assertEquals("Broker1::R", stored("Broker2::T9", 0).getJMSReplyTo().toString());
    TextMessage qualified = session.createTextMessage("x");
    qualified.setJMSReplyTo(session.createQueue("Other::R"));
    unbound.send(session.createQueue("Broker2::Q9"), qualified);
    // A reply-to that already names a node keeps that node.
    assertEquals("Other::R", stored("Broker2::Q9", 1).getJMSReplyTo().toString());
    // a topic reply-to stays as it is
    TextMessage toTopic = session.createTextMessage("x");
    toTopic.setJMSReplyTo(session.createTopic("RT"));
    unbound.send(session.createQueue("Broker2::Q9"), toTopic);
    assertEquals("RT", stored("Broker2::Q9", 2).getJMSReplyTo().toString());
  }

  @Test(timeout = 10000)
  public void messageIDs() throws Exception {
    MessageProducer queue = session.createProducer(session.createQueue("QM"));
    MessageProducer topic = session.createProducer(session.createTopic("TM"));
    TextMessage message = session.createTextMessage("x");
    // A JMSXDeliveryCount set by the caller is stripped from the stored copy but left on the
    // caller's message.
    message.setIntProperty("JMSXDeliveryCount", 3);
    queue.send(message);
    String first = message.getJMSMessageID();
    queue.send(message);
    assertTrue(first.startsWith("ID:Broker1:"));
    // Each queue send gives the same message object a fresh ID prefixed ID:Broker1:.
    assertNotEquals(first, message.getJMSMessageID());
    assertFalse(stored("QM", 0).propertyExists("JMSXDeliveryCount"));
    assertTrue(message.propertyExists("JMSXDeliveryCount"));
    topic.send(message);
    // A topic send gives an ID prefixed ID:1: instead, and the stored copy carries that same ID.
    assertTrue(message.getJMSMessageID().startsWith("ID:1:"));
    assertEquals(message.getJMSMessageID(), stored("TM", 0).getJMSMessageID());
    // with IDs disabled, a queue send keeps the message's ID; a publish gets a new one anyway
    queue.setDisableMessageID(true);
    topic.setDisableMessageID(true);
    message.setJMSMessageID("ID:mine");
    queue.send(message);
    // Index 2 because QM already holds the two earlier sends. With IDs disabled, the caller-set ID
    // reaches the broker unchanged.
    assertEquals("ID:mine", stored("QM", 2).getJMSMessageID());
    assertEquals("ID:mine", message.getJMSMessageID());
    topic.send(message);
    assertNotEquals("ID:mine", stored("TM", 1).getJMSMessageID());
  }
}
