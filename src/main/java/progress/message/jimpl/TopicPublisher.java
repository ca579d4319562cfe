package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A MessageProducer of the publish and subscribe domain: it publishes to its topic, or, when it
 * has none, to the topic given with each message.
 */
public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher {

  /**
   * Constructor
   *
   * @param session The <code>Session</code> this publisher is part of
   * @param topic   The topic this publisher publishes to; null for an unbound publisher
   */
  public TopicPublisher(Session session, javax.jms.Topic topic) throws JMSException {
    super(session, topic);
  }

  public javax.jms.Topic getTopic() throws JMSException {
    // Null for an unbound publisher, as given to the constructor.
    return (javax.jms.Topic) getDestination();
  }

  public void publish(javax.jms.Message message) throws JMSException {
    // Each publish is the matching send, so defaults and the choice of destination are
    // MessageProducer's.
    send(message);
  }

  public void publish(javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
      throws JMSException {
    send(message, deliveryMode, priority, timeToLive);
  }

  public void publish(javax.jms.Topic topic, javax.jms.Message message) throws JMSException {
    // The cast only widens the type; the topic-taking forms are for a publisher made with a null
    // topic.
    send((javax.jms.Destination) topic, message);
  }

  public void publish(javax.jms.Topic topic, javax.jms.Message message, int deliveryMode, int priority,
      long timeToLive) throws JMSException {
    send((javax.jms.Destination) topic, message, deliveryMode, priority, timeToLive);
  }
}
