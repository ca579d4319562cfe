package progress.message.jclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

public class AdministeredObjectFactoryTest {

   private static Object lookUp(Reference ref) throws Exception {
      return NamingManager.getObjectInstance(ref, null, null, null);
   }

   private static Object serializeAndRead(Object obj) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(obj);
      }
      return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
   }

   @Test
   public void referencesAndSerializedFormsGiveTheSameObjects() throws Exception {
      Topic topic = new Topic("prices.eu");
      assertEquals(topic, lookUp(topic.getReference()));

      QueueConnectionFactory queueFactory = new QueueConnectionFactory("tcp://localhost:2999", "cid", "user", "pw");
      queueFactory.setPingInterval(30);
      TopicConnectionFactory topicFactory = new TopicConnectionFactory("http://localhost:2998");
      topicFactory.setSequential(false);
      topicFactory.setMonitorInterval(5);

      for (Object obj : new Object[] { lookUp(queueFactory.getReference()), serializeAndRead(queueFactory) }) {
         QueueConnectionFactory back = (QueueConnectionFactory) obj;
         assertEquals("tcp://localhost:2999", back.getBrokerURL());
         assertEquals("cid", back.getConnectID());
         assertEquals("user", back.getDefaultUser());
         assertEquals("pw", back.getDefaultPassword());
         assertEquals(30, back.getPingInterval());
      }
      for (Object obj : new Object[] { lookUp(topicFactory.getReference()), serializeAndRead(topicFactory) }) {
         TopicConnectionFactory back = (TopicConnectionFactory) obj;
         assertEquals("http://localhost:2998", back.getBrokerURL());
         assertFalse(back.getSequential());
         assertEquals(5, back.getMonitorInterval());
      }
   }

   @Test
   public void referenceOfAnotherClassOrVersionIsNotRebuilt() throws Exception {
      Reference other = new Reference("java.lang.String", AdministeredObjectFactory.class.getName(), null);
      assertNull(lookUp(other));

      Reference old = new Reference(Topic.class.getName(), new StringRefAddr("name", "t"),
            AdministeredObjectFactory.class.getName(), null);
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
