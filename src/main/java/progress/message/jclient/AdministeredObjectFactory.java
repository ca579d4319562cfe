package progress.message.jclient;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import progress.message.client.prAccessor;

/**
 * Rebuilds the administered objects (queue and topic connection factories, topics) from the
 * naming references their <CODE>getReference</CODE> methods give.
 */
public class AdministeredObjectFactory implements ObjectFactory {

   /** The version the references of this release carry. */
   private static final String VERSION_ID = "14.0";

   /**
    * @return the rebuilt object, or null for anything but a reference to one of the administered
    *         classes, as the naming SPI expects of a factory that cannot create the object
    * @throws NamingException for a reference of another version
    */
   public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
      throws Exception {
      // Null tells the naming SPI to try other factories; throwing would stop that search.
      if (!(obj instanceof Reference))
         return null;
      Reference ref = (Reference) obj;
      String className = ref.getClassName();
      boolean queueFactory = QueueConnectionFactory.class.getName().equals(className);
      boolean topicFactory = TopicConnectionFactory.class.getName().equals(className);
      if (!queueFactory && !topicFactory && !Topic.class.getName().equals(className))
         return null;

      // The version is checked before anything is built. It must match the "versionID" that
      // ConnectionFactory.addReferences writes, or every stored reference is refused.
      RefAddr version = ref.get("versionID");
      Object versionID = version == null ? null : version.getContent();
      if (!VERSION_ID.equals(versionID))
         throw new NamingException(prAccessor.getString("INCOMPATIBLE_VERSION") + versionID);

      if (!queueFactory && !topicFactory) {
         // Only the topic path reads "name"; the factories take every address.
         String topicName = (String) ref.get("name").getContent();
         return topicName == null ? new Topic() : new Topic(topicName);
      }
      // Every other address is a setting, which the factories' Hashtable constructors read.
      Hashtable<String, Object> env = new Hashtable<String, Object>();
      for (Enumeration<RefAddr> addrs = ref.getAll(); addrs.hasMoreElements();) {
         RefAddr addr = addrs.nextElement();
         // Compared by identity, so only this version address is left out; every other address
         // becomes a setting, still as a String.
         if (addr != version)
            env.put(addr.getType(), addr.getContent());
      }
      return queueFactory ? new QueueConnectionFactory(env) : new TopicConnectionFactory(env);
   }
}
