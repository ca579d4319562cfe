package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A message whose body is a list of {@link Part}s.
 */
public interface MultipartMessage extends javax.jms.Message {

   /** A new part with that content (a String or a byte[]) and content type; not yet added. */
   public Part createPart(Object content, String contentType) throws JMSException;

   /**
    * A part from createPart joins the body only through this call.
    */
   public void addPart(Part part) throws JMSException;

   public Part getPart(int index) throws JMSException;

   public int getPartCount() throws JMSException;
}
