/*
 * Extends the JMS Topic type with a name getter that may throw JMSException.
 */
package progress.message.jclient.api;

import javax.jms.JMSException;
import javax.jms.Topic;

public interface ITopic extends Topic {
    public String getName() throws JMSException;
}
