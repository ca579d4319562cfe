package progress.message.jclient;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * The header fields of a message {@link Part}, by name, such as Content-Type and Content-ID.
 */
public class Header {

   /**
    * A LinkedHashMap keeps the order in which names were first set; setting a name again keeps its
    * place. Names are case-sensitive.
    */
   private final LinkedHashMap<String, String> m_fields = new LinkedHashMap<String, String>();

   public String getContentType() {
      return getHeaderField("Content-Type");
   }

   public void setContentType(String contentType) {
      setHeaderField("Content-Type", contentType);
   }

   public String getContentId() {
      return getHeaderField("Content-ID");
   }

   public void setContentId(String contentId) {
      setHeaderField("Content-ID", contentId);
   }

   public String getHeaderField(String name) {
      return m_fields.get(name);
   }

   public void setHeaderField(String name, String value) {
      // A null value is stored, and its name still appears in getHeaderFieldNames.
      m_fields.put(name, value);
   }

   /** The names of all fields set, Content-Type and Content-ID included, in the order first set. */
   public Enumeration<String> getHeaderFieldNames() {
      return Collections.enumeration(m_fields.keySet());
   }
}
