/*
 * Checks the client Topic: its naming, serialization and JNDI reference, its equality rules, and
 * how DestinationFactory turns client and foreign destinations into the implementation's own. The
 * equality tests show that a Topic may or may not hold an inner implementation topic, and that
 * equals takes a different path in each case while hashCode stays consistent with the name.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.naming.Reference;

import org.junit.Test;

public class TopicTest {

	@Test
	public void topicNamesSerializationAndReference() throws Exception {
		Topic topic = new Topic("orders.eu");
		// setName replaces the constructor's name, and all three accessors report the new one.
		topic.setName("orders.us");
		assertEquals("orders.us", topic.getTopicName());
		assertEquals("orders.us", topic.getName());
		assertEquals("orders.us", topic.toString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(topic);
		}
		Topic back = (Topic) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(topic, back);
		assertEquals("orders.us", back.getTopicName());

		Reference ref = topic.getReference();
		assertEquals(Topic.class.getName(), ref.getClassName());
		assertEquals("orders.us", ref.get("name").getContent());
	}

	@Test
	public void topicEqualityRules() throws Exception {
		Topic a = new Topic("a");
		assertEquals(a, new Topic("a"));
		assertEquals(a.hashCode(), new Topic("a").hashCode());
		assertNotEquals(a, new Topic("b"));
		// An anonymous subclass and the implementation's Topic class are both unequal, so equality
		// needs the exact class.
		assertNotEquals(a, new Topic("a") { });
		assertNotEquals(a, new progress.message.jimpl.Topic("a", false));

		Topic nameOnly = new Topic();
		nameOnly.setNameOnly("a");
		assertEquals("a", nameOnly.getTopicName());
		// the inner topic decides when this side has one, the name when it has none
		assertFalse(a.equals(nameOnly));
		assertTrue(nameOnly.equals(a));
		assertEquals(a.hashCode(), nameOnly.hashCode());
		// setNameOnly leaves an existing inner topic in place
		a.setNameOnly("z");
		assertEquals("a", a.getTopicName());
		// unnamed topics are equal only to themselves
		assertNotEquals(new Topic(), new Topic());
	}

	/** Called by name, as DestinationFactoryProxy calls them. */
	@Test
	public void destinationFactoryMakesThisClientsDestinations() throws Exception {
		// Looked up by reflection and invoked with a null target, since the methods are static.
		Method createTopic = DestinationFactory.class.getMethod("createTopic", String.class);
		Method createMultiTopic = DestinationFactory.class.getMethod("createMultiTopic");
		Method own = DestinationFactory.class.getMethod("createSonicDestination", Destination.class);

		Topic topic = (Topic) createTopic.invoke(null, "t1");
		assertEquals(new progress.message.jimpl.Topic("t1", false), own.invoke(null, topic));
		MultiTopic multi = (MultiTopic) createMultiTopic.invoke(null);
		// A MultiTopic is passed through as the same object, not converted.
		assertSame(multi, own.invoke(null, multi));
		// Foreign queue and topic lambdas supply only a name, and they are rebuilt from that name.
		assertEquals(DestinationFactory.createQueue("q1"), own.invoke(null, (javax.jms.Queue) () -> "q1"));
		assertEquals(new progress.message.jimpl.Topic("t2", false), own.invoke(null, (javax.jms.Topic) () -> "t2"));
		Topic unnamedInner = new Topic();
		unnamedInner.setNameOnly("t3");
		assertEquals(new progress.message.jimpl.Topic("t3", false), own.invoke(null, unnamedInner));
		try {
			// A destination that is neither a queue nor a topic is refused; reflection wraps the
			// InvalidDestinationException in an InvocationTargetException.
			own.invoke(null, new Destination() { });
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof InvalidDestinationException);
		}
	}
}
