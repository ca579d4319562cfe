package progress.message.zclient;

/**
 * The unit the client's messaging layer carries: a subject, wrapped by an {@link Envelope}.
 */
public class Message {

  private String m_subject;

  public Message(String subject) {
    m_subject = subject;
  }

  public String getSubject() {
    return m_subject;
  }

  public void setSubject(String subject) {
    m_subject = subject;
  }
}
