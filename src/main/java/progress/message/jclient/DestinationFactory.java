package progress.message.jclient;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.jimpl.Queue;

/**
 * Makes destinations, and turns any JMS destination into this client's own.
 */
public class DestinationFactory {

   public static javax.jms.Topic createTopic(String name) throws JMSException {
      return new Topic(name);
   }

   public static javax.jms.Queue createQueue(String name) {
      return new Queue(name);
   }

   public static MultiTopic createMultiTopic() {
      return new progress.message.jimpl.MultiTopic();
   }

   /**
    * This client's own destination for a JMS destination: its own destinations are returned as
    * they are, a {@link Topic} gives its inner topic, any other queue or topic is rebuilt by name.
    * Null gives null.
    */
   public static Destination createSonicDestination(Destination dest) throws JMSException {
      // Null and this client's own destinations come back unchanged; no copy is made.
      if (dest == null || dest instanceof progress.message.jimpl.Destination)
         return dest;
      // A wrapper with no inner topic is not returned; it falls through and is rebuilt by name.
      if (dest instanceof Topic && ((Topic) dest).m_topic != null)
         return ((Topic) dest).m_topic;
      if (dest instanceof javax.jms.Queue)
         return new Queue(((javax.jms.Queue) dest).getQueueName());
      if (dest instanceof javax.jms.Topic)
         return new progress.message.jimpl.Topic(((javax.jms.Topic) dest).getTopicName(), false);
      // Only JMS queues and topics can be turned into this client's own destinations.
      throw new InvalidDestinationException("Unknown destination type: " + dest.getClass().getName());
   }
}
