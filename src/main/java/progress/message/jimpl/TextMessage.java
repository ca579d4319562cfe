/*
 * Holds a single String body that the JMS getters and setters read and write directly, and that
 * writeBody and readBody carry across as one string in the wire message; clearBody resets it to
 * null.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

/**
 * A message whose body is a String.
 */
public class TextMessage extends Message implements javax.jms.TextMessage {

  private String m_text;

  public String getText() throws JMSException {
    return m_text;
  }

  public void setText(String text) throws JMSException {
    m_text = text;
  }

  public void clearBody() throws JMSException {
    m_text = null;
  }

  protected Object body() throws JMSException {
    return m_text;
  }

  protected void writeBody(progress.message.zclient.Message data) throws IOException {
    data.writeString(m_text);
  }

  protected void readBody(progress.message.zclient.Message data) throws IOException {
    m_text = data.readString();
  }
}
