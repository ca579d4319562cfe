package progress.message.jimpl.xmessage;

import java.util.ArrayList;

import javax.jms.JMSException;

import progress.message.jclient.Part;
import progress.message.jimpl.Message;

/**
 * A message whose body is a list of parts.
 */
public class MultipartMessage extends Message implements progress.message.jclient.MultipartMessage {

  private final ArrayList<Part> m_parts = new ArrayList<Part>();

  public Part createPart(Object content, String contentType) throws JMSException {
    return new Part(content, contentType);
  }

  public void addPart(Part part) throws JMSException {
    m_parts.add(part);
  }

  public Part getPart(int index) throws JMSException {
    return m_parts.get(index);
  }

  public int getPartCount() throws JMSException {
    return m_parts.size();
  }

  public void clearBody() throws JMSException {
    m_parts.clear();
  }
}
