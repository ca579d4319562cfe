/*
 * Checks that connection factories and topics rebuilt from JNDI references or from Java
 * serialization keep their settings and still work. lookUp hands a Reference to NamingManager,
 * which builds the object through the factory class the reference names, and serializeAndRead
 * writes and reads an object through in-memory streams. The main tests start an in-process Broker,
 * send a message through each rebuilt factory and count what the broker received. The others check
 * that a cut stream, a reference to another class and a reference with an old version ID are not
 * rebuilt.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.client.prAccessor;
import progress.message.jclient.api.ITopicConnectionFactory;
import progress.message.jclient.api.factory.FactoryClassesCache;
import progress.message.net.ProgressInetAddress;

public class AdministeredObjectFactoryTest {

   /**
    * With no name, context or environment, NamingManager builds the object from the Reference
    * alone.
    */
   private static Object lookUp(Reference ref) throws Exception {
      return NamingManager.getObjectInstance(ref, null, null, null);
   }

   private static byte[] serialize(Object obj) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(obj);
      }
      return bytes.toByteArray();
   }

   private static Object serializeAndRead(Object obj) throws Exception {
      return new ObjectInputStream(new ByteArrayInputStream(serialize(obj))).readObject();
   }

   /**
    * The timeout ends the test if a connection to the broker hangs.
    */
   @Test(timeout = 10000)
   public void referencesAndSerializedFormsGiveTheSameObjects() throws Exception {
      Topic topic = new Topic("prices.eu");
      assertEquals(topic, lookUp(topic.getReference()));

      Broker broker = new Broker(0, 0, "Q1");
      try {
         String url = "tcp://localhost:" + broker.getTcpPort();
         // The broker URL port differs from the running broker's, so the sends below reach the
         // broker through the connection URLs set next.
         QueueConnectionFactory queueFactory = new QueueConnectionFactory("tcp://localhost:2999", "cid", "user", "pw");
         queueFactory.setConnectionURLs(url);
         queueFactory.setSequential(false);
         queueFactory.setPingInterval(30);
         queueFactory.setMonitorInterval(5);
         queueFactory.setSocketConnectTimeout(4000);
         TopicConnectionFactory topicFactory = new TopicConnectionFactory(url);
         topicFactory.setLoadBalancing(true);
         // Serialized once, before the loop, so the same read-back copy can also have its host
         // name checked after the loop.
         TopicConnectionFactory topicFactoryRead = (TopicConnectionFactory) serializeAndRead(topicFactory);

         for (Object obj : new Object[] { lookUp(queueFactory.getReference()), serializeAndRead(queueFactory) }) {
            QueueConnectionFactory back = (QueueConnectionFactory) obj;
            assertEquals("tcp://localhost:2999", back.getBrokerURL());
            assertEquals(url, back.getConnectionURLs());
            assertEquals("cid", back.getConnectID());
            assertEquals("user", back.getDefaultUser());
            assertEquals("pw", back.getDefaultPassword());
            assertFalse(back.getSequential());
            assertEquals(30, back.getPingInterval());
            assertEquals(5, back.getMonitorInterval());
            // The socket timeout has no getter of its own here; it is read from the environment
            // map.
            assertEquals(4000, back.getEnv().get("socketConnectTimeout"));
            QueueConnection connection = back.createQueueConnection();
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue("Q1")).send(session.createTextMessage("queued"));
            connection.close();
         }
         for (Object obj : new Object[] { lookUp(topicFactory.getReference()), topicFactoryRead }) {
            TopicConnectionFactory back = (TopicConnectionFactory) obj;
            assertEquals(url, back.getBrokerURL());
            assertTrue(back.getLoadBalancing());
            TopicConnection connection = back.createTopicConnection();
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createTopic("prices")).send(session.createTextMessage("published"));
            connection.close();
         }
         // Each queue-factory copy and each topic-factory copy sent once, so two messages per
         // destination.
         assertEquals(2, broker.getMessages("Q1").size());
         assertEquals(2, broker.getMessages("prices").size());
         assertEquals(ProgressInetAddress.getLocalHostName(), topicFactoryRead.getBrokerHostName());
      } finally {
         broker.close();
      }
   }

   @Test
   public void streamCutShortAfterTheVersionIsRefused() throws Exception {
      String stream = new String(serialize(new QueueConnectionFactory("tcp://localhost:2999")),
            StandardCharsets.ISO_8859_1);
      // Keeps the bytes up to and including the last "14.0", so reading stops right after the
      // version string and must fail with an IOException whose message ends in that version.
      byte[] cut = stream.substring(0, stream.lastIndexOf("14.0") + 4).getBytes(StandardCharsets.ISO_8859_1);
      try {
         new ObjectInputStream(new ByteArrayInputStream(cut)).readObject();
         fail();
      } catch (IOException e) {
         assertEquals(prAccessor.getString("INCOMPATIBLE_VERSION") + "14.0", e.getMessage());
      }
   }

   @Test
   public void referenceOfAnotherClassOrVersionIsNotRebuilt() throws Exception {
      // The factory rebuilds only its own classes; a reference naming another class gives null.
      Reference other = new Reference("java.lang.String", AdministeredObjectFactory.class.getName(), null);
      assertNull(lookUp(other));

      Reference old = new Reference(Topic.class.getName(), new StringRefAddr("name", "t"),
            AdministeredObjectFactory.class.getName(), null);
      // A versionID of 13.0 makes the lookup throw NamingException with the incompatible-version
      // text followed by that ID.
      old.add(new StringRefAddr("versionID", "13.0"));
      try {
         lookUp(old);
         fail();
      } catch (NamingException e) {
         assertEquals(prAccessor.getString("INCOMPATIBLE_VERSION") + "13.0", e.getMessage());
      }
   }

   @Test
   public void topicConnectionFactoryByClassNameSendsThroughItsInterfaceSettings() throws Exception {
      Broker broker = new Broker(0, 0);
      try {
         // Created by class name through the cached factory and set up only through the interface,
         // so the send shows that those setters reach the real connection.
         ITopicConnectionFactory factory = FactoryClassesCache.getTopicConnectionFactoryObjectFactory().create();
         factory.setConnectionURLs("tcp://localhost:" + broker.getTcpPort());
         factory.setDefaultUser("alice");
         TopicConnection connection = factory.createTopicConnection();
         try {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createTopic("news")).send(session.createTextMessage("hello"));
         } finally {
            connection.close();
         }
         assertEquals("hello", ((TextMessage) broker.getMessages("news").get(0)).getText());
      } finally {
         broker.close();
      }
   }
}
