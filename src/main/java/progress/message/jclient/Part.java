package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.activation.MimeType;

/**
 * A MIME-like part of a {@link MultipartMessage}: a {@link Header} and a content, a String or a
 * byte[]. Text is turned into bytes, and the bytes of a text/* part into text, with the charset
 * the content type names (UTF-8 when it names none).
 */
public class Part {

   private final Header m_header = new Header();
   private final Object m_content;

   public Part(Object content, String contentType) {
      // The content is kept as given; a value that is neither a String nor a byte[] fails only in
      // getContentBytes.
      m_content = content;
      m_header.setContentType(contentType);
   }

   public Header getHeader() {
      return m_header;
   }

   /** The content as set, except that the bytes of a text/* part are given as text. */
   public Object getContent() {
      // With "text/plain; charset=ISO-8859-1" the bytes are decoded as ISO-8859-1, and with
      // "text/xml" as UTF-8. Every call parses the type again and builds a new String.
      if (m_content instanceof byte[] && isText())
         return new String((byte[]) m_content, charset());
      return m_content;
   }

   public byte[] getContentBytes() {
      if (m_content instanceof String)
         return ((String) m_content).getBytes(charset());
      return (byte[]) m_content;
   }

   public InputStream getInputStream() {
      return new ByteArrayInputStream(getContentBytes());
   }

   private boolean isText() {
      try {
         // A missing or unparsable content type counts as not text, so the bytes are returned as
         // they are.
         return "text".equals(new MimeType(m_header.getContentType()).getPrimaryType());
      } catch (Exception e) {
         return false;
      }
   }

   private Charset charset() {
      try {
         String charset = new MimeType(m_header.getContentType()).getParameter("charset");
         return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
      } catch (Exception e) {
         return StandardCharsets.UTF_8;
      }
   }
}
