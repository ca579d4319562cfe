/*
 * Keeps an ordered list of parts, which callers build with createPart and append with addPart, and
 * marshals that list into the wire message. writeBody emits the part count. For each part it then
 * emits the header fields as name and value pairs, a flag telling whether the content is a String,
 * and the content as a string or as bytes. readBody reads the same layout in the same order, so
 * the two must change together.
 */
package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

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

  /** Each part: its header fields, then whether its content is text, then the content. */
  protected void writeBody(progress.message.zclient.Message data) throws IOException {
    // The count comes first so that readBody knows how many parts to read.
    data.writeInt(m_parts.size());
    for (Part part : m_parts) {
      ArrayList<String> names = Collections.list(part.getHeader().getHeaderFieldNames());
      data.writeInt(names.size());
      for (String name : names) {
        data.writeUTF(name);
        data.writeString(part.getHeader().getHeaderField(name));
      }
      Object content = part.getContent();
      // The flag lets readBody choose between readString and readBytes; any content that is not a
      // String goes out in the byte form from getContentBytes.
      data.writeBoolean(content instanceof String);
      if (content instanceof String)
        data.writeString((String) content);
      else
        data.writeBytes(part.getContentBytes());
    }
  }

  /** Into a new message (unmarshal), so the parts start empty. */
  protected void readBody(progress.message.zclient.Message data) throws IOException {
    for (int i = data.readInt(); i > 0; i--) {
      LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
      for (int j = data.readInt(); j > 0; j--)
        fields.put(data.readUTF(), data.readString());
      Object content = data.readBoolean() ? data.readString() : data.readBytes();
      // The content type comes from the part's own Content-Type header field; a part that had none
      // gets null.
      Part part = new Part(content, fields.get("Content-Type"));
      // Every stored field, Content-Type included, is set again on the new part's header, in the
      // order it was read.
      fields.forEach(part.getHeader()::setHeaderField);
      m_parts.add(part);
    }
  }
}
