package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Handles the channel that a message refers to around its send: connect and preSend before it,
 * internalCompleteConnection and connectionMade after it has succeeded.
 */
public interface ChannelAdmin {

  /**
   * Called first, with the message whose channel this admin handles and the connection it goes out
   * on.
   */
  void connect(Message message, Connection connection) throws JMSException;

  void preSend() throws JMSException;

  void internalCompleteConnection() throws JMSException;

  void connectionMade() throws JMSException;
}
