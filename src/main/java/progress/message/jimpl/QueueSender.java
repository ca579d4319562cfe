package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A MessageProducer of the point-to-point domain: it sends to its queue, or, when it has none, to
 * the queue given with each message.
 */
public class QueueSender extends MessageProducer implements javax.jms.QueueSender {

  /**
   * Constructor
   *
   * @param session The <code>Session</code> this sender is part of
   * @param queue   The queue this sender sends to; null for an unbound sender
   */
  public QueueSender(Session session, javax.jms.Queue queue) throws JMSException {
    super(session, queue);
  }

  public javax.jms.Queue getQueue() throws JMSException {
    // Null for an unbound sender, which takes the queue with each send.
    return (javax.jms.Queue) getDestination();
  }

  public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException {
    // The cast picks MessageProducer's Destination overload; without it this call would call
    // itself again.
    send((javax.jms.Destination) queue, message);
  }

  public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode, int priority,
      long timeToLive) throws JMSException {
    // Cast for the same reason as above.
    send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
  }
}
