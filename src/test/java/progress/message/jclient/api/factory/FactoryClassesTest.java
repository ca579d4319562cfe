/*
 * Checks the factories that create client objects by class name. FactoryClassesCache hands back
 * one shared factory per kind, each factory instantiates its default implementation class by
 * reflection, and failures come out as IllegalStateException with the reflective error as cause.
 * It also checks the static proxies for creating destinations and for listing this machine's host
 * names and addresses.
 */
package progress.message.jclient.api.factory;

import static org.junit.Assert.*;

import java.util.Set;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

import org.junit.Test;

import progress.message.api.factory.BaseObjectFactoryByClassName;
import progress.message.jclient.BytesMessage;
import progress.message.jclient.MultiTopic;
import progress.message.jclient.api.ITopic;

public class FactoryClassesTest {

    @Test
    public void cachedFactoriesCreateTheirDefaultClasses() throws Exception {
        // Two calls return the same instance, so the factories are cached rather than rebuilt.
        assertSame(FactoryClassesCache.getBytesMessageObjectFactory(), FactoryClassesCache.getBytesMessageObjectFactory());
        assertSame(FactoryClassesCache.getTopicObjectFactory(), FactoryClassesCache.getTopicObjectFactory());
        assertSame(FactoryClassesCache.getTopicConnectionFactoryObjectFactory(),
                FactoryClassesCache.getTopicConnectionFactoryObjectFactory());

        BytesMessage message = FactoryClassesCache.getBytesMessageObjectFactory().create();
        message.writeInt(42);
        message.writeUTF("answer");
        // reset switches the message from writing to reading, so the values come back in the order
        // written.
        message.reset();
        assertEquals(42, message.readInt());
        assertEquals("answer", message.readUTF());

        ITopic topic = FactoryClassesCache.getTopicObjectFactory().create("prices.eu");
        assertEquals(progress.message.jclient.Topic.class, topic.getClass());
        assertEquals("prices.eu", topic.getName());
    }

    @Test
    public void missingClassOrConstructorIsReported() {
        // An anonymous factory naming a class that does not exist shows that the
        // ClassNotFoundException is kept as the cause.
        BaseObjectFactoryByClassName<Object> missing = new BaseObjectFactoryByClassName<Object>() {
            @Override
            public String getDefaultImplementationClassName() {
                return "progress.message.jclient.NoSuchClass";
            }
        };
        try {
            missing.create();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        try {
            // Topic has no constructor taking an Integer, so the constructor lookup fails and
            // NoSuchMethodException is the cause.
            FactoryClassesCache.getTopicObjectFactory().create(Integer.valueOf(1));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }

    @Test
    public void destinationFactoryProxyMakesTopicsAndOwnDestinations() throws Exception {
        Topic topic = DestinationFactoryProxy.createTopic("orders");
        assertEquals("orders", topic.getTopicName());
        assertTrue(DestinationFactoryProxy.createMultiTopic() instanceof MultiTopic);

        // A lambda Queue supplies only getQueueName, so the proxy must build its own queue from
        // that name.
        Queue foreign = () -> "Q1";
        Destination own = DestinationFactoryProxy.createSonicDestination(foreign);
        assertTrue(own instanceof progress.message.jimpl.Queue);
        assertEquals("Q1", ((Queue) own).getQueueName());
    }

    @Test
    public void inetAddressProxyListsThisMachine() {
        Set<String> all = ProgressInetAddressProxy.getAllHostnamesAndIps(true);
        Set<String> noLoopback = ProgressInetAddressProxy.getAllHostnamesAndIps(false);
        // The flag decides whether loopback addresses are listed, and the filtered set must be a
        // subset of the full one.
        assertTrue(all.contains("127.0.0.1"));
        assertFalse(noLoopback.contains("127.0.0.1"));
        assertTrue(all.containsAll(noLoopback));
    }
}
