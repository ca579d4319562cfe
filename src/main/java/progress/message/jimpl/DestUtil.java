package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Destination names as the broker takes them: a name "node::name" is routed to the routing node
 * before "::".
 */
public class DestUtil {

  private static final String ROUTING_SEPARATOR = "::";

  /** The name without its routing node. */
  public static String getDestinationName(javax.jms.Destination dest) throws JMSException {
    String name = fullName(dest);
    // Only the first "::" splits: "a::b::c" gives the name "b::c".
    int separator = name.indexOf(ROUTING_SEPARATOR);
    return separator < 0 ? name : name.substring(separator + ROUTING_SEPARATOR.length());
  }

  /** The routing node the name gives, null for none. */
  public static String getRoutingName(javax.jms.Destination dest) throws JMSException {
    String name = fullName(dest);
    int separator = name.indexOf(ROUTING_SEPARATOR);
    return separator < 0 ? null : name.substring(0, separator);
  }

  private static String fullName(javax.jms.Destination dest) throws JMSException {
    // Any destination that is not a Queue is taken as a Topic; any other kind fails the cast.
    return dest instanceof javax.jms.Queue ? ((javax.jms.Queue) dest).getQueueName()
        : ((javax.jms.Topic) dest).getTopicName();
  }
}
